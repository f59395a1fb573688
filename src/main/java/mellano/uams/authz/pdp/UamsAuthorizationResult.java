/*
 * Holds one decision plus optional limits, namely one-time use, an expiration, an access level and
 * an access context, and each limit has its own setter.
 */
package mellano.uams.authz.pdp;

import java.io.Serializable;

// Decision of an authorization check: 1 grant, 2 deny, 0 indifferent.
public interface UamsAuthorizationResult extends Serializable {
	int getDecision();
	boolean isOnetime();
	long getExpiration();
	int getAccessLevel();
	UamsAccessContext getAccessContext();
	void setOneTime();
	void setExpiration(long expiration);
	void setAccessLevel(int accessLevel);
	void setAccessContext(UamsAccessContext context);
	void setReadOnly();
}

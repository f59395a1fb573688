package mellano.uams.invocation;

import mellano.uams.UamsException;
import mellano.uams.UamsService;
import mellano.uams.sessionctrl.UamsSession;

/**
 * Represent the ISessionProviderManager service that should manage the
 * freshness of a session
 * 
 * 
 */
public interface ISessionProviderManager extends UamsService {

	/**
	 * The main purpose of this operation is to get a session object which the
	 * security token belong to. If the security token belongs to a session which
	 * has been created in a different domain, the session is retrieved from
	 * that domain.
	 * 
	 * @param securityToken
	 *            An external security token
	 * @param currentSession
	 *            if we refresh some session from other domain, we send this to
	 *            extract some required details required for this certain
	 *            session, like user idle time or last access time
	 * @return a session object which the security token belong to.
	 * @throws UamsException
	 *             if fail to get the session
	 */
	UamsSession getSession(String securityToken, UamsSession currentSession) throws UamsException;

	/**
	 * Checks whether the security token belongs to a configured external domain.
	 * 
	 * @param securityToken
	 * @return true if a session provider supports the token's domain
	 */
	public boolean isSecurityTokenSupported(String securityToken);

}

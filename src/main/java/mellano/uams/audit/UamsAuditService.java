/*
 * Declares one audit query that takes a session, a filter string and a long max, and returns a
 * UamsEnumeration read through hasMore and next.
 */
package mellano.uams.audit;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

public interface UamsAuditService extends UamsService {
	UamsEnumeration getAuditEvents(Object session, String filter, long max) throws UamsSecurityException, UamsOperationException;
}

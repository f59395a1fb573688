/*
 * Declares administration of open sessions on behalf of a caller object: fetch or close one
 * session by its id, list sessions or names by a filter string and an int max, or close many by a
 * filter.
 */
package mellano.uams.sessionctrl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/** Administration of open sessions. */
public interface UamsSessionControlService extends UamsService
{
public UamsSession getSession(Object caller, String sessionID) throws UamsSecurityException, UamsOperationException, UamsNotFoundException;
public void closeSession(Object caller, String sessionID) throws UamsSecurityException, UamsOperationException, UamsNotFoundException;
/**
 * Unlike getSession and closeSession, the listing and bulk-close calls declare no
 * UamsNotFoundException.
 */
public UamsEnumeration getSessions(Object caller, String filter, int max) throws UamsSecurityException, UamsOperationException;
public UamsEnumeration getNames(Object caller, String filter, int max) throws UamsSecurityException, UamsOperationException;
public void closeSessions(Object caller, String filter) throws UamsSecurityException, UamsOperationException;
}

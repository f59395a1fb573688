package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.sessionctrl.UamsSession;

/**
 *	Storage of the older session service (UamsSessionCtrlServiceImpl) and its caches.
**/
public interface PermanentSessionStorage
{
	public void addSession(UamsSession session) throws UamsException;

	public UamsSession getSession(String sessionID) throws UamsException;

	public UamsEnumeration getSessionByUID(String userID) throws UamsException;

	public void setSession(UamsSession session) throws UamsException;

	/** Stores the session only if it matches the filter; returns whether it did. */
	public boolean setSession(UamsSession session, String filter) throws UamsException;

	public void removeSession(UamsSession session) throws UamsException;

	public void removeSession(String sessionID) throws UamsException;

	public UamsEnumeration getSessions(String filter, int max) throws UamsException;

	public void closeSessions(String filter) throws UamsException;

	public void resetIdleTime(String sessionID) throws UamsException;

	public void resetIdleTime(UamsSession session) throws UamsException;
}

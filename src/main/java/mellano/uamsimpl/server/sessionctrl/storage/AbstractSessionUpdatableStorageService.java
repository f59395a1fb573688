/*
 * Gives any session storage service a batch updateSessions. When the delegate supports batch
 * updates, the list is forwarded in one call; otherwise each session's idle time is reset one by
 * one.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsException;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;

import java.util.List;

public abstract class AbstractSessionUpdatableStorageService implements UamsSessionUpdatableStorageService
{

	private UamsSessionStorageService m_delegate = null;
	private boolean m_updatable = false;

	public AbstractSessionUpdatableStorageService(UamsSessionStorageService delegate)
	{
		m_delegate = delegate;
		// Decided once, at construction.
		m_updatable = (m_delegate instanceof UamsSessionUpdatableStorageService) ? true : false;
	}


	public void updateSessions(List<UamsSession> sessions) throws UamsException
	{

		if (m_updatable)
		{
			((UamsSessionUpdatableStorageService) m_delegate).updateSessions(sessions);
		}
		else
		{
			// A null list throws; an empty list does nothing.
			for (UamsSession uamsSession : sessions)
			{
				m_delegate.resetIdleTime(uamsSession.getName(), uamsSession.getName());
			}
		} // end else
	}

}

/*
 * Applies the constraint by closing every session the global session control service returns for
 * the user's uid, instead of rejecting the new one. Sessions are fetched with a user-id filter, up
 * to the limit in max, and closed one by one by name.
 */
package mellano.uamsimpl.server.sessionctrl.constraint;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.server.sessionctrl.UamsSessionConstraint;

public class SingleSessionConstraint implements UamsSessionConstraint
{
	/**
	 * Passed as the fetch limit to getSessions.
	 */
	static int max = 1000;
	Object m_secret = null;

	/**
	 * This constraint is always applicable.
	 * 
	 * @see mellano.uamsimpl.server.sessionctrl.UamsSessionConstraint#isApplicableOn(mellano.uams.sessionctrl.UamsSession, mellano.uams.UamsPropertiesReader)
	 */
	public boolean isApplicableOn(UamsSession session, UamsPropertiesReader props) throws UamsException
	{
		return true;
	}

	/**
	 * kill all other sessions for that user
	 * 
	 * @see mellano.uamsimpl.server.sessionctrl.UamsSessionConstraint#apply(mellano.uams.sessionctrl.UamsSession, mellano.uams.UamsPropertiesReader)
	 */
	public void apply(UamsSession session, UamsPropertiesReader props) throws UamsException
	{

		String userKey = "uid";
		String userName = session.getUserName();

		// The filter holds only the user id, for example "(uid = bob)", so sessions in any state are
		// closed.
		String filter = new StringBuffer("(").append(userKey).append(" = ").
				append(userName).append(")").toString();

		UamsSessionCtrlService sessionService = UamsSessionCtrl.getSessionCtrlService();
		try
		{
			UamsEnumeration sessions;
			sessions = sessionService.getSessions(m_secret, filter, max);
			while (sessions.hasMore())
			{
				UamsSession s = (UamsSession) sessions.next();
				// A failure here stops the loop, so any sessions not yet reached stay open.
				sessionService.closeSession(m_secret, s.getName());
			}
		}
		catch (Exception e)
		{
			// Merges the cause into one message, prints it to standard output, and rethrows it as
			// UamsOperationException, so callers see a single exception type.
			String msg = UamsException.getNestedMessage("Failed to clean sessions.", e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
	}
}

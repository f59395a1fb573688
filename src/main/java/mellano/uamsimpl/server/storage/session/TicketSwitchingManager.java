/*
 * Wraps a delegate manager and resolves user lookups through a session ticket. The constructor
 * loads the delegate by the class name held in a system property, installs it with setManager and
 * fetches the session control service. getUser asks that service for a session keyed by the given
 * name and reads its "ticket" property as the user name to look up; if no session is found, it
 * uses the given name. It then passes that name to the inherited lookup.
 */
package mellano.uamsimpl.server.storage.session;

import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.server.storage.DelegationManagerImpl;

public class TicketSwitchingManager extends DelegationManagerImpl
{
	public static final String PN_DELEGATED_UAMSMANAGER_CLASS =
		"uamsmanager.session.adapter.delegate";
	protected UamsSessionCtrlService sessionService = null;
	/**
	 * Passed as the first argument of every getSession call; nothing in this class assigns it.
	 */
	protected Object m_secret = null;

	public TicketSwitchingManager()
		throws UamsException
	{
		String delegateName = null;
		UamsManager m = null;

		delegateName =
			UamsSystem.getProperty(PN_DELEGATED_UAMSMANAGER_CLASS, null);
		try {
			// When the property is unset, delegateName is null and Class.forName throws
			// NullPointerException, which is reported below as a UamsOperationException like any
			// other load failure.
			Class delegateClass = Class.forName(delegateName);
			m = (UamsManager) delegateClass.newInstance();
		} catch (Exception e) {
			String msg = UamsException.getNestedMessage("Failed to get delegated manager.", e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		
		// setManager runs only after the delegate was built, so a failed load leaves no half-set
		// manager.
		setManager(m);
		
		//initalize session service
		sessionService = UamsSessionCtrl.getSessionCtrlService();		
	}
	
	public UamsUser getUser(Object session, String i_name)
		throws UamsNotFoundException, UamsException
	{
	    String userName = null;
	    UamsSession uamsSession = null;
	    try {
	      uamsSession = sessionService.getSession (m_secret, i_name);
	      userName = (String)uamsSession.getProperty("ticket", i_name);
	    } catch (UamsNotFoundException unf) {
	      userName = i_name;
	    }
	    return super.getUser(session, userName);
	}

}

package mellano.uamsimpl.server.storage.log;

import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uamsimpl.server.storage.DelegationManagerImpl;
import mellano.uamsimpl.shared.log.LogEvents;

import java.security.Principal;

/**
 * Logging support Uams manager implementation.  This class reports
 * log events on user operations performed through a lower level manager
 * 
 */
 
public class LogManagerImpl extends DelegationManagerImpl
{
    protected static final String  PN_UAMS_MANAGER_CLASS = "log.storage.class";
    protected static final String  DEFAULT_UAMS_MANAGER_CLASS =
                                         "mellano.uamsimpl.server.storage.rdbms.RdbmsManagerImpl";

    protected LogEvents m_events;

    /**
     * Default constructor.  This constructor creates a data storage provider
     * and it uses the key PN_UAMS_MANAGER_CLASS as the name of the manager 
     * to be responsible for this job 
     */
     
    public LogManagerImpl()
    {
        String temp=null;

	// A failure here is printed and construction stops with an unchecked exception.
	try {
            setManager( (UamsManager) Class.forName(temp=UamsSystem.getProperty(PN_UAMS_MANAGER_CLASS,
                              DEFAULT_UAMS_MANAGER_CLASS)).newInstance() );
	} catch (Exception e) {
            System.out.println( "LogManagerImpl: Couldn't create storage manager "+temp );
            throw new IllegalStateException( "LogManagerImpl: Couldn't create storage manager "+temp, e );
        }

        m_events = (LogEvents) UamsLogEventBundle.getBundle("mellano.uamsimpl.shared.log.LogEvents");
    }

    /**
     * Override session management and establish proper session object to 
     * be associated with higher level methods
     *
     * @param owner          principal for the user establishing session
     *
     * @return Object        session information
     *
     * @exception UamsException  UAMS original exception
     */
    public Object openUamsSession( Principal owner )
        throws UamsException 
    {
        // The session returned is the owner's principal name, taken from a ticket if needed, or
        // "N/A" for a null owner; addUser and setUser cast it back to String for their log events.
        // The lower manager's own session is dropped.
        String session = "N/A";

        super.openUamsSession(owner);   // let the delegating manager be notified first
        if (owner != null) {
            String name = owner.getName();
            UamsTicketHelper th = UamsAuthentication.getTicketHelper(null);
            session = (th.isTicket(null,name))
                          ? th.getPrincipalName(null, name) : name;
        }
        return session;
    }

    /**
     * Add a new user information to the data store and report a 
     * log event on the action
     *
     * @param session        user session information
     * @param user             user object
     *
     * @exception UamsException  UAMS original exception
     */
    public void addUser( Object session, UamsUser user )
        throws UamsException 
    {
       // Every failure, including a UamsException from the lower manager or a session that is not
       // a String, is rewrapped as UamsOperationException with code -1, so callers never see the
       // original type.
       try {
            String uid =  (session == null)
                       ? "N/A" : (String)session;
            super.addUser( session, user );
            // The event is reported only after the store succeeds.
            m_events.reportNewUserLogEvent( uid, user.getName() );

	} catch (Exception e) {
            System.out.println( "failed: "+e );
            e.printStackTrace();
            throw new UamsOperationException( -1, 
			UamsException.getNestedMessage(e.getMessage(), e) );
            
        }
    }


    /**
     * Set the user information (by overwriting existing information)
     * and report a log event if credential has changed
     *
     * @param session        session information
     * @param user             user object
     *
     * @exception UamsException  UAMS original exception
     */
    public void setUser( Object session, UamsUser user )
        throws UamsException 
    {
        try {
            String uid =  (session == null)
                       ? "N/A" : (String)session;

            // The stored user is read through the system-wide manager before the write, so the
            // comparison sees the old credentials; a null stored credential ends in a
            // UamsOperationException.
            UamsUser oldUser = UamsSystem.getUamsManager().getUser( session, user );
            boolean isCredChanged = !oldUser.getCredentials().equals( user.getCredentials() );

	    super.setUser( session, user );

            if (isCredChanged)
                m_events.reportCredentialChangeLogEvent( uid, user.getName() );
	
	
	} catch (UamsException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new UamsOperationException( -1, 
			UamsException.getNestedMessage(e.getMessage(), e) );
	}
    }
}

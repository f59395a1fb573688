/*
 * Offers two caller-facing services: authentication, forwarded in full to an authentication
 * service from UamsAuthentication, and a credential change for the calling principal. Only the
 * session context is kept as state. changeCredential fetches the manager on each call, opens a
 * session under the caller, and reads, checks and writes back the user within that one session.
 */
package mellano.uamsimpl.server.ejb.srv;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;

import java.security.Principal;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PublicServiceBean implements SessionBean
{
	static final boolean verbose = false;
	
	/**
	 * Stored by setSessionContext; changeCredential reads the caller principal from it.
	 */
	private SessionContext m_ctx;

    public void ejbActivate() {
    }

    //--------------------------------------------------------------------------
    public void ejbRemove()
    //--------------------------------------------------------------------------
    {
    }

	//--------------------------------------------------------------------------
    public void ejbPassivate()
	//--------------------------------------------------------------------------
    {
    }

	//--------------------------------------------------------------------------
    public void setSessionContext(SessionContext p_ctx)
	//--------------------------------------------------------------------------
    {
    	m_ctx = p_ctx;
    }

	//--------------------------------------------------------------------------
    public void ejbCreate() {
    }


    //--------------------------------------------------------------------------
    public UamsAuthenticationContext authenticate(
    		UamsAuthenticationContext app_ctx,
            String principal_name,
            UamsCredential credential,
            String target_name,
            long flags,
            long req_time,
            Object app_data
            ) throws UamsException 
    //--------------------------------------------------------------------------
	{
    	String service_name = null;
    	
    	// The service is looked up with a null name, and every argument is passed on unchanged, as
    	// is the returned context.
    	return UamsAuthentication.getAuthenticationService(service_name).authenticate
 				(
 					app_ctx,
		            principal_name,
		            credential,
		            target_name,
		            flags,
		            req_time,
		            app_data
 				);
	}
 
    //--------------------------------------------------------------------------
    public boolean changeCredential(UamsCredential oldCred, UamsCredential newCred) 
         throws UamsVerificationException, UamsOperationException 
    //--------------------------------------------------------------------------
    {
    	UamsUser	 user;
    	UamsManager	 manager;
        Principal p;

		// The manager is fetched on every call instead of being held in a field.
		manager = UamsSystem.getUamsManager();
        p = m_ctx.getCallerPrincipal();
        
        boolean pwd_changed = false;

        try
		{			
			Object session = manager.openUamsSession(p);
			try
			{
				// The user is looked up by the caller's own principal name, so a caller can only
				// change its own credential.
				user = manager.getUser(session, p.getName());

				//
				// Only change the password if the old one is correct
				//
				if(user.checkCredentials(oldCred))
				{
					//
					// Change the password only if none of the blocking
					// user flags are set; otherwise ignore
					//
					if(!user.getUpdatedFlags(UamsUserInfo.ACCOUNT_LOCKED) &&
						!user.getFlags(UamsUserInfo.ACCOUNT_DISABLED) &&
  						!user.getFlags(UamsUserInfo.ACCOUNT_EXPIRED))
  					{
		  				// The new credential is set on the local user object and then persisted
		  				// with setUser; the flag becomes true only if setUser returns without
		  				// throwing.
		  				user.setCredentials(newCred);
		  				manager.setUser(session, user);
		  				pwd_changed = true;
  					}
				}
			}
			finally
            {
                // This inner finally closes the session even when getUser or setUser throws,
                // before the outer catch clauses see the exception.
                manager.closeUamsSession(session);
			}
		}
		catch(UamsVerificationException ve)
		{
			// fillInStackTrace resets the trace to this point, and the exception is rethrown as
			// its own type.
			throw(UamsVerificationException)ve.fillInStackTrace();	
		}
        catch(UamsOperationException oe)
		{
        	throw(UamsOperationException)oe.fillInStackTrace();	
		}
		catch(Exception e)
		{
			// Any other exception, including runtime ones, is reduced to its nested message,
			// printed, and rethrown as a new UamsOperationException.
			String msg = UamsException.getNestedMessage(e);
			System.out.println(msg);
			throw new UamsOperationException(msg); 
		}
        
        // False when the old credential fails the check or a blocking flag is set; in those cases
        // nothing is written.
        return(pwd_changed);
    }

}

package mellano.uamsimpl.server.cred.pwd;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * <p>
 * Password policy module based on the default one, which resolves the user either
 * by user id or by a ticket, using the configured ticket helper and user manager.<br/>
 * 
 */
public class PasswordPolicyExtenderModule extends UamsPasswordPolicyServiceModule
{
	protected static final String PN_TICKET_HELPER    = "ticket.helper";
	protected static final String PN_USER_MANAGER     = "user.manager";
   
	
	protected UamsTicketHelper   m_tktHlper = null;
	protected UamsObjectManager  m_userManager = null;


	public PasswordPolicyExtenderModule()
	{
		super();
	}
	
	/**
	 * Initializes the module.
	 * 
	 * @param ctx the module management context.
	 * @param props the module configuration properties.
	 * @throws UamsOperationException on error.
	 */
	public void init(UamsModuleManagmentContext ctx,
			             UamsConfigProperties props) throws UamsOperationException
	{
		// The base policy module is initialized before the ticket helper and user manager are
		// resolved, so a missing service is reported only after the base init has run.
		super.init(ctx, props);
		
		String name = props.getString(PN_TICKET_HELPER, null);
		if (name == null)
			throw new UamsConfigurationException("Service " + PN_TICKET_HELPER + " was not configured.");
		
		// A null result means no service is registered under the configured name; a service of
		// another type fails on the cast instead.
		m_tktHlper = (UamsTicketHelper)ctx.lookup(name);
		if (m_tktHlper == null)
			throw new UamsConfigurationException("Service " + name + " was not found.");
		
		
		name = props.getString(PN_USER_MANAGER, null);
		if (name == null)
			throw new UamsConfigurationException("Service " + PN_USER_MANAGER + " was not configured.");
		
		m_userManager = (UamsObjectManager)ctx.lookup(name);
		if (m_userManager == null)
			throw new UamsConfigurationException("Service " + name + " was not found.");
		
		
	}

	protected UamsService createService()
	{
		return new PasswordPolicyExtender();
	}

	/**
	 * 
	 * @throws UamsOperationException on error.
	 */
	public void terminate() throws UamsOperationException
	{
		super.terminate();
		
		// These are cleared only after the base module has terminated.
		m_tktHlper = null;
		m_userManager = null;
	}

	/** 
	 * A powered password policy service. 
	 */
	protected class PasswordPolicyExtender extends UamsPasswordPolicyServiceModule.PasswordPolicyService
	{
		/**
		 * Default constructor
		 */
		protected PasswordPolicyExtender()
		{
			super();
		}
		
		/**
		 * Get a user object by the given principal name, which is actually either 
		 * the user id of a user object or a ticket.
		 * 
		 * @param session  the session object.
		 * @param userId       the user id.
		 * @return UamsUser the user object found or null not found.
		 * @throws UamsSecurityException on permission error.
		 * @throws UamsOperationException on operation error.
		 */
		protected UamsUser getUser(Object session, String userId)
			throws UamsSecurityException, UamsOperationException
		{
			UamsUser userObj = null;
			
			// A null id returns null without calling the ticket helper or the user manager.
			if (userId == null)
				return userObj;

			// A ticket is replaced by its principal name; if that lookup fails, the ticket string
			// itself is used as the user id below.
			if (m_tktHlper.isTicket(session, userId))
			{
				try
				{
					userId = m_tktHlper.getPrincipalName(session, userId);
				}
				catch (UamsException ue)
				{
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ue);
				}
			}
	
			try
			{
				// Lookup errors are logged and not thrown, so the caller gets null both for an
				// unknown user and for a failed lookup.
				userObj = (UamsUser)m_userManager.getObject(session, userId);
			}
			catch (UamsException ue)
			{
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ue);
			}
	
			return userObj;
		}
	}	
}

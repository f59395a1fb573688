/*
 * Bridges the SecurityCallback interface onto UAMS services looked up by name through the module
 * context. The module's init reads a bitmap of enabled activities, looks up only the login,
 * profile, authorization and password services whose bits are set, and always looks up a ticket
 * helper and a session control service. The inner callback class reads these outer fields
 * directly, so the module's init must run before any callback call. Most callback methods first
 * test their activity bit, then delegate and rewrap UAMS exceptions as callback exceptions. Login
 * carries a multi-step UAMS login context inside the caller's SecurityLoginContext properties
 * between calls.
 */
package mellano.uamsimpl.external.callback;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.UamsProfileService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * 
 * This module implements the SecurityCallback interface.
 * It acts as a bridge to UAMS security, allowing the UAMS login, profile,
 * authz and password credential services to be used through SecurityCallback.
 * Other APIs such as session validation can be used as well.
 * 
 */
public class UamsSecurityCallbackModule extends UamsAbstractModule 
{
	/**
	 * Configuration property name for supported activities bitmap.
	 */
	public static final String PN_SUPPORTED_ACTIVITIES = "supported.activities";
	/**
	 * Configuration property name for the name of the login service.
	 */
	public static final String PN_LOGIN_SP = "loginsp.service";
	/**
	 * Configuration property name for the name of the profile service.
	 */
	public static final String PN_PROFILE_SERVICE = "user.profile.service";
	/**
	 * Configuration property name for the name of the authorization service.
	 */
	public static final String PN_AUTHZ_SERVICE = "authz.service";
	/**
	 * Configuration property name for the name of the password change service.
	 */
	public static final String PN_CRED_SERVICE = "passwd.cred.service";
	/**
	 * Configuration property name for the name of the ticket helper service.
	 */
	public static final String PN_TICKET_HELPER = "ticket.helper";
	
	/**
	 * Configuration property name for the name of the session control service.
	 */
	public static final String PN_SESSCTRL_SERVICE= "session.ctrl.service";
	
	
	/**
	 * Login context property key for the UAMS login context of a multi-step login.
	 */
	public static final String KEY_STEP_LOGIN_CTX = "step.login.ctx";

	/**
	 * Session property key for the shared ticket.
	 */
	public static final String KEY_SHARED_TICKET = "multibackend.shared.ticket";
	
	/**
	 * These service references are filled by init from module-context lookups and cleared by
	 * terminate; the optional ones stay null while their activity bit is off.
	 */
	protected UamsSessionCtrlService m_sessionService = null;
	protected UamsLoginSP		m_loginSP = null;
	protected UamsProfileService m_profileService = null;
	protected UamsAuthorizationService m_authzService = null;
	protected UamsPasswordCredentialService m_credService = null; 
	protected UamsTicketHelper m_ticketHelper = null;
	
	/** Bitmap of supported activities: 1 login, 2 refresh session, 4 authz, 8 profile, 16 password change. */
	protected long	m_activities = 0;
	/**
	 * Holds the backend name given to the callback's init or setName.
	 */
	protected String m_beName;
	
	/**
	 * Passed as the first argument on each ticket helper and session control call.
	 */
	protected Object m_secret = null;
	
	@Override
	protected UamsService createService() throws UamsOperationException {

		// The callback is a non-static inner class, so it sees the module's fields as they are,
		// including the services set later by init.
		return new UamsSecurityCallbackImpl();
	}

	/**
	 * Most methods are gated by the module's activity bitmap; isTokenValid, getUserName,
	 * getSessionObject, getSubject and bind are not.
	 */
	public class UamsSecurityCallbackImpl implements UamsService, SecurityCallback
	{
		/**
		 * Only records the backend name; props is not read, because services come from the
		 * module's own init.
		 */
		public void init(String acroName, Properties props) 
		throws OperationException 
		{
			m_beName = acroName;

		}

		public void terminate() {
		}
		
		/**
		 * Requires bit 1; may be called repeatedly with the same ctx to continue a multi-step
		 * login.
		 */
		public SecurityLoginResponse login(SecurityLoginContext ctx, SecurityLoginInputData data)
		throws ActivityNotSupportedException {


			if (!this.checkSupportedActivities(1L))
			{
				throw new ActivityNotSupportedException(); 
			}

			// A non-null password yields a password credential; otherwise the ticket from the
			// input is used instead.
			char[] passwd = data.getPassword();

			UamsCredential uamsCred = null;
			if (passwd != null)
			{
				uamsCred = new UamsPasswordCredential(new String(passwd));
			}
			else
			{
				uamsCred = new UamsTicketCredential(data.getTicket());
			}

			// On the first call with no context, a fresh one is built with status 0, no token and
			// an empty profile.
			if (ctx == null)
			{
				ctx = new SecurityLoginContext();
				ctx.setNativeToken(null);
				ctx.setStatus(0);
				ctx.setUserProfile(new Hashtable());
			}

			// Hashtable rejects null keys and values, so a null entry in the input properties
			// makes putAll throw NullPointerException.
			Hashtable indata = new Hashtable();
			indata.putAll(data.getProperties());

			// Client and access-point hosts come from input properties and are cast to String, so
			// a non-String value there throws ClassCastException.
			UamsLoginInputData uamsInput = new LoginInputData(data.getUsername(), 
					uamsCred, 
					null, 
					0L, 
					(String)data.getProperty("client.host"),
					(String)data.getProperty("access.point.host"),
					indata);
			// Null on a first step; on later steps this is the UAMS context stored by the previous
			// call.
			UamsLoginContext uamsCtx = (UamsLoginContext)ctx.getProperties().get(KEY_STEP_LOGIN_CTX);

			UamsLoginSPResponse uamsResponse = m_loginSP.login(uamsCtx, uamsInput);

			// The returned context replaces the stored one, so the next call resumes from this
			// step.
			uamsCtx = uamsResponse.getLoginCtx();
			ctx.getProperties().put(KEY_STEP_LOGIN_CTX, uamsCtx);

			// Status and ticket are copied from the UAMS context so callers can read them without
			// the UAMS types.
			ctx.setStatus(uamsCtx.getStatus());

			ctx.setNativeToken(uamsCtx.getTicket());


			SecurityLoginResponse response = new SecurityLoginResponse(ctx);

			// Once login is successful, the step login context is no longer needed
			if (uamsCtx.getStatus() == 1)
			{
				// Any status other than 1 leaves the step context in place for the next call.
				ctx.getProperties().remove(KEY_STEP_LOGIN_CTX);
			}
			
			return response;
		}

		/**
		 * Gated by the same bit 1 as login.
		 */
		public boolean logout(String session) throws ActivityNotSupportedException {

			if (!this.checkSupportedActivities(1L))
			{
				throw new ActivityNotSupportedException(); 
			}

			return m_loginSP.logout(session);
		}

		/**
		 * Validates through the ticket helper; a UamsException becomes OperationException, keeping
		 * only its message.
		 */
		public boolean isTokenValid(String token) throws OperationException
		{

			try {
				return m_ticketHelper.isValid(m_secret, token);
			}catch(UamsException e)
			{
				throw new OperationException(e.getMessage());
			}

		}
		/**
		 * Requires bit 4.
		 */
		public AuthorizationResult getAuthzDecision(String session, String resource,
				Map accessContext) throws SessionValidationException,
				ActivityNotSupportedException, OperationException {

			if (!this.checkSupportedActivities(4L))
			{
				throw new ActivityNotSupportedException(); 
			}
			
			return null;
		}

		/**
		 * Requires bit 16; new String on a null char array throws NullPointerException before the
		 * service is called.
		 */
		public boolean validatePassword(String sessionId, String user,
				char[] oldPassword, char[] newPassword)
		throws SessionValidationException, SecurityViolationException,
		ActivityNotSupportedException, OperationException {
			
			if (!this.checkSupportedActivities(16L))
			{
				throw new ActivityNotSupportedException(); 
			}

			try
			{
				// UamsSecurityException is caught ahead of the general UamsException so it maps to
				// SecurityViolationException rather than OperationException.
				return m_credService.validatePassword(sessionId, user, new String(oldPassword), new String(newPassword));
				
			}catch(UamsSecurityException e)
			{
				throw new SecurityViolationException(e.getMessage());
			}catch (UamsException e) {
				throw new OperationException(e.getMessage());
			}
			
		}

		/**
		 * Requires bit 16; verification failures become IllegalArgumentException, security
		 * failures SecurityViolationException, and other UAMS failures OperationException.
		 */
		public void changePassword(String sessionId, String user, char[] oldPassword, char[] newPassword) 
		throws SessionValidationException, SecurityViolationException, IllegalArgumentException, 
		ActivityNotSupportedException, OperationException 
		{
			if (!this.checkSupportedActivities(16L))
			{
				throw new ActivityNotSupportedException(); 
			}
			
			try {
				 m_credService.changePassword(sessionId, user, new String(oldPassword), new String(newPassword));
			}catch(UamsSecurityException e)
			{
				throw new SecurityViolationException(e.getMessage());
			} catch(UamsVerificationException e)
			{
				throw new IllegalArgumentException(e.getMessage());
			}

			catch (UamsException e) {
				throw new OperationException(e.getMessage());
			}
	
		}

		/**
		 * Requires bit 2; only checks the session ticket with the ticket helper and throws
		 * SessionValidationException when it is invalid.
		 */
		public void refreshSession(String sessionId)
		throws SessionValidationException, ActivityNotSupportedException,
		OperationException {
			
			if (!this.checkSupportedActivities(2L))
			{
				throw new ActivityNotSupportedException(); 
			}
			
			try {
				if (!m_ticketHelper.isValid(m_secret, sessionId))
				{
					throw new SessionValidationException();
				}
			} catch (UamsException e) {
				throw new OperationException(e.getMessage());
			}
			
		}

		/**
		 * Requires bit 8; returns the profile map from the profile service.
		 */
		public Map getUserProfile(String sessionId) throws SessionValidationException,
		ActivityNotSupportedException, OperationException 
		{
			if (!this.checkSupportedActivities(8L))
			{
				throw new ActivityNotSupportedException(); 
			}

			try {
				return m_profileService.getProfile(sessionId);
				
			}catch (UamsException e) {
				throw new OperationException(e.getMessage());
			}

		}

		

		/**
		 * Check whether the listed activities are supported.
		 * @param activities required activities
		 * @return true if all activities supported, false if at least one is not supported
		 */
		public boolean checkSupportedActivities(long activities)
		{
			// True only if every requested bit is set. Example: with m_activities 5 (login and
			// authz), asking 4 gives 4 & ~5 = 0, true; asking 6 gives 6 & ~5 = 2, false. Asking 0
			// gives true.
			return ((activities & ~m_activities) == 0);
		}
		
		public String getUserName(String token) throws SessionValidationException, OperationException {
			
			String userName = null;
			try {
				// Reads the principal name from the token via the ticket helper.
				userName = m_ticketHelper.getPrincipalName(m_secret, token);
			} catch (UamsException e) {
				throw new OperationException(e.getMessage());
			}
			
			return userName;
		}

		public Object getSessionObject(String token) throws SessionValidationException,
				OperationException {
			
			// The token itself serves as the session object.
			return token;
		}

		
		public Subject getSubject(String token) throws SessionValidationException, OperationException
		{
			return null;
		}
		/**
		 * Reads the session for token, stores ticket under KEY_SHARED_TICKET, writes the session
		 * back with setSession, and returns the unchanged token.
		 */
		public String bind(String token, String ticket) throws SessionValidationException,
				OperationException {
			
			try {
				UamsSession session  = m_sessionService.getSession(m_secret, token);
				session.setProperty(KEY_SHARED_TICKET, ticket);
				m_sessionService.setSession(m_secret, session);
			} catch (UamsException e) {
				throw new OperationException(e.getMessage());
			}
			return token;
		}
				
		public void setName(String name) {
			m_beName = name;
		}	
	}

	
	/**
	 * Initialize the service.
	 * 
	 * @param moduleCtx
	 *            module management context
	 * @param configProps
	 *            configuration property for service
	 * 
	 * @throws UamsOperationException
	 *             if configuration is not specified or a service is not found
	 */
	public void init(UamsModuleManagmentContext moduleCtx, UamsConfigProperties configProps) 
	throws UamsOperationException 
	{
		// Base initialization runs first, before any configuration is read.
		super.init(moduleCtx, configProps);


		// With the default 0 no activity bit is set, so none of the optional services below is
		// looked up.
		m_activities = configProps.getLong(PN_SUPPORTED_ACTIVITIES, 0L, 2);
		Object tmpobj = null;
		String tmp = null;

		// Each optional service follows the same steps: a missing name or a null lookup throws,
		// and a wrong type fails the cast with ClassCastException. Only the login service reports
		// a null lookup as UamsOperationException; the others use UamsConfigurationException.
		if (this._checkSupportedActivities(1L)) {
			tmp = configProps.getString(PN_LOGIN_SP, null);
			if (tmp == null) {
				throw new UamsConfigurationException("Not configured: " + PN_LOGIN_SP);
			}
			tmpobj = moduleCtx.lookup(tmp);
			m_loginSP = (UamsLoginSP) tmpobj;
			if (m_loginSP == null) {
				throw new UamsOperationException("Service " + tmp + " not found");
			}
		}

		if (this._checkSupportedActivities(8L)) {
			tmp = configProps.getString(PN_PROFILE_SERVICE, null);
			if (tmp == null) {
				throw new UamsConfigurationException(
						"Not configured: " + PN_PROFILE_SERVICE);
			}
			tmpobj = moduleCtx.lookup(tmp);
			m_profileService = (UamsProfileService) tmpobj;

			if (m_profileService == null) {
				throw new UamsConfigurationException("Service " + tmp
						+ " not found");
			}
		}
		if (this._checkSupportedActivities(4L)) {
			tmp = configProps.getString(PN_AUTHZ_SERVICE, null);
			if (tmp == null) {
				throw new UamsConfigurationException("Not configured: " + PN_AUTHZ_SERVICE);
			}
			tmpobj = moduleCtx.lookup(tmp);
			m_authzService = (UamsAuthorizationService) tmpobj;

			if (m_authzService == null) {
				throw new UamsConfigurationException("Service " + tmp + " not found");
			}

		}

		if (this._checkSupportedActivities(16L)) {
			tmp = configProps.getString(PN_CRED_SERVICE, null);
			if (tmp == null) {
				throw new UamsConfigurationException("Not configured: " + PN_CRED_SERVICE);
			}
			tmpobj = moduleCtx.lookup(tmp);
			m_credService = (UamsPasswordCredentialService) tmpobj;

			if (m_credService == null) {
				throw new UamsConfigurationException("Service " + tmp + " not found");
			}
		}


		// Required whatever the bitmap, since isTokenValid, getUserName and refreshSession use it.
		tmp = configProps.getString(PN_TICKET_HELPER, null);
		if (tmp == null) {
			throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);
		}
		tmpobj = moduleCtx.lookup(tmp);
		m_ticketHelper = (UamsTicketHelper) tmpobj;
		if (m_ticketHelper == null) {
			throw new UamsConfigurationException("Service " + tmp + " not found");
		}
		
		// Also required whatever the bitmap; bind uses it.
		tmp = configProps.getString(PN_SESSCTRL_SERVICE, null);
		if (tmp == null) {
			throw new UamsConfigurationException("Not configured: " + PN_SESSCTRL_SERVICE);
		}
		tmpobj = moduleCtx.lookup(tmp);
		m_sessionService = (UamsSessionCtrlService) tmpobj;

		if (m_sessionService == null) {
			throw new UamsConfigurationException("Service " + tmp + " not found");
		}

	}

	/**
	 * Terminate the service.
	 * 
	 * @throws UamsOperationException
	 *             if shutdown failed
	 */
	public void terminate() throws UamsOperationException {

		// Clears the service references and resets the bitmap to 0, so gated callback methods then
		// throw ActivityNotSupportedException.
		super.terminate();

		m_sessionService = null;
		m_loginSP = null;

		m_profileService = null;

		m_authzService = null;
		m_credService = null;

		m_ticketHelper = null;
		m_activities = 0;
	}

	
	/**
	 * Same bit test as the callback's checkSupportedActivities, usable during init before any
	 * callback exists.
	 */
	private boolean _checkSupportedActivities(long activities) {
		return ((activities & ~m_activities) == 0);
	}

}

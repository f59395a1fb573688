/*
 * Wraps a configurable authentication service with session handling. The constructor loads the
 * delegate class named by the session.auth.class property, opens a manager session and gets the
 * session-control service. authenticate then passes each request to the delegate. When the
 * delegate reports status 1, it builds a property reader holding the user name under "uid", picks
 * a session name with generateSessionName, and opens and stores a session for the user. The
 * returned context then carries that session name as its ticket. Subclasses change the naming by
 * overriding generateSessionName, which by default reuses the delegate's ticket.
 */
package mellano.uamsimpl.server.authentication.session.base;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;

import java.util.Hashtable;

public class AuthenticationService implements UamsAuthenticationService {

	public static final String PN_AUTH_SERVICE = "session.auth.class";
	
	//================================================================
	// Nested classes
	
	static class SessionAuthenticationContext implements UamsAuthenticationContext {
		/**
		 * Mutable holder: authenticate copies the delegate's result into it and then replaces only
		 * the ticket, and the constructor fills the fixed reject and fail instances field by
		 * field.
		 */
		Object outData = null;
		String ticket = null;
		/**
		 * The -1 defaults stay in place only when the no-argument constructor is used and nothing
		 * is assigned afterwards.
		 */
		long userStatus = -1;
		int status = -1;
		
		public SessionAuthenticationContext() {
		}
		/**
		 * Copies all four values from another context, so the ticket can be replaced without
		 * touching the delegate's context object.
		 */
		public SessionAuthenticationContext(UamsAuthenticationContext ictx) {
			status = ictx.getStatus();
			userStatus = ictx.getUserStatus();
			ticket = ictx.getTicket();
			outData = ictx.getOutData();
		}
		/** 
		 * returns the status
		 */
		public int getStatus() {
			return status;
		}
	
		/**
		 * returns the result of the authentication process  - user status
		 */
		public long getUserStatus() {
			return userStatus;
		}
	
		/**
		 * returns the authentication ticket
		 */
		public String getTicket() {
			return ticket;
		}

		public Object getOutData() {
			return outData;
		}
	}

	/**
	 * Used when session.auth.class is unset; the property value may end in ":T", in any case, to
	 * switch useTicket on.
	 */
	protected static String DEFAULT_AUTH_SERVICE = "mellano.uamsimpl.server.authentication.cred.CredAuthImpl";	
	public static final String USE_TICKET_FLAG = "T";
		
	protected UamsSessionCtrlService sessionService = null;
	protected UamsAuthenticationService delegateAUService = null;
	protected UamsManager um = null;
		
	/**
	 * Passed as the secret to every manager and session-control call here; this class never
	 * assigns it, so it is null unless a subclass sets it.
	 */
	protected Object m_secret = null;
	/**
	 * When true, authenticate looks the user up by the delegate's ticket instead of by the given
	 * user name.
	 */
	protected boolean useTicket = false;
		
	/**
	 * Built once per instance; authenticate returns the same FAIL_AUTH_CTX object for every
	 * session failure, so a change to it shows in all later failures.
	 */
	protected SessionAuthenticationContext REJECT_AUTH_CTX;
	protected SessionAuthenticationContext FAIL_AUTH_CTX;
		
	//================================================================
	// Constructor
	public AuthenticationService() throws UamsException {
		useTicket = false;
		String auClassName = UamsSystem.getProperty(PN_AUTH_SERVICE, DEFAULT_AUTH_SERVICE);
		// an optional ":T" suffix makes the user be looked up by the delegate's ticket
		int inx = auClassName.indexOf(':');
		// Splits at the first colon: "a.b.Impl:t" gives class name "a.b.Impl" with useTicket true,
		// while any other suffix such as ":X" is dropped and leaves useTicket false.
		if (inx != -1) {
			String s = auClassName;
			auClassName = s.substring(0, inx);
			String flag = s.substring(inx+1);
			if (s.substring(inx+1).equalsIgnoreCase(USE_TICKET_FLAG))
				useTicket = true;
		}
		try {
			// The delegate needs a public no-argument constructor and must implement
			// UamsAuthenticationService; any failure is printed and rethrown as
			// UamsOperationException, so construction fails.
			Class cl = Class.forName(auClassName);
			delegateAUService = (UamsAuthenticationService)cl.newInstance();
		}
		catch (Exception e) {
			String msg = UamsException.getNestedMessage("CredSessionAuth:AU: ", e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}

		um = UamsSystem.getUamsManager();		
		// The manager session is opened here so that the getUser calls in authenticate have one to
		// work in.
		um.openUamsSession(null);		

		sessionService = UamsSessionCtrl.getSessionCtrlService();		

		Object outData = null;
		String ticket = null;
		long userStatus = -1;
		int status = -1;

		// Status 4 marks a rejection and status 3 a failure; both have user status 0, an empty
		// ticket and no output data.
		REJECT_AUTH_CTX = new SessionAuthenticationContext();
		REJECT_AUTH_CTX.status = 4;
		REJECT_AUTH_CTX.userStatus = 0L;
		REJECT_AUTH_CTX.ticket = "";
		REJECT_AUTH_CTX.outData = null;

		FAIL_AUTH_CTX = new SessionAuthenticationContext();
		FAIL_AUTH_CTX.status = 3;
		FAIL_AUTH_CTX.userStatus = 0L;
		FAIL_AUTH_CTX.ticket = "";
		FAIL_AUTH_CTX.outData = null;
	}

	//======================================================================
	// UamsAuthenticationService implementation

	/**
	 * Authenticates through the delegate service. On success a session is opened and
	 * the returned context carries the new session name as its ticket.
	 * @param uname The user's name
	 * @param cred User credential
	 * @param role_name The target name
	 * @param option_flags authentication request flags
	 * @param req_time authentication request time
	 * @param in_data additional input data
	 * @return the authentication context, or the failure context if the session could not be opened
	 */
	public UamsAuthenticationContext authenticate (
		UamsAuthenticationContext i_ctx,
		String uname, UamsCredential cred, String role_name,
		long option_flags, long req_time, Object in_data)
	{
		UamsSession session = null;
		// The delegate always runs first; any status other than 1 returns a copy of its context
		// unchanged and opens no session.
		UamsAuthenticationContext ctx = delegateAUService.authenticate (i_ctx, uname, cred, role_name,
				option_flags, req_time, in_data);
		SessionAuthenticationContext sCtx = new SessionAuthenticationContext(ctx);
		if (ctx.getStatus() != 1)
		{
			return sCtx;
		}

		try {
			// The reader holds only the user name under "uid"; TicketSwitchingAuthService's
			// generateSessionName reads that key.
			UamsPropertiesReader upr = getConnectionRequestProperties(i_ctx, uname, cred, role_name, option_flags, req_time, in_data);			
			String newSessionName = generateSessionName(uname, upr, ctx);
			// useTicket picks the lookup key: the delegate's ticket or the user name as given.
			UamsUser user = um.getUser(m_secret, useTicket ? ctx.getTicket() : uname);
			session = sessionService.openSession (m_secret, newSessionName, user, upr);
			// The delegate's original ticket is kept on the session under "ticket", because the
			// returned context's ticket is replaced by the session name.
			session.setProperty("ticket", ctx.getTicket());
			sessionService.setSession(m_secret, session);
			// The ticket is replaced only after every step succeeded, so on success the caller
			// presents the session name as its ticket.
			sCtx.ticket = newSessionName;
		}
		catch (Exception e)
		{
			System.out.println("=========================================");
			System.out.println("CredSessionAuth.auth: unexpected failure: " + e);
			System.out.println("Unknown error. to be checked");
			e.printStackTrace();
			System.out.println("=========================================");
			
			try {
				// Tries to close the partly set-up session; any error from that is ignored so the
				// failure context is still returned.
				sessionService.closeSession(m_secret, session.getName());
			}
			catch (Exception ee) {}

			return FAIL_AUTH_CTX;
		}
		return sCtx;
	}

	/**
	 * Default: the session name is the delegate's ticket itself, so the returned ticket stays the
	 * same as the delegate's.
	 */
	protected String generateSessionName(String uname, UamsPropertiesReader requesterProps, UamsAuthenticationContext ctx) {
		return ctx.getTicket();
	}

	/**
	 * Convenience form for callers that have only a user name; all other arguments are passed as
	 * null or zero.
	 */
	protected UamsPropertiesReader getConnectionRequestProperties(String name) {
		return getConnectionRequestProperties(null, name, null, null, 0, 0, null);
	}

	/**
	 * Ignores every argument but name; the reader answers "uid" with it and gives null, or the
	 * supplied default, for any other key.
	 */
	protected UamsPropertiesReader getConnectionRequestProperties(UamsAuthenticationContext i_ctx, String name, UamsCredential cred, 
	        String target_name,
	        long req_flags, long req_time, Object in_data)
	{
		Hashtable h = new Hashtable();
		h.put("uid", name);
		UamsPropertiesReader upr = new UamsPropertiesReader() {
			Hashtable props = h;
			public Object getProperty(String key) {
				return props.get(key);
			}
			public Object getProperty(String key, Object defaultValue) {
				Object res = props.get(key);
				return res == null ? defaultValue : res;
			}
		};
		return upr;		
	}
}

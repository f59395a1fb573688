/*
 * Provides a login service that checks a user through a looked-up authentication service and, on
 * success, opens a session under a freshly generated random name. init must run before any login:
 * it resolves the authentication, ticket helper, session control, profile and user-manager
 * services by configured name, reads the default auth level and seeds the random generator. login
 * hands the input to authenticate, routes the returned status to a complete, continuation or
 * rejection handler, and reports the outcome to the optional event bundle. The inner LoginSP reads
 * the module's fields at call time, so terminate cuts it off from the services it uses.
 */
package mellano.uamsimpl.server.login.base;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsOptimisticLockException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.UamsProfileService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintViolationException;
import mellano.uamsimpl.server.sessionctrl.UamsSessionHelper;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.ConstraintReason;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.login.OptimisticLockReason;
import mellano.uamsimpl.shared.login.RejectReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.PrefixAdder;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

//--------------------------------------------------------------------------

public class LoginSPModule extends UamsAbstractModule {

	/**
	 * Keys read from the module properties in init; all but the event bundle and the default level
	 * are mandatory, and a missing one raises UamsConfigurationException.
	 */
	public static final String PN_AUTH_N_SERVICE = "authentication.service.name";
	public static final String PN_DEFAULT_AUTHN_LEVEL = "authentication.default.level";
	public static final String PN_SESSCTRL_SERVICE = "session_ctrl.service.name";
	public static final String PN_PROFILE_SERVICE = "profile.service.name";
	public static final String PN_USER_MANAGER_SERVICE = "usersmanager.service.name";
	public static final String PN_TICKET_HELPER_SERVICE = "ticket_helper.service.name";
	public static final String PN_EVENT_BUNDLE = "event.bundle";

	//==========================================================================
	// Session names generation related fields.
	//==========================================================================
	
	// names and defaults
	public final String PN_RANDOM_PROVIDER_NAME = "login.random.provider";
	/**
	 * A null provider makes initSessionNamesGenerator call SecureRandom.getInstance with the
	 * algorithm alone, so any installed provider offering it is used.
	 */
	protected String DEFAULT_RANDOM_PROVIDER_NAME = null;
	public final String PN_RANDOM_ALGORITHM_NAME = "login.random.algorithm";
	protected String DEFAULT_RANDOM_ALGORITHM = "SHA1PRNG";
	public final String PN_RANDOM_LENGTH = "login.random.length";
	/**
	 * Count of random bytes drawn for each session name, before encoding and prefixing.
	 */
	protected int DEFAULT_RANDOM_LENGTH = 12;
	public final String PN_SEED_LENGTH = "login.random.seed.length";
	/**
	 * Number of bytes requested from generateSeed and mixed into the generator once, during init.
	 */
	protected int DEFAULT_SEED_LENGTH = 12;
	
	// generator state
	protected SecureRandom randomGen = null;
	/**
	 * Set from configuration in initSessionNamesGenerator; generateSessionName sizes its buffer
	 * with it, so it only has meaning after init.
	 */
	protected int randomLength;

	protected UamsAuthenticationService authNService = null;
	/**
	 * Level used when the session has no AuthLevelKey or its value is not an integer; it stays -1
	 * until init reads it, falling back to DEFAULT_AUTH_LEVEL.
	 */
	protected int defaultAuthLevel = -1;
	protected int DEFAULT_AUTH_LEVEL = 1;
	protected UamsSessionCtrlService sessionService = null;
	protected UamsProfileService profileService = null;
	protected UamsObjectManager usersManager = null;
	protected UamsTicketHelper tHelperService = null;
	protected UamsEvents logEvents = null;
	/**
	 * Passed as the secret argument to the ticket helper, the session service and the user
	 * managers; nothing in this class assigns it.
	 */
	protected Object m_secret = null;
	protected UamsConfigProperties moduleProps = null;
	protected UamsModuleManagmentContext moduleCtx = null;
	/**
	 * Built during field initialization, so an override of createService runs before a subclass's
	 * own field initializers and must not depend on them.
	 */
	protected UamsService service = createService();

	//--------------------------------------------------------------------------
	public UamsModuleDescriptor introduce() {
		return null;
	}
	
	//--------------------------------------------------------------------------
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
		throws UamsOperationException {
	
		// Kept so fetchUser can later look up per-target user managers through the same context.
		moduleProps = props;
		moduleCtx = ctx;
		String tmp_serviceName = null;
		
		// Each required service follows one pattern: a missing property name is a configuration
		// error, while a name the context cannot resolve is an operation error.
		tmp_serviceName = props.getString(PN_AUTH_N_SERVICE, null);
		if(tmp_serviceName == null) throw new UamsConfigurationException("not configured: " + PN_AUTH_N_SERVICE);
		authNService = (UamsAuthenticationService) ctx.lookup(tmp_serviceName);
		if(authNService == null) 
			throw new UamsOperationException("AuthN service not found: " + tmp_serviceName);
		
		tmp_serviceName = props.getString(PN_TICKET_HELPER_SERVICE, null);
		if(tmp_serviceName == null) throw new UamsConfigurationException("not configured: " + PN_TICKET_HELPER_SERVICE);
		tHelperService = (UamsTicketHelper) ctx.lookup(tmp_serviceName);
		if(tHelperService == null) 
			throw new UamsOperationException("TicketHelper service not found: " + tmp_serviceName);

		// The event bundle is optional; when logEvents stays null, success, failure and logout
		// reporting all do nothing.
		tmp_serviceName = props.getString(PN_EVENT_BUNDLE, null);
		if(tmp_serviceName != null) {
			logEvents = (UamsEvents)UamsLogEventBundle.getBundle(tmp_serviceName);
			if(logEvents == null) 
				throw new UamsOperationException("LogEvents bundle not found: " + tmp_serviceName);
		}

		defaultAuthLevel = props.getInt(PN_DEFAULT_AUTHN_LEVEL, DEFAULT_AUTH_LEVEL);
		
		tmp_serviceName = props.getString(PN_SESSCTRL_SERVICE, null);
		if(tmp_serviceName == null) throw new UamsConfigurationException("not configured: " + PN_SESSCTRL_SERVICE);
		sessionService = (UamsSessionCtrlService) ctx.lookup(tmp_serviceName);
		if(sessionService == null) 
			throw new UamsOperationException("SessCtrl service not found: " + tmp_serviceName);

		tmp_serviceName = props.getString(PN_PROFILE_SERVICE, null);
		if(tmp_serviceName == null) throw new UamsConfigurationException("not configured: " + PN_PROFILE_SERVICE);
		profileService = (UamsProfileService) ctx.lookup(tmp_serviceName);
		if(profileService == null) 
			throw new UamsOperationException("not found: " + tmp_serviceName);

		tmp_serviceName = props.getString(PN_USER_MANAGER_SERVICE, null);
		if(tmp_serviceName == null) throw new UamsConfigurationException("not configured: " + PN_USER_MANAGER_SERVICE);
		usersManager = (UamsObjectManager) ctx.lookup(tmp_serviceName);
		if(usersManager == null) 
			throw new UamsOperationException("not found: " + tmp_serviceName);

		// Generator setup runs last, after every service is resolved; any exception, such as an
		// unknown algorithm or provider, is printed and rewrapped as UamsOperationException.
		try {
			// init session names generator
			initSessionNamesGenerator(ctx, props);
		}
		catch(Exception e) {
			String msg = UamsException.getNestedMessage("failed to init Sessnames generator: ", e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
	}
	
	//--------------------------------------------------------------------------
	protected void initSessionNamesGenerator(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws Exception {
		
		randomLength = props.getInt(PN_RANDOM_LENGTH, DEFAULT_RANDOM_LENGTH);

		String provider = props.getString(PN_RANDOM_PROVIDER_NAME, DEFAULT_RANDOM_PROVIDER_NAME);
		String algorithm = props.getString(PN_RANDOM_ALGORITHM_NAME, DEFAULT_RANDOM_ALGORITHM);
		// Example: with no provider configured, the default SHA1PRNG comes from whichever
		// installed provider offers it; naming a provider that is not installed throws
		// NoSuchProviderException.
		randomGen = provider == null ?
						SecureRandom.getInstance(algorithm) :
						SecureRandom.getInstance(algorithm, provider);

		int seedLength = props.getInt(PN_SEED_LENGTH, DEFAULT_SEED_LENGTH);
		// SecureRandom.setSeed adds to the generator's existing seed rather than replacing it, so
		// this only supplements its state before first use.
		byte[] seed = randomGen.generateSeed(seedLength); 
		randomGen.setSeed(seed);
	}

	//--------------------------------------------------------------------------
	public void terminate() throws UamsOperationException {

		// After this, getService returns null and a LoginSP already handed out can no longer reach
		// its services.
		authNService = null;
		sessionService = null;
		profileService = null;
		usersManager = null;
		tHelperService = null;
		logEvents = null;
		service = null;
	}

	//--------------------------------------------------------------------------
	/**
	 * @return login service, implementation of the UAMS/user public API
	 */
	public UamsService getService() {

		return service;
	}
	//--------------------------------------------------------------------------
	/**
	 * @return instantiated login service; sub-classes may override to supply their own.
	 */
	protected UamsService createService() {

		// An inner-class instance, so it reads this module's fields when called rather than
		// copying them.
		return new LoginSP();
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
	protected class LoginSP implements UamsLoginSP {

		/**
		 * A continuation is resumed by passing back, as inCtx, the context from the previous
		 * response, whose profile holds the authentication context under AuthCtxKey; on a first
		 * call inCtx may be null and authenticate gets no prior context.
		 */
		public UamsLoginSPResponse login(UamsLoginContext inCtx, UamsLoginInputData data) {
			UamsLoginSPResponse spr = null;
			UamsAuthenticationContext inAuthCtx = getAuthCtx(inCtx);
			String target = data.getTarget(); 
			// Null and empty targets are treated alike: "" becomes null, so authenticate never
			// receives an empty target.
			target = target == null ? null : "".equals(target) ? null : target;
			UamsAuthenticationContext authCtx = authNService.authenticate(inAuthCtx, 
				data.getName(), 
				data.getCredential(), 
				target,
				data.getRequestedFlags(), 
				0L,  // session duration not in use here
				data.getIndata());
			switch(authCtx.getStatus()) {
				case 1: // authentication complete
					spr = handleCompleteAuth(inCtx, data, authCtx);
					break;
				case 2: // continuation needed
					spr = handleContNeededAuth(inCtx, data, authCtx);
					break;
				case 3: // failure, out data carries the exception
					UamsException ue = (UamsException) authCtx.getOutData();
					spr = new SPResponse(LoginContext.FAILURE_CTX, ue);
					break;
				case 4: // rejected
					spr = handleRejectedAuth(inCtx, data, authCtx);
					break;
			}
			
			// Reporting is keyed on the built response, not the authentication status: 1 logs
			// success with the response's ticket, 3 and 4 log failure using the caller's incoming
			// context, and 2 (continuation) logs nothing.
			switch(spr.getLoginCtx().getStatus()) {
				case 1: reportSuccessLogin(spr.getLoginCtx().getTicket(), data); break;
				case 3:
				case 4: reportFailedLogin(inCtx, data);
			}
			return spr;
		}

		//--------------------------------------------------------------------------
		public boolean isValidTicket(String ticket) {
			try {
				// The ticket helper's checked exception is turned into an Error, so callers get
				// either a boolean or an unchecked failure.
				return tHelperService.isValid(m_secret, ticket);
			}
			catch(UamsException e) {
				e.printStackTrace();
				throw new Error(UamsException.getNestedMessage(e));
			}
		}

		//--------------------------------------------------------------------------
		public boolean logout(String ticket) {
			try {
				UamsSession session = null;
				// The session is fetched before closing only when reporting is on, because the
				// user name must be read while the session still exists.
				if(logEvents != null) 
					session = sessionService.getSession(m_secret, ticket);
				sessionService.closeSession(m_secret, ticket);
				if(logEvents != null) 
					reportLogOut(session.getUserName(), ticket);
			}
			catch(UamsNotFoundException unf) {
				// An unknown ticket yields false instead of an exception; any other failure is
				// printed and also yields false.
				return false;
			}
			catch(Exception e) {
				System.out.println("=========================================");
				System.out.println("LoginSP.logout() : unexpected failure: " + e);
				e.printStackTrace();
				System.out.println("=========================================");
				return false;
			}
			return true;
		}
				
		//--------------------------------------------------------------------------
		protected UamsLoginSPResponse handleRejectedAuth
					(UamsLoginContext inCtx, UamsLoginInputData data, UamsAuthenticationContext authCtx) {
			// The rejecting authentication context is kept under AuthCtxKey, so if the caller
			// passes this context into a later login, getAuthCtx hands it back to authenticate.
			Hashtable profile = new Hashtable(1);
			profile.put("AuthCtxKey", authCtx);
			LoginContext rejectCtx = 
				new LoginContext(4, 0, authCtx.getUserStatus(), null, profile);
			
			// An UamsOptimisticLockException in the out data yields OptimisticLockReason; anything
			// else yields AuthReason built from the user status bits.
			RejectReason reason = authCtx.getOutData() instanceof UamsOptimisticLockException ?
									new OptimisticLockReason() :
									new AuthReason(authCtx.getUserStatus());
			return new SPResponse(rejectCtx, reason);
		}

		//--------------------------------------------------------------------------
		protected UamsLoginSPResponse handleContNeededAuth
					(UamsLoginContext inCtx, UamsLoginInputData data, UamsAuthenticationContext authCtx) {

			// The continuation context stores the authentication context under AuthCtxKey; the
			// caller must pass it back as inCtx for the next authenticate call to continue the
			// same exchange.
			Hashtable profile = new Hashtable();
			profile.put("AuthCtxKey", authCtx);
			UamsLoginContext ctx = new LoginContext(2, 0, authCtx.getUserStatus(), null, profile);
			
			// The checks run in order, so a status with both the expiry bits and the not-verified
			// bit gets the expired data.
			Object interactData = null;
			// credential expired or must be changed
			if((authCtx.getUserStatus() & UamsUserInfo.CREDENTIAL_EXPIRED) != 0 ||
			  (authCtx.getUserStatus() & 0x800L) != 0) 
				interactData = new CredExpiredRespAdditionalData();
			// changed credential not verified yet
			else if((authCtx.getUserStatus() & 0x100L) != 0)
				interactData = new CredChangeNotVerifiedAdditionalData();
			// interactData stays null when no condition matches, and the response then carries
			// only the continuation context.
			return new SPResponse(ctx, interactData);
		}

		//--------------------------------------------------------------------------
		protected UamsLoginSPResponse handleCompleteAuth
					(UamsLoginContext inCtx, UamsLoginInputData data, UamsAuthenticationContext authCtx) {

			String newSessionName = "";
			UamsSession session = null;
			// The name is chosen before the session opens and is unique among live sessions at
			// that moment; it is the key used for every later open, close and lookup of this
			// session.
			newSessionName = generateSessionName(data);
			Map map = new HashMap();
			populateData(map, inCtx, data, authCtx);
			
			// Exposes the populated map read-only to openSession, giving it the input data, the
			// authentication context and a fresh ComArea map.
			UamsPropertiesReader upr = new UamsPropertiesReader() {

				Map props = map;
				public Object getProperty(String key) {
					return props.get(key);
				}
				public Object getProperty(String key, Object defaultValue) {
					Object res = props.get(key);
					return res == null ? defaultValue : res;
				}
			};
			
			try {
				String target = data.getTarget(); 
				// The user comes from the target's user manager, or from the default one when the
				// target is null or empty.
				UamsUser user = fetchUser(data.getName(), target);
				session = sessionService.openSession(m_secret, newSessionName, user, upr);

				setSessionProps(session, inCtx, data, authCtx);
				// Properties are set on the returned object and then stored through setSession;
				// reportSuccessLogin later reads clientHost and accessHost back through
				// getSession.
				sessionService.setSession(m_secret, session);
			}
			catch(SessionConstraintViolationException constEx) {
				// A constraint violation returns the default rejected context together with the
				// fired constraint and its relevant data.
				return new SPResponse(SPResponse.DEFAULT_REJECTED.getLoginCtx(), 
						new ConstraintReason(constEx.getFiredConstraint(), 
								constEx.getRelevantData()));
			}
			catch(Exception e) {
				System.out.println("=========================================");
				System.out.println("unexpected failure: " + e);
				e.printStackTrace();
				System.out.println("=========================================");
				// On an unexpected failure after openSession succeeded, the session is closed by
				// name, ignoring errors from closing, before the login fails.
				if(session != null) {
					try {
						sessionService.closeSession(m_secret, newSessionName);
					} catch(Exception e2) {}
				}
				return new SPResponse(LoginContext.FAILURE_CTX, e);
			}

			// Example: AuthLevelKey "3" gives level 3; "high" or an absent key falls back to
			// defaultAuthLevel, which is 1 unless configured.
			String sessAuthLevelStr = (String)session.getProperty("AuthLevelKey");
			int authLevel;
			
			if(sessAuthLevelStr != null) {
				try {
					authLevel = Integer.parseInt(sessAuthLevelStr);
				}
				catch(NumberFormatException nfex) {
					System.out.println("failed to parse auth level: " + sessAuthLevelStr + 
										"  Setting default: " + defaultAuthLevel);
					authLevel = defaultAuthLevel;
				} 
			}
			else {
				authLevel  = defaultAuthLevel;
			}
			
			Hashtable profile = null;
			try {
				// A profile failure closes the just-opened session, ignoring close errors, before
				// returning the failure.
				profile = createProfile(newSessionName);
			}
			catch(Exception exx) {
				System.out.println("profile service failed : " + exx);
				exx.printStackTrace();
				try {
					sessionService.closeSession(m_secret, newSessionName);
				}
				catch(Exception exxx) {}
				return new SPResponse(LoginContext.FAILURE_CTX, exx);
			}
			
			// Only this path produces status 1, carrying the computed level and the new session
			// name in the context.
			UamsLoginContext completeCtx = 
				new LoginContext(1, authLevel, authCtx.getUserStatus(), newSessionName, profile);

			return new SPResponse(completeCtx);
		}

		//--------------------------------------------------------------------------
		protected String generateSessionName(UamsLoginInputData inData) {

			// The same buffer is refilled on each attempt; its length sets how many random bytes
			// each name carries.
			byte[] random = new byte[randomLength];
			String generatedName = null;
			
			// retry until the name is not taken by an existing session
			while(true) {
				
				randomGen.nextBytes(random);
				generatedName = PrefixAdder.addPrefix(NonRFCBase64.encode(random));
				try {
					// A successful lookup means the name is taken and the loop draws again; any
					// exception, not only not-found, ends the loop and the name is used.
					sessionService.getSession(null, generatedName);
				}
				catch(Exception e) {
					return generatedName;
				}
			}
		}
		
		//--------------------------------------------------------------------------
		protected void populateData
					(Map map, UamsLoginContext inCtx, UamsLoginInputData data, UamsAuthenticationContext authCtx) {
			
			// These keys are what the property reader in handleCompleteAuth exposes; ComArea
			// starts as a new empty map for each login.
			map.put("InDataKey", data);
			map.put("AuthCtxKey", authCtx);
			map.put("ComArea", new HashMap());
		}

		//--------------------------------------------------------------------------
		protected void setSessionProps
					(UamsSession session, UamsLoginContext inCtx, UamsLoginInputData data, UamsAuthenticationContext authCtx) {

			String target = data.getTarget();
			// userDomain is set only for a non-empty target, so sessions from the default user
			// manager lack that property.
			if(target != null && !target.equals(""))
				session.setProperty("userDomain", target);

			// A null authentication ticket is stored as an empty string rather than null.
			session.setProperty("ticket", authCtx.getTicket() == null ? "" : authCtx.getTicket());
			session.setProperty("clientHost", data.getClientHost());
			session.setProperty("accessHost", data.getAccessPointHost());
		}

		//--------------------------------------------------------------------------
		protected UamsUser fetchUser(String uName, String target) throws UamsException {
			
			// Example: target "" or null selects usersManager; target "x" looks up a service named
			// x in the module context and throws UamsNotFoundException if there is none.
			String tgt = target == null || "".equals(target) ? null : target;
			UamsObjectManager uom;
			
			if(tgt == null) {
				uom = usersManager;
			}
			else {
				uom = (UamsObjectManager)moduleCtx.lookup(tgt);
				if(uom == null)
					throw new UamsNotFoundException("target=" + tgt);
			}
			return (UamsUser)uom.getObject(m_secret, uName);
		}

		//--------------------------------------------------------------------------
		protected UamsAuthenticationContext getAuthCtx(UamsLoginContext inCtx) {
			// Returns null when there is no incoming context, no profile or no AuthCtxKey entry,
			// so a first login passes null to authenticate.
			UamsAuthenticationContext inAuthCtx = inCtx == null ?
													null :
													(UamsAuthenticationContext)(inCtx.getProfile() == null? 
																					null : 
																					inCtx.getProfile().get("AuthCtxKey"));
			return inAuthCtx;
		}

		//--------------------------------------------------------------------------
		protected void reportSuccessLogin(String ticket, UamsLoginInputData data) {
	    	
			if(logEvents == null) return;
			
			try {
				// Reads the hosts back from the stored session by the response ticket; any
				// failure, including a missing session, is printed and swallowed so reporting
				// never changes the login result.
				UamsSession session = sessionService.getSession(m_secret, ticket);
				String clientHost = (String)session.getProperty("clientHost");
				String accessHost = (String)session.getProperty("accessHost");
				// Each reported field defaults to "N/A": appId comes from the input data's appId
				// entry, and the user name from the session, then from the input data.
				String appId = "N/A";
				if(data != null && data.getIndata() != null) {
					appId = (String)data.getIndata().get("appId");
					if(appId == null) appId = "N/A";
				}
				String uName = "N/A";
				if(session != null) {
					uName = session.getUserName();
				}
				if(uName == null && data != null) {
					uName = data.getName();
				}
				if(uName == null) {
					uName = "N/A";
				}
				logEvents.reportLOGIN_SUCCESSEvent(
									   "UAMS"    /* loggerComp    */,
									   ticket    /* loggerInst    */,
									   "UAMS"    /* serviceId     */,
									   accessHost    /* accessSrvId   */,
									   clientHost     /* customerId    */,
									   appId.trim()          /* appId         */,
									   session.flagsToLong() /* sessionflags  */,
									   uName       /* associatedId  */ );
			}
			catch(Exception ex) {
				System.out.println(UamsException.getNestedMessage("<< UAMS >> failed to report : ", ex));
			}
		}

		//--------------------------------------------------------------------------
		protected void reportFailedLogin(UamsLoginContext inCtx, UamsLoginInputData data) {
	    	
			if(logEvents == null) return;
			
			try {
				String clientHost = data.getClientHost();
				String accessHost = data.getAccessPointHost();
				String appId = "N/A";
				if(data != null && data.getIndata() != null) {
					appId = (String)data.getIndata().get("appId");
					if(appId == null) appId = "N/A";
				}
				// Failure reporting uses the incoming context, so on a first attempt the ticket is
				// "N/A" and the status 0; the detailed failure is the loginsp.name profile entry
				// when present.
				String ticket = "N/A";
				long userStatus = 0L;
				if(inCtx != null) {
					ticket = inCtx.getTicket();
					userStatus = inCtx.getUserStatus();
				}
				String uName = "N/A";
				if(data != null) {
					uName = data.getName();
				}
				if(uName == null) {
					uName = "N/A";
				}
				logEvents.reportLOGIN_FAILUREEvent(
									   "UAMS"    /* loggerComp    */,
									   ticket    /* loggerInst    */,
									   "UAMS"    /* serviceId     */,
									   accessHost    /* accessSrvId   */,
									   clientHost     /* customerId    */,
									   appId.trim()          /* appId         */,
									   userStatus /* sessionflags  */,
									   uName       /* associatedId  */,
									   (inCtx == null || inCtx.getProfile() == null ? null :
										(String)inCtx.getProfile().get("loginsp.name"))   /* detailedFailure  */ );
			}
			catch(Exception ex) {
				System.out.println(UamsException.getNestedMessage("<< UAMS >> failed to report : ", ex));
			}
		}

		//--------------------------------------------------------------------------
		protected void reportLogOut(String userName, String ticket) {
	    	
			try {
				if(logEvents != null) {
					// The client host is looked up by ticket through UamsSessionHelper, after
					// logout has already closed the session.
					String clientHost = UamsSessionHelper.getClientHost(ticket);
					logEvents.reportLOGOUTEvent(
										   "UAMS"    /* logger comp   */,
										   ticket    /* logger instance   */,
										   "UAMS"    /* service id   */,
										   userName  /* associated id   */,
										   clientHost /* customer id   */);
				}
			}
			catch(Exception ex) {
				System.out.println(UamsException.getNestedMessage("<< UAMS >> failed to report : ", ex));
			}
		}

		//--------------------------------------------------------------------------
		protected Hashtable createProfile(String ticket) throws UamsException {

			// Delegates to the configured profile service; a thrown exception makes
			// handleCompleteAuth close the new session and fail the login.
			return profileService.getProfile(ticket);
		}

	} // LoginSP

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
}

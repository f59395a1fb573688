package mellano.uamsimpl.server.login.step.session;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.sessionctrl.BaseSessionSpec;
import mellano.uamsimpl.server.sessionctrl.UamsSessionFactory;
import mellano.uamsimpl.server.sessionctrl.UamsSessionSpec;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.TicketPrefixHelper;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;

/**
 * This is sesion creation step. The consequences of session step are:
 * <UL>
 * <LI>A new session is created</LI>
 * <LI>A <I>sessionName</I> ticket is populated in shared state, so later steps
 * in the same stack can get the session contents</LI>
 * </UL>
 * The behavior of the step on the various events is as follows:
 * <UL>
 * <LI> login(sessionname) <br>
 * Create a new session object</LI>
 * <LI> logout(sessionname) <br>
 * close the session</LI>
 * <LI> commit(stateContext) <br>
 * Clear the new flag of the session and save it</LI>
 * <LI> rollback(stateContext) <br>
 * Close the session if exists and unpopulate the ticket</LI>
 * </UL>
 */
public class SessionStepModule extends AbstractStepModule {

	// ---------------------------
	// Properties indices
	// ---------------------------
	/**
	 * The name of the property that holds the UAMS user manager. The user is
	 * stored in the login context and the session. If <b>mayuse.context.user
	 * </b> is <code>true</code> the user manager name may be null. In this
	 * case the session user is taken from shared state with key
	 * <i>login.user</i>
	 */
	public static final String PN_USER_MANAGER = "user.manager";

	/**
	 * Whether to find session user in login context. The session user may be
	 * found in the login context. This parameter indicated whether to try to
	 * find this user. If not found, the user is taken from the user manager
	 */
	public static final String PN_MAYUSE_CONTEXT_USER = "mayuse.context.user";
	public static final boolean DEFAULT_MAYUSE_CONTEXT_USER = false;

	/**
	 * The name of the property that holds the UAMS session control service.
	 */
	public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";

	/**
	 * The name of the property that holds the secure random generator provider
	 * name
	 */
	public final String PN_RANDOM_PROVIDER_NAME = "random.provider";
	/**
	 * A null provider means the default provider lookup is used.
	 */
	protected String DEFAULT_RANDOM_PROVIDER_NAME = null;


	/**
	 * The name of the property that holds the secure random algorithm name
	 */
	public final String PN_RANDOM_ALGORITHM_NAME = "random.algorithm";
	protected String DEFAULT_RANDOM_ALGORITHM = "SHA1PRNG";


	/** The name of the random length property */
	public final String PN_RANDOM_LENGTH = "random.length";
	/**
	 * Number of random bytes per session name before encoding and prefixes.
	 */
	protected int DEFAULT_RANDOM_LENGTH = 12;


	/** The name of the random seed length property */
	public final String PN_SEED_LENGTH = "random.seed.length";
	protected int DEFAULT_SEED_LENGTH = 12;


	/** Whether to use the roles listed in the external identity repository */
	public static final String PN_MAYUSE_EXTERNAL_ROLES = "mayuse.external.roles";
	public static final boolean DEFAULT_MAYUSE_EXTERNAL_ROLES = false;

	/** A session factory service to utilize when creating actual sessions */
	public static final String PN_SESSION_FACTORY_SERVICE = "session.factory.service";
	/**
	 * Not final, so it can be set before init to supply a default factory service.
	 */
	public static String DEFAULT_SESSION_FACTORY_SERVICE = null;

	/** Whether to prefix the generated tickets with this value */
	public static final String PN_ASM_DOMAIN_NAME = "asm.domain.name";
	
	/** The name of the "password_history" session property */
	public static final String PASSWORD_HISTORY = "password_history";


	// ---------------------------
	// Instance variables
	// ---------------------------
	/** A secure random number generator */
	protected SecureRandom randomGen = null;
	/** A length of a random used to generate the session name */
	protected int randomLength;
	/** The UAMS session control service. Used for CRUD operations on sessions */
	protected UamsSessionCtrlService m_sessionService = null;
	/** The UAMS m_secret. Used for all operations */
	protected Object m_secret = null;
	/** The UAMS users manager. Used for CRUD operations on users */
	protected UamsObjectManager userManager = null;

	/** Whether to find session user in login context */
	protected boolean mayuseCtxUser;

	/** Decides if to use the external roles */
	protected boolean mayuseExternalRoles;

	/** A domain prefix to add */
	protected String asmDomainName = null;
	/** Decides whether to add the domain prefix */
	protected boolean useAsmDomainName = false;

	/** The session factory that this module will use to create sessions */
	protected UamsSessionFactory sessionFactory = null;


	/**
	 * Initializes the session step module
	 * 
	 * @param ctx
	 *            The module context
	 * @param props
	 *            The module properties
	 */
	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {
		// The superclass is initialised before any lookups here.
		super.init(ctx, props);

		// Make sure we have a session control service configured
		String name = props.getString(PN_SESSCTRL_SERVICE, null);
		if (name == null)
			throw new UamsConfigurationException(
					"Session control service not configured : "
							+ PN_SESSCTRL_SERVICE);

		// And lookup the session service
		m_sessionService = (UamsSessionCtrlService) ctx.lookup(name);
		if (m_sessionService == null)
			throw new UamsConfigurationException(
					"Session control service " + name + " was not found.");

		// Check if to find user in login context
		mayuseCtxUser = props.getBoolean(PN_MAYUSE_CONTEXT_USER,
				DEFAULT_MAYUSE_CONTEXT_USER);

		// Make sure we have a user manager configured
		name = props.getString(PN_USER_MANAGER, null);

		// A user manager is required unless the context user may be used
		if (name == null && mayuseCtxUser == false)
			throw new UamsConfigurationException(
					"User manager service not configured : "
							+ PN_USER_MANAGER);

		// userManager stays null when only the context user may be used; login then relies on
		// login.user.
		if (name != null)
			userManager = (UamsObjectManager) ctx.lookup(name);

		// check if to use external roles
		mayuseExternalRoles = props.getBoolean(PN_MAYUSE_EXTERNAL_ROLES,
				DEFAULT_MAYUSE_EXTERNAL_ROLES);

		// whether to add a prefix to the ticket
		asmDomainName = props.getString(PN_ASM_DOMAIN_NAME, null);
		// Using the domain prefix depends only on the property being present.
		useAsmDomainName = asmDomainName != null;
		
		// set the domain name 
		if (useAsmDomainName)
			TicketPrefixHelper.setDomainName(asmDomainName);

		// initialize a session factory
		String factoryServiceName = props.getString(PN_SESSION_FACTORY_SERVICE,
				DEFAULT_SESSION_FACTORY_SERVICE);
		// The default is null, so this property is required unless the static default is assigned
		// first.
		if (factoryServiceName == null)
			throw new UamsConfigurationException("not configured: "
					+ PN_SESSION_FACTORY_SERVICE);

		sessionFactory = (UamsSessionFactory) ctx.lookup(factoryServiceName);
		if (sessionFactory == null)
			throw new UamsOperationException("session factory service not found: " + factoryServiceName);

		// The name generator is set up last, after all services were found.
		initSessionNamesGenerator(ctx, props);
	}

	/**
	 * Initialize the session names generator
	 * 
	 * @param ctx
	 *            The module context
	 * @param props
	 *            The module properties
	 */
	protected void initSessionNamesGenerator(UamsModuleManagmentContext ctx,
			UamsConfigProperties props)
			throws UamsOperationException {
		// Get generator parammeters
		randomLength = props.getInt(PN_RANDOM_LENGTH, DEFAULT_RANDOM_LENGTH);
		String provider = props.getString(PN_RANDOM_PROVIDER_NAME,
				DEFAULT_RANDOM_PROVIDER_NAME);
		String algorithm = props.getString(PN_RANDOM_ALGORITHM_NAME,
				DEFAULT_RANDOM_ALGORITHM);
		try {
			// Create an instance of generator object
			randomGen = (provider == null ? SecureRandom.getInstance(algorithm)
					: SecureRandom.getInstance(algorithm, provider));
		} catch (Exception e) {
			String[] params = new String[1];
			params[0] = algorithm;
			// A missing algorithm or provider is reported with code 100008 and the algorithm name
			// as its parameter.
			throw new UamsOperationException(100008,
					params, e);
		}
		// Get the seed length and seed the generator
		int seedLength = props.getInt(PN_SEED_LENGTH, DEFAULT_SEED_LENGTH);
		byte[] seed = randomGen.generateSeed(seedLength);

		// Seed the random
		randomGen.setSeed(seed);
	}

	/**
	 * Frees up the resources
	 */
	@Override
	public void terminate() throws UamsOperationException {
		super.terminate();
		m_sessionService = null;
		randomGen = null;
		userManager = null;
	}

	/**
	 * Create the actual step instance
	 * 
	 * @return The step instance to which all actual work will be directed
	 */
	@Override
	protected UamsService createService() throws UamsOperationException {
		// The tracing subclass is returned, so every step call logs entry and exit when level 32
		// is enabled.
		return new TraceSessionStep();
	}

	/**
	 * Performs the login, logout, commit and rollback work described on the enclosing class.
	 */
	protected class SessionStep extends AbstractStep {

		/**
		 * This method checks <i>login.username</i> shared state entry and
		 * creates a new session. The last ticket of shared state is changed to
		 * the session ticket.
		 */
		@Override
		public UamsLoginSPResponse login(StepLoginContext ctx,
				UamsLoginInputData data) {
			UamsSession session = null;
			String newSessionName = null;
			try {
				// We assume that a state is not null since the previous
				// login should have populated it
				Hashtable state = getSharedState(ctx);
				UamsUser user = null;

				// Use context user
				if (mayuseCtxUser == true) {
					// The context user comes from the shared state key login.user.
					user = (UamsUser) getSharedState(ctx).get(
							"login.user");
					// User was found use it
					if (user == null)
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
								"MayUseCtxUser property is " + mayuseCtxUser
										+ ". User not found on login context. Trying to find in repository");
					else
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
								"MayUseCtxUser property is " + mayuseCtxUser
										+ ". User " + user.getName()
										+ " found on login context.");
				}

				String name = (String) getSharedState(ctx).get(
						"login.username");

				// The repository is consulted only when no context user was taken and a user
				// manager is configured.
				if (user == null && userManager != null) {
					// Get the user object from user manager
					user = (UamsUser) userManager.getObject(m_secret, name);
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "User "
							+ name + " found in repository.");

				}

				// if still user is null fail the step
				if (user == null) {
					UamsConfigurationException uce = new UamsConfigurationException(
							100010);
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uce);
					return new SPResponse(setStatus(ctx,
							3), uce);
				}

				// Get the login properties object
				UamsPropertiesReader loginProps = (UamsPropertiesReader) state
						.get("login.props");

				// remove the password history from user - to keep it pure
				if (user.getProperty(PASSWORD_HISTORY) != null)
					user.removeProperty(PASSWORD_HISTORY);

				// save the impersonation flag in the user
				boolean impersonation = Boolean.TRUE.equals(getSharedState(ctx).get(
						"auth.impersonation"));
				user.setProperty("ImpersonatedLogin",
						impersonation);

				// Now try to create a session
				UamsSessionSpec spec = new BaseSessionSpec(newSessionName, user);
				// newSessionName is still null at this point.
				UamsSession tmpsession = sessionFactory.createInstance(spec);

				// The temporary session exists only to supply an expiration for the name; its spec
				// still carries a null name. The name must be built after this call because
				// addPartition encodes that expiration.
				newSessionName = generateSessionName(data, tmpsession.getExpiration());

				// The session is opened under the new name and the name is set again below, so the
				// stored session carries the same name as the ticket.
				session = openSession(m_secret, newSessionName, user,
						loginProps, ctx);

				// Make sure the session has a unique name
				session.setName(newSessionName);

				// Make sure the session is in new state
				session.setFlags(4L);
				// Client host, access host and user domain are stored only when given.
				if (data.getClientHost() != null) {
					session.setProperty("clientHost",
							data.getClientHost());
				}

				if (data.getAccessPointHost() != null) {
					session.setProperty("accessHost",
							data.getAccessPointHost());

				}

				if (data.getTarget() != null) {
					session.setProperty("userDomain",
							data.getTarget());
				}

				// Roles are copied only when external roles are allowed and the shared state holds
				// a roleList, which must be a String array.
				if (state.get("roleList") != null && mayuseExternalRoles == true) {

					String[] rolesList = (String[]) state
							.get("roleList");

					for (int i = 0; i < rolesList.length; i++) {
						session.addRole(rolesList[i]);

					}

					// Debug text only, e.g. roles {"a","b"} give "a,b,".
					String tempRolesList = "";

					for (int i = 0; i < rolesList.length; i++) {
						tempRolesList = tempRolesList + rolesList[i] + ",";

					}

					DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE,
							"List of roles: " + tempRolesList
									+ " added to session");

				}

				// The session is stored before the ticket is set. If storing throws, the ticket is
				// left unchanged, so rollback does not close a session under this name.
				putSession(m_secret, ctx, session);
				setTicket(ctx, newSessionName);
			} catch (UamsException e) {
				UamsException uce = new UamsException(200006, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uce);
				return new SPResponse(setStatus(ctx, 3), uce);
			}

			// The superclass login runs only after the session was stored and the ticket set.
			return super.login(ctx, data);
		}

		@Override
		public boolean logout(String ticket, Map state) {
			try {
				// Failure to close is reported as false instead of being thrown.
				m_sessionService.closeSession(m_secret, ticket);
				return true;
			} catch (UamsException cause) {
				return false;
			}
		}

		@Override
		public boolean commit(StepLoginContext ctx) throws UamsException {
			UamsSession session = getSession(m_secret, ctx);
			// Clears the new-session bit set during login, then saves the session.
			session.clearFlags(4L);
			commitSession(m_secret, session, ctx);
			return true;
		}

		@Override
		public boolean rollback(StepLoginContext ctx) throws UamsException {
			// Remove session if exists
			if (ctx.getTicket() != null)
				closeSession(ctx);
			setTicket(ctx, null);
			return true;
		}

		/**
		 * Closes the session
		 * 
		 * @param ctx
		 *            The login context
		 */
		protected void closeSession(StepLoginContext ctx) throws UamsException {
			m_sessionService.closeSession(m_secret, ctx.getTicket());
		}

		/**
		 * Gets the session of the context ticket
		 * 
		 * @param m_secret
		 *            The user's m_secret
		 * @param ctx
		 *            The shared state context
		 * @return The session of the context ticket
		 */
		protected UamsSession getSession(Object m_secret, StepLoginContext ctx)
				throws UamsException {
			return m_sessionService.getSession(m_secret, ctx.getTicket());
		}

		/**
		 * Stores the session in the session control service
		 * 
		 * @param m_secret
		 *            The user's m_secret
		 * @param ctx
		 *            The state context
		 * @param session
		 *            The session object
		 */
		protected void putSession(Object m_secret, StepLoginContext ctx,
				UamsSession session) throws UamsException {
			// Bit 16 is set each time the session is written, both here and in commitSession.
			session.setFlags(16L);
			m_sessionService.setSession(m_secret, session);
		}

		/**
		 * Saves the session in the context to the session control service
		 * 
		 * @param m_secret
		 *            The user's m_secret
		 * @param session
		 *            The session object to save
		 * @param ctx
		 *            The shared state context
		 */
		protected void commitSession(Object m_secret, UamsSession session,
				StepLoginContext ctx) throws UamsException {
			session.setFlags(16L);
			m_sessionService.setSession(m_secret, session);
		}

		/**
		 * Generates a random session name. The method generates a random
		 * sequence which is base64 encoded and used as a session name. The name
		 * is then checked for uniqueness. If the name uniqueness check fails it
		 * is repeatedly regenerated until unique name is found.
		 * 
		 * @return A new unique session name
		 */
		protected String generateSessionName(UamsLoginInputData inData,
				long sessionExpiration)
				throws UamsException {
			String generatedName = null;
			// Generate unique name
			byte[] random = new byte[randomLength];
			// The loop ends only when the lookup throws UamsNotFoundException. A session found
			// under the name is a collision and a new name is drawn. Any other UamsException
			// leaves the method and fails the login.
			while (true) {
				// Generate random session name
				randomGen.nextBytes(random);
				generatedName = NonRFCBase64.encode(random);
				
				// Each helper is applied to the result of the previous one, so this order decides
				// the final ticket text. The domain is applied only when asm.domain.name was
				// configured.
				if (useAsmDomainName)
					generatedName = TicketPrefixHelper.addDomainName(generatedName);
				
				generatedName = TicketPrefixHelper.addPartition(generatedName,
						sessionExpiration);
				
				generatedName = TicketPrefixHelper.addPrefix(generatedName);

				try {
					// Found duplicated session name
					m_sessionService.getSession(null, generatedName);
				} catch (UamsNotFoundException e) {
					break;
				}
			}
			return generatedName;
		}

		/**
		 * Add user domain, user client host and user access host to the
		 * session.
		 * 
		 * @param session
		 *            The session object
		 * @param inCtx
		 *            The input context containing the login parameters
		 */
		protected void setSessionProps(UamsSession session,
				UamsLoginContext inCtx, UamsLoginInputData data) {
			// Set the user domain property if available
			String target = data.getTarget();
			if (target != null && !target.equals(""))
				session.setProperty("userDomain", target);
			
			// add client host      
			session.setProperty("clientHost",
					data.getClientHost());
			// add access host
			session.setProperty("accessHost",
					data.getAccessPointHost());
		}

		/**
		 * Opens and populates the session object
		 * 
		 * @param m_secret
		 *            The user's m_secret
		 * @param newSessionName
		 *            The newly generated unique session name
		 * @param user
		 *            The authenticated user object
		 * @param loginProps
		 *            The login properties
		 * @param ctx
		 *            The shared state context
		 * @return An instance of the new session object
		 */
		protected UamsSession openSession(Object m_secret,
				String newSessionName, UamsUser user,
				UamsPropertiesReader loginProps, StepLoginContext ctx)
				throws UamsException {
			return m_sessionService.openSession(m_secret, newSessionName, user,
					loginProps);
		}
	}

	/**
	 * Wraps each SessionStep operation with entry and exit logging and changes no results.
	 */
	protected class TraceSessionStep extends SessionStep {
		/**
		 * This method checks <i>login.username</i> shared state entry and
		 * creates a new session. The last ticket of shared state is changed to
		 * the session ticket.
		 */
		@Override
		public UamsLoginSPResponse login(StepLoginContext ctx,
				UamsLoginInputData data) {
			// The check avoids building the parameter table when tracing is off.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				// Hashtable rejects null values, so a null argument is logged as the string
				// "null".
				params.put("ctx", ctx == null ? "null" : ctx);
				params.put("data", data == null ? "null" : data);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
			}
			UamsLoginSPResponse returnObject = super.login(ctx, data);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", returnObject == null ? "null"
						: returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
			}
			return returnObject;
		}

		@Override
		public boolean logout(String ticket, Map state) {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				// the ticket itself is not logged
				params.put("ticket", ticket == null ? "null" : "***");
				params.put("state", state == null ? "null" : state);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
			}
			boolean returnObject = super.logout(ticket, state);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
			}
			return returnObject;
		}

		@Override
		public boolean commit(StepLoginContext ctx) throws UamsException {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx", ctx == null ? "null" : ctx);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
			}
			boolean returnObject = super.commit(ctx);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
			}
			return returnObject;
		}

		@Override
		public boolean rollback(StepLoginContext ctx) throws UamsException {
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx", ctx == null ? "null" : ctx);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
			}
			boolean returnObject = super.rollback(ctx);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject", new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
			}
			return returnObject;
		}
	}
}

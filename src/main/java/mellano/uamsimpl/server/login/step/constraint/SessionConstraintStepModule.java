package mellano.uamsimpl.server.login.step.constraint;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintViolationException;
import mellano.uamsimpl.server.sessionctrl.UamsSessionConstraint;
import mellano.uamsimpl.shared.login.ConstraintReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.UamsInitializable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * Step module that applies the configured session constraints to the
 * session of the login.
 */
public class SessionConstraintStepModule extends AbstractStepModule {
    /// Names of the property names
    public static final String PN_CONSTRAINTS = "constraints"; //$NON-NLS-1$
    public static final String PN_SESSION_MANAGER = "session.manager";  //$NON-NLS-1$
    public static final String PN_DISABLE_CONSTRAINTS = "disable.constraints";  //$NON-NLS-1$
    public static final boolean DEFAULT_DISABLE_CONSTRAINTS = false;  
    public static final String PN_IGNORE_IMPERSONATED_SESSION_COUNT_LIMIT = "ignore.impersonated.sessioncountlimit";  //$NON-NLS-1$
    public static final boolean DEFAULT_IGNORE_IMPERSONATED_SESSION_COUNT_LIMIT = false;  
    public static final String PN_INTROPBLTY_MODE = "interoperability.mode";  //$NON-NLS-1$
    
    /// Handle to the manager object
    protected UamsObjectManager manager = null;
    protected boolean m_intropbltyMode = false;

    /// the list of constraints
    protected UamsSessionConstraint[] constraints;
    /// impersonation circumvent session constraint level
    protected boolean m_ignoreImpersonatedSessionCountLimit = DEFAULT_IGNORE_IMPERSONATED_SESSION_COUNT_LIMIT;

    /// -------------------------------------------------------------
	/// -------------------------------------------------------------
    /// UamsInitializable methods
    /// -------------------------------------------------------------
    /// -------------------------------------------------------------
    /**
     * Module initialization. Looks up the session manager and creates
     * the configured session constraints.
     * @exception UamsOperationException General operation exception
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException{
        super.init(ctx, props);
        
        String tmp_serviceName = props.getString(PN_SESSION_MANAGER, null);
        if(tmp_serviceName == null)
            throw new UamsConfigurationException("Session manager not configured : " + PN_SESSION_MANAGER); //$NON-NLS-1$

        // A service that is configured but cannot be found throws UamsOperationException, not the
        // configuration exception above.
        manager = (UamsObjectManager)ctx.lookup(tmp_serviceName);
        if(manager == null)
            throw new UamsOperationException("Session manager not found: " + tmp_serviceName); //$NON-NLS-1$
        
        m_intropbltyMode = props.getBoolean(PN_INTROPBLTY_MODE, false);
        
        boolean disableConstraints    = props.getBoolean(PN_DISABLE_CONSTRAINTS, DEFAULT_DISABLE_CONSTRAINTS);
        m_ignoreImpersonatedSessionCountLimit    = props.getBoolean(PN_IGNORE_IMPERSONATED_SESSION_COUNT_LIMIT, DEFAULT_IGNORE_IMPERSONATED_SESSION_COUNT_LIMIT);
         
        // The constraints setting is optional. When it is absent, the module runs with no
        // constraints.
        String names[] = props.getStringArray(PN_CONSTRAINTS, null);
        
        // Disabling constraints gives an empty array even when names are configured, so login
        // checks nothing.
        if(null != names && !disableConstraints) 
        	constraints = new UamsSessionConstraint[names.length];
        else {
        	constraints = new UamsSessionConstraint[0];
        }        
        
        // Constraints are created in the listed order, and that order is the order they are
        // applied in. Each class needs a public no-argument constructor. A missing class, a failed
        // constructor or a class that is not a UamsSessionConstraint aborts init.
        for(int i = 0; !disableConstraints && null != names && i < names.length; i++) {
            try {
                constraints[i] = (UamsSessionConstraint)Class.forName(names[i]).newInstance();
            } catch(Exception e) {
                throw new UamsConfigurationException("Failed to create session constraint " + names[i] + " : " + e); //$NON-NLS-1$
            }
            // Initialisable constraints receive the module's full configuration, not a separate
            // section of it.
            if(constraints[i] instanceof UamsInitializable)
                ((UamsInitializable)constraints[i]).init(ctx, props);
        }
    }
    /**
     * Module termination. Releases the constraints and the session manager.
     * @exception UamsOperationException General operation exception
     */
    public void terminate() throws UamsOperationException{
        super.terminate();
        // After termination, login must not run until init is called again.
        constraints = null; 
        manager = null;
    }
    /// -------------------------------------------------------------
    /// LogicalStepModule methods
    /// -------------------------------------------------------------
    
    protected UamsService createService() throws UamsOperationException
    {
    	return new TraceSessionConstraintStep();
    }

	/**
	 * Login step that applies the session constraints.
	 */
	protected class SessionConstraintStep extends AbstractStep {

		/**
		 * Process login. Applies every applicable constraint to the session.
		 * @param data user data taken from the user side
		 * @param ctx login context for this invocation
		 * @return return object (cannot be null)
		 */
		public UamsLoginSPResponse login(
			StepLoginContext ctx, UamsLoginInputData data)
		{
			UamsSession sess = null;
			try{
				// No security object is passed to the session manager.
				sess = getSession(null, ctx);
			} catch(UamsException e){
				// The ticket is the parameter of error 200001, and the original exception is kept
				// as its cause.
				String[] param = { ctx.getTicket() }; 
				UamsException ue = new UamsException( 200001, param, e );
				DebugLog.log(
					UamsLog.S_UAMS_ERROR,
					UamsLog.F_UAMS_LOGIN_SERVICE,
					"Failed to get session object "+ctx.getTicket()+" from storage. Reason: "+e.getMessage() //$NON-NLS-1$
				);
				return new SPResponse(
						setStatus(ctx, 3),
						ue
					);
			}
			// This may be null if no earlier step stored "login.props". It is handed to the
			// constraints unchanged.
			UamsPropertiesReader reader = (UamsPropertiesReader)getSharedState(ctx).get("login.props"); //$NON-NLS-1$
			if (sess == null)
			{
				UamsOperationException uoe = new UamsOperationException(100011);
				DebugLog.log(
					UamsLog.S_UAMS_ERROR,
					UamsLog.F_UAMS_LOGIN_SERVICE,
					uoe
				);
				return new SPResponse(
					setStatus(ctx, 3),
					uoe
				);
			}
			/// Set interoperability mode property
			sess.setProperty("InteroperabilityMode", m_intropbltyMode);
			
			/// loop on all constraint objects!
			for(int i = 0; i < constraints.length; i++) {
				// The first violation or error ends the loop. Constraints already applied before
				// it are not undone.
				try {
					/// Check whether the constraint is applicable
					if (constraints[i].isApplicableOn(sess, reader))
					{
						/// Apply the constraint!
						constraints[i].apply(sess, reader);
						
						// raise the login authentication level to the session's level if higher
						String sessAuthLevelStr = (String) sess.getProperty("AuthLevelKey");
						// The login level is only ever raised. For example, session "3" with
						// context level 2 sets 3; "1" leaves 2; "abc" is logged and ignored. The
						// check runs after each applied constraint, so a later constraint can
						// raise it again.
						int authLevel = 0;
						if (null != sessAuthLevelStr && !sessAuthLevelStr.trim().equals("")) {
							try {
								authLevel = Integer.parseInt(sessAuthLevelStr);
								
								if (authLevel > ctx.getAuthLevel()) {
									setAuthLevel(ctx, authLevel);
								}
							} catch (NumberFormatException nfex) {
								DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE, "Session authentication level is not an integer. Ignoring ...");
							}
						}
					}

				} catch(SessionConstraintViolationException constEx){
					// A violation returns status 4 with the constraint and its data. Any other
					// failure returns status 3 with the exception.
					ConstraintReason constReason = new ConstraintReason( constEx.getFiredConstraint(), constEx.getRelevantData() );
					DebugLog.log(
						UamsLog.S_UAMS_DEBUG,
						UamsLog.F_UAMS_LOGIN_SERVICE,
						"Login rejected. Reason: "+constReason.getMessage() //$NON-NLS-1$
					);
					return new SPResponse(
							setStatus( ctx,4 ),
							constReason
						);
				} catch(UamsException e){
					/// Failed for some other reason - treat the case
					/// as "AUTH FAILED"
					DebugLog.log(
						UamsLog.S_UAMS_ERROR,
						UamsLog.F_UAMS_LOGIN_SERVICE,
						"Login failed. Reason: "+e.getMessage() //$NON-NLS-1$
					);
					return new SPResponse(
							setStatus(ctx, 3),
							e
						);
				}
			}
			// All constraints passed or did not apply. The context is returned with no exception.
			return new SPResponse(
					ctx,
					null
				);
		}

		/**
		 * Obtain the Session object. Thie operation accepts null as the security
		 * object.
		 * @exception UamsException - the method failed for some reason
		 * @return session object
		 */
		protected UamsSession getSession(Object m_secret, StepLoginContext ctx) throws UamsException{
			return (UamsSession) manager.getObject(
					m_secret,
					ctx.getTicket()
				);
		}

	}
	protected class TraceSessionConstraintStep extends SessionConstraintStep
	{
		/**
		 * Process login, logging the method entry and exit.
		 * @param data user data taken from the user side
		 * @param ctx login context for this invocation
		 * @return step provider response
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			// The map is built only when logging is on. "null" stands in for null values because
			// Hashtable cannot hold them.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)){
				Hashtable params = new Hashtable();
				params.put("ctx", (ctx==null)?"null":ctx);
				params.put("data", (data==null)?"null":data);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
			}
			UamsLoginSPResponse returnObject;
			returnObject = super.login(ctx,data);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)){
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject==null)?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}
			return returnObject;
		}
	}

}

/*
 * Account check step in a login pipeline: it loads the user named in the shared login state from a
 * configured read manager and decides the step outcome from the account flags. Lookup failures and
 * inactive accounts end the step with a failure status and a reason, while an active account gets
 * status 1, its flags, and profile entries merged into the context. On every path after a
 * successful lookup, the impersonation request taken from the input flags is stored in shared
 * state for later steps. createService always returns the debug-tracing subclass, and init must
 * have resolved the read manager before login runs.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;

/**
 * Initialization step to be used in login pipe for account validation. <br>
 * This step component has the following action plan: <br>
 *   - get the user object from the storage; <br>
 *   - check the user state and save it in the transaction state using the framework utilities; <br>
 *   - put some profile variables to be sent to client; <br>
 *   This step component uses the default read manager to read users. <br>
 */
public class AccountStepModule extends AbstractStepModule
{
    /**
     * Property key naming the storage manager used to read user objects.
     */
    public static final String USERS_MANAGER_READ = "users.manager.read";

    /** A reference to the default UamsObjectManager used to get the user object from the storage. */
    protected UamsObjectManager defaultReadManager;

    /**
     * Passed as the first argument to the read manager's getObject when the user is loaded.
     */
    protected Object m_secret;


    /**
     * The read manager is required: a missing property gives a UamsConfigurationException and a
     * failed lookup gives a UamsOperationException, so init either finishes with a manager set or
     * fails.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        super.init(ctx, props);

        // users manager
        String readManagerName = props.getString(USERS_MANAGER_READ, null);
        if (readManagerName == null)
            throw new UamsConfigurationException("Not configured: " + USERS_MANAGER_READ);
        defaultReadManager = (UamsObjectManager) ctx.lookup(readManagerName);
        if (defaultReadManager == null)
            throw new UamsOperationException("Default read users manager not found: " + readManagerName);
    }


    public void terminate() throws UamsOperationException
    {
        super.terminate();
        defaultReadManager = null;
    }


    /**
     * Always the tracing subclass; it adds debug-level logging around AccountStep.
     */
    protected UamsService createService() throws UamsOperationException
    {
        return new TraceAccountStep();
    }


    /**
     * Implementation step component for account initialization step.
     */
    protected class AccountStep extends AbstractStep
    {
        /**
         * Shared-state key for the impersonation flag. AccountUpdateStepModule reads the same key
         * to skip writing the user back, so the two strings must stay identical.
         */
        private String impersonationFlag = "auth.impersonation";

        protected AccountStep()
        {
            super();
        }

        /**
         * Each failure returns its response directly, so the flag checks below only run with a
         * loaded user. Status 4 marks an unknown user or an inactive account, status 3 marks
         * lookup errors, and status 1 marks success.
         */
        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data)
        {
            UamsUser user = null;

            // The flag is computed before the lookup so that the inactive-account path and the
            // success path can both store it.
            boolean impersonation = isImpersonationMode(data);

            try {
                user = getUser(ctx, data);
            }
            catch (UamsNotFoundException _ex) {
                // An unknown user gets user status 0 and AuthReason(0). The impersonation flag is
                // not stored on this path.
                setUserStatus(ctx, 0L);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, _ex);
                return new SPResponse(setStatus(ctx, 4), new AuthReason(0L));
            }
            catch(UamsVerificationException uve) {
                // A verification failure keeps the original exception as the reason and is logged
                // at debug level only.
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, uve);
                return new SPResponse(setStatus(ctx, 3), uve);
            }
            catch (UamsException uex) {
                // Any other failure is wrapped under code 100031 with the "get user" parameter and
                // logged at error level. The plain Exception branch below does the same for
                // exceptions outside the Uams hierarchy.
                String[] params = { "get user" };
                UamsOperationException uoe = new UamsOperationException(100031, params, uex);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                return new SPResponse(setStatus(ctx, 3), uoe);
            } catch(Exception ex) {
                String[] params = { "get user" };
                UamsOperationException uoe = new UamsOperationException(100031, params, ex);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                return new SPResponse(setStatus(ctx, 3), uoe);
            }

            long flags = user.flagsToLong();

            // Any one of the four bits makes the account unusable. For example, an account with
            // both the locked and expired bits set takes the failure branch just as one with a
            // single bit would.
            boolean isLocked = (flags & UamsUserInfo.ACCOUNT_LOCKED) != 0L;
            boolean isDisabled = (flags & UamsUserInfo.ACCOUNT_DISABLED) != 0L;
            boolean isExpired = (flags & UamsUserInfo.ACCOUNT_EXPIRED) != 0L;
            boolean isIneffective = (flags & UamsUserInfo.ACCOUNT_INEFFECTIVE) != 0L;

            // check that user object is in active state
            if (isLocked || isDisabled || isIneffective || isExpired) {
                setStatus(ctx, 4);
                setUserStatus(ctx, flags);
                // The impersonation flag is stored even on this failing path, so later steps see
                // it whatever the outcome.
                getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
                // The reason is built from the user status just set, so its message reflects the
                // actual account flags when it is logged.
                AuthReason authReason = new AuthReason(ctx.getUserStatus());
                String name = (String)getSharedState(ctx).get("login.username");
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "User "+name+": "+authReason.getMessage());
                // An ineffective account returns AuthReason(0), the same reason as the
                // unknown-user path, even though the logged message came from the real flags.
                if(isIneffective) {
                    authReason = new AuthReason(0L);
                }
                return new SPResponse(ctx, authReason);
            }
            // successfully completed init step
            setStatus(ctx, 1);
            // On success the full flag word is kept as the user status, just as on the failure
            // path.
            setUserStatus(ctx, flags);

            // Profile entries are merged into an existing profile so that values from earlier
            // steps are kept; with no profile yet, the new table becomes the profile.
            Hashtable profile = getUserProfile(user);
            if (ctx.getProfile() != null) {
                ctx.getProfile().putAll(profile);
            }
            else {
                setProfile(ctx, profile);
            }

            // register impersonation mode in session state
            getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));

            // return success
            return new SPResponse(ctx, null);
        }

        protected UamsUser getUser(StepLoginContext ctx, UamsLoginInputData data) throws UamsNotFoundException, UamsNotActiveException, UamsException
        {
            // Only the username held in shared state is used. A null name is passed on to the
            // manager unchanged.
            String name = (String) getSharedState(ctx).get("login.username");
            return (UamsUser) AccountStepModule.this.defaultReadManager.getObject(AccountStepModule.this.m_secret, name);
        }

        protected boolean isImpersonationMode(UamsLoginInputData data)
        {
            // Bit 4 is the same request bit that the login trace of StepLoginSpModule labels
            // IMPERSONATE.
            return (data.getRequestedFlags() & 4L) != 0L;
        }

        /**
         * Get variables to put into user profile.
         * @param user concerning user object
         * @return the resulting set of variables to put into profile
         */
        protected Hashtable getUserProfile(UamsUser user)
        {
            // Returns an empty table by default, so the merge above adds nothing unless a subclass
            // overrides this.
            return new Hashtable();
        }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.login.step.AbstractStepModule.AbstractStep#logout(java.lang.String, java.util.Map)
         */
        public boolean logout(String ticket, Map state)
        {
            // nothing to do in this implementation
            return true;
        }
    }


    /**
     * Debug-level tracing layer: it logs the whole context and input data on entry and the
     * response on exit around AccountStep.
     */
    protected class TraceAccountStep extends AccountStep
    {
        protected TraceAccountStep(){
        }


        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data){
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ctx", (ctx == null) ? "null" : ctx);
                params.put("data", (data == null) ? "null" : data);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }

            UamsLoginSPResponse returnObject = super.login(ctx, data);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }

            return returnObject;
        }


        /**
         * Logout only adds tracing; the base logout always returns true and ignores its arguments.
         */
        public boolean logout(String ticket, Map state)
        {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ticket", (ticket == null) ? "null" : ticket);
                params.put("state", (state == null) ? "null" : state);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }

            boolean returnObject = super.logout(ticket, state);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }

            return returnObject;
        }
    }
}

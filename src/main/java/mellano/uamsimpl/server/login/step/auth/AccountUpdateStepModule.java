/*
 * Login pipeline step that writes the account's login bookkeeping back to storage when the login
 * transaction ends. On commit it loads the user named in shared state, stamps the login date,
 * clears the bad-login count and sets the active flag, unless the same day's login is already
 * recorded. On rollback it stamps the login date with the other mode and raises the bad-login
 * count when shared state marks a wrong password. Both paths finish in updateUser, which makes no
 * write in read-only mode or for impersonated logins. init resolves a read manager and an optional
 * separate write manager; createService always returns the tracing subclass.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.sql.Date;
import java.util.Hashtable;

public class AccountUpdateStepModule extends AbstractStepModule
{

    /**
     * Property key for the required manager used to load users.
     */
    public static final String USERS_MANAGER_READ = "users.manager.read";

    /**
     * Property key for an optional manager used to store users; when it is absent, the read
     * manager is used for writes too.
     */
    public static final String USERS_MANAGER_WRITE = "users.manager.write";

    /**
     * Property key that turns off both loading and storing of users.
     */
    public static final String PN_READONLY = "readonly";

    /**
     * Property key that lets commit skip the write when the user already logged in on the current
     * day.
     */
    public static final String PN_IGNORE_MULTIPLE_LOGIN_PER_DAY = "ignore.multiple.login.per.day";

    /**
     * Fallbacks used by init when the corresponding properties are absent: writes enabled, and
     * repeat logins on the same day not written.
     */
    protected boolean DEFAULT_READONLY = false;
    protected boolean DEFAULT_IGNORE_MULTIPLE_LOGIN_PER_DAY = true;

    /**
     * A reference to the default UamsObjectManager used to get user object from storage.
     */
    protected UamsObjectManager defaultReadManager;

    /**
     * A reference to the default UamsObjectManager used to update user object in storage.
     */
    protected UamsObjectManager defaultWriteManager;

    /**
     * When true, getUser returns null and updateUser returns true without storing anything.
     */
    protected boolean readOnly;

    /**
     * Checked last in the commit condition; when false, every commit writes.
     */
    protected boolean ignoreMultipleLoginPerDay;

    /**
     * Passed as the first argument to getObject when loading users.
     */
    protected Object m_secret;

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException
    {
        super.init(ctx, props);
        String readManagerName = props.getString("users.manager.read", null);
        if(readManagerName == null)
            throw new UamsConfigurationException("Not configured: users.manager.read");
        defaultReadManager = (UamsObjectManager)ctx.lookup(readManagerName);
        if(defaultReadManager == null)
            throw new UamsOperationException("Default read users manager not found: " + readManagerName);
        String writeManagerName = props.getString("users.manager.write", null);
        // A configured write manager must be found, otherwise init fails. Only a missing property
        // leads to the fallback.
        if(writeManagerName != null)
        {
            defaultWriteManager = (UamsObjectManager)ctx.lookup(writeManagerName);
            if(defaultWriteManager == null)
                throw new UamsOperationException("Writing users manager service not found: " + writeManagerName);
        } else
        {
            // With no write manager configured, the same manager object serves both reads and
            // writes.
            defaultWriteManager = defaultReadManager;
        }
        readOnly = props.getBoolean(PN_READONLY, DEFAULT_READONLY);
        ignoreMultipleLoginPerDay = props.getBoolean(PN_IGNORE_MULTIPLE_LOGIN_PER_DAY, DEFAULT_IGNORE_MULTIPLE_LOGIN_PER_DAY);
    }

    public void terminate()
        throws UamsOperationException
    {
        super.terminate();
        defaultReadManager = null;
        defaultWriteManager = null;
    }

    protected UamsService createService()
        throws UamsOperationException
    {
        // Always the tracing subclass, whose overrides of getUser and updateUser are also reached
        // from commit and rollback.
        return new TraceAccountUpdateStep();
    }

    /**
     * Step that updates user's login date and resets bad password count.
     *
     * @see mellano.uamsimpl.server.login.step.auth.AccountUpdateStepModule
     */
    protected class AccountUpdateStep extends AbstractStep
    {

        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.login.step.AbstractStepModule.AbstractStep#commit(mellano.uamsimpl.shared.login.step.StepLoginContext)
         */
        public boolean commit(StepLoginContext ctx)
            throws UamsException
        {
            // A missing or unknown username depends on how getUser and the manager handle it;
            // lookup exceptions are passed to the caller.
            String username = (String)getSharedState(ctx).get("login.username");
            UamsUser user = getUser(username);
            // The write is skipped only when all four conditions hold: no bad logins, active flag
            // set, last login date on the current calendar day, and the ignore option on. For
            // example, a user with one bad login today is still written, which resets the count.
            if(user != null)
                if(user.getBadLoginCount() == 0 && user.getFlags(UamsUserInfo.ACCOUNT_ACTIVE) && isEqualDate(user.getLoginDate(true)) && ignoreMultipleLoginPerDay){
                 DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"login date will not be updated");
                  return true;
                }else{
                 DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"Updating the login date");
                 // Only this branch changes the user object before the write below.
                 user.setLoginDate(true);
                 user.setBadLoginCount(0);
                 user.setFlags(UamsUserInfo.ACCOUNT_ACTIVE);
                }
            // Reached even when the user is null, which happens in read-only mode; updateUser then
            // returns true before using it.
            return updateUser(ctx, user);
        }
        /**
         * Compares calendar days by the yyyy-mm-dd text that java.sql.Date gives in the default
         * time zone. For example, a last login at 09:00 and a check at 17:00 on the same day give
         * equal strings, so the result is true; 23:59 and 00:01 on the next day give false.
         */
        private boolean isEqualDate(long loginDate){
        String lastLoginDate = new Date(loginDate).toString();
        String currentDate = new Date(System.currentTimeMillis()).toString();
        if(lastLoginDate.equals(currentDate)){
         return true;
        }
        return false;
        }
        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.login.step.AbstractStepModule.AbstractStep#rollback(mellano.uamsimpl.shared.login.step.StepLoginContext)
         */
        public boolean rollback(StepLoginContext ctx)throws UamsException
        {
            // Without a username there is nothing to load, so the rollback counts as done.
            String username = (String)getSharedState(ctx).get("login.username");
            if(username == null)
                return true;
            UamsUser user = null;
            try
            {
                user = getUser(username);
            }
            catch(UamsNotFoundException _ex)
            {
                // user not found, nothing to roll back
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, _ex);
                // A user who cannot be found is treated as nothing to roll back; other lookup
                // exceptions are passed to the caller.
                return true;
            }
            if(user != null)
            {
                user.setLoginDate(false);
                // The counter goes up only when this shared-state value is Boolean true; for
                // example, a count of 2 becomes 3. A missing value leaves the count unchanged.
                Boolean incrBadLoginCounter = (Boolean)getSharedState(ctx).get("login.wrong.password.value");
                if(incrBadLoginCounter != null && incrBadLoginCounter.booleanValue())
                {
                    user.setBadLoginCount(user.getBadLoginCount() + 1);
                }
            }
            // As in commit, a null user from read-only mode reaches updateUser, which returns true
            // before using it.
            return updateUser(ctx, user);
        }

        protected UamsUser getUser(String userName)
            throws UamsException
        {
            // Read-only mode skips storage completely, which is why commit and rollback must
            // accept a null user.
            if(readOnly)
                return null;
            else
                return (UamsUser)defaultReadManager.getObject(AccountUpdateStepModule.this.m_secret, userName);
        }

        protected boolean updateUser(StepLoginContext ctx, UamsUser user)
            throws UamsException
        {
            // The read-only check comes before any use of the user or the context, so null values
            // are never touched in this mode.
            if(readOnly)
                return true;
            boolean impersonation = false;
            // This is the flag AccountStepModule stored under the same key. If it is absent, the
            // login is treated as not impersonated.
            Boolean imp = (Boolean)getSharedState(ctx).get(impersonationFlag);
            if(imp != null)
                impersonation = imp.booleanValue();
            // Impersonated logins leave the stored account unchanged and still report success.
            if(impersonation)
                return true;
            try
            {
                // The write uses the context ticket as its first argument, whereas reads use the
                // module secret.
                defaultWriteManager.setObject(ctx.getTicket(), user);
                return true;
            }
            catch(UamsException uex)
            {
                // Storage exceptions are logged and rethrown unchanged; other exceptions are
                // wrapped below under code 100031 with "set user object".
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uex);
                throw uex;
            }
            catch(Exception ex)
            {
                String params[] = {
                    "set user object"
                };
                UamsOperationException uoe = new UamsOperationException(100031, params, ex);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                throw uoe;
            }
        }

        /**
         * Instance initialisers, including the one that sets impersonationFlag, run before this
         * constructor body, so the key is set before any method call.
         */
        protected AccountUpdateStep()
        {
            super();
        }

        private String impersonationFlag;

        {
            // Must match the key AccountStepModule uses when it stores the impersonation flag.
            impersonationFlag = "auth.impersonation";
        }
    }

    /**
     * Trace wrapper for {@link AccountUpdateStep}.
     */
    protected class TraceAccountUpdateStep extends AccountUpdateStep
    {

        /**
         * Because commit and rollback call getUser and updateUser through this subclass, a single
         * commit logs nested entry and exit records for each of them.
         */
        protected UamsUser getUser(String userName)
            throws UamsException
        {
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("userName", userName != null ? ((Object) (userName)) : "null");
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            UamsUser returnObject = super.getUser(userName);
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("returnObject", returnObject != null ? ((Object) (returnObject)) : "null");
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        /**
         * Logs the context on entry and the boolean result on exit. An exception thrown by the
         * commit skips the exit log.
         */
        public boolean commit(StepLoginContext ctx)
            throws UamsException
        {
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("ctx", ctx != null ? ((Object) (ctx)) : "null");
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            boolean returnObject = super.commit(ctx);
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        /**
         * Logs both the context and the user, with "null" in place of a missing user, as happens
         * in read-only mode.
         */
        protected boolean updateUser(StepLoginContext ctx, UamsUser user)
            throws UamsException
        {
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("ctx", ctx != null ? ((Object) (ctx)) : "null");
                params.put("user", user != null ? ((Object) (user)) : "null");
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            boolean returnObject = super.updateUser(ctx, user);
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        /**
         * Same debug tracing as commit; an exception from the rollback skips the exit log.
         */
        public boolean rollback(StepLoginContext ctx)
            throws UamsException
        {
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("ctx", ctx != null ? ((Object) (ctx)) : "null");
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            boolean returnObject = super.rollback(ctx);
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        /**
         * Simply calls the parent constructor; all behaviour comes from AccountUpdateStep.
         */
        protected TraceAccountUpdateStep()
        {
            super();
        }
    }

}

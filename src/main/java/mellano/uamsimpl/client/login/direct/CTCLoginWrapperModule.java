package mellano.uamsimpl.client.login.direct;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.credentials.CTCFileHelper;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.login.DirectLoginContext;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * CTCLoginWrapperModule
 */
public class CTCLoginWrapperModule extends UamsAbstractModule {

    /**
     * attribute name to put additional security root flag, default is false - use security home
     */
    public static final String PN_USE_SEC_ROOT = "use.sec.root";

    /**
     * default security root usage flag.
     */
    public static final boolean DEFAULT_USE_SEC_ROOT = false;

    /**
     * name of the service to delegate direct login to
     */
    public static final String PN_DELEGATE_DIRECT_LOGIN = "delegate.direct.login";

    /**
     * Direct login service
     */
    protected DirectLoginService loginService = null;

    /**
     * Original module properties
     */
    protected UamsConfigProperties props;

    /**
     * Local host
     */
    protected String localHost = null;

    /**
     * Security root
     */
    protected String secRoot = null;

    /**
     * Security home
     */
    protected String secHome = null;

    /**
     * Security root usage flag
     */
    protected boolean useRoot = false;

    // predefined events
    protected UamsEvents events = null;
    ////////////////////////////   Module Management Methods \\\\\\\\\\\\\\\

    /**
     * Initialize the module for operation.
     *
     * @param ctx  Interface to a standard set of services available to the module from its container (e.g, which
     *             modules were loaded and lookup mechanism).
     * @param props Set of module presetups as provided by the container.
     * @throws UamsOperationException General exception for operations that fail.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // call super init
        super.init(ctx, props);

        // Kept for fillIndata, which copies every module property into the input data of each
        // login.
        this.props = props;

        // The delegate service name is required; without it init fails.
        String name = props.getString(PN_DELEGATE_DIRECT_LOGIN, null);
        if (name == null) {
            throw new UamsConfigurationException("Service " + PN_DELEGATE_DIRECT_LOGIN + " was not configured.");
        }
        // The looked-up service must implement DirectLoginService, or the cast fails here during
        // init.
        loginService = (DirectLoginService) ctx.lookup(name);
        if (loginService == null) {
            throw new UamsConfigurationException("Service " + name + " was not found.");
        }

        try {
            // Resolved once at init and used as both the client host and the access-point host for
            // every login made through this module. If it cannot be resolved, init fails.
            localHost = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            String msg = UamsException.getNestedMessage("Failed to obtain host name: ", ex);
            DebugLog.log("NA", ex);
            throw new UamsOperationException(msg);
        }

        // Supplies the security root and home that extractCTC passes on when locating the CTC
        // file.
        UamsEnvironmentLoader env = (UamsEnvironmentLoader) ctx.lookup("system.properties");

        if (env == null) {
            throw new UamsConfigurationException("Service system.properties was not found.");
        }

        secRoot = env.getProperty("mellano.security.root");
        secHome = env.getProperty("mellano.security.home");

        // Passed to CTCFileHelper.getCtcFile together with root and home; defaults to false.
        useRoot = props.getBoolean(PN_USE_SEC_ROOT, DEFAULT_USE_SEC_ROOT);

        // Used to report CTC extraction failures as login failure events.
        events = (UamsEvents) UamsLogEventBundle.getBundle(UamsEvents.class.getName());
    }

    /**
     * Terminate the module's operation.
     *
     * @throws UamsOperationException General exception for operations that fail.
     */
    public void terminate() throws UamsOperationException {
        // Services created before this call still read these fields, so they must not be used once
        // the module is terminated.
        super.terminate();
        loginService = null;
        props = null;
    }

    /**
     * Service factory
     *
     * @return create the new service.
     * @throws UamsOperationException General exception for operations that fail.
     */
    protected UamsService createService() throws UamsOperationException {
        // Each instance is an inner class that reads this module's fields, so all of them share
        // its delegate, properties and host name.
        return new CredDirectLoginImpl();
    }

    /**
     * Bogus login context to report failures
     */
    protected static final UamsLoginContext failureCtx = new UamsLoginContext() {
        // Shared, stateless context with status 3, no ticket and no profile. It carries failures
        // that happen before the delegate is called.
        public int getStatus() {
            return 3;
        }

        public int getAuthLevel() {
            return 0;
        }

        public long getUserStatus() {
            return 0;
        }

        public String getTicket() {
            return null;
        }

        public Hashtable getProfile() {
            return null;
        }
    };

    /**
     * Credential login implementation class. It reads CTC from the file, builds UamsDirectLoginContext object and
     * delegate actual login work to the DirectLoginService, that was configured in this module.
     */
    protected class CredDirectLoginImpl implements CredDirectLoginService {
        /**
         * Direct login without authentication parameters for WEB applications.
         * Don't need to authenticate explicitly, this will be done implicitly by the authentication chain.
         *
         * @param username user name (and domain) to authenticate.
         * @param ctcFile CTC file
         * @return UamsDirectLoginContext object initialized with the result of login operation.
         */
        public UamsDirectLoginContext login(String username, File ctcFile) {
            // Same as the four-argument form with no application id and no environment.
            return this.login(username, ctcFile, null, null);
        }

        /**
         * Direct login without authentication parameters for WEB applications.
         * Don't need to authenticate explicitly, this will be done implicitly by the authentication chain.
         *
         * @param username user name (and domain) to authenticate.
         * @param ctcFile CTC file
         * @param applicationId applicationId (IP/AP may use it for AuthRule decisions)
         * @param environment   target environment (domain) optional
         * @return UamsDirectLoginContext object initialized with the result of login operation.
         */
        public UamsDirectLoginContext login(String username, File ctcFile, String applicationId, String environment) {
            UamsCredential ctc = null;
            try {
                // A UamsException while reading the CTC is not passed on to the caller. It is
                // reported as a login failure event and returned as a context built on failureCtx
                // with the exception message. Other exceptions are not caught here.
                ctc = extractCTC(username, ctcFile);
            } catch (UamsException e) {
                DirectLoginContext context = new DirectLoginContext(failureCtx,
                        e.getMessage());
                // A null application id or user name is reported as an empty string.
                String appId = (applicationId == null) ? "" : applicationId;
                String user = (username == null) ? "" : username;
                events.reportLOGIN_FAILUREEvent("UAMS", "N/A", "UAMS", localHost, localHost, appId, context.getUserStatus(), user, "CTC extract from uams_ctc.xml file");
                return context;
            }

            // A fresh table is built per call and filled only with non-null values, because
            // Hashtable rejects null keys and values. Module properties are added later by
            // fillIndata.
            Hashtable indata = new Hashtable(8);
            if (ctcFile != null) {
                // This is the caller's path. When that file does not exist, extractCTC reads
                // another file, and that file's path is not recorded here.
                indata.put("CtcFileName", ctcFile.getAbsolutePath());
            }
            if (applicationId != null) {
                indata.put("appId", applicationId);
            }
            if (environment != null) {
                indata.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, environment);
            }
            // Starts a new login: no previous context, no target, flags 0, and the local host name
            // as both client and access-point host.
            return this.login(null, username, ctc, null, 0L, localHost, localHost, indata);
        }

        /**
         * Direct login with credential for WEB applications.
         * Don't need to authenticate explicitly, this will be done implicitly by the authentication chain.
         *
         * @param username user name (and domain) to authenticate.
         * @param ctc CTC data
         * @return UamsDirectLoginContext object initialized with the result of login operation.
         */
        public UamsDirectLoginContext login(String username, UamsCredential ctc) {
            // Same as the four-argument form with no application id and no environment.
            return this.login(username, ctc, null, null);
        }

        /**
         * Direct login with credential for WEB applications.
         * Don't need to authenticate explicitly, this will be done implicitly by the authentication chain.
         *
         * @param username user name (and domain) to authenticate.
         * @param ctc CTC data
         * @param applicationId applicationId (IP/AP may use it for AuthRule decisions)
         * @param environment   target environment (domain) optional
         * @return UamsDirectLoginContext object initialized with the result of login operation.
         */
        public UamsDirectLoginContext login(String username, UamsCredential ctc, String applicationId, String environment) {
            // Unlike the file-based variant, no CtcFileName entry is added, since the credential
            // is passed in directly.
            Hashtable indata = new Hashtable(8);
            if (applicationId != null) {
                indata.put("appId", applicationId);
            }
            if (environment != null) {
                indata.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, environment);
            }
            return this.login(null, username, ctc, null, 0L, localHost, localHost, indata);
        }

        /**
         * This function allows to re-login in different target, environment or just continue on specific login
         * conditions
         * such as on expired password. To handle other response statuses that might be returned, use the same interface
         * as for Access Point AuthenticatorManager.login. When ctx is not null, some parameters can be null.
         *
         * @param ctx        previous authentication context to continue on fail conditions.
         * @param name       user name (and domain) to authenticate.
         * @param cred       appropriate user credentials (such as ticket, password or CTC).
         * @param target     Target (this can be different than it was in the original authentication, for
         * re-targetting).
         * @param req_flags  AuthenticationRequestFlags as defined (may be used for AuthenticationLevelPolicy
         * enforcement).
         * @param clientHost the IP address where the user request is coming from.
         * @param accessHost the IP Address of the host of this access point.
         * @param indata     Hashtable with optional parameters for authentication. The Constants
         * IND_LOGIN_LOCALE_MODE, IND_LOGIN_LOCALE, IND_LOGIN_MESSAGE_MODE and IND_LOGIN_PROFILE_MODE may be passed that
         * may affect the result authentication context returned.
         * @return AuthenticationContext with the results of authentication, either a ticket and profile or a failure
         * message.
         */
        public UamsDirectLoginContext login(UamsLoginContext ctx, String name, UamsCredential cred,
                                            String target, long req_flags,
                                            String clientHost, String accessHost, Hashtable indata) {
            // Adds module properties to the caller's table in place, so indata must be non-null
            // and mutable.
            fillIndata(indata);
            return loginService.login(ctx, name, cred, target, req_flags, clientHost, accessHost, indata);
        }

        /**
         * Check the validity of a ticket usually before trying to use it for something.
         *
         * @param ticket ticket string to check.
         * @return true if the ticket is valid - false otherwice.
         */
        public boolean isValidTicket(String ticket) {
            return loginService.isValidTicket(ticket);
        }

        /**
         * Ends the session - at best invalidating the previously allocated ticket. Similar to ShutdownHook. Should not
         * throw (even internal) exceptions.
         *
         * @param ticket ticket string to logout.
         * @return success/failure of operation.
         */
        public boolean logout(String ticket) {
            return loginService.logout(ticket);
        }

        /**
         * Fill indata with module's presetup values
         *
         * @param indata
         */
        protected void fillIndata(Hashtable indata) {
            // Keys already present win, and module properties only fill gaps. Per-call values such
            // as appId or the selected environment are therefore never overwritten.
            Iterator iter = props.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                if (!indata.containsKey(entry.getKey())) {
                    indata.put(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Read CTC from file
         *
         * @return UamsCredential object containing CTC.
         */
        protected UamsCredential extractCTC(String username, File ctcFile) throws UamsOperationException, UamsSecurityException {

            // A file that is null or does not exist is passed on as null. That leaves the choice
            // of file to CTCFileHelper, based on secHome, secRoot and useRoot.
            String fullName = (ctcFile != null && ctcFile.exists()) ? ctcFile.getAbsolutePath() : null;
            ctcFile = CTCFileHelper.getCtcFile(fullName, secHome, secRoot, useRoot);

            // Read failures propagate to the caller as the declared exceptions.
            UamsCredential ctc = CTCFileHelper.readCTC(username, ctcFile);
            return ctc;
        }
    }
}

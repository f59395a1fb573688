/*
 * Runs the password or ticket check of a multi-step login against stored user records. init must
 * run first: it resolves the object managers, ticket helper and digest service from the module
 * context and reads the delay, level and digest settings that the inner step classes read later.
 * createService hands out a TraceAuthStep, which wraps AuthStep's methods with entry and exit
 * debug logging. AuthStep.login takes the username from shared state and fetches the user. It then
 * checks the account lock, the credentials, expiry, any credential change and impersonation, and
 * records status, user status and flags in the login context and shared state. Every rejection
 * first sleeps for rejectDelay; terminate drops the managers and the ticket helper.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsOptimisticLockException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.cred.pwd.SecureSaltGenerator;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.credentials.DigestCredential;
import mellano.uamsimpl.shared.credentials.UamsDigestCredential;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.login.CredReason;
import mellano.uamsimpl.shared.login.ImpersonationCheckReason;
import mellano.uamsimpl.shared.login.OptimisticLockReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;

/**
 * Holds the configuration that init resolves; the inner step classes read these fields on every
 * login. The string constants are the keys looked up in the module properties, apart from
 * UAMS_DIGEST_SERVICE, which is a context lookup name.
 */
public class AuthStepModule extends AbstractStepModule {
    /**
     * Property key for the level that login passes to setAuthLevel on success; it is read into
     * authLevel.
     */
    public static final String PN_DEFAULT_AUTHN_LEVEL = "authentication.level";
    public static final String USERS_MANAGER_READ = "users.manager.read";
    public static final String USERS_MANAGER_WRITE = "users.manager.write";
    /**
     * Property key naming the ticket helper service; init fails when it is absent or when the
     * named service cannot be found.
     */
    public static final String PN_TICKET_HELPER = "ticket.helper";
    public static final String PN_READONLY = "readonly";
    /**
     * Property key for the reject delay, given in seconds and turned into milliseconds by init.
     */
    public static final String PN_REJECT_DELAY = "rejectDelay";
    /**
     * Used directly as the context lookup name of the digest service, not as a property key.
     */
    public static final String UAMS_DIGEST_SERVICE = "digest.service";
    /**
     * Module property key that switches on re-hashing of a stored digest after a successful
     * password login.
     */
    public static final String PN_ENABLE_SALT_WHILE_LOGIN = "enable.salt.during.login";
    public static final boolean DEFAULT_ENABLE_SALT_WHILE_LOGIN = false;
    /**
     * Default read only value
     */
    protected boolean DEFAULT_READONLY = false;
    
    //------- rejectDelay - by default 1 sec delay in case of failed authentication.
    /**
     * Default reject delay - 1 sec
     */
    protected int DEFAULT_REJECT_DELAY = 1;

    /**
     * Default auth level
     */
    protected int DEFAULT_AUTH_LEVEL = 0;

    /**
     * Default manager for read operations
     */
    protected UamsObjectManager defaultReadManager;
    /**
     * Default manager for write operations
     */
    protected UamsObjectManager defaultWriteManager;
    /**
     * Digest service
     */
    protected UamsEncryptionService digestService;
    /**
     * Is this module is readonly? (for user management)
     */
    protected boolean readOnly;
    /**
     * the delay in milliseconds.
     */
    protected int rejectDelay;
    /**
     * the secret
     */
    protected Object m_secret;
    /**
     * the authentication level configured for this module.
     */
    protected int authLevel;

    /**
     * Resolved by init and required there; only the ticket branch of checkCredentials uses it, to
     * validate tickets and read their principal.
     */
    protected UamsTicketHelper ticketHelper = null;

    /**
     * Crypto Resource
     */
    private String m_CryptoResourceName = null;

    /**
     * Read from a system-wide property, not a module one; it decides whether the login-time
     * re-hash adds or renews a salt or removes an existing one.
     */
    private boolean m_enablePasswordSalt = false;

    /**
     * Module setting that gates the whole login-time re-hash in login; when false, stored digests
     * are never rewritten during login.
     */
    private boolean m_enableSaltWhileLogin = false;

    /**
     * {@inheritDoc}
     */
     public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
     throws UamsOperationException {
        // The parent class is initialised first, before this module resolves its own services.
        super.init(ctx, props);
        // The read manager is mandatory; both a missing key and a failed lookup stop init with an
        // exception.
        String readManagerName =
            props.getString(USERS_MANAGER_READ, null);
        if (readManagerName == null) {
            throw new UamsConfigurationException(
                "Not configured: " + USERS_MANAGER_READ);
        }
        defaultReadManager =
            (UamsObjectManager) ctx.lookup(readManagerName);
        if (defaultReadManager == null) {
            throw new UamsOperationException(
                "Default read users manager not found: " + readManagerName);
        }
        String writeManagerName =
            props.getString(USERS_MANAGER_WRITE, null);
        // A write manager is optional; without one, saves go through the read manager, so that
        // single manager must accept writes.
        if (writeManagerName != null) {
            defaultWriteManager =
                (UamsObjectManager) ctx.lookup(writeManagerName);
            if (defaultWriteManager == null) {
                throw new UamsOperationException(
                   "Writing users manager service not found: " + 
                   writeManagerName);
            }
        } else {
            // use read manager for save purpose
            defaultWriteManager = defaultReadManager;
        }

        // The ticket helper is mandatory even though only ticket or impersonation logins use it.
        final String name = 
            props.getString(PN_TICKET_HELPER, null);
        if (name == null) {
            throw new UamsConfigurationException
                ("Service " + PN_TICKET_HELPER + " was not configured.");
        }
        ticketHelper = (UamsTicketHelper)ctx.lookup(name);
        if (ticketHelper == null) {
            throw new UamsConfigurationException
                ("Service " + name + " was not found.");
        }

        // Converts seconds to the milliseconds Thread.sleep expects: the default 1 gives 1000 ms,
        // and a setting of 3 gives 3000 ms.
        rejectDelay =
            1000 * props.getInt(PN_REJECT_DELAY, DEFAULT_REJECT_DELAY);
        readOnly = props.getBoolean(PN_READONLY, DEFAULT_READONLY);
        authLevel = props.getInt(PN_DEFAULT_AUTHN_LEVEL, DEFAULT_AUTH_LEVEL);

        // Unlike the managers, the digest service is looked up under a fixed name rather than one
        // taken from the properties.
        digestService = (UamsEncryptionService) ctx.lookup(UAMS_DIGEST_SERVICE);
        if (digestService == null) {
            throw new UamsOperationException(
                    "Not configured: " + UAMS_DIGEST_SERVICE);
        }

        // A module setting wins; otherwise fall back to the system property
        String fakeDefault = String.valueOf(System.currentTimeMillis());
        // The current time serves as the default so that an absent key can be told apart from a
        // configured value; only when the returned value equals that default is the system
        // property consulted, with "MD5" as its final default.
        String configuredValue = props.getString(
                "password.digest.resource", fakeDefault);
        if (fakeDefault.equals(configuredValue)) {
            configuredValue = UamsSystem.getProperty(
                 "password.digest.resource", 
                 "MD5");
        }

        // This is the digest resource that checkForAlgorithmChange compares against and that a
        // re-hash switches to.
        m_CryptoResourceName = configuredValue;
        m_enablePasswordSalt = UamsSystem.getPropertyBoolean("enable.password.salt",
		            false);
        // Both salt switches are read on every init, so a later change to the system property only
        // takes effect after re-initialisation.
        m_enableSaltWhileLogin = props.getBoolean(AuthStepModule.PN_ENABLE_SALT_WHILE_LOGIN, DEFAULT_ENABLE_SALT_WHILE_LOGIN);
    }

    /**
     * {@inheritDoc}
     */
    public void terminate() throws UamsOperationException {
        // The parent terminate runs first; the three references are then cleared, so a step must
        // not log anyone in after this until init runs again.
        super.terminate();
        defaultReadManager = null;
        defaultWriteManager = null;
        ticketHelper = null;
    }


    /**
     * {@inheritDoc}
     */
     protected UamsService createService()
         throws UamsOperationException {
         // Always the tracing subclass, so every login, getUser and logout call goes through its
         // debug wrappers.
         return new TraceAuthStep();
    }

    /**
     * This inner class is realization of login logic.
     */
    protected class AuthStep extends AbstractStepModule.AbstractStep {

        /**
         * Shared-state key under which each outcome after the user lookup records whether the
         * request was an impersonation.
         */
        private String impersonationFlag = "auth.impersonation";

        /**
         * Performs the checks for one login request; it keeps no per-request fields, and all
         * per-request state goes through the StepLoginContext.
         */
        protected AuthStep() {}

        /**
         * {@inheritDoc}
         */
        public UamsLoginSPResponse login(StepLoginContext ctx,
                                       UamsLoginInputData data) {
            UamsUser user = null;
            // The username must already be in shared state under "login.username"; login does not
            // read it from the input data. A null name is passed on to getUser unchanged.
            String name =
                (String)getSharedState(ctx).get("login.username");
            // Bit 4 of the requested flags sets the impersonation path; it also suppresses the
            // credential-change handling below and sends checkCredentials to the ticket branch.
            boolean impersonation = 
                (data.getRequestedFlags() & 4L) != 0;
            UamsCredential newCredential = null;
            Object in_data = data.getIndata();

            // A credential change request must carry the new credential
            if ((data.getRequestedFlags() & 1L) != 0
                && !impersonation) {
                // A Hashtable input supplies the new credential under "new_credential"; when that
                // key is missing, newCredential stays null and the request is refused with status
                // 3.
                if (in_data instanceof UamsCredential) {
                    newCredential = (UamsCredential) in_data;
                }
                if (in_data instanceof java.util.Hashtable) {
                    java.util.Hashtable ht = (java.util.Hashtable) in_data;
                    newCredential = (UamsCredential)
                            ht.get("new_credential");
                }
                if (newCredential == null) {
                    UamsVerificationException e = new UamsVerificationException(
                            100004);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, 
                                 UamsLog.F_UAMS_LOGIN_SERVICE, e);
                    return new SPResponse(setStatus(ctx, 3),
                            e);
                }
            }
            
            // All checks and getting of user are performed here:
            UamsObjectManager uomRead = defaultReadManager;
            UamsObjectManager uomWrite = defaultWriteManager;

            try {
                // Goes through the overridable getUser; in the TraceAuthStep actually served, this
                // call is logged on entry and exit.
                user = getUser(name, data, ctx);
            } catch (UamsNotFoundException e) {
                try {
                    // An unknown user waits the same rejectDelay as a locked account or a wrong
                    // password before the response goes back.
                    Thread.sleep(rejectDelay);
                } catch (InterruptedException ex) {
                    // An interrupted sleep is only logged at debug level, and the rejection still
                    // proceeds.
                    String params[] = { "Sleeping thread interrupted" };
                    UamsOperationException uoe =
                        new UamsOperationException(
                            100002, params, ex);
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                                 UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                }
                // Not-found is answered with status 4 and an AuthReason of 0, with no flags stored
                // in shared state, because no user record exists to take them from.
                setUserStatus(ctx, 0L);
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                        UamsLog.F_UAMS_LOGIN_SERVICE, e.getMessage());
                return new SPResponse(setStatus(ctx, 4),
                        new AuthReason(0L));

            } catch (UamsException uex) {
                // Other UamsExceptions return the original exception with status 3, while any
                // other Exception returns the wrapping UamsOperationException instead.
                String params[] = { "get user " + name };
                UamsOperationException uoe =
                    new UamsOperationException(
                        100031, params, uex);
                DebugLog.log(UamsLog.S_UAMS_ERROR,
                             UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                return new SPResponse(setStatus(ctx, 3),
                    uex);
            } catch (Exception ex) {
                String params[] = { "get user " + name };
                UamsOperationException uoe =
                    new UamsOperationException(
                        100031, params, ex);
                DebugLog.log(UamsLog.S_UAMS_ERROR,
                             UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                return new SPResponse(setStatus(ctx, 3),uoe);
            }
            // This flag snapshot is taken before any credential change and is what the later
            // branches report; bits cleared on the user object afterwards still appear in it.
            long flags = user.flagsToLong();
            // ---------check for "Account Lock"
            boolean isAccountLock;
            // The lock is checked before any credential, so a locked account is refused even with
            // a correct password.
            isAccountLock = user.getFlags(UamsUserInfo.ACCOUNT_LOCKED);

            if (isAccountLock) {
                setStatus(ctx, 4);
                setUserStatus(ctx, UamsUserInfo.ACCOUNT_LOCKED);
                getSharedState(ctx).put(impersonationFlag, impersonation);
                getSharedState(ctx).put("login.user.status", new Long(flags));
                try {
                    Thread.sleep(rejectDelay);
                }
                catch (InterruptedException ex) {
                    String params[] = { "Sleeping thread interrupted" };
                    UamsOperationException uoe =
                        new UamsOperationException(
                            100002, params, ex);
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                                 UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                }
                
                AuthReason authReason = new AuthReason(UamsUserInfo.ACCOUNT_LOCKED);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Account of user " + name + ": " + authReason.getMessage());
                // The status was set to 4 above, so the response is built from the context alone,
                // with the lock reason attached.
                return new SPResponse(ctx, authReason);
            }

            // ---------check for "password expiration" / wrong password
            int credentialStatus = UamsCredential.REJECTED;
            try {
                // Returns one of the UamsCredential status codes; an exception here becomes status
                // 3 and is returned as it was thrown.
                credentialStatus = checkCredentials(data, name, user, impersonation);
            }
            catch (UamsException e) {
                String params[] = { "user " + name };
                UamsOperationException uoe =
                    new UamsOperationException(
                        700017, params, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                return new SPResponse(setStatus(ctx, 3), e);
            }
            if ((credentialStatus == UamsCredential.NOT_EFFECTIVE) ||
                (credentialStatus == UamsCredential.DISABLED)) {
                
                // Not-effective or disabled credentials give user status 0, but shared state
                // reports the flags with CREDENTIAL_EXPIRED ORed in.
                setStatus(ctx, 4);
                setUserStatus(ctx, 0L);
                getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
                getSharedState(ctx).put("login.user.status", new Long(flags | UamsUserInfo.CREDENTIAL_EXPIRED));
                try {
                    Thread.sleep(rejectDelay);
                }
                catch (InterruptedException ex) {
                    String params[] = { "Sleeping thread interrupted" };
                    UamsOperationException uoe =
                        new UamsOperationException(
                            100002, params, ex);
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                                 UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                }
                
                CredReason credReason = new CredReason(credentialStatus);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "User " + name + ": " + credReason.getMessage());
                return new SPResponse(ctx, credReason);
            }

            // anything other than OK (0) or expired (1) is rejected
            if ((credentialStatus != UamsCredential.CHECKED) &&
                (credentialStatus != UamsCredential.EXPIRED)) {
                            
                // Every remaining status other than CHECKED or EXPIRED, such as REJECTED or
                // WRONG_CREDENTIAL_TYPE, is a rejection with status 4.
                setStatus(ctx, 4);
                setUserStatus(ctx, 0L);
                getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
                // A credential-type mismatch adds bit 0x80 to the reported flags, while every
                // other rejection reports the plain flags and sets "login.wrong.password.value".
                if (credentialStatus == UamsCredential.WRONG_CREDENTIAL_TYPE) {
                    getSharedState(ctx).put("login.user.status", new Long(flags | 0x80L));
                }
                else {
                    getSharedState(ctx).put("login.user.status", new Long(flags));
                    getSharedState(ctx).put("login.wrong.password.value", new Boolean(true));
                }
                try {
                    Thread.sleep(rejectDelay);
                }
                catch (InterruptedException ex) {
                    String params[] = { "Sleeping thread interrupted" };
                    UamsOperationException uoe =
                        new UamsOperationException(
                            100002, params, ex);
                    DebugLog.log(UamsLog.S_UAMS_ERROR,
                                 UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                }
                
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Credentials of user " + name + ": " + new CredReason(credentialStatus).getMessage());
                // The reason is built from the context user status, which was set to 0 just above.
                return new SPResponse(ctx, new AuthReason(ctx.getUserStatus()));
            }

            // password expired or password change required
            boolean isCredExpired = 
                (credentialStatus == UamsCredential.EXPIRED);
            // Either expired & changeable and no new cred is offered.
            if (isCredExpired && newCredential == null) {
                // Expired with no replacement offered: the user status gets CREDENTIAL_EXPIRED and
                // status 2 asks the caller to continue. A later request with bit 1 and a new
                // credential reaches the change branch below.
                setUserStatus(ctx, flags | UamsUserInfo.CREDENTIAL_EXPIRED);
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                         UamsLog.F_UAMS_LOGIN_SERVICE, "Credentials of user "
                                 + name + ": continue needed ,"
                                 + new CredReason(credentialStatus).getMessage());
                return new SPResponse(
                        setStatus(ctx, 2),
                        new CredExpiredRespAdditionalData());
            }

            // Either expired & changeable and and new cred is offered.
            if (newCredential != null) {
                // The change branch runs whenever bit 1 brought a new credential, whether or not
                // the old one had expired; both CHECKED and EXPIRED lead here.
                user.setCredentials(newCredential);
                // Also user is not expired anymore.
                user.clearFlags(2048L);
                user.flagsToLong();
                try {
                    // The user is stored through the write manager, which is the read manager when
                    // none was configured; 2048 cleared above is the same bit 0x800 that
                    // checkCredentials reads as expired.
                    uomWrite.setObject(m_secret, user);
                }
                catch (UamsOptimisticLockException oe) {
                    // An optimistic lock conflict ends the request with status 3 and an
                    // OptimisticLockReason, and nothing is stored.
                    setUserStatus(ctx, 0L);
                    DebugLog.log(UamsLog.S_UAMS_ERROR,
                            UamsLog.F_UAMS_LOGIN_SERVICE, "User " + name + ": "
                                    + new OptimisticLockReason().getDefaultMessage());
                    return new SPResponse(
                            setStatus(ctx, 3),
                            new OptimisticLockReason());
                }
                catch (UamsVerificationException uve) {
                    // this will trigger continue
                    setUserStatus(ctx, flags | 0x100L);
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                            UamsLog.F_UAMS_LOGIN_SERVICE, "User " + name + " did not pass a consistency verification: continue needed");
                    // A failed consistency check on the save returns status 2 with the verifier's
                    // message, and the user status now carries bit 0x100. A retry with another
                    // credential may then succeed.
                    CredChangeNotVerifiedAdditionalData credentialInfo = new CredChangeNotVerifiedAdditionalData();
                    credentialInfo.setMessage(uve.getMessage());
                    return new SPResponse(setStatus(ctx, 2),
                            credentialInfo);

                }
                catch (UamsException uexx) {
                    String params[] = { "set user object" };
                    UamsOperationException uoe =
                        new UamsOperationException(
                            100002, params, uexx);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                    return new SPResponse(setStatus(ctx, 3),
                        uexx);
                }
                catch (Exception exx) {
                    String params[] = { "set user object" };
                    UamsOperationException uoe =
                        new UamsOperationException(
                            100002, params, exx);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                    return new SPResponse(setStatus(ctx, 3),uoe);
                }
                // Clears bit 0x100 only after a successful save; for example, a user status of
                // 0x180 becomes 0x80.
                setUserStatus(ctx, ctx.getUserStatus() & ~0x100L);
            }

            // Impersonation is checked only after the ticket was accepted and any credential
            // change was saved.
            if (impersonation && !checkImpersonationAccess(ctx, data)) {

                try {
                    Thread.sleep(rejectDelay);
                }
                catch (InterruptedException ex) {
                    String params[] = { "Sleeping thread interrupted" };
                    UamsOperationException uoe =
                        new UamsOperationException(
                            100002, params, ex);
                    DebugLog.log(UamsLog.S_UAMS_ERROR,
                                 UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
                }

                // The security exception is built only for the log; the caller receives status 4
                // with an ImpersonationCheckReason.
                String params[] = { user.getName()};
                UamsSecurityException e = 
                    new UamsSecurityException(
                        100003, params);

                DebugLog.log(UamsLog.S_UAMS_ERROR,
                             UamsLog.F_UAMS_LOGIN_SERVICE, e);

                return new SPResponse(setStatus(ctx, 4),
                                      new ImpersonationCheckReason());
            }

            //If enableSaltWhileLogin value is true and user credential is of type DigestCredential
            //Add saltString to user during Old user login
            if (m_enableSaltWhileLogin 
                    && (user.getCredentials() instanceof UamsDigestCredential) 
                    && (data.getCredential() instanceof UamsPasswordCredential)){
                // The re-hash needs the plaintext password, so it only runs when a plain password
                // was presented against a stored digest. A ticket login never triggers it.
                updateUserForAlgorithmAndPassword(user, (UamsPasswordCredential) data.getCredential());
            }
            // OK, this definitely valid.
            setStatus(ctx, 1);
            // Success records status 1, the configured authLevel and the flags snapshot taken
            // before any credential change.
            setAuthLevel(ctx, authLevel);
            setUserStatus(ctx, flags);
            getSharedState(ctx).put(impersonationFlag, new Boolean(impersonation));
            return new SPResponse(ctx, null);
        }



        
        
        /**
         * Works out whether the stored digest needs rebuilding. With salting on, a missing or
         * empty salt, or a changed algorithm, gets a fresh salt. With salting off, a non-empty
         * String salt is blanked and an algorithm change alone forces a rebuild. Example: salting
         * off, salt "ab", same algorithm gives salt "" and a digest of the bare password.
         */
        private void updateUserForAlgorithmAndPassword(UamsUser user, UamsPasswordCredential uamsCredential) {
            boolean hasAlgorithmChange = checkForAlgorithmChange(user.getCredentials());
            boolean newDigestRequired = false;

            if (m_enablePasswordSalt) {
                // password salt is enabled
                // perform update for with salt
                newDigestRequired = updateUserForSalt(user, hasAlgorithmChange);
            } else {
                // password salt is disabled
                Object saltProperty = user.getProperty("password_salt");
                if (hasAlgorithmChange) {
                    newDigestRequired = true;
                }
                // Salt values that are not Strings are left unchanged by this branch.
                if (saltProperty instanceof String) {
                    if (saltProperty.toString().length() != 0) {
                        user.setProperty("password_salt", "");
                        newDigestRequired = true;
                    }
                }
            }

            if (newDigestRequired) {
                // Keeps the stored digest resource unless the algorithm changed; for example, a
                // stored "MD5" with "SHA-256" configured is re-hashed with "SHA-256".
                String cryptoResource = 
                        ((UamsDigestCredential) user.getCredentials()).getCryptoResource();
                if (hasAlgorithmChange) {
                    cryptoResource = m_CryptoResourceName;
                }
                // Uses the salt as just set on the user, so the new digest matches what
                // getPasswordToCreateDigest builds at the next login.
                String passwordToHashed = generatePasswordToEncrypt(user, uamsCredential);
                String dataDigest = null;
                // Digest failures are only printed and leave dataDigest null, so nothing is saved.
                // Any salt change made above then remains only on the in-memory user.
                try {
                    dataDigest = digestService.encryptMsg(m_secret,
                            cryptoResource,
                            passwordToHashed.getBytes());
                }
                catch (UamsSecurityException e) {
                    e.printStackTrace();
                } catch (UamsOperationException e) {
                    e.printStackTrace();
                }
                if (dataDigest == null) {
                    return;
                }
                // set crypto resource
                if (dataDigest != null) {
                    // The new digest credential keeps the expiration of the credential it
                    // replaces.
                    user.setCredentials(new UamsDigestCredential(dataDigest, cryptoResource, user.getCredentials().getExpiration()));
                }

                try {
                    // Save failures are printed and ignored; the login that triggered the re-hash
                    // still succeeds.
                    defaultWriteManager.setObject(m_secret, user);
                } catch (UamsNotActiveException e) {
                    e.printStackTrace();
                } catch (UamsNotFoundException e) {
                    e.printStackTrace();
                } catch (UamsVerificationException e) {
                    e.printStackTrace();
                } catch (UamsException e) {
                    e.printStackTrace();
                }
            }
        }



        /**
         * Builds the exact input that getPasswordToCreateDigest builds; both must stay identical
         * or re-hashed users can no longer log in. A null or empty salt gives the bare password;
         * salt "x1" with password "pw" gives the constant prefix followed by "x1pw".
         */
        private String generatePasswordToEncrypt(UamsUser user,UamsPasswordCredential uamsCredential) {
            String saltRetrieved= (String) user.getProperty("password_salt");
            String saltedPassword = null;
            if (saltRetrieved == null || saltRetrieved.length() == 0) {
                saltedPassword = uamsCredential.getPassword();
            } else {
                String saltPepper=null;
                saltPepper = "<password-pepper>" + saltRetrieved;
                saltedPassword = saltPepper + uamsCredential.getPassword();
            }
            return saltedPassword;
        }

        /**
         * update user for salt
         * @param user
         * @param hasAlgorithmChange
         * @return boolean
         */
        private boolean updateUserForSalt(UamsUser user, boolean hasAlgorithmChange) {
           // A new salt is generated when the stored one is missing or empty, or when the
           // algorithm changed; an existing salt with an unchanged algorithm is kept and false is
           // returned.
           boolean userUpdated = false;
           if (user.getProperty("password_salt") == null ||
                   user.getProperty("password_salt").toString().length() == 0 ||
                   hasAlgorithmChange) {
               user.setProperty("password_salt", String.valueOf((new SecureSaltGenerator().getSalt())));
               userUpdated = true;
           }
           return userUpdated;
        }

        /**
         * check for algorithm change in user credential
         * @param uamsCredential
         * @return boolean
         */
        private boolean checkForAlgorithmChange(UamsCredential uamsCredential) {
            // The caller has already checked that the stored credential is a UamsDigestCredential,
            // which makes this cast hold. The comparison ignores case, so "md5" against "MD5"
            // counts as no change.
            boolean hasAlgorithmChange = false;
            String userCryptoResource =
                ((UamsDigestCredential)uamsCredential).getCryptoResource();

            // check for crypto algorithm change
            if (!userCryptoResource.equalsIgnoreCase(m_CryptoResourceName)) {
                hasAlgorithmChange = true;
            }
            return hasAlgorithmChange;
        }

        /**
         * Check the credentials for the user.
         * @param data login data
         * @param username user name
         * @param user user object
         * @param impersonation true if this is an impersonation request
         * @return 0 if OK, 1 if the credentials expired, 2 for wrong
         *         credentials, 16 if the credential type does not match.
         * @throws UamsException if there was any exception
         */
         protected int checkCredentials(
                 UamsLoginInputData data, String username, 
                 UamsUser user, boolean impersonation) 
        throws UamsException {
            
            // Ticket requests return early; otherwise the presented credential must first match
            // the stored credential type, then the value is compared, and expiry is checked last.
            int credentialStatus = UamsCredential.REJECTED;
            // Impersonation or requested bit 8 selects ticket checking; the stored user credential
            // is then not consulted at all.
            if (impersonation || 
       		    (data.getRequestedFlags() &
                    8L) != 0) {
                    
                if (!(data.getCredential() instanceof UamsTicketCredential)) {
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                                 UamsLog.F_UAMS_LOGIN_SERVICE,
                            "Credential of user " + username + " is not a ticket credential");
                    return UamsCredential.WRONG_CREDENTIAL_TYPE;
                }
                UamsTicketCredential ticket =
                    (UamsTicketCredential) data.getCredential();
                
                // An invalid ticket is logged with the ticket text and answered REJECTED rather
                // than thrown.
                if (!ticketHelper.isValid(m_secret,
                                          ticket.getTicket())) {
                    String params[] = { ticket.getTicket() };
                    UamsSecurityException e = 
                        new UamsSecurityException(
                            1700004, params);
                    
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                                 UamsLog.F_UAMS_LOGIN_SERVICE, e);
                    return UamsCredential.REJECTED;
                }
                
                // For impersonation, the ticket may belong to another principal; otherwise its
                // principal must equal the username exactly, including case.
                if (!impersonation) {
                    if (!ticketHelper.getPrincipalName(m_secret, ticket.getTicket()).equals(username)) {
                        UamsSecurityException e = 
                            new UamsSecurityException(800002);
                        DebugLog.log(UamsLog.S_UAMS_DEBUG,
                                     UamsLog.F_UAMS_LOGIN_SERVICE, e);
                        return UamsCredential.REJECTED;
                    }
                }
                
                // The ticket branch returns CHECKED without testing the user's expiry bits.
                return UamsCredential.CHECKED;
            }

            // A password-like stored credential cannot be matched by a ClientTokenCredential. A
            // plain password presented against any other stored type is a type mismatch.
            UamsCredential uc = user.getCredentials();
            UamsCredential dc = data.getCredential();
            // The stored and the presented credential types must fit together
            if (uc instanceof UamsPasswordCredential ||
                    uc instanceof UamsDigestCredential ||
                    uc instanceof DigestCredential) {
                if (dc instanceof ClientTokenCredential) {
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                                 UamsLog.F_UAMS_LOGIN_SERVICE, 
                            "Credential type of user " + username + " is " + ClientTokenCredential.class.getName());
                    return UamsCredential.WRONG_CREDENTIAL_TYPE;
                }    
            }
            else if (dc instanceof UamsPasswordCredential) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                             UamsLog.F_UAMS_LOGIN_SERVICE, 
                        "Credential type of user " + username + " is " + UamsPasswordCredential.class.getName());
                return UamsCredential.WRONG_CREDENTIAL_TYPE;
            }
        
            // A digest check recomputes the digest with the stored resource over the salted
            // password and requires exact string equality with the stored digest.
            if (uc instanceof UamsDigestCredential
                    && dc instanceof UamsPasswordCredential) {
                String cryptoResource = 
                    ((UamsDigestCredential)uc).getCryptoResource();
                String userDigest = ((UamsDigestCredential)uc).getDigest();

                String dataDigest  = digestService.encryptMsg(m_secret,
                        cryptoResource,
                        getPasswordToCreateDigest(user, dc).getBytes());

                if (!dataDigest.equals(userDigest)) {
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                            UamsLog.F_UAMS_LOGIN_SERVICE, 
                            "Digest form of credentials for user " + username + " is not equal to the stored in repository");
                    return UamsCredential.REJECTED;
                }
                credentialStatus = UamsCredential.CHECKED;

            } else if (!user.checkCredentials(data.getCredential())) {
                // Every other stored and presented combination is left to the user object's own
                // checkCredentials.
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                            UamsLog.F_UAMS_LOGIN_SERVICE, 
                            "Wrong credentials for user " + username);
                return UamsCredential.REJECTED;
            } else {
               credentialStatus = UamsCredential.CHECKED;    
            }

            // Expiry is tested only after a value match, so an expired account with a wrong
            // password reports REJECTED. Either CREDENTIAL_EXPIRED or bit 0x800 is enough to count
            // as expired.
            long flags = user.flagsToLong();
           boolean isCredExpired =
               ((flags & UamsUserInfo.CREDENTIAL_EXPIRED) != 0)
                   || ((flags & 0x800L) != 0);
            if (isCredExpired) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG,
                        UamsLog.F_UAMS_LOGIN_SERVICE, "Credentials expired for user " + username);
                return UamsCredential.EXPIRED;
            }

            return credentialStatus;
        }

        /**
         * Only reached when the presented credential is a UamsPasswordCredential, which the
         * caller's instanceof test guarantees; the output must match generatePasswordToEncrypt.
         */
        private String getPasswordToCreateDigest(UamsUser user, UamsCredential credential) {
            String saltedPassword = null;

            // check for Salt value
            if (user.getProperty("password_salt") == null
                    || user.getProperty("password_salt").toString().length() == 0) {
                saltedPassword = ((UamsPasswordCredential)credential).getPassword();
            } else {
                String saltRetrieved = (String) user.getProperty("password_salt");
                saltedPassword = "<password-pepper>" + saltRetrieved
                        + ((UamsPasswordCredential)credential).getPassword();
            }
            return saltedPassword;
        }

        /**
         * Is the impersonation allowed for this caller?
         *
         * @param ctx the login context
         * @param data input data for login()
         * @return true if this impersonation is allowed
         */
        protected boolean checkImpersonationAccess(
                StepLoginContext ctx, UamsLoginInputData data) {
            // Returns false, so in this class any impersonation request that passes the ticket
            // check is still refused unless a subclass overrides this method.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public boolean logout(String ticket, Map state) {
            // Keeps no per-ticket state, so logout has nothing to release and reports success.
            return true;
        }
        /**
         * get user from repository.
         */
        protected UamsUser getUser(
                String userName,
                UamsLoginInputData data,
                StepLoginContext ctx) throws UamsException {
            
            // Ignores data and ctx and reads by name from the read manager; login turns a
            // UamsNotFoundException raised here into a delayed rejection.
            return (UamsUser) defaultReadManager.getObject(m_secret, userName);
        }

    } //AuthStep


    /**
     * Login step that traces method entry and exit.
     */
    protected class TraceAuthStep extends AuthStep {
        /**
         * Adds logging only, and changes no result of AuthStep.
         */
        protected TraceAuthStep() { super(); }

        /**
         * get user from repository.
         */
        protected UamsUser getUser( String userName, 
                                    UamsLoginInputData data, 
                                    StepLoginContext ctx) 
                                    throws UamsException {
            // The isLoggable guard skips building the parameter table when debug logging is off.
            // Nulls are replaced by the text "null" because a Hashtable rejects null values.
            if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
                Hashtable params = new Hashtable();
                params.put("userName", userName==null?"null":userName);
                DebugLog.log( UamsLog.S_UAMS_DEBUG, 
                    UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            // The lookup itself and any exception it throws pass through unchanged; an exception
            // skips the exit log.
            UamsUser returnObject = super.getUser(userName, data, ctx);
            if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
                Hashtable params = new Hashtable();
                params.put("returnObject", 
                    returnObject==null?"null":returnObject );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, 
                    UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        /**
         * This methods does the job of login.
         *
         * @param ctx login context for current session
         */
        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
            if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
                Hashtable params = new Hashtable();
                params.put("ctx", ctx==null?"null":ctx);
                params.put("data", data==null?"null":data);
                DebugLog.log( UamsLog.S_UAMS_DEBUG, 
                    UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            // The full AuthStep login runs here, including its reject delays, between the entry
            // and exit log entries.
            UamsLoginSPResponse returnObject = super.login(ctx, data);
            if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
                Hashtable params = new Hashtable();
                params.put("returnObject", 
                    returnObject==null?"null":returnObject );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, 
                    UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }

        /**
         * This methods does the job of logout.
         */
        public boolean logout(String ticket, Map state) {
            if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
                Hashtable params = new Hashtable();
                params.put("ticket", ticket==null?"null":ticket);
                params.put("state", state==null?"null":state);
                DebugLog.log( UamsLog.S_UAMS_DEBUG, 
                    UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }
            boolean returnObject = super.logout(ticket, state);
            if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
                Hashtable params = new Hashtable();
                // The boolean is boxed because a Hashtable stores only objects.
                params.put("returnObject", new Boolean( returnObject ) );
                DebugLog.log( UamsLog.S_UAMS_DEBUG, 
                    UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }
            return returnObject;
        }
     } // TraceAuthStep
}

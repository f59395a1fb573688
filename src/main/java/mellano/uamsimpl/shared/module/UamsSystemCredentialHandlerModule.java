/*
 * Holds the system password credential, fixed by the first password credential passed to
 * checkSystemCredential, and checks later credentials against it. init must run first: it obtains
 * the environment, primary logger and storage services and creates the handler that getService
 * returns. On that first call the password "none" is replaced by a generated password and sets
 * nonePassword. Any other password is checked against the digest stored for the user uams.syscred,
 * and that user is created when storage has none. The credential and the flag are shared by the
 * inner handler and the package-level accessors.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsUtils;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.credentials.DigestCredential;

public class UamsSystemCredentialHandlerModule extends UamsAbstractModule {
    public static final String NO_PASSWORD = "none";
    private static boolean isInstance = false;
    public static final String UAMS_SYSCRED_NAME = "uams.syscred";
    public static final String MODULE_NAME = "uams.syscred.handler";
    private UamsPasswordCredential syscred = null;
    private UamsService handler = null;
    private UamsPrimaryLogger logger = null;
    private UamsEnvironmentLoader env = null;
    private UamsObjectManager storage = null;

    /**
     * Set only when the first accepted password was "none", ignoring case and surrounding spaces.
     */
    private boolean nonePassword = false;

    public UamsSystemCredentialHandlerModule() throws UamsSecurityException {
        if (isInstance) {
            throw new UamsSecurityException();
        }

        m_name = MODULE_NAME;

        isInstance = true;
    }

    @Override
    public UamsModuleDescriptor introduce() {
        return null; // no need to introduce
    }

    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        
        // obtain needed services
        env = (UamsEnvironmentLoader) ((UamsModule) props.getObject("system.environment", null)).getService();
        if (env == null) {
            throw new UamsOperationException("Failed to obtain environment loader module.");
        }

        logger = (UamsPrimaryLogger) ((UamsModule) props.getObject("uams.primary.logger", null)).getService();
        if (logger == null) {
            throw new UamsOperationException("Failed to obtain primary logger module.");
        }

        storage = (UamsObjectManager)((UamsModule)props.getObject(UamsModuleManagmentServiceImpl.BASE_MODULES_NAME[2], null)).getService();
        if (storage == null) {
            throw new UamsOperationException("Failed to obtain module management storage module.");
        }

        handler = new MyUamsSystemCredentialHandler();

        logger.log(this.getName(), "Initiated.");
    }

    @Override
    public void terminate() throws UamsOperationException {
        logger.log(this.getName(), "Terminated.");

        handler = null;
        logger = null;
    }

    @Override
    public UamsService getService() {
        return this.handler;
    }

    UamsPasswordCredential getSystemCredential() {
        return this.syscred;
    }

    boolean isNonePassword() {
        return this.nonePassword;
    }

    private class MyUamsSystemCredentialHandler implements UamsSystemCredentialHandler, UamsService {
        @Override
        public int checkSystemCredential(UamsCredential cred) {
            if (cred == null) {
                return 2;
            }

            // While no credential is fixed, every call takes this first-call path.
            if (syscred == null) {
                if (cred instanceof UamsPasswordCredential) {
                    syscred = (UamsPasswordCredential) cred;

                    String pwd = syscred.getPassword();

                    if (pwd == null || pwd.trim().length() == 0) {
                        return 2;
                    }

                    int result = 0;
                    nonePassword = false;

                    try {
                        // Example: " NONE " trims and lower-cases to "none", so the supplied
                        // credential is replaced by one built from UamsUtils.generatePassword(13),
                        // and storage is not consulted.
                        if (pwd.trim().toLowerCase().equals(NO_PASSWORD)) {
                            // no system password: use a generated one
                            nonePassword = true;
                            syscred = new UamsPasswordCredential(UamsUtils.generatePassword(13),
                                    0l);

                        } else {
                            result = checkStorageCredential();
                            // A non-zero result clears syscred, so the next call runs the
                            // first-call path again with its own credential.
                            if (result != 0) {
                                syscred = null;
                            }
                        }
                    } catch (UamsException e) {
                        // checkSystemCredential declares no checked exceptions, so storage
                        // failures are rethrown as an InternalError carrying the nested message.
                        throw new InternalError(UamsException.getNestedMessage("Failed to access system storage: ", e));
                    }

                    return result;
                } else {
                    return 2;
                }
            } else {
                // Later calls are answered by syscred alone, without touching storage, whether it
                // was verified against storage or generated.
                return syscred.check(cred);
            }
        }

        private int checkStorageCredential() throws UamsException {
            UamsUser user = null;

            /*
             * load user from storage 
             */
            try {
                user = (UamsUser) storage.getObject(null, UAMS_SYSCRED_NAME);
            } catch (UamsNotFoundException e) {
                // user doesn't exist - create it and save
                user = new UamsUserImpl(UAMS_SYSCRED_NAME);
                // The new record holds a DigestCredential of this same password, and the check
                // below then compares syscred against that record.
                user.setCredentials(new DigestCredential(syscred.getPassword(), 0l));
                storage.addObject(null, user);
            }

            /*
             * check system credential with user credential value
             */
            return user.getCredentials().check(syscred);
        }
    }
}

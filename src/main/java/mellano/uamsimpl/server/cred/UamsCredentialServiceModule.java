/*
 * Changes a stored user's credential after checking the old one. init looks up the session control
 * service, the user object manager, an optional log service and a required digest service from the
 * module context, then builds the inner service, so changeCredentials depends on init having run.
 * changeCredentials works out an audit principal and session name from its session argument, loads
 * the user, turns the old password into a digest when the stored credential is a digest
 * credential, checks it, saves the new credential and reports success or failure events. terminate
 * drops the service and both required service references.
 */
package mellano.uamsimpl.server.cred;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsCredentialService;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.credentials.UamsDigestCredential;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * The system implementation of the credential service.
 */
public class UamsCredentialServiceModule extends UamsAbstractModule {

	/** A system property for the required session control service. */
	public static final String PN_SESSION_CONTROL = "session.ctrl.service";

	/** A system property for the required users manager. */
	public static final String PN_USERS_MANGER = "users.manager";

	/** A system property for the log service. */
	public static final String PN_LOG_SERVICE = "log.service";
    
    /**
     * Constant for digest service name.
     */
    public static final String UAMS_DIGEST_SERVICE = "digest.service";
  
	/** A reference to the system session control service. */
	protected UamsSessionCtrlService sessionCtrl = null;

	/** A reference to the default user mamanger service. */
	protected UamsObjectManager usersManager = null;

	/** A reference to the services thsi module provides. */
	protected UamsService service = null;

	/** A dummy secret to use with the user manager. */
	protected Object m_secret = null;

	/** A holder of the relevant event codes. */
	protected UamsEvents logEvents = null;

	/** A log service to use. */
	protected UamsLogService logService = null;
	
	/** Digest service */
	protected UamsEncryptionService digestService = null;
    	    
    /*
     * (non-Javadoc)
     * 
     * @see mellano.uams.module.UamsAbstractModule#introduce()
     */
    public UamsModuleDescriptor introduce() {
        return null;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsModule#init(mellano.uams.module.UamsModuleManagmentContext,
	 *      mellano.uams.module.UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// Each required service fails fast with a configuration exception, either when its
		// property is absent or when the context has nothing registered under the configured name.
		String temp = props.getString(PN_SESSION_CONTROL, null);
		if (temp == null) {
			throw new UamsConfigurationException("Session control service " + PN_SESSION_CONTROL + " not configured.");
		}
		sessionCtrl = (UamsSessionCtrlService) ctx.lookup(temp);
		if (sessionCtrl == null) {
			throw new UamsConfigurationException("Session control service " + temp + " was not found.");
		}
		temp = props.getString(PN_USERS_MANGER, null);
		if (temp == null) {
			throw new UamsConfigurationException("User manager service " + PN_USERS_MANGER + " not configured.");
		}
		usersManager = (UamsObjectManager) ctx.lookup(temp);
		if (usersManager == null) {
			throw new UamsConfigurationException("User manager service " + temp + " was not found.");
		}

		// The log service is optional; when it is not configured, every event report in
		// changeCredentials is skipped.
		String tmp_serviceName = props.getString(PN_LOG_SERVICE, null);
		if (tmp_serviceName != null) {
			logService = (UamsLogService) ctx.lookup(tmp_serviceName);
		}
		logEvents = (UamsEvents)UamsLogEventBundle.getBundle(UamsEvents.class.getName());

		// The digest service is looked up by a fixed name rather than a property, and a missing
		// one raises a plain operation exception instead of a configuration exception.
		digestService = (UamsEncryptionService)ctx.lookup(UAMS_DIGEST_SERVICE);
		if (digestService == null)
			throw new UamsOperationException("Digest service " + UAMS_DIGEST_SERVICE + " was not found.");
 
		// The service is created only after every lookup succeeds, so getService returns null
		// until init completes.
		service = createService();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsModule#terminate()
	 */
	public void terminate() throws UamsOperationException {
		service = null;
		sessionCtrl = null;
		usersManager = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsModule#getService()
	 */
	public UamsService getService() {
		return service;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsAbstractModule#createService()
	 */
	protected UamsService createService() {
		return new CredentialService();
	}

	/**
	 * The inner class reads the enclosing module's fields directly, so it only works on an
	 * initialized module.
	 */
	protected class CredentialService implements UamsCredentialService {

		/*
		 * (non-Javadoc)
		 * 
		 * @see mellano.uams.cred.UamsCredentialService#changeCredentials(java.lang.Object,
		 *      java.lang.String, mellano.uams.UamsCredential,
		 *      mellano.uams.UamsCredential)
		 */
		public void changeCredentials(Object session, String userid, UamsCredential oldCred, UamsCredential newCred) throws UamsSecurityException, UamsNotFoundException, UamsVerificationException, UamsOperationException {
			if (!UamsCredentialServiceModule.this.isActive()) {
				throw new UamsNotActiveException();
			}
			UamsUser user = null;
            if (userid == null)
                throw new UamsOperationException ("Username can not be null");
			// These placeholders remain when the session is neither a String nor a UamsSession, or
			// when looking up a String session throws, because that exception is swallowed.
			String ticket = "N/A";
			String principal = "N/A";
			if (session instanceof String) {
				try {
					// A String session is passed both as the session object and as the session
					// name to look up.
					UamsSession sess= sessionCtrl.getSession(session, (String)session);
					ticket = sess.getName();
					principal = sess.getUserName();
				}
				catch(UamsException e) {}
			}
			else if (session instanceof UamsSession) {
				UamsSession sess = (UamsSession)session;
				ticket = sess.getName();
				principal = sess.getUserName();
			}
			// For example, with a null session the principal becomes the userid, so the audit
			// event shows the user acting on their own account.
			principal = (principal.equals("N/A"))? userid: principal;
			try {
				user = (UamsUser) usersManager.getObject(m_secret, userid);
                UamsCredential uc = user.getCredentials();          
                // A stored digest cannot be compared with a plain password, so the old credential
                // is replaced by a digest of the salted or unsalted password, made with the crypto
                // resource of the stored credential; oldCred must be a UamsPasswordCredential
                // here.
                if (uc instanceof UamsDigestCredential) {
                    String cryptoResource = ((UamsDigestCredential) uc).getCryptoResource();                    
                    String digest = digestService.encryptMsg(m_secret, cryptoResource, getPasswordToCreateDigest(user, oldCred).getBytes());                    
                    oldCred =  new UamsDigestCredential(digest, cryptoResource);             
                }              
				// The failure is reported here, and the UamsSecurityException thrown below is
				// rethrown unchanged by its own catch clause, so it is not reported a second time.
				if (!user.checkCredentials(oldCred)) {
					// check the credential
					if (logService != null) {
						logEvents.reportCRED_CHANGE_CRED_FAILUREEvent(principal, ticket, "UAMS", userid, logService);
					}
					throw new UamsSecurityException("Invalid old credentials for user " + userid);
				}
				user.setCredentials(newCred);
				// clear the password expired flag
				user.clearFlags(2048L);
                // The user is saved only after both the new credential and the cleared flag are
                // set, so a single write stores both changes.
                usersManager.setObject(m_secret, user);

				if (logService != null)
					logEvents.reportCRED_CHANGE_CRED_SUCCESSEvent(principal, ticket, "UAMS", userid, logService);
				
			} catch(UamsVerificationException e) {
				// A verification failure or a missing user is audited as a failed change before
				// being rethrown unchanged.
				if (logService != null) {
					logEvents.reportCRED_CHANGE_CRED_FAILUREEvent(principal, ticket, "UAMS", userid, logService);
				}
				throw e;
			} catch(UamsNotFoundException e) {
				if (logService != null) {
					logEvents.reportCRED_CHANGE_CRED_FAILUREEvent(principal, ticket, "UAMS", userid, logService);
				}
				throw e;
			} catch(UamsOperationException e) {
				// Operation failures are only written to the debug log, with no audit event.
				DebugLog.log("CredService", e);
				throw e;
			} catch(UamsSecurityException e) {
				throw e;
			} catch(UamsException e) {
				// Any other UamsException is wrapped in an operation exception that carries its
				// nested message.
				DebugLog.log("CredService", e);
				throw new UamsOperationException(UamsException.getNestedMessage(e));
			}
		
		}
        
        /**
         * Builds the plaintext to digest: a fixed prefix, then the salt, then the password when
         * the user has a non-empty String salt property, and otherwise the password alone; for
         * example, salt "ab" and password "pw" give the prefix followed by "abpw".
         */
        private String getPasswordToCreateDigest (UamsUser user, UamsCredential credential){
            String password = null;
            Object saltProperty = user.getProperty("password_salt");
            if (saltProperty instanceof String && ((String) saltProperty).length() != 0) {
                String saltRetrieved = (String)user.getProperty("password_salt");
                password = "smauerucesreppep" + saltRetrieved + ((UamsPasswordCredential)credential).getPassword();                
            }
            else{
                password = ((UamsPasswordCredential)credential).getPassword();
            }            
            return password;
        }
        
	}

}

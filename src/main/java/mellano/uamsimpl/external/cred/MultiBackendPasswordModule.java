package mellano.uamsimpl.external.cred;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.external.sess.UamsNativeSessionService;
import mellano.uams.log.UamsLog;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.sess.SessionValidationException;

/**
 * This module implements the password credential functionality within UAMS
 * and several external backends, reached through the configured External
 * Security Callbacks.
 *
 * @see UamsService
 * @see UamsPasswordCredentialService
 */
public class MultiBackendPasswordModule
                      extends      UamsAbstractModule {

  /**
   * Property names read by init. The two boolean defaults apply when change.in.uams or
   * change.in.callbacks is absent.
   */
  public final static String PN_MULTI_BACKEND_MANAGER   = "multi.backend.manager";
  public final static String PN_NATIVE_SESS_SERVICE     = "native.session.service";
  public final static String PN_MASTER_PASSWD_SERVICE   = "cred.service";
  public final static String PN_TICKET_HELPER           = "ticket.helper";
  public final static String PN_PWD_CHANGE_CALLBACK_LIST = "callback.list";
  public final static String PN_CHANGE_IN_UAMS = "change.in.uams";
  public final static boolean DEFAULT_CHANGE_IN_UAMS = true;
  public final static String PN_CHANGE_IN_CALLBACKS = "change.in.callbacks";
  public final static boolean DEFAULT_CHANGE_IN_CALLBACKS = false;
  
  protected UamsTicketHelper m_ticketHelper = null;
  protected SecurityCallbackManagementService m_multiBackendManager = null;
  protected UamsNativeSessionService m_nativeSessService = null;
  protected UamsPasswordCredentialService m_credService = null;
  protected boolean m_changeInUams = DEFAULT_CHANGE_IN_UAMS;
  protected boolean m_changeInCallbacks = DEFAULT_CHANGE_IN_CALLBACKS;
  /**
   * After init this is never null: it is an empty array when callback.list is absent. The code
   * treats entry i as the name of the handler at index i of the array that getHandlers returns.
   */
  protected String[] m_callbacksList = null;
  
  public MultiBackendPasswordModule() {
  }


 /**
  * Initializes the module.<br>
  * The configuration of the module contains the following properties:
  * <ul>
  *   <li><b>multi.backend.manager</b>:The name of the 
  *     {@link SecurityCallbackManagementService} service.
  *   <li><b>native.session.service:</b>:The name of the service instance
  * of type {@link UamsNativeSessionService}.
  *   <li><b>cred.service:</b>:The name of the service instance
  * of type {@link UamsPasswordCredentialService}.
  *   <li><b>ticket.helper:</b>:The name of the service instance
  * of type {@link UamsTicketHelper}.
  *   <li><b>callback.list:</b>:The list of the External Security
  * Callback names.
  *   <li><b>change.in.uams:</b>: Enables/disables password change in the UAMS.
  * Possible values: "true" or "false".
  *   <li><b>change.in.callbacks:</b>:Enables/disables password change in the
  * External Security Callbacks.
  * Possible values: "true" or "false".
  * </ul>
  *
  * @param ctx                  The module context to use for accessing other
  *                             services
  * @param props                The modules configuration properties
  * @throws UamsOperationException
  */
  public void init(UamsModuleManagmentContext ctx ,UamsConfigProperties props)
  throws UamsOperationException {
    super.init(ctx , props);
    
    // Each required service name must be configured and must resolve through the context.
    // Otherwise init throws before any later field is set.
    String tmp = props.getString(PN_MULTI_BACKEND_MANAGER, null);
    if (tmp == null) {
      throw new UamsConfigurationException("Not configured: " + PN_MULTI_BACKEND_MANAGER);
    }
    m_multiBackendManager = (SecurityCallbackManagementService) ctx.lookup(tmp);
    if (m_multiBackendManager == null) {
      throw new UamsOperationException("Service " + tmp + " not found");
    }

    tmp = props.getString(PN_NATIVE_SESS_SERVICE, null);
    if (tmp == null) {
      throw new UamsConfigurationException("Not configured: " + PN_NATIVE_SESS_SERVICE);
    }
    m_nativeSessService = (UamsNativeSessionService) ctx.lookup(tmp);
    if (m_nativeSessService == null) {
      throw new UamsOperationException("Service " + tmp + " not found");
    }

    tmp = props.getString(PN_MASTER_PASSWD_SERVICE, null);
    if (tmp == null) {
      throw new UamsConfigurationException("Not configured: " + PN_MASTER_PASSWD_SERVICE);
    }
    m_credService = (UamsPasswordCredentialService) ctx.lookup(tmp);
    if (m_credService == null) {
      throw new UamsOperationException("Service " + tmp + " not found");
    }

    tmp = props.getString(PN_TICKET_HELPER, null);
    if (tmp == null) {
      throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);
    }
    m_ticketHelper = (UamsTicketHelper) ctx.lookup(tmp);
    if (m_ticketHelper  == null) {
      throw new UamsConfigurationException("Service " + tmp + " not found");
    }
    
    m_changeInUams = props.getBoolean(PN_CHANGE_IN_UAMS, DEFAULT_CHANGE_IN_UAMS);
    m_changeInCallbacks = props.getBoolean(PN_CHANGE_IN_CALLBACKS, DEFAULT_CHANGE_IN_CALLBACKS);

    m_callbacksList = props.getStringArray(PN_PWD_CHANGE_CALLBACK_LIST, new String[0]);
    
    // With UAMS change off and callback change on, an empty callback list would leave no backend
    // to update, so init rejects it. Both flags false is accepted, and a password change then
    // updates nothing.
    if (!m_changeInUams && m_changeInCallbacks && m_callbacksList.length == 0) {
      throw new UamsConfigurationException(
              "There is no Security Callbacks defined for password change. Disable callbacks pwd change or re-check your configuration");
    }
  }

 /**
  * Terminates the service and clean internal variables.
  * @throws UamsOperationException
  */
  public void terminate()
  throws UamsOperationException {
    super.terminate();
    m_credService = null;
    m_multiBackendManager = null;
    m_nativeSessService = null;
    m_ticketHelper = null;
  }


  /**
   * Version-specific initialization on activation.<br>
   * In this case, checks that all the configured Security Callbacks
   * can be found when the password change in callbacks is enabled.
   * @throws UamsOperationException
   */
  public void activate()  throws UamsOperationException {

    // Every configured callback must resolve before the module activates. A null handler at index
    // i fails activation with the name in m_callbacksList[i], and super.activate is not reached.
    if (m_changeInCallbacks && m_callbacksList != null) {
      SecurityCallbackHandler[] handlers = m_multiBackendManager.getHandlers(m_callbacksList);
      for (int i = 0; i < handlers.length; i++) {
        if (handlers[i] == null) {
          UamsOperationException e = new UamsOperationException(
                  "Security Callback " + m_callbacksList[i] + " was not found");
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, e);
          throw e;
        }
      }
    }
    super.activate();
  }

 /**
  * Returns the new instance of the password credential service.
  *
  * @return UamsPasswordCredentialService instance
  * @throws UamsOperationException
  */
  protected UamsService createService()
  throws UamsOperationException {
    return new MultiBackendPasswordServiceImpl();
  }

 /**
  * Password credential service that delegates to the master
  * UamsPasswordCredentialService and, when configured, also validates and
  * changes the password within the External Security Callbacks.
  * @see UamsPasswordCredentialService
  */
  public class MultiBackendPasswordServiceImpl
                implements UamsPasswordCredentialService {

   /**
    * @see UamsPasswordCredentialService#createPasswordCredential
    */
    public  UamsCredential createPasswordCredential( Object session , String password)
    throws UamsSecurityException, UamsVerificationException,
           UamsOperationException {
      return m_credService.createPasswordCredential(session, password);
    }

   /**
    * @see UamsPasswordCredentialService#createPasswordCredential
    */
    public UamsCredential createPasswordCredential( Object session , String password, long expiration)
    throws UamsSecurityException, UamsVerificationException,
           UamsOperationException {
      return m_credService.createPasswordCredential(session, password, expiration);
    }

   /**
    * Changes the password from the UamsCredentials. If the change in UAMS is
    * enabled, it is delegated to the master credential service; otherwise
    * it is delegated to the changePassword method.
    * @see UamsPasswordCredentialService#changeCredentials
    */
    public void changeCredentials(Object session, String userid,
                                  UamsCredential oldCred, UamsCredential newCred)
    throws UamsSecurityException, UamsNotFoundException,
           UamsVerificationException,
           UamsOperationException {
      // Both credentials must be password credentials. Null or any other type fails with 700001,
      // which reports the actual class name (or "null") and the expected one.
      if ( !(oldCred instanceof UamsPasswordCredential) ) {
        String[] params = {
                      (oldCred == null ? "null" : oldCred.getClass().getName()),
                      UamsPasswordCredential.class.getName()
                    };
        UamsOperationException oe = new UamsOperationException(700001, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
        throw oe;
      }
      if ( !(newCred instanceof UamsPasswordCredential) ) {
        String[] params = {
                      (newCred == null ? "null" : newCred.getClass().getName()),
                      UamsPasswordCredential.class.getName()
                    };
        UamsOperationException oe = new UamsOperationException(700001, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
        throw oe;
      }
      String oldPwd = ((UamsPasswordCredential)oldCred).getPassword();
      String newPwd = ((UamsPasswordCredential)newCred).getPassword();
      // With UAMS change on, the whole change goes to the master service and no callback is
      // contacted here, whatever change.in.callbacks says. Otherwise changePassword runs with UAMS
      // change off, so only the callbacks are validated and updated.
      if (m_changeInUams) {
        m_credService.changeCredentials(session, userid, oldCred, newCred);
      } else {
        // prevent changing password in UAMS
        changePassword(session, userid, oldPwd,newPwd);
      }
    }

   /**
    * Changes the password in the UAMS database and also in all configured
    * callbacks - if such flags are specified in configuration.
    * @see UamsPasswordCredentialService#changePassword
    */
    public void changePassword(Object session, String userid, String oldPwd,
                               String newPwd)
    throws UamsSecurityException, UamsNotFoundException, 
           UamsVerificationException, UamsOperationException {

      // The ticket is the session itself when it is a String, or the session name for a
      // UamsSession. Any other session type leaves it null. The ticket check is then skipped, and
      // the call fails later with 700001 if callback change is enabled.
      String ticket = null;
      if (session instanceof String) {
        ticket = (String) session;
      } else if (session instanceof UamsSession) {
        UamsSession sess = (UamsSession)session;
        ticket = sess.getName();
      }
      if (ticket != null) {
        boolean valid = m_ticketHelper.isValid(session, ticket);
        if (!valid) {
          String[] params = new String[] {ticket};
          UamsSecurityException oe = new UamsSecurityException(1700004, params);
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
          throw oe;
        }
      }

      // First, validate the old password with the all the backends. Any error
      // during validations will result in a failure in this operation.
      validateAll(session, userid, oldPwd,newPwd, ticket);
      // At the second step, change all - master and backends.
      changeAll(session, userid, oldPwd,newPwd, ticket);
    }

   /**
    * Validate the old password and the new password for all backends
    * that are configured.
    *
    * @see UamsPasswordCredentialService#validatePassword
    */
    public boolean validatePassword(Object session, String userid, String oldPwd,
                               String newPwd)
    throws UamsSecurityException, UamsNotFoundException, 
          UamsOperationException {

      String ticket = null;
      if (session instanceof String) {
        ticket = (String) session;
      } else if (session instanceof UamsSession) {
        UamsSession sess = (UamsSession)session;
        ticket = sess.getName();
      }
      if (ticket != null) {
        boolean valid = m_ticketHelper.isValid(session, ticket);
        if (!valid) {
          String[] params = new String[] {ticket};
          UamsSecurityException oe = new UamsSecurityException(1700004, params);
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
          throw oe;
        }
      }

      // Only a rejection maps to false. Session, security and operation failures still propagate
      // as exceptions.
      try {
      validateAll(session, userid, oldPwd,newPwd, ticket);
      } catch (UamsVerificationException uve) {
        return false;
      }
      return true;
    }


    /**
     * Changes the password in the UAMS and in all the backends that have
     * callbacks configured, as enabled by the configuration.
     * @param session
     * @param userid
     * @param oldPwd
     * @param newPwd
     * @param ticket
     * @throws UamsSecurityException
     * @throws UamsNotFoundException
     * @throws UamsOperationException
     * @throws UamsVerificationException 
     */
    private void changeAll(Object session, String userid, String oldPwd,
    String newPwd, String ticket)
    throws UamsSecurityException, UamsNotFoundException,
           UamsOperationException, UamsVerificationException {

      // The master is updated before any callback, and whether or not callback change is on.
      if (m_changeInUams) {
        m_credService.changePassword(session, userid, oldPwd, newPwd);
      }

      if (m_changeInCallbacks) {
        if (ticket == null) {
          // the callbacks must be recognized - so the ticket must be provided
          UamsOperationException oe = new UamsOperationException(700001,
                                    new String[]{
                                      (session == null ?
                                                "null" :
                                                session.getClass().getName()),
                                      (String.class.getName() +
                                       " or " + UamsSession.class.getName())
                                      });
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
          throw oe;
        }
        SecurityCallbackHandler[] callbacks = m_multiBackendManager.getHandlers(m_callbacksList);
        // The loop stops at the first unresolved handler, so that handler and every callback
        // listed after it are skipped instead of failing. Callbacks that do not report support for
        // activity 16L are skipped silently.
        for (int i = 0; i < callbacks.length && callbacks[i] != null; i++) {
          SecurityCallback callback = callbacks[i].getCallback();
          if (callback.checkSupportedActivities(16L)) {
            updatePassword(ticket, userid, oldPwd, newPwd, callback, m_callbacksList[i]);
          }
        }
      }
    }


    private void updatePassword(
            String ticket, String userid, String oldPwd,
            String newPwd, SecurityCallback callback, String backend_name)
            throws UamsOperationException, UamsSecurityException, UamsNotFoundException  {

      // Each backend gets its own native token, looked up from the UAMS ticket and the callback
      // name. A null oldPwd or newPwd throws NullPointerException at toCharArray.
      String token = m_nativeSessService.getNativeToken(ticket, backend_name);
      try {
        callback.changePassword(token, userid, oldPwd.toCharArray(), newPwd.toCharArray());
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CREDENTIAL_SERVICE,
              "Password successfully validated in the Security Callback " + backend_name);

      }catch (SessionValidationException e){
        // Callback exceptions are translated into UAMS exceptions, logged and rethrown. The first
        // failing backend ends the loop in changeAll.
        String[] params = new String[] {token, backend_name, ticket};
        UamsOperationException se = new UamsOperationException(1800006, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, se);
        throw se;
      } catch (SecurityViolationException e) {
        String[] params = new String[] {"changePassword", backend_name, token, ticket, e.getMessage()};
        UamsSecurityException se = new UamsSecurityException(1800009, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, se);
        throw se;
      } catch (ActivityNotSupportedException e) {
        String[] params = new String[] {"changePassword", backend_name};
        UamsOperationException oe = new UamsOperationException(1800003, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
        throw oe;
      }catch (OperationException e) {
        String[] params = new String[] {backend_name, e.getMessage()};
        UamsOperationException oe = new UamsOperationException(1800005, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
        throw oe;
      }
    }



    /**
     * This method will validate the password in the UAMS and in all the
     * Backends that have callbacks configured.
     * If the password is rejected by any of the Backends,
     * the <code>UamsVerificationException</code> will be thrown.
     * @param session    User session in UAMS.
     * This parameter may be a UamsSession class or a ticket string.
     * @param userid     User-id value
     * @param oldPwd     Old password value
     * @param newPwd     New password value
     * @param ticket     UAMS ticket
     * @throws UamsSecurityException
     * @throws UamsNotFoundException
     * @throws UamsOperationException
     * @throws UamsVerificationException
     */
    private void validateAll(Object session, String userid, String oldPwd,
    String newPwd, String ticket)
    throws UamsSecurityException, UamsNotFoundException,
           UamsOperationException, UamsVerificationException {

      // Same order, ticket rule and skipping as changeAll, so validation covers exactly the
      // backends that changeAll will change.
      if (m_changeInUams) {
        m_credService.validatePassword(session, userid, oldPwd, newPwd);
      }

      if (m_changeInCallbacks) {
        if (ticket == null) {
          // the callbacks must be recognized - so the ticket must be provided
          UamsOperationException oe = new UamsOperationException(700001,
                                    new String[]{
                                      (session == null ?
                                                "null" :
                                                session.getClass().getName()),
                                      (String.class.getName() +
                                       " or " + UamsSession.class.getName())
                                      });
          DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
          throw oe;
        }
        SecurityCallbackHandler[] callbacks =
                m_multiBackendManager.getHandlers(m_callbacksList);
        for (int i = 0; i < callbacks.length && callbacks[i] != null; i++) {
          SecurityCallback callback = callbacks[i].getCallback();
          if (callback.checkSupportedActivities(16L)) {
            validatePassword(ticket, userid, oldPwd, newPwd, callback, m_callbacksList[i]);
          }
        }
      }
    }

    private void validatePassword(String ticket, String userId, String oldPwd,
      String newPwd, SecurityCallback callback, String backend_name)
      throws UamsOperationException, UamsVerificationException,
             UamsSecurityException, UamsNotFoundException {

      String token = m_nativeSessService.getNativeToken(ticket, backend_name);
      boolean valid = true;
      try {
        valid = callback.validatePassword(token, userId, oldPwd.toCharArray(), newPwd.toCharArray());
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CREDENTIAL_SERVICE,
              "Password successfully validated in the Security Callback " + backend_name);

      }catch (SessionValidationException e){
        String[] params = new String[] {token, backend_name, ticket};
        UamsOperationException se = new UamsOperationException(1800006, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, se);
        throw se;
      } catch (SecurityViolationException e) {
        String[] params = new String[] {"validatePassword", backend_name, token, ticket, e.getMessage()};
        UamsSecurityException se = new UamsSecurityException(1800009, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, se);
        throw se;
      } catch (ActivityNotSupportedException e) {
        String[] params = new String[] {"validate password", backend_name};
        UamsOperationException oe = new UamsOperationException(1800003, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
        throw oe;
      } catch (OperationException e) {
        String[] params = new String[] {backend_name, e.getMessage()};
        UamsOperationException oe = new UamsOperationException(1800005, params);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, oe);
        throw oe;
      }
      // A false result, as distinct from an exception, becomes UamsVerificationException 700018
      // naming the backend. The public validatePassword turns it into false, and changePassword
      // stops before changeAll.
      if (!valid) {
        UamsVerificationException ve = new UamsVerificationException(700018,
                new String[]{backend_name});
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, ve);
        throw ve;
      }
    }

  }

}

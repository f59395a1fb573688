package mellano.uamsimpl.external.cred;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.cred.external.UamsPwdExternalCredentials;
import mellano.uams.cred.external.UamsPwdExternalCredentialsMappingService;
import mellano.uams.log.UamsLog;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

/**
 * This module implements the functionality to find external credentials for a 
 * user who has opened a session with the current application.
 * 
 * @see UamsService
 * @see mellano.uams.cred.external.UamsPwdExternalCredentialsMappingService
 */
public class PwdExternalCredentialsMappingModule
                      extends      UamsAbstractModule {
  
  protected static final String PN_SESS_CTRL_SERVICE = "sess.ctrl.service";
  
  protected UamsSessionCtrlService m_sessCtrlService = null;
  
  public PwdExternalCredentialsMappingModule() {
  }


 /**
  * Initializes the module.<br>
  * The configuration of the module contains the following properties:
  * <ul>
  *   <li><b>sess.ctrl.service</b>: The name of the session control service
     *        definition at the UamsService registry.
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

    String tmp = props.getString(PN_SESS_CTRL_SERVICE, null);
    if (tmp == null) {
      throw new UamsConfigurationException("Not configured: " + PN_SESS_CTRL_SERVICE);
    }
    m_sessCtrlService = (UamsSessionCtrlService) ctx.lookup(tmp);
    if (m_sessCtrlService == null) {
      throw new UamsOperationException("Service " + tmp + " not found");
    }
  }
  
  
  
 /**
  * Returns the new instance of the external credentials mapping service.
  *
  * @return UamsPwdExternalCredentialsMappingService instance
  * @throws UamsOperationException
  */
  protected UamsService createService() 
  throws UamsOperationException {
    return new UamsPwdExternalCredentialsMappingServiceImpl();
  }
  

  
  
  
  // Service Implementation 
  protected class UamsPwdExternalCredentialsMappingServiceImpl
      implements UamsPwdExternalCredentialsMappingService {
        
    /**
     * Returns external credentials for the given application ID for the currently logged 
     * in session.
     * @param ticket Session ID is required to look into the Session Control Service instance.
     * @param appId Application ID is required in order to find out external credentials.
     * @exception mellano.uams.UamsSecurityException
     * @exception mellano.uams.UamsOperationException
     * @return External credentials for the given application ID, or null if
     * the application ID is null or no credentials are mapped for it.
     */
    public UamsPwdExternalCredentials getPwdExternalCredentials(String ticket, String appId) 
    throws UamsSecurityException, UamsOperationException {
      // A null application ID returns null before any session lookup, so an invalid ticket does
      // not fail this call.
      if(appId == null) return null;
      UamsSession session = null;
      try {
        // UamsOperationException passes through unchanged. Any other UamsException from the lookup
        // is wrapped as 200001, with the ticket as parameter and the original as cause.
        session = m_sessCtrlService.getSession(ticket, ticket); 
      }catch (UamsOperationException uoe){
        throw uoe;
      }catch (UamsException ue){
        String[] params = {ticket};
        UamsOperationException uoe = new UamsOperationException(200001, params, ue);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CREDENTIAL_SERVICE, uoe);
        throw uoe;
      }
      
      PwdExternalCredentialsWrapper extMappingWrapper = null;
      // The session property must be a Hashtable keyed by application ID, or absent. A value that
      // is not a PwdExternalCredentialsWrapper is logged and treated as no mapping, so null is
      // returned.
      Hashtable externalCredentialMapping = (Hashtable) session.getProperty("external.credentials.map");
      if(externalCredentialMapping != null) {
        Object obj = externalCredentialMapping.get(appId);
        if(obj != null) {
          if(obj instanceof PwdExternalCredentialsWrapper){
            extMappingWrapper = (PwdExternalCredentialsWrapper)obj;
          }
          else{
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CREDENTIAL_SERVICE, 
                          "External credential mapping is not instance of PwdExternalCredentialsWrapper");
          } 
        }
      }
      
      return extMappingWrapper; 
    }
    
  }
  // end service implementation
}

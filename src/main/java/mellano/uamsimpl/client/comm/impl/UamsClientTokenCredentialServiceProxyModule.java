/*
 * Client-side module that stands in for a client token credential service and forwards its three
 * operations to a remote target through a configured invoker. init creates the inner service
 * object, reads the invoker and service names from the configuration and resolves the invoker from
 * the management context. activate then fetches the remote target, so calls work only after both
 * have run. Each operation packs its arguments into an Object array with a method id from 0 to 2.
 * handleRequest sends the array and either returns the reply's payload or throws the failure the
 * reply carries.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsClientTokenCredentialService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsClientTokenCredentialServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsClientTokenCredentialServiceResponse;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
* This is the proxy class of the UamsClientTokenCredentialService for the actual target
*/
public class UamsClientTokenCredentialServiceProxyModule extends UamsAbstractModule
{
  private static final String timeLable = "Sun Jun 19 15:53:03 IDT 2005";
  
  // Configuration parameters
  public static final String PN_INVOKER = "invoker.class";
  /**
   * Configuration key whose value activate hands to getRemoteTarget.
   */
  public static final String PN_SERVICE_NAME = "servicename";
  /**
   * Set only by activate and passed to every invoke; before activate it is null.
   */
  protected UamsRemoteTarget m_target = null;
  protected UamsRemoteServiceInvoker remoteInvoker = null;
  protected String serviceName = null;
  /**
   * Created first in init, so it exists even when a later configuration check throws; terminate
   * clears it, after which getService returns null.
   */
  protected UamsService service = null;
  
  /**
   * creates the service instance
   */
  protected UamsService createService()
  {
    // Factory hook called once from init; a subclass can override it.
    return new UamsClientTokenCredentialServiceProxyModule_serviceImpl();
  }
  
  /**
   * Module init
   * @param props
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
  {
    service = createService();
    // A missing key gives the null default and a configuration error, so a lookup is never tried
    // with a null name.
    String invokerName = props.getString(PN_INVOKER, null);
    if (invokerName == null) {
      throw new UamsConfigurationException("not configured: " + PN_INVOKER);
    }
    // The result is cast, so an object of another type registered under this name fails with
    // ClassCastException.
    remoteInvoker = (UamsRemoteServiceInvoker) ctx.lookup(invokerName);
    if (remoteInvoker == null) {
      throw new UamsOperationException("invoker not found: " + invokerName);
    }
    serviceName = props.getString(PN_SERVICE_NAME, null);
    if (serviceName == null) {
      throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
    }
  }
  
  public void activate() throws UamsOperationException {
    
    // The superclass activation runs before the target is resolved; if getRemoteTarget throws,
    // m_target keeps its earlier value.
    super.activate();
    // prepare the target - if model was not ok - exception will be thrown
    try {
      m_target = remoteInvoker.getRemoteTarget(serviceName);
    } catch (UamsConfigurationException e) {
      throw e;
    }
  }
  
  public UamsModuleDescriptor introduce()
  {
    return null;
  }
  
  /**
   * Terminate 
   */
  public void terminate()
  {
    // m_target and serviceName stay set, but activate needs remoteInvoker again, so init must run
    // before the module is reactivated.
    service = null;
    remoteInvoker = null;
    
  }
  
  public UamsService getService()
  {
    return service;
  }
  
  /**
   * The service implementation
   */
  protected class UamsClientTokenCredentialServiceProxyModule_serviceImpl
      implements UamsClientTokenCredentialService,
      UamsService 
  {
    // main request handling - takes the place of all the methods
    protected Object handleRequest(UamsClientTokenCredentialServiceRequest request)
        throws UamsException
    {
      UamsGenericResponse res;
      // A transport-level error reply is logged and becomes a UamsOperationException with code 3,
      // so callers see it through the operation-exception branch of each method.
      res = remoteInvoker.invoke(request,m_target);
      if (res instanceof UamsErrorResponse) { // Architecture failure
        DebugLog.log("N/A", this, "handleRequest()",
                     " UAMS FAILURE: " + ((UamsErrorResponse)res).getMessage());
        throw new UamsOperationException(3,
                                         ((UamsErrorResponse)res).getMessage());
      }
      // A non-error reply is cast to the credential response type, so another type fails with
      // ClassCastException.
      UamsClientTokenCredentialServiceResponse response = (UamsClientTokenCredentialServiceResponse)res;
      if (response.UAMS_FAILURE) {
        Object exc = response.getResponse();
        // When UAMS_FAILURE is set the payload is the failure: a UamsException is rethrown
        // unchanged, and any other object is wrapped with its toString text.
        if(exc instanceof UamsException) {
          throw (UamsException) exc;
        }
        // Major failure
        throw new UamsOperationException(3,exc.toString());
      }
      return (response.getResponse());
    }
    public ClientTokenCredential createClientTokenCredential(Object senderToken,
        String userName,
        long validPeriod)
        throws UamsSecurityException,
      UamsVerificationException,
      UamsOperationException
    {
      // Method id 0 with sender token, user name and the boxed valid period, in that order; the
      // long is boxed so it fits the Object array.
      Object []params = new Object[3];
      params[0] = senderToken;
      params[1] = userName;
      params[2] = new Long(validPeriod);
      UamsClientTokenCredentialServiceRequest req =
              new UamsClientTokenCredentialServiceRequest(params);
      req.setMethodId(0);
      
      try {
        // Only the three declared exception types pass through; any other UamsException subtype
        // returned by the remote side, or a ClassCastException from an unexpected payload, becomes
        // a RuntimeException carrying only the original's text.
        return (ClientTokenCredential)handleRequest(req);
      } catch (UamsSecurityException securityException) {
        throw securityException;
      }  catch (UamsVerificationException verificationException) {
        throw verificationException;
      }  catch (UamsOperationException operationException) {
        throw operationException;
      }  catch (Exception ex) {
        throw new RuntimeException(ex.toString());
      }
      
    }
    
    public void changeCredentials(Object senderToken,
        String userName,
        UamsCredential oldCred,
        UamsCredential newCred)
        throws UamsSecurityException,
      UamsNotFoundException,
      UamsVerificationException,
      UamsOperationException
    {
      // Method id 1 with sender token, user name, old and new credential, in that order.
      Object []params = new Object[4];
      params[0] = senderToken;
      params[1] = userName;
      params[2] = oldCred;
      params[3] = newCred;
      UamsClientTokenCredentialServiceRequest req =
              new UamsClientTokenCredentialServiceRequest(params);
      req.setMethodId(1);
      
      try {
        // The payload is discarded; only the exceptions matter here.
        handleRequest(req);
      } catch (UamsSecurityException securityException) {
        throw securityException;
      }  catch (UamsNotFoundException notFoundException) {
        throw notFoundException;
      }  catch (UamsVerificationException verificationException) {
        throw verificationException;
      }  catch (UamsOperationException operationException) {
        throw operationException;
      }  catch (Exception ex) {
        throw new RuntimeException(ex.toString());
      }
      
    }
    
    public void removeClientTokenCredential(Object senderToken,
        String userName)
        throws UamsSecurityException,
      UamsVerificationException,
      UamsOperationException
    {
      // Method id 2 with sender token then user name.
      Object []params = new Object[2];
      params[0] = senderToken;
      params[1] = userName;
      UamsClientTokenCredentialServiceRequest req =
              new UamsClientTokenCredentialServiceRequest(params);
      req.setMethodId(2);
      
      try {
        // The payload is discarded, and a code 3 failure from handleRequest reaches the caller as
        // a UamsOperationException.
        handleRequest(req);
      } catch (UamsSecurityException securityException) {
        throw securityException;
      }  catch (UamsVerificationException verificationException) {
        throw verificationException;
      }  catch (UamsOperationException operationException) {
        throw operationException;
      }  catch (Exception ex) {
        throw new RuntimeException(ex.toString());
      }
      
    }
  }
}

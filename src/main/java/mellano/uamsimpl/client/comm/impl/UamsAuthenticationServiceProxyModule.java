/*
 * Client-side module that stands in for an authentication service by forwarding each call to a
 * remote target through a configured invoker. init creates the inner service object, reads the
 * invoker and service names from the configuration and resolves the invoker through the management
 * context. activate then asks that invoker for the remote target, so init must run before
 * activate, and both before any call. The inner class packs each call's arguments into an Object
 * array tagged with a method id, and handleRequest sends it and turns error replies into
 * exceptions.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsAuthenticationServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsAuthenticationServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
* This is the proxy class of the UamsAuthenticationService for the actual target
*/
public class UamsAuthenticationServiceProxyModule extends UamsAbstractModule
{
  private static final String timeLable = "Tue Jan 25 19:46:07 IST 2005";
  
  // Configuration parameters
  public static final String PN_INVOKER = "invoker.class";
  /**
   * Configuration key naming the remote service; activate passes its value to getRemoteTarget.
   */
  public static final String PN_SERVICE_NAME = "servicename";
  /**
   * Set only by activate; handleRequest passes it to every invoke, so a call made before activate
   * passes null as the target.
   */
  protected UamsRemoteTarget m_target = null;
  protected UamsRemoteServiceInvoker remoteInvoker = null;
  protected String serviceName = null;
  /**
   * Created first in init, so it exists even when a later configuration check in init throws.
   */
  protected UamsService service = null;
  
  /**
   * creates the service instance
   */
  protected UamsService createService()
  {
    // Factory hook called once from init; a subclass can override it to supply another service
    // object.
    return new UamsAuthenticationServiceProxyModule_serviceImpl();
  }
  
  /**
   * Module init
   * @param props
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
  {
    service = createService();
    // A missing key yields the null default, which is reported as a configuration error before any
    // lookup.
    String invokerName = props.getString(PN_INVOKER, null);
    if (invokerName == null) {
      throw new UamsConfigurationException("not configured: " + PN_INVOKER);
    }
    // The configured value is a name looked up in the management context, and the result is cast,
    // so an object of another type fails with ClassCastException.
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
    // m_target and serviceName stay set, but activate needs remoteInvoker, so init must run again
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
  protected class UamsAuthenticationServiceProxyModule_serviceImpl
      implements UamsAuthenticationService,
      UamsService 
  {
    // main request handling - takes the place of all the methods
    protected Object handleRequest(UamsAuthenticationServiceRequest request)
        throws UamsException
    {
      UamsGenericResponse res;
      // The reply is unwrapped in two stages: a transport-level error reply becomes a
      // UamsOperationException with code 3 and its message, and a service reply flagged with
      // UAMS_FAILURE carries the failure as its payload.
      res = remoteInvoker.invoke(request,m_target);
      if (res instanceof UamsErrorResponse) { // Architecture failure
        DebugLog.log("N/A", this, "handleRequest()",
                     " UAMS FAILURE: " + ((UamsErrorResponse)res).getMessage());
        throw new UamsOperationException(3,
                                         ((UamsErrorResponse)res).getMessage());
      }
      // Any reply that is not an error reply is cast to the authentication response type, so
      // another type fails with ClassCastException.
      UamsAuthenticationServiceResponse response = (UamsAuthenticationServiceResponse)res;
      if (response.UAMS_FAILURE) {
        Object exc = response.getResponse();
        // A UamsException payload is rethrown as is, so the caller sees the remote exception type;
        // any other payload is wrapped with its toString text.
        if(exc instanceof UamsException) {
          throw (UamsException) exc;
        }
        // Major failure
        throw new UamsOperationException(3,exc.toString());
      }
      return (response.getResponse());
    }
    public UamsAuthenticationContext authenticate(UamsAuthenticationContext context,
        String userName,
        UamsCredential credential,
        String authnMethod,
        long timeOfDayStart,
        long timeOfDayEnd,
        Object extraParams)
    {
      // Arguments are packed by position, and the two long bounds are boxed so they fit the Object
      // array; the order must match what the remote side reads for method id 0.
      Object []params = new Object[7];
      params[0] = context;
      params[1] = userName;
      params[2] = credential;
      params[3] = authnMethod;
      params[4] = new Long(timeOfDayStart);
      params[5] = new Long(timeOfDayEnd);
      params[6] = extraParams;
      UamsAuthenticationServiceRequest req =
              new UamsAuthenticationServiceRequest(params);
      req.setMethodId(0);
      
      try {
        // authenticate declares no checked exceptions, so every failure, including a UamsException
        // from handleRequest, becomes a RuntimeException whose message is only the original's
        // toString text, with no cause attached.
        return (UamsAuthenticationContext)handleRequest(req);
      } catch (Exception ex) {
        throw new RuntimeException(ex.toString());
      }
      
    }
  }
}

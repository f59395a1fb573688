/*
 * Client-side module that stands in for an authorization service and forwards its three operations
 * to a remote target through a configured invoker. init creates the inner service object, reads
 * the invoker and service names from the configuration and resolves the invoker from the
 * management context. activate then fetches the remote target, so init must run before activate,
 * and both before any call. Each operation packs its arguments into an Object array with a method
 * id from 0 to 2. handleRequest sends the array and turns error replies into exceptions.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsAuthorizationServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsAuthorizationServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
* This is the proxy class of the UamsAuthorizationService for the actual target
*/
public class UamsAuthorizationServiceProxyModule extends UamsAbstractModule
{
  private static final String timeLable = "Wed Apr 14 14:45:40 IDT 2004";
  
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
    return new UamsAuthorizationServiceProxyModule_serviceImpl();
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
  protected class UamsAuthorizationServiceProxyModule_serviceImpl
      implements UamsAuthorizationService,
      UamsService 
  {
    // main request handling - takes the place of all the methods
    protected Object handleRequest(UamsAuthorizationServiceRequest request)
        throws UamsException
    {
      UamsGenericResponse res;
      // A transport-level error reply is logged and becomes a UamsOperationException with code 3
      // and the reply's message.
      res = remoteInvoker.invoke(request,m_target);
      if (res instanceof UamsErrorResponse) { // Architecture failure
        DebugLog.log("N/A", this, "handleRequest()",
                     " UAMS FAILURE: " + ((UamsErrorResponse)res).getMessage());
        throw new UamsOperationException(3,
                                         ((UamsErrorResponse)res).getMessage());
      }
      // A non-error reply is cast to the authorization response type, so any other type fails with
      // ClassCastException.
      UamsAuthorizationServiceResponse response = (UamsAuthorizationServiceResponse)res;
      if (response.UAMS_FAILURE) {
        Object exc = response.getResponse();
        // When UAMS_FAILURE is set the payload is the failure: a UamsException is rethrown
        // unchanged, and anything else is wrapped with its toString text.
        if(exc instanceof UamsException) {
          throw (UamsException) exc;
        }
        // Major failure
        throw new UamsOperationException(3,exc.toString());
      }
      return (response.getResponse());
    }
    public boolean isProtectedResource(Object uamsUserPrincipal,
        UamsResource resourceName)
        throws UamsSecurityException,
      UamsException
    {
      // Method id 0 with principal then resource; the remote side must read the arguments in this
      // order.
      Object []params = new Object[2];
      params[0] = uamsUserPrincipal;
      params[1] = resourceName;
      UamsAuthorizationServiceRequest req =
              new UamsAuthorizationServiceRequest(params);
      req.setMethodId(0);
      
      try {
        // The payload is unboxed from Boolean, so a null payload throws NullPointerException,
        // which the last catch turns into a RuntimeException.
        return ((Boolean)handleRequest(req)).booleanValue();
      } catch (UamsSecurityException securityException) {
        throw securityException;
      }  catch (UamsException exception) {
        throw exception;
      }  catch (Exception ex) {
        throw new RuntimeException(ex.toString());
      }
      
    }
    
    public UamsAuthorizationResult checkAccess(UamsAuthorizationContext authorizationContext)
        throws UamsSecurityException,
      UamsException
    {
      Object []params = new Object[1];
      params[0] = authorizationContext;
      UamsAuthorizationServiceRequest req =
              new UamsAuthorizationServiceRequest(params);
      // Method id 1 takes the single authorization context argument.
      req.setMethodId(1);
      
      try {
        // A payload of another type fails the cast, and the last catch turns that into a
        // RuntimeException.
        return (UamsAuthorizationResult)handleRequest(req);
      } catch (UamsSecurityException securityException) {
        throw securityException;
      }  catch (UamsException exception) {
        throw exception;
      }  catch (Exception ex) {
        throw new RuntimeException(ex.toString());
      }
      
    }
    
    public UamsResource newResourceInstance(Object uamsUserPrincipal,
        UamsObjectSpec spec)
        throws UamsSecurityException,
      UamsException
    {
      Object []params = new Object[2];
      params[0] = uamsUserPrincipal;
      params[1] = spec;
      UamsAuthorizationServiceRequest req =
              new UamsAuthorizationServiceRequest(params);
      // Method id 2 with principal then object spec, in that order.
      req.setMethodId(2);
      
      try {
        return (UamsResource)handleRequest(req);
      } catch (UamsSecurityException securityException) {
        throw securityException;
      }  catch (UamsException exception) {
        throw exception;
      }  catch (Exception ex) {
        throw new RuntimeException(ex.toString());
      }
      
    }
  }
}

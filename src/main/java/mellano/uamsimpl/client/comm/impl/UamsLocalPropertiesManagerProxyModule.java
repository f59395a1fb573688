/*
 * Client-side proxy module that exposes the local properties manager interface and forwards every
 * call to a remote server through an invoker module. init reads the invoker and remote service
 * names from configuration. activate asks the invoker for a target covering the servers that offer
 * that service. Each interface method packs its arguments into a request with a fixed method id
 * and passes it to handleRequest, which sends it to that target. handleRequest turns error
 * responses and failure flags into exceptions, so callers get either the remote result or a thrown
 * exception.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsLocalPropertiesManagerRequest;
import mellano.uamsimpl.shared.comm.impl.UamsLocalPropertiesManagerResponse;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

/**
 * Proxy service generating module.
 * Generates a proxy for the <code>UamsLocalPropertiesManager</code> Uams service.
 * 
 */
public class UamsLocalPropertiesManagerProxyModule extends UamsAbstractModule
{
    private static final String timeLable =
        "Mon Aug 18 17:14:44 IDT 2003";
 
    /**
     * Configuration property name: Specifies the name of the
     * remote invoker module.
     */
    public static final String PN_INVOKER = "invoker.class";

    /**
     * Configuration property name: Specifies the
     * name of the remote service.
     */
    public static final String PN_SERVICE_NAME = "servicename";

    /**
     * A target server set for invoking the remote service
     */
    protected UamsRemoteTarget m_target = null;

    /**
     * The remote service invoker component
     */
    protected UamsRemoteServiceInvoker remoteInvoker = null;

    /**
     * The name of the remote service
     */
    protected String serviceName = null;

    /**
     * The remote service
     */
    protected UamsService service = null;

    /**
     * Empty constructor
     */
    public UamsLocalPropertiesManagerProxyModule()
    {
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    protected UamsService createService()
    {
        // Returns a new proxy instance on each call; init calls it once and keeps the result in
        // service.
        return new UamsLocalPropertiesManagerProxyModule_serviceImpl();
    }
 
    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties config)
        throws UamsOperationException
    {
        // The proxy service is created before the configuration is checked, so it is set even when
        // init then throws.
        service = createService();
        
        // Both properties are required. A missing invoker or service name is a configuration
        // error, while an invoker name the context cannot resolve is an operation error.
        String invokerName = config.getString(PN_INVOKER, null);
        if (invokerName == null)
           throw new UamsConfigurationException("not configured: " + PN_INVOKER);
        remoteInvoker = (UamsRemoteServiceInvoker) ctx.lookup(invokerName);
        if (remoteInvoker == null)
           throw new UamsOperationException("invoker not found: " + invokerName);

        serviceName = config.getString(PN_SERVICE_NAME, null);
        if (serviceName == null)
           throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#activate()
     */
    public void activate() throws UamsOperationException
    {
        // The target is resolved once here and reused for every call. The invoker must already
        // know serviceName, or its UamsConfigurationException is passed on unchanged.
        super.activate();
        
		try
		{
			m_target = remoteInvoker.getRemoteTarget(serviceName);
		}
		catch (UamsConfigurationException e)
		{
			throw e;
		}

    }
 
    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#introduce()
     */
    public UamsModuleDescriptor introduce()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#terminate()
     */
    public void terminate()
    {
        // Clears the service and the invoker but keeps m_target and serviceName; a later activate
        // needs init again to restore remoteInvoker.
        service = null;
        remoteInvoker = null;
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#getService()
     */
    public UamsService getService()
    {
        // Returns the service created in init.
        return service;
    }

    /**
	 * The class <code>UamsLocalPropertiesManagerProxyModule_serviceImpl</code> is a UAMS service 
	 * representing a proxy interface to a remote <code>UamsLocalPropertiesManager</code>.
	 *
	 */
    protected class UamsLocalPropertiesManagerProxyModule_serviceImpl implements UamsLocalPropertiesManager, UamsService
    {
        /**
         * Sends the request to m_target and maps the outcome. A transport-level UamsErrorResponse
         * becomes UamsOperationException code 3 with its message. A response with UAMS_FAILURE set
         * rethrows its carried UamsException, or wraps any other carried object's text in code 3.
         * Otherwise the carried result is returned.
         */
        protected Object handleRequest(UamsLocalPropertiesManagerRequest request) throws UamsException
        {
           // The invoker retries on its own only for idempotent method ids; the response that
           // comes back here is final.
           UamsGenericResponse res = remoteInvoker.invoke(request, m_target);

           if(res instanceof UamsErrorResponse) {
             DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
             throw new UamsOperationException(3, ((UamsErrorResponse)res).getMessage());
          }

          // Any reply that is not an error response is cast to UamsLocalPropertiesManagerResponse,
          // so another type would throw ClassCastException.
          UamsLocalPropertiesManagerResponse response = (UamsLocalPropertiesManagerResponse)res;
          if(response.UAMS_FAILURE) {
             Object exc = response.getResponse();
             if(exc instanceof UamsException) {
                throw (UamsException)exc;
             }
             throw new UamsOperationException(3, exc.toString());
          }

          return response.getResponse();
        }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager#get(java.lang.Object, java.lang.String, java.lang.String)
         */
        public String get(Object credentials,
			String namespace,
			String name) throws UamsSecurityException, UamsOperationException
        {
                      
            Object[] params = new Object[3];
            params[0] = credentials;
            params[1] = namespace;
            params[2] = name;
            
            UamsLocalPropertiesManagerRequest req = new UamsLocalPropertiesManagerRequest(params);
            // Method ids select the remote operation: 0 get, 1 set, 2 putAll, 3 getEntries, 4
            // removeAll, 5 remove. The params array keeps the interface's argument order.
            req.setMethodId(0);

            // The declared exception types are rethrown as they are. Any other exception,
            // including another UamsException from the server or a ClassCastException if the
            // result is not a String, becomes a RuntimeException carrying only its text.
            try
            {
                return (String)handleRequest(req);
            }
            catch(UamsSecurityException securityEx)
            {
                throw securityEx;
            }            
            catch(UamsOperationException operationEx)
            {
                throw operationEx;
            }
        	catch(Exception ex)
		    {
		    	throw new RuntimeException(ex.toString());
		    }

       }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager#set(java.lang.Object, java.lang.String, java.lang.String)
         */
        public void set(Object credentials,
			String namespace,
			String name) throws UamsSecurityException, UamsIllegalArgumentException, UamsOperationException
        {
                      
            Object[] params = new Object[3];
            params[0] = credentials;
            params[1] = namespace;
            params[2] = name;
            
            UamsLocalPropertiesManagerRequest req = new UamsLocalPropertiesManagerRequest(params);
            // set also declares UamsIllegalArgumentException, so that type passes through here
            // unchanged, while in get it would be wrapped in a RuntimeException.
            req.setMethodId(1);

            try
            {
                handleRequest(req);
            }
            catch(UamsSecurityException securityEx)
            {
                throw securityEx;
            }            
            catch(UamsIllegalArgumentException illegalArgEx)
            {
                throw illegalArgEx;
            }            
            catch(UamsOperationException operationEx)
            {
                throw operationEx;
            }
        	catch(Exception ex)
		    {
		    	throw new RuntimeException(ex.toString());
		    }

       }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager#putAll(java.lang.Object, java.util.Hashtable)
         */
        public void putAll(Object credentials,
			Hashtable properties) throws UamsSecurityException, UamsOperationException
        {
                      
            Object[] params = new Object[2];
            params[0] = credentials;
            params[1] = properties;
            
            UamsLocalPropertiesManagerRequest req = new UamsLocalPropertiesManagerRequest(params);
            // The whole Hashtable is sent as a single parameter; the call's result is discarded.
            req.setMethodId(2);

            try
            {
                handleRequest(req);
            }
            catch(UamsSecurityException securityEx)
            {
                throw securityEx;
            }            
            catch(UamsOperationException operationEx)
            {
                throw operationEx;
            }
        	catch(Exception ex)
		    {
		    	throw new RuntimeException(ex.toString());
		    }

       }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager#getEntries(java.lang.Object)
         */
        public Hashtable getEntries(Object credentials) throws UamsSecurityException, UamsOperationException
        {
                      
            Object[] params = new Object[1];
            params[0] = credentials;
            
            UamsLocalPropertiesManagerRequest req = new UamsLocalPropertiesManagerRequest(params);
            req.setMethodId(3);

            try
            {
                // The remote result is cast to Hashtable, and a wrong type ends up as a
                // RuntimeException through the last catch.
                return (Hashtable)handleRequest(req);
            }
            catch(UamsSecurityException securityEx)
            {
                throw securityEx;
            }            
            catch(UamsOperationException operationEx)
            {
                throw operationEx;
            }
        	catch(Exception ex)
		    {
		    	throw new RuntimeException(ex.toString());
		    }

       }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager#removeAll(java.lang.Object)
         */
        public void removeAll(Object credentials) throws UamsSecurityException, UamsOperationException
        {
                      
            Object[] params = new Object[1];
            params[0] = credentials;
            
            UamsLocalPropertiesManagerRequest req = new UamsLocalPropertiesManagerRequest(params);
            // Only the credentials are sent, and the result is discarded.
            req.setMethodId(4);

            try
            {
                handleRequest(req);
            }
            catch(UamsSecurityException securityEx)
            {
                throw securityEx;
            }            
            catch(UamsOperationException operationEx)
            {
                throw operationEx;
            }
        	catch(Exception ex)
		    {
		    	throw new RuntimeException(ex.toString());
		    }

       }

        /* (non-Javadoc)
         * @see mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager#remove(java.lang.Object, java.lang.String)
         */
        public void remove(Object credentials,
			String namespace) throws UamsSecurityException, UamsIllegalArgumentException, UamsOperationException
        {
                      
            Object[] params = new Object[2];
            params[0] = credentials;
            params[1] = namespace;
            
            UamsLocalPropertiesManagerRequest req = new UamsLocalPropertiesManagerRequest(params);
            // Like set, remove lets UamsIllegalArgumentException through unchanged.
            req.setMethodId(5);

            try
            {
                handleRequest(req);
            }
            catch(UamsSecurityException securityEx)
            {
                throw securityEx;
            }            
            catch(UamsIllegalArgumentException illegalArgEx)
            {
                throw illegalArgEx;
            }            
            catch(UamsOperationException operationEx)
            {
                throw operationEx;
            }
        	catch(Exception ex)
		    {
		    	throw new RuntimeException(ex.toString());
		    }

       }

      
   }
}

/*
 * Client-side proxy module that exposes the log service interface and forwards each reported event
 * to a remote server through an invoker module. init reads the invoker and remote service names
 * and resolves the invoker, and activate obtains a target of servers offering the service.
 * reportEvent wraps the event in a request with method id 0, and handleRequest sends it and turns
 * error replies and failure flags into exceptions.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsLogServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsLogServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Proxy service generating module.
 * Generates a proxy for the <code>UamsLogService</code> Uams service.
 * 
 */
public class UamsLogServiceProxyModule extends UamsAbstractModule
{
    private static final String timeLable =
        "Wed May 18 10:25:08 IDT 2005";
 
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
    public UamsLogServiceProxyModule()
    {
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    protected UamsService createService()
    {
        // Creates a new proxy on each call; init keeps the one it makes.
        return new UamsLogServiceProxyModule_serviceImpl();
    }
 
    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties config)
        throws UamsOperationException
    {
        // The service is created first. The invoker name and the service name must both be
        // configured, and the invoker must resolve in the context, or init throws.
        service = createService();
        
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
        super.activate();
        
		try
		{
			// The target is fixed here for all later events. The invoker must already know
			// serviceName, or its UamsConfigurationException propagates unchanged.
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
        // Clears the service and the invoker but leaves m_target; init must run again before the
        // proxy can send.
        service = null;
        remoteInvoker = null;
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#getService()
     */
    public UamsService getService()
    {
        return service;
    }

    /**
	 * The class <code>UamsLogServiceProxyModule_serviceImpl</code> is a UAMS service 
	 * representing a proxy interface to a remote <code>UamsLogService</code>.
	 *
	 */
    protected class UamsLogServiceProxyModule_serviceImpl implements UamsLogService, UamsService
    {
        protected Object handleRequest(UamsLogServiceRequest request) throws UamsException
        {
           // A transport-level UamsErrorResponse becomes UamsOperationException code 3 carrying
           // its message.
           UamsGenericResponse res = remoteInvoker.invoke(request, m_target);

           if(res instanceof UamsErrorResponse) {
             DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
             throw new UamsOperationException(3, ((UamsErrorResponse)res).getMessage());
          }

          UamsLogServiceResponse response = (UamsLogServiceResponse)res;
          // UAMS_FAILURE marks a server-side failure whose payload is rethrown when it is a
          // UamsException, and otherwise wrapped by its text in code 3.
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
         * @see mellano.uams.log.UamsLogService#reportEvent(mellano.uams.log.UamsLogEvent)
         */
        public void reportEvent(UamsLogEvent event) throws UamsIllegalArgumentException, UamsOperationException
        {
                      
            Object[] params = new Object[1];
            params[0] = event;
            
            UamsLogServiceRequest req = new UamsLogServiceRequest(params);
            // reportEvent is the only operation, so it uses method id 0 with the event as the
            // single parameter; the result is discarded.
            req.setMethodId(0);

            // UamsIllegalArgumentException and UamsOperationException pass through unchanged; any
            // other exception becomes a RuntimeException carrying its text.
            try
            {
                handleRequest(req);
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

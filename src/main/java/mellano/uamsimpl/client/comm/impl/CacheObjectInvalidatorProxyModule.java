/*
 * Forwards cache invalidation calls to a remote service. init creates the service object, looks up
 * the invoker named under invoker.class and reads the remote service name. activate then asks the
 * invoker for the remote target of that name, so requests have a target only after activation.
 * Each of the three invalidation methods packs its arguments into a request marked with its own
 * method id. handleRequest sends that request through the invoker and turns error responses and
 * failure payloads into exceptions.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.CacheObjectInvalidatorRequest;
import mellano.uamsimpl.shared.comm.impl.CacheObjectInvalidatorResponse;
import mellano.uamsimpl.shared.service.CacheObjectInvalidator;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * This is a module with a service that implements the CacheObjectInvalidator
 * interface. It is a proxy for a remote implementation, and utilizes a
 * specified invoker for sending the remote request.
 */
public class CacheObjectInvalidatorProxyModule extends UamsAbstractModule
{
    private static final String timeLable = "Thu Mar 04 15:42:20 IST 2004";
    
    /**
     * The value is the name under which the invoker is looked up in the module context.
     */
    public static final String PN_INVOKER = "invoker.class"; // mandatory
    /**
     * Name passed to the invoker in activate to obtain the remote target.
     */
    public static final String PN_SERVICE_NAME = "servicename"; // mandatory
    /**
     * Null until activate runs; every request the service sends reads it.
     */
    protected UamsRemoteTarget m_target = null;
    protected UamsRemoteServiceInvoker remoteInvoker = null;
    protected String serviceName = null;
    protected UamsService service = null;


    protected UamsService createService() {
        return new CacheObjectInvalidatorProxyModule_serviceImpl();
    }

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        // The service is created before the configuration checks, so it exists even when init then
        // throws.
        service = createService();

        String invokerName = props.getString(PN_INVOKER, null);
        if (invokerName == null)
        {
            // A missing name throws UamsConfigurationException, while a name that resolves to
            // nothing throws UamsOperationException.
            throw new UamsConfigurationException("not configured: " + PN_INVOKER);
        }
        remoteInvoker = (UamsRemoteServiceInvoker) ctx.lookup(invokerName);
        if (remoteInvoker == null)
        {
            throw new UamsOperationException("invoker not found: " + invokerName);
        }

        serviceName = props.getString(PN_SERVICE_NAME, null);
        if (serviceName == null)
        {
            throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
        }
    }

    public void activate() throws UamsOperationException
    {
        super.activate();
        try
        {
            // The remote target is resolved here, after the base activate, rather than in init.
            m_target = remoteInvoker.getRemoteTarget(serviceName);
        } catch (UamsConfigurationException e)
        {
            throw e;
        }
    }

    public UamsModuleDescriptor introduce()
    {
        return null;
    }

    /**
     * Clears the service and the invoker; m_target and serviceName keep their values.
     */
    public void terminate()
    {
        service = null;
        remoteInvoker = null;
    }

    /**
     * Returns the instance made in init, so callers get null before init and after terminate.
     */
    public UamsService getService()
    {
        return service;
    }

    /**
     * Client-side CacheObjectInvalidator whose methods only marshal arguments. On each call, all
     * transport goes through remoteInvoker and m_target, both read from the enclosing module.
     */
    protected class CacheObjectInvalidatorProxyModule_serviceImpl implements CacheObjectInvalidator, UamsService
    {
        /////////////////////////////////////
        // local methods
        /////////////////////////////////////
        protected Object handleRequest(CacheObjectInvalidatorRequest request) throws UamsException
        {
            // An UamsErrorResponse is logged, then turned into a UamsOperationException with code
            // 3 that carries its message.
            UamsGenericResponse res = remoteInvoker.invoke(request, m_target);
            if (res instanceof UamsErrorResponse)
            {
            	DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: "+ ((UamsErrorResponse) res).getMessage());
                throw new UamsOperationException(3, ((UamsErrorResponse) res).getMessage());
            }
            CacheObjectInvalidatorResponse response = (CacheObjectInvalidatorResponse) res;
            // A failure flag means the payload is the remote exception. A UamsException is
            // rethrown as it is; any other object is wrapped, through its toString, in a
            // UamsOperationException with code 3.
            if (response.UAMS_FAILURE)
            {
                Object exc = response.getResponse();
                if ((exc != null) && !UamsException.class.isAssignableFrom(exc.getClass()))
                {
                    throw new UamsOperationException(3, exc.toString());
                }
                throw (UamsException) exc;
            }
            // On success the payload is returned, although the three void methods below discard
            // it.
            return response.getResponse();
        }
        /////////////////////////////////////////////////
        // implementation of remote service methods
        /////////////////////////////////////////////////
        /**
         * Invalidate all cached data which starts with the input string.
         * @param evenName    an event name
         * @param genId  the general id of an event
         * @param  quantityOfIds  the quantity of the ids
         */
        public void invalidateStartingWith(java.lang.Object evenName, java.lang.String genId, int quantityOfIds) throws UamsException
        {
                // create request:
                Object [] params = new Object[3];
                // The remote side reads params by position, so the argument order and method id 0
                // form the contract with it. The int is boxed because the array holds objects.
                params[0] = evenName;
                params[1] = genId;
                params[2] = new Integer(quantityOfIds);
                CacheObjectInvalidatorRequest req = new CacheObjectInvalidatorRequest(params);
                req.setMethodId(0);
                // handle request:
                try
                {
                    // UamsException passes through unchanged. Any other exception, such as a
                    // ClassCastException from an unexpected response type, is rethrown as a
                    // RuntimeException that carries only its toString text.
                    handleRequest(req);
                }catch (UamsException ex)
                {
                    throw ex;
                }catch (Exception genEx)
                {
                    throw new RuntimeException(genEx.toString());
                }
        }
        /**
         * Invalidate the cached data of the given id.
         * @param evenName     an event name
         * @param valueId  the unique id of an event
         */
        public void invalidate(java.lang.Object evenName, java.lang.String valueId) throws UamsException
        {
                // create request:
                Object [] params = new Object[2];
                params[0] = evenName;
                params[1] = valueId;
                CacheObjectInvalidatorRequest req = new CacheObjectInvalidatorRequest(params);
                // Method id 1 with two positional params: the event name, then the value id.
                req.setMethodId(1);
                // handle request:
                try
                {
                    handleRequest(req);
                }catch (UamsException ex)
                {
                    throw ex;
                }catch (Exception genEx)
                {
                    throw new RuntimeException(genEx.toString());
                }
        }
        /**
         * Clear the cached data of the given event.
         * @param evenName     an event name
         */
        public void clear(java.lang.Object evenName) throws UamsException
        {
                // create request:
                Object [] params = new Object[1];
                params[0] = evenName;
                CacheObjectInvalidatorRequest req = new CacheObjectInvalidatorRequest(params);
                // Method id 2 with the event name as the only param; failures are handled as in
                // the other two methods.
                req.setMethodId(2);
                // handle request:
                try
                {
                    handleRequest(req);
                }catch (UamsException ex)
                {
                    throw ex;
                }catch (Exception genEx)
                {
                    throw new RuntimeException(genEx.toString());
                }
        }
    }
}

/*
 * Client-side module exposing an object manager whose calls are all forwarded to a remote service
 * through an invoker found in the module context. init creates the stub, looks up the invoker by
 * its configured name and reads the service name; activate then asks the invoker for the remote
 * target. The inner stub reads remoteInvoker and m_target from the enclosing module, so calls made
 * before activate pass a null target to invoke. Each operation packs its arguments into an array,
 * tags the request with a method number and lets handleRequest turn failure responses into thrown
 * exceptions.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsAbstractRequest;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsObjectManagerRequest;
import mellano.uamsimpl.shared.comm.impl.UamsObjectManagerResponse;
import mellano.uamsimpl.shared.utils.Tracer;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Implements object manager, which handles all service requests in synchronous way and 
 * throws exception if request fails. 
 */
public class UamsProxyObjectManagerModule extends UamsAbstractModule
{
    /** Configuration parameter for remote invoker */
    public static final String PN_INVOKER			= "invoker.class";
    
    /** Remote invoker default value */
    public static final String DEFAULT_PN_INVOKER	= "comm.impl.UamsInvokerModule";
    
    /** Service name */
    public static final String PN_SERVICE_NAME		= "servicename";
    
    /** Service name default value */
    public static final String DEFAULT_PN_SERVICE_NAME = null;
    
	/** object manager stub */
	protected UamsService objectManagerStub = null;

    /** remote target of the service */
    protected UamsRemoteTarget m_target = null;

    /** invoker impl */
    protected UamsRemoteServiceInvoker remoteInvoker = null;
    
    /** service name */
    protected String serviceName = null;


	/**
	 * Supplies no module descriptor; callers always receive null.
	 */
	public UamsModuleDescriptor introduce() {
		return null;
	}

	/**
	 * Initializes main context variables 
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
        // The stub is built before the configuration checks, so getService returns a stub even
        // when init later throws.
        objectManagerStub = createService();
        // Falls back to DEFAULT_PN_INVOKER when the invoker property is not set.
        String invokerName = props.getString(PN_INVOKER, DEFAULT_PN_INVOKER);
		if (invokerName == null)
		{
			throw new UamsConfigurationException("not configured: " + PN_INVOKER);
		}

		// Search for invoker
		remoteInvoker = (UamsRemoteServiceInvoker)ctx.lookup(invokerName);
		// The lookup result is cast first, so a registered module of another type raises
		// ClassCastException instead of this error.
		if (remoteInvoker == null)
		{
			throw new UamsOperationException("not found invoker service: " + invokerName);
		}

        // The default is null, so unless a name is configured, activate asks the invoker for the
        // target of a null service name.
        serviceName	= props.getString(PN_SERVICE_NAME, DEFAULT_PN_SERVICE_NAME);
	}
	
	/**
	 * Retrieves the remote target of the service
	 *
	 * @see mellano.uams.module.UamsAbstractModule#activate()
	 */
	public void activate() throws UamsOperationException {
        super.activate();
        // Retrieve remote target for the service
        try {
			// The target is stored for the stub, which passes it to every invoke call.
			m_target = remoteInvoker.getRemoteTarget(serviceName);
		}
		catch (UamsConfigurationException cfgEx) {
			throw cfgEx;
		}
	}	
	
    /**
     * @see mellano.uams.module.UamsAbstractModule#terminate()
     */
    public void terminate() {
		// Only the stub is dropped; invoker and target stay set, and getService returns null from
		// here on.
		objectManagerStub = null;
    }

	public UamsService getService() {
		return objectManagerStub;
	}


	/**
	 * Creates stub to object manager service
     * @return object manager stub
	 */
	protected UamsService createService() {
		// Subclasses can override this to supply another stub; init calls it once per
		// initialization.
		return new UamsProxyObjectManagerModule.ObjectManagerStub();
	}


	/**
	 * Implementation of object manager stub. This class just creates appropriate
     * request, sends it to the server and returns result received from server.
	 */
	protected class ObjectManagerStub implements UamsObjectManager
	{
		/**
		 * Wraps the argument array unchanged; the caller sets the method number afterwards.
		 */
		UamsAbstractRequest createRequest(Object[] args) {
		    return new UamsObjectManagerRequest(args);
		}
		
        /**
         * Sends the request synchronously and returns the response payload, which each operation
         * casts to its own result type.
         */
        protected Object handleRequest(UamsObjectManagerRequest objManagerReq) throws UamsException{
            UamsGenericResponse res = null;
			try
            {
                res = remoteInvoker.invoke(objManagerReq, m_target);
				// If the invoker returns any other response type, such as an error response, this
				// cast throws ClassCastException, which lands in the generic catch below.
				UamsObjectManagerResponse response = (UamsObjectManagerResponse)res;
               	// On failure the payload is the exception to raise; a payload that is not a
               	// UamsException fails the cast and is wrapped below as an operation error.
               	if (response.UAMS_FAILURE){
	                throw (UamsException)response.getResponse();
    	        }
				return response.getResponse();
            	}
			catch (UamsException uex)
			{
				// UAMS exceptions, including one taken from a failure response, are logged and
				// rethrown unchanged.
				DebugLog.log("N/A", this, "handleRequest()", "UAMS Exception: " + uex.getMessage());
                throw uex;
			}
			catch (Exception e) {
				Tracer.TRACE(this.getClass().getName(), "handleRequest", "Exception: " + e.getMessage());
				// res is null when invoke itself threw, so only a response already received can
				// add its message.
				if (res instanceof UamsErrorResponse) {
					String msg = UamsException.getNestedMessage(((UamsErrorResponse)res).getMessage(), e);
					DebugLog.log("N/A", this, "handleRequest()", "Exception: Communication Error" + msg);
					// Every non-UAMS failure is reported as an operation exception with code 3.
					throw new UamsOperationException(3, msg);
				}
				else {
					String msg = UamsException.getNestedMessage(e);
					DebugLog.log("N/A", this, "handleRequest()", "Exception: Communication Error" + msg);
					throw new UamsOperationException(3, msg);
				}
			}
		}
		    
		public void addObject(Object session, UamsObject obj)
					throws UamsDuplicationException, UamsVerificationException, 
							UamsNotActiveException, UamsException {
            Object[] params = { session, obj };
            UamsObjectManagerRequest objectManagerReq = (UamsObjectManagerRequest)createRequest(params);
            // The method number is what tells operations with the same argument shape apart; for
            // example, removeObject (1) and getObject (2) both send {session, name}.
            objectManagerReq.setMethodId(0);
			handleRequest(objectManagerReq);
		}

		public void removeObject(Object session, String name) 
					throws UamsNotFoundException, UamsNotActiveException, UamsException {
            Object[] params = { session, name };
            UamsObjectManagerRequest objectManagerReq = (UamsObjectManagerRequest)createRequest(params);
            objectManagerReq.setMethodId(1);
			handleRequest(objectManagerReq);
		}

		public UamsObject getObject(Object session, String name) 
							throws UamsNotFoundException, UamsNotActiveException, UamsException {
            Object[] params = { session, name };
            UamsObjectManagerRequest objectManagerReq = (UamsObjectManagerRequest)createRequest(params);
            objectManagerReq.setMethodId(2);
			// The payload is cast to UamsObject; a different type raises ClassCastException to the
			// caller, outside handleRequest's catch blocks.
			return (UamsObject)handleRequest(objectManagerReq);
		}
		
		public void setObject(Object session, UamsObject obj) 
							throws UamsNotFoundException, UamsVerificationException,
							UamsNotActiveException, UamsException {
            Object[] params = { session, obj };
            UamsObjectManagerRequest objectManagerReq = (UamsObjectManagerRequest)createRequest(params);
            objectManagerReq.setMethodId(3);
			handleRequest(objectManagerReq);
		}

		public UamsEnumeration getObjects(Object session, String filter, long max) 
					throws UamsNotActiveException, UamsException {
            // max is boxed into a Long because the request carries an Object array.
            Object[] params = { session, filter, new Long(max) };
            UamsObjectManagerRequest objectManagerReq = (UamsObjectManagerRequest)createRequest(params);
            objectManagerReq.setMethodId(4);
			return (UamsEnumeration)handleRequest(objectManagerReq);
		}

		public UamsEnumeration getNames(Object session, String filter, long max) 
					throws UamsNotActiveException, UamsException {
            Object[] params = { session, filter, new Long(max) };
            UamsObjectManagerRequest objectManagerReq = (UamsObjectManagerRequest)createRequest(params);
            objectManagerReq.setMethodId(5);
			return (UamsEnumeration)handleRequest(objectManagerReq);
		}

	}
}

/*
 * Client-side module exposing session storage whose operations are all forwarded to a remote
 * service through an invoker found in the module context. init creates the stub and requires both
 * the invoker name and the service name, with no defaults; activate then resolves the remote
 * target. Each operation packs its arguments, tags the request with a method number from 0 to 7
 * and calls handleRequest, which converts error responses and failure payloads into exceptions.
 * The operations rethrow UAMS exceptions unchanged and wrap any other exception in a
 * RuntimeException carrying only its text.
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
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsSessionStorageRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionStorageResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Implements session storage service this service handles all service
 * requests in synchronous way and throws exception if requests fails. 
 */
public class UamsProxySessionStorageModule extends UamsAbstractModule
{
    /** Configuration parameter for remote invoker */
    public static final String PN_INVOKER			= "invoker.class";
    
    /** Service name */
    public static final String PN_SERVICE_NAME		= "servicename";
    
    /** remote target of the service */
    protected UamsRemoteTarget m_target = null;
    
    /** invoker impl */
    protected UamsRemoteServiceInvoker remoteInvoker = null;
    
    /** service name */
    protected String serviceName = null;
    
    /** service stub */
    protected UamsService service = null;

    /**
     * Builds the stub that init stores; subclasses can override it.
     */
    protected UamsService createService()
	{
		return new UamsSessionStorageServiceProxyModule_serviceImpl();
	}

	/**
	 * Creates the service stub and reads invoker and service name from configuration
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
	    // Created first, so a stub exists even when a configuration check below fails.
	    service	= createService();      

        // No default: a missing invoker name is a configuration error.
        String invokerName = props.getString(PN_INVOKER, null);
        if (invokerName == null) {
            throw new UamsConfigurationException("not configured: " + PN_INVOKER);
        }

        // Search for invoker        
        remoteInvoker = (UamsRemoteServiceInvoker)ctx.lookup(invokerName);
        // The lookup result is cast before this check, so a module of another type raises
        // ClassCastException instead.
        if (remoteInvoker == null) {
            throw new UamsOperationException("invoker not found: " + invokerName);
        }
        
        serviceName = props.getString(PN_SERVICE_NAME, null);
        // A missing service name stops init here, so activate never asks for the target of a null
        // name.
        if (serviceName == null) {
            throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
        }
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
            // The target is shared with the stub and passed to every invoke call.
            m_target = remoteInvoker.getRemoteTarget(serviceName);
        }
        catch (UamsConfigurationException cfgEx) {
            throw cfgEx;
        }
    }				
    
	/* (non-Javadoc)
	 * @see mellano.uams.module.UamsAbstractModule#introduce()
	 */
	public UamsModuleDescriptor introduce() {
		return null;
	}

    /**
     * @see mellano.uams.module.UamsAbstractModule#terminate()
     */
    public void terminate() {
		// Clearing the invoker as well means a stub still held by a caller hits a
		// NullPointerException in handleRequest, which the operations wrap in a RuntimeException.
		service = null;
		remoteInvoker = null;
    }

	/* (non-Javadoc)
	 * @see mellano.uams.module.UamsAbstractModule#getService()
	 */
	public UamsService getService() {
		return service;
	}

    /**
     * Implementation of session storage service. This class just creates appropriate
     * request, sends it to the server and returns result received from server.
     */
	protected class UamsSessionStorageServiceProxyModule_serviceImpl 
	                                        implements UamsSessionStorageService, UamsService {
		    
        /**
         * Exceptions thrown by invoke itself are not caught here and pass straight to the calling
         * operation.
         */
        protected Object handleRequest(UamsSessionStorageRequest req) throws UamsException
        {
            UamsGenericResponse res = remoteInvoker.invoke(req, m_target);
            // Error responses are checked before the cast, so they become code 3 operation
            // exceptions carrying the response message.
            if (res instanceof UamsErrorResponse) {
                DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: " + ((UamsErrorResponse)res).getMessage());
                throw new UamsOperationException(3, ((UamsErrorResponse)res).getMessage());
            }
            else {
                UamsSessionStorageResponse response = (UamsSessionStorageResponse)res;
                if (response.UAMS_FAILURE){
                	// On failure the payload is normally the exception to raise; any other object
                	// is wrapped with its toString text and code 3.
                	Object exc = response.getResponse();
                    if (exc instanceof UamsException) {
                        throw (UamsException)exc;
                    }
                    else {
                    	throw new UamsOperationException(3, exc.toString());
                    }
                }
    			// On success the payload is returned for the operation to cast.
    			return response.getResponse();
            }
        }

		public UamsEnumeration getNames(Object session, String filter, long max) 
					throws UamsNotActiveException, UamsException {
			Object[] params = new Object[3];
			params[0] = session;
			params[1] = filter;
			// max is boxed into a Long since the request holds an Object array.
			params[2] = new Long(max);
			
			UamsSessionStorageRequest req = new UamsSessionStorageRequest(params);
			// getNames is number 0 here, while the object manager proxy uses 5 for its getNames,
			// so the numbers belong to each request class.
			req.setMethodId(0);
			try {
			    return (UamsEnumeration)handleRequest(req);
			}
			catch (UamsNotActiveException notActiveEx) {
			    throw notActiveEx;
			}
			catch (UamsException uamsEx) {
			    throw uamsEx;
			}
			catch (Exception ex) {
			    throw new RuntimeException(ex.toString());
			}
		}
		
		public void removeObjects(Object session, String filter) 
		            throws UamsException {
			Object[] params = new Object[2];
			params[0] = session;
			params[1] = filter;
			
			UamsSessionStorageRequest req = new UamsSessionStorageRequest(params);
			// Number 1; no result is read, so the payload is discarded.
			req.setMethodId(1);
			try {
			    handleRequest(req);
			}
			catch (UamsException uamsEx) {
			    throw uamsEx;
			}
			catch (Exception ex) {
			    throw new RuntimeException(ex.toString());
			}
		}

		public UamsObject getObject(Object session, String name) 
		            throws UamsNotFoundException, UamsNotActiveException, UamsException {
			Object[] params = new Object[2];
			params[0] = session;
			params[1] = name;
			
			UamsSessionStorageRequest req = new UamsSessionStorageRequest(params);
			// Number 2 shares the {session, name} argument shape with removeObject (3) and
			// resetIdleTime (6); only the number separates them.
			req.setMethodId(2);
			try {
			    return (UamsObject)handleRequest(req);
			}
			catch (UamsNotFoundException notFoundEx) {
			    throw notFoundEx;
			}
			catch (UamsNotActiveException notActiveEx) {
			    throw notActiveEx;
			}
			catch (UamsException uamsEx) {
			    throw uamsEx;
			}
			catch (Exception ex) {
			    throw new RuntimeException(ex.toString());
			}
		}

		public void removeObject(Object session, String name) 
					throws UamsNotFoundException, UamsNotActiveException, UamsException {
			Object[] params = new Object[2];
			params[0] = session;
			params[1] = name;
			
			UamsSessionStorageRequest req = new UamsSessionStorageRequest(params);
			// Number 3; the return value of handleRequest is ignored.
			req.setMethodId(3);
			try {
			    handleRequest(req);
			}
			catch (UamsNotFoundException notFoundEx) {
			    throw notFoundEx;
			}
			catch (UamsNotActiveException notActiveEx) {
			    throw notActiveEx;
			}
			catch (UamsException uamsEx) {
			    throw uamsEx;
			}
			catch (Exception ex) {
			    throw new RuntimeException(ex.toString());
			}
		}
		
		public void addObject(Object session, UamsObject obj)	throws UamsDuplicationException,
			    							UamsVerificationException, UamsNotActiveException, UamsException {
			Object[] params = new Object[2];
			params[0] = session;
			params[1] = obj;
			
			UamsSessionStorageRequest req = new UamsSessionStorageRequest(params);
			// Number 4; duplication and verification failures carried in the failure payload reach
			// the caller as their own types.
			req.setMethodId(4);
			try {
			    handleRequest(req);
			}
			catch (UamsDuplicationException duplicationEx) {
			    throw duplicationEx;
			}
			catch (UamsVerificationException verificationEx){
			    throw verificationEx;
			}
			catch (UamsNotActiveException notActiveEx) {
			    throw notActiveEx;
			}
			catch (UamsException uamsEx) {
			    throw uamsEx;
			}
			catch (Exception ex) {
			    throw new RuntimeException(ex.toString());
			}
		}

		public UamsEnumeration getObjects(Object session, String filter, long max) 
		            throws UamsNotActiveException, UamsException {
			Object[] params = new Object[3];
			params[0] = session;
			params[1] = filter;
			params[2] = new Long(max);
			
			UamsSessionStorageRequest req = new UamsSessionStorageRequest(params);
			// Number 5 sends the same {session, filter, Long max} shape as getNames (0).
			req.setMethodId(5);
			try {
			    return (UamsEnumeration)handleRequest(req);
			}
			catch (UamsNotActiveException notActiveEx) {
			    throw notActiveEx;
			}
			catch (UamsException uamsEx) {
			    throw uamsEx;
			}
			catch (Exception ex) {
			    throw new RuntimeException(ex.toString());
			}
		}

		public void resetIdleTime(Object session, String name)
		            throws UamsException {
			Object[] params = new Object[2];
			params[0] = session;
			params[1] = name;
			
			UamsSessionStorageRequest req = new UamsSessionStorageRequest(params);
			// Number 6; declared to throw only UamsException, so every UAMS subtype passes through
			// the single catch.
			req.setMethodId(6);
			try {
			    handleRequest(req);
			}
			catch (UamsException uamsEx) {
			    throw uamsEx;
			}
			catch (Exception ex) {
			    throw new RuntimeException(ex.toString());
			}
		}

		public void setObject(Object session, UamsObject obj) 
		            throws UamsNotFoundException, UamsVerificationException, 
					                    UamsNotActiveException, UamsException {
			Object[] params = new Object[2];
			params[0] = session;
			params[1] = obj;
			
			UamsSessionStorageRequest req = new UamsSessionStorageRequest(params);
			// Number 7; setObject uses the same {session, obj} shape as addObject (4).
			req.setMethodId(7);
			try {
			    handleRequest(req);
			}
			catch (UamsNotFoundException notFoundEx) {
			    throw notFoundEx;
			}
			catch (UamsVerificationException verificationEx){
			    throw verificationEx;
			}
			catch (UamsNotActiveException notActiveEx) {
			    throw notActiveEx;
			}
			catch (UamsException uamsEx) {
			    throw uamsEx;
			}
			catch (Exception ex) {
			    throw new RuntimeException(ex.toString());
			}
		}
        				
	}
}

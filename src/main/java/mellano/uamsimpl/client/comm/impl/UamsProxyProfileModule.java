/*
 * Client-side module exposing a profile service whose lookups are forwarded to a remote service
 * through an invoker taken from the module context. The stub is created by a field initializer at
 * construction, init finds the invoker and reads the service name, and activate resolves the
 * remote target the stub uses. Each getProfile variant that sends a request passes its arguments
 * with a method number through handleRequest, which raises failure payloads as exceptions and
 * wraps other errors with code 3.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsProfileService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsProfileRequest;
import mellano.uamsimpl.shared.comm.impl.UamsProfileResponse;
import mellano.uamsimpl.shared.utils.Tracer;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

/**
 * UamsProfileService stub.
 */
public class UamsProxyProfileModule extends UamsAbstractModule
{
	/** Configuration parameter for remote invoker */
	public static final String PN_INVOKER			= "invoker.class";

	/** Remote invoker default value */
	public static final String DEFAULT_PN_INVOKER	= "comm.impl.UamsInvokerModule";

	/** Service name */
	public static final String PN_SERVICE_NAME		= "servicename";

	/** Service name default value */
	public static final String DEFAULT_PN_SERVICE_NAME = "UamsProfile";

	/** remote target of the service */
	protected UamsRemoteTarget m_target 				= null;

	/** invoker impl */
	protected UamsRemoteServiceInvoker remoteInvoker 	= null;

	/** service name */
	protected String serviceName 						= null;

	/** profile service impl. */
	protected UamsService profile 						= createService();

    /**
     * Called from the field initializer during construction, so an override runs before a
     * subclass's own fields are initialized.
     */
    protected UamsService createService()
	{
		return new ProfileServiceImpl();
	}

	/**
	 * A missing invoker name or failed lookup is rejected here.
	 * activate requires remoteInvoker to be non-null.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		// Falls back to DEFAULT_PN_INVOKER when the property is not set.
		String invokerName = props.getString(PN_INVOKER, DEFAULT_PN_INVOKER);
		// With a null name the lookup is skipped and remoteInvoker keeps its earlier value, so the
		// check below reports the missing invoker.
		if (invokerName != null) {
			// Search for invoker
			remoteInvoker = (UamsRemoteServiceInvoker)ctx.lookup(invokerName);
		}
		if (remoteInvoker == null) {
			throw new UamsOperationException(3, "Remote invoker not found: " + invokerName);
		}

		// Defaults to UamsProfile when no service name is configured.
		serviceName	= props.getString(PN_SERVICE_NAME, DEFAULT_PN_SERVICE_NAME);
	}

	/* (non-Javadoc)
	 * @see mellano.uams.module.UamsAbstractModule#activate()
	 */
	public void activate() throws UamsOperationException {
		super.activate();
		// Retrieve remote target for the service
		try {
			// activate must complete before any profile call, since handleRequest passes this
			// target to invoke.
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
		// Drops only the stub; getService returns null afterwards while invoker and target remain
		// set.
		profile = null;
    }

	/**
	 * Returns the stub from construction onward, even before init.
	 */
	public UamsService getService() {
		return profile;
	}

    /**
     * Implementation of UamsProfileService. This class just creates appropriate
     * request, sends it to the server and returns result received from server.
     */
    protected class ProfileServiceImpl implements UamsProfileService {

		/**
		 * Sends the request synchronously and returns the payload, or raises the payload itself
		 * when the response is flagged as a failure.
		 */
		protected Object handleRequest(UamsProfileRequest request) throws UamsException{
			UamsGenericResponse res = null;
			try {
				Tracer.TRACE(this.getClass().getName(), "handleRequest", "Request id " + request.getServiceIndex());
				res = remoteInvoker.invoke(request, m_target);
				// An error response or any other type fails this cast; the generic catch then
				// folds the error response message into an operation exception.
				UamsProfileResponse response = (UamsProfileResponse)res;
				if (response.UAMS_FAILURE){
					throw (UamsException)response.getResponse();
				}
				return response.getResponse();
			}
			catch (UamsException uex) {
				DebugLog.log("N/A", this, "handleRequest()", "UAMS Exception: " + uex.getMessage());
				throw uex;
			}
			catch (Exception e) {
				// res is still null when invoke threw, in which case only the caught exception's
				// message is used.
				if (res instanceof UamsErrorResponse) {
					String msg = UamsException.getNestedMessage(((UamsErrorResponse)res).getMessage(), e);
					DebugLog.log("N/A", this, "handleRequest()", "Exception: Communication Error" + msg);
					throw new UamsOperationException(3, msg);
				}
				else {
					String msg = UamsException.getNestedMessage(e);
					DebugLog.log("N/A", this, "handleRequest()", "Exception: Communication Error" + msg);
					throw new UamsOperationException(3, UamsException.getNestedMessage(e));
				}
			}
		}

		/* (non-Javadoc)
		 * @see mellano.uams.login.UamsProfileService#getProfile(java.lang.String)
		 */
		public Hashtable getProfile(String ticket) 
				throws UamsNotFoundException, UamsNotActiveException, UamsException {
			// Method number 0 with the ticket alone; the payload is expected to be a Hashtable,
			// and any other type fails the cast at the caller.
			Object[] params = new Object[1];
			params[0] = ticket;

			UamsProfileRequest profileReq = new UamsProfileRequest(params);
			profileReq.setMethodId(0);
			return (Hashtable)(handleRequest(profileReq));
		}
		
		/* (non-Javadoc)
		 * @see mellano.uams.login.UamsProfileService#getProfile(java.lang.String, java.lang.String)
		 */
		public Hashtable getProfile(String ticket, String appName) 
				throws UamsNotFoundException, UamsNotActiveException, UamsException {
			Object[] params = new Object[2];
			params[0] = ticket;
			params[1] = appName;

			// Method number 1 distinguishes the ticket-plus-application lookup from the
			// single-argument one.
			UamsProfileRequest profileReq = new UamsProfileRequest(params);
			profileReq.setMethodId(1);
			return (Hashtable)(handleRequest(profileReq));
		}
		
		public Hashtable getProfile(UamsSession session, String appName) 
					throws UamsNotFoundException, UamsNotActiveException, UamsException {
		    // Not supported by the proxy; always returns null.
		    return null;
		}
	}
}

/*
 * Exposes the session attribute service on the client by sending each call to a remote endpoint
 * and returning what comes back. init must run first: it builds the inner service object, looks up
 * the invoker named in the configuration and reads the service name. activate then resolves the
 * remote target from that name, and every service method sends its request to that target. Each
 * method packs its arguments into an Object array, tags the request with a numeric method id and
 * passes it through handleRequest, which turns error responses and flagged failures into
 * exceptions.
 */
package mellano.uamsx.acm.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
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
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.acm.shared.comm.impl.SessionAttributesServiceRequest;
import mellano.uamsx.acm.shared.comm.impl.SessionAttributesServiceResponse;
import mellano.uamsx.acm.shared.services.SessionAttributesService;

public class SessionAttributesServiceProxyModule extends UamsAbstractModule {

	/**
	 * Configuration keys read in init; both are required, and a missing value fails init with a
	 * UamsConfigurationException.
	 */
	public final static String	PN_INVOKER			= "invoker.class";
	public final static String	PN_SERVICE_NAME	= "servicename";

	/**
	 * Set only in activate, from serviceName; handleRequest passes it to every invoke call.
	 */
	protected UamsRemoteTarget				m_target			= null;
	protected UamsRemoteServiceInvoker	remoteInvoker	= null;
	protected String							serviceName		= null;
	protected UamsService					service			= null;

	/**
	 * Called first in init, so a subclass can supply another service object before any lookup
	 * takes place.
	 */
	protected UamsService createService() {
		return new SessionAttributesServiceProxyModule_serviceImpl();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		service = createService();
		String invokerName = props.getString(PN_INVOKER, null);
		if (invokerName == null)
			throw new UamsConfigurationException("not configured: " + PN_INVOKER);
		// The looked-up module must implement UamsRemoteServiceInvoker; any other type makes this
		// cast throw a ClassCastException.
		remoteInvoker = (UamsRemoteServiceInvoker) ctx.lookup(invokerName);
		if (remoteInvoker == null)
			throw new UamsOperationException("invoker not found: " + invokerName);
		serviceName = props.getString(PN_SERVICE_NAME, null);
		if (serviceName == null)
			throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
	}

	/**
	 * The parent activation runs before the remote target is resolved, so a failure there leaves
	 * m_target unchanged.
	 */
	public void activate() throws UamsOperationException {
		super.activate();
		try {
			m_target = remoteInvoker.getRemoteTarget(serviceName);
		} catch (UamsConfigurationException e) {
			throw e;
		}
	}

	public UamsModuleDescriptor introduce(){return null;}

	/**
	 * After this call getService returns null, and the inner service can no longer reach the
	 * invoker.
	 */
	public void terminate() {
      service = null;
      remoteInvoker = null;
	}
   public UamsService getService() {
      return service;
   }
	/**
	 * An inner class, so every call reads the outer module's current remoteInvoker and m_target
	 * instead of holding copies of them.
	 */
	protected class SessionAttributesServiceProxyModule_serviceImpl implements        SessionAttributesService, UamsService     {

		/**
		 * Sends the request through the remote invoker and returns the response value.
		 *
		 * @param request
		 * @return the response value
		 * @throws UamsException
		 */
		protected Object handleRequest(SessionAttributesServiceRequest request) throws UamsException {
			UamsGenericResponse genericResponse = remoteInvoker.invoke(request, m_target);
			// Two failure forms are handled: a transport-level UamsErrorResponse, and a normal
			// response whose UAMS_FAILURE flag is set.
			if (genericResponse instanceof UamsErrorResponse ) {
				DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: " +	((UamsErrorResponse)genericResponse).getMessage() );
				throw new UamsOperationException(3, ((UamsErrorResponse)genericResponse).getMessage());
			}
			// Any response that is neither an error response nor a
			// SessionAttributesServiceResponse makes this cast throw ClassCastException.
			SessionAttributesServiceResponse response = (SessionAttributesServiceResponse) genericResponse;
			// When the failure payload is a UamsException it is rethrown as is, so subtypes such
			// as UamsNotFoundException reach the caller unchanged; any other payload becomes an
			// operation exception carrying its text.
			if (response.UAMS_FAILURE) {
				Object failure = response.getResponse();
				if (failure instanceof UamsException)
					throw (UamsException) failure;
				throw new UamsOperationException(3, failure.toString());
			}
			return response.getResponse();
		}

		public Object setProperty(        String ticket,
										String key,
										Object value)      
									throws 	UamsNotFoundException,
											UamsSecurityException,
											UamsIllegalArgumentException,
											UamsNotActiveException,
											UamsException {
			// The array order (ticket, key, value) together with method id 0 identifies this call.
			// The three-argument getProperty uses id 1 and the two-argument form uses id 2.
			Object[] params = new Object[3];
			params[0] = ticket;
			params[1] = key;
			params[2] = value;
			SessionAttributesServiceRequest req = new SessionAttributesServiceRequest( params);
			req.setMethodId( 0);
			// handleRequest declares only UamsException, so the final catch receives runtime
			// exceptions such as a failed cast. It rethrows them as a RuntimeException that
			// carries only their toString text.
			try {
				return handleRequest(req);
			} catch (UamsNotFoundException e) {
				throw e;
			} catch (UamsSecurityException e) {
				throw e;
			} catch (UamsIllegalArgumentException e) {
				throw e;
			} catch (UamsNotActiveException e) {
				throw e;
			} catch (UamsException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}

		public Object getProperty(        String ticket,
										String key,
										Object defaultValue)
									throws 	UamsNotFoundException,
											UamsSecurityException,
											UamsIllegalArgumentException,
											UamsNotActiveException,
											UamsException {
			Object[] params = new Object[3];
			params[0] = ticket;
			params[1] = key;
			params[2] = defaultValue;
			SessionAttributesServiceRequest req = new SessionAttributesServiceRequest( params);
			req.setMethodId( 1);
			try {
				return handleRequest(req);
			} catch (UamsNotFoundException e) {
				throw e;
			} catch (UamsSecurityException e) {
				throw e;
			} catch (UamsIllegalArgumentException e) {
				throw e;
			} catch (UamsNotActiveException e) {
				throw e;
			} catch (UamsException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}

		public Object getProperty(        String ticket,
										String key)
									throws 	UamsNotFoundException,
											UamsSecurityException,
											UamsIllegalArgumentException,
											UamsNotActiveException,
											UamsException {
			Object[] params = new Object[2];
			params[0] = ticket;
			params[1] = key;
			SessionAttributesServiceRequest req = new SessionAttributesServiceRequest( params);
			req.setMethodId( 2);
			try {
				return handleRequest(req);
			} catch (UamsNotFoundException e) {
				throw e;
			} catch (UamsSecurityException e) {
				throw e;
			} catch (UamsIllegalArgumentException e) {
				throw e;
			} catch (UamsNotActiveException e) {
				throw e;
			} catch (UamsException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}

	}
}

/*
 * Serves a local-properties request in three steps. It finds the target UamsLocalPropertiesManager
 * in UamsSystem, calls the method picked by the request's numeric method id with its positional
 * parameters, and wraps the result in a UamsLocalPropertiesManagerResponse. The service is chosen
 * by index when the request carries a non-negative index, and by name otherwise. A failed lookup
 * yields a plain UamsErrorResponse, while a failure inside a service call yields a typed response
 * carrying a UamsException and marked as a failure. Each case returns from both its try and its
 * catch, so no case falls through to the next.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsLocalPropertiesManagerRequest;
import mellano.uamsimpl.shared.comm.impl.UamsLocalPropertiesManagerResponse;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Local properties request handler
 */
public class ServerUamsLocalPropertiesManagerHandler implements UamsRequestHandler {

	private static final String timeLable = "Mon Aug 18 17:14:44 IDT 2003";

	public ServerUamsLocalPropertiesManagerHandler() {
	}

	/**
	 * @see UamsRequestHandler#handle(UamsGenericRequest)
	 */
	public UamsGenericResponse handle(UamsGenericRequest req) {

		// The cast sits outside any try block, so a request of another class throws
		// ClassCastException straight to the caller instead of becoming an error response.
		UamsLocalPropertiesManagerRequest request = (UamsLocalPropertiesManagerRequest) req;
		int serviceIndex = request.getServiceIndex();
		UamsLocalPropertiesManager service = null;
		try {
			// An index of -1 makes the lookup go by request.getServiceName(); with 0 or more, only
			// the index is used.
			if (serviceIndex >= 0) {
				service = (UamsLocalPropertiesManager) UamsSystem.getService(null, serviceIndex);
			} else {
				service = (UamsLocalPropertiesManager) UamsSystem.getService(null, request.getServiceName());
			}
		} catch (Exception e) {
			// Any Exception here, including a ClassCastException when the found service is not a
			// UamsLocalPropertiesManager, is logged with both index and name and returned as a
			// UamsErrorResponse holding the exception's toString text.
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			return new UamsErrorResponse(e.toString());
		}
		int methodId = request.getMethodId();
		Object[] params = request.getParams();
		switch (methodId) {
		// Cases 0 and 1 pass params[0] through uncast as the first argument and cast params[1] and
		// params[2] to String; a shorter array or a non-String entry throws inside the try and
		// ends in the catch.
		case 0: //get
			try {
				String retval = service.get(params[0], (java.lang.String) params[1], (java.lang.String) params[2]);
				UamsLocalPropertiesManagerResponse response = new UamsLocalPropertiesManagerResponse(retval);
				return response;
			} catch (Throwable tx) {
				// A UamsException from the service is passed on unchanged; anything else, Errors
				// included, becomes a UamsOperationException with code -1 and the throwable's
				// nested message.
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsLocalPropertiesManagerResponse failResp = new UamsLocalPropertiesManagerResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 1: //set
			try {
				service.set(params[0], (java.lang.String) params[1], (java.lang.String) params[2]);
				UamsLocalPropertiesManagerResponse response = new UamsLocalPropertiesManagerResponse();
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsLocalPropertiesManagerResponse failResp = new UamsLocalPropertiesManagerResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 2: //putAll
			try {
				// Generic type arguments are erased at runtime, so this cast only checks that
				// params[1] is a Hashtable; its keys and values are not checked to be Strings
				// here.
				service.putAll(params[0], (java.util.Hashtable<java.lang.String, java.lang.String>) params[1]);
				UamsLocalPropertiesManagerResponse response = new UamsLocalPropertiesManagerResponse();
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsLocalPropertiesManagerResponse failResp = new UamsLocalPropertiesManagerResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 3: //getEntries

			try {
				java.util.Hashtable retval = service.getEntries(params[0]);
				UamsLocalPropertiesManagerResponse response = new UamsLocalPropertiesManagerResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsLocalPropertiesManagerResponse failResp = new UamsLocalPropertiesManagerResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}

		case 4: //removeAll

			try {
				service.removeAll(params[0]);
				UamsLocalPropertiesManagerResponse response = new UamsLocalPropertiesManagerResponse();
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsLocalPropertiesManagerResponse failResp = new UamsLocalPropertiesManagerResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}

		case 5: //remove

			try {
				service.remove(params[0], (java.lang.String) params[1]);
				UamsLocalPropertiesManagerResponse response = new UamsLocalPropertiesManagerResponse();
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsLocalPropertiesManagerResponse failResp = new UamsLocalPropertiesManagerResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}

		// An unknown method id is only logged; control leaves the switch and the method returns
		// null rather than a response object.
		default:
			DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
		}
		return null;
	}
}

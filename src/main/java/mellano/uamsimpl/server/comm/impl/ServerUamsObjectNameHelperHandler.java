/*
 * Serves object-name requests by finding a UamsObjectNameHelper in UamsSystem and calling the
 * helper method picked by the request's method id. Its String parameters come from the params
 * array, and the String or Integer result is wrapped in a UamsObjectNameHelperResponse. Ids 2 and
 * 7 both reach toCanonicalForm, with one and two Strings respectively, so the id, not the
 * parameter count, decides which form runs. Ids 4 and 8 take no parameters and never read the
 * params array. Lookup failures come back as a UamsErrorResponse, while failures inside a helper
 * call come back as a failure-marked typed response holding a UamsException.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsObjectNameHelperRequest;
import mellano.uamsimpl.shared.comm.impl.UamsObjectNameHelperResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Server request handler
 */
public class ServerUamsObjectNameHelperHandler implements UamsRequestHandler {

	private static final String timeLable = "Sun Jul 11 11:25:43 IDT 2004";

	public ServerUamsObjectNameHelperHandler() {
	}

	/**
	 * @see UamsRequestHandler#handle(UamsGenericRequest)
	 */
	public UamsGenericResponse handle(UamsGenericRequest req) {

		// The cast is outside the try blocks, so a request of another class throws
		// ClassCastException to the caller rather than producing a response.
		UamsObjectNameHelperRequest request = (UamsObjectNameHelperRequest) req;
		int serviceIndex = request.getServiceIndex();
		UamsObjectNameHelper service = null;
		try {
			// A non-negative index picks the helper by position; a negative index, such as -1,
			// makes the lookup use request.getServiceName() instead.
			if (serviceIndex >= 0) {
				service = (UamsObjectNameHelper) UamsSystem.getService(null, serviceIndex);
			} else {
				service = (UamsObjectNameHelper) UamsSystem.getService(null, request.getServiceName());
			}
		} catch (Exception e) {
			// Any Exception from the lookup or from the cast to UamsObjectNameHelper is logged
			// with index and name and answered with the exception text in a UamsErrorResponse.
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			return new UamsErrorResponse(e.toString());
		}
		int methodId = request.getMethodId();
		Object[] params = request.getParams();
		switch (methodId) {
		// Ids 0, 1, 2, 3 and 5 each take one String from params[0]; a missing entry or a
		// non-String value throws inside the try and is reported as a failure response.
		case 0: //getObjectNamespace
			try {
				String retval = service.getObjectNamespace((java.lang.String) params[0]);
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(retval);
				return response;
			} catch (Throwable tx) {
				// A UamsException thrown by the helper is kept as is; any other throwable is
				// wrapped in a UamsOperationException with code -1 and its nested message.
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 1: //fromCanonicalForm
			try {
				String retval = service.fromCanonicalForm((java.lang.String) params[0]);
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 2: //toCanonicalForm
			try {
				String retval = service.toCanonicalForm((java.lang.String) params[0]);
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 3: //getNamespaceNameDelimiter
			try {
				String retval = service.getNamespaceNameDelimiter((java.lang.String) params[0]);
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 4: //getDefaultNamespaceNameDelimiter
			try {
				// Id 4 reads nothing from params, so the contents of the params array have no
				// effect on this call.
				String retval = service.getDefaultNamespaceNameDelimiter();
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 5: //getObjectName
			try {
				String retval = service.getObjectName((java.lang.String) params[0]);
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 6: //isRelatedNamespaces
			try {
				// The two namespaces go in as params[0] then params[1], and the int result is
				// boxed into an Integer for the response.
				int retval = service.isRelatedNamespaces((java.lang.String) params[0], (java.lang.String) params[1]);
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(new Integer(retval));
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 7: //toCanonicalForm
			try {
				// The two-argument form passes params[0] then params[1]; a one-entry params array,
				// as used for id 2, throws ArrayIndexOutOfBoundsException here and is reported as
				// a failure with code -1.
				String retval = service.toCanonicalForm((java.lang.String) params[0], (java.lang.String) params[1]);
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 8: //getRootNamespace
			try {
				// Like id 4, id 8 takes no parameters and ignores the params array.
				String retval = service.getRootNamespace();
				UamsObjectNameHelperResponse response = new UamsObjectNameHelperResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectNameHelperResponse failResp = new UamsObjectNameHelperResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}

		// Any other id, for example 9, is only logged; control leaves the switch and the method
		// returns null.
		default:
			DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
		}
		return null;
	}
}

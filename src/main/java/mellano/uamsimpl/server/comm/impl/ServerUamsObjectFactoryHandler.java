/*
 * Serves object-factory requests by finding a UamsObjectFactory in UamsSystem and mapping the
 * request's method id onto one of the factory calls. The returned object, array or number is
 * wrapped in a UamsObjectFactoryResponse. Ids 0, 2, 4 and 5 all reach newObject, each with a
 * different parameter layout, so the id alone decides how the params array is read. int results
 * are boxed into Integer before being sent back. Lookup errors produce a UamsErrorResponse, and
 * errors inside a call produce a failure-marked UamsObjectFactoryResponse carrying a
 * UamsException.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsObjectFactoryRequest;
import mellano.uamsimpl.shared.comm.impl.UamsObjectFactoryResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Handler of client requests for UamsObjectFactory implementation
 */
public class ServerUamsObjectFactoryHandler implements UamsRequestHandler {

	private static final String timeLable = "Mon Dec 08 16:09:24 IST 2003";

	public ServerUamsObjectFactoryHandler() {
	}

	/**
	 * @see UamsRequestHandler#handle(UamsGenericRequest)
	 */
	public UamsGenericResponse handle(UamsGenericRequest req) {

		// A request of another class throws ClassCastException to the caller, since this cast is
		// not inside the try.
		UamsObjectFactoryRequest request = (UamsObjectFactoryRequest) req;
		int serviceIndex = request.getServiceIndex();
		UamsObjectFactory service = null;
		try {
			// A non-negative index selects the service by position; a negative one selects it by
			// request.getServiceName().
			if (serviceIndex >= 0) {
				service = (UamsObjectFactory) UamsSystem.getService(null, serviceIndex);
			} else {
				service = (UamsObjectFactory) UamsSystem.getService(null, request.getServiceName());
			}
		} catch (Exception e) {
			// Any lookup Exception, including a failed cast of the found service, ends here with
			// the exception text in a UamsErrorResponse.
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			return new UamsErrorResponse(e.toString());
		}
		int methodId = request.getMethodId();
		Object[] params = request.getParams();
		switch (methodId) {
		// The layout for id 0 is {first argument, String, Integer}; the Integer is unboxed, so a
		// null in params[2] throws NullPointerException, which is reported through the catch
		// below.
		case 0: //newObject
			try {
				UamsObject retval = service.newObject(params[0], (java.lang.String) params[1], ((Integer) params[2])
						.intValue());
				UamsObjectFactoryResponse response = new UamsObjectFactoryResponse(retval);
				return response;
			} catch (Throwable tx) {
				// Throwables that are not a UamsException become a UamsOperationException with
				// code -1 and the nested message; every case uses this same mapping.
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectFactoryResponse failResp = new UamsObjectFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 1: //getTypeId
			try {
				int retval = service.getTypeId((java.lang.String) params[0]);
				UamsObjectFactoryResponse response = new UamsObjectFactoryResponse(new Integer(retval));
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectFactoryResponse failResp = new UamsObjectFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		// Id 2 expects {first argument, String, UamsObjectSpec, Integer}; for example {x, T, spec,
		// Integer 3} becomes newObject(x, T, spec, 3).
		case 2: //newObject
			try {
				UamsObject retval = service.newObject(params[0], (java.lang.String) params[1],
						(mellano.uams.storage.UamsObjectSpec) params[2], ((Integer) params[3]).intValue());
				UamsObjectFactoryResponse response = new UamsObjectFactoryResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectFactoryResponse failResp = new UamsObjectFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 3: //getTypeCount
			try {
				int retval = service.getTypeCount();
				UamsObjectFactoryResponse response = new UamsObjectFactoryResponse(new Integer(retval));
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectFactoryResponse failResp = new UamsObjectFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		// Id 4 adds a UamsObjectView as params[4] to the id 2 layout, five entries in all.
		case 4: //newObject
			try {
				UamsObject retval = service.newObject(params[0], (java.lang.String) params[1],
						(mellano.uams.storage.UamsObjectSpec) params[2], ((Integer) params[3]).intValue(), (mellano.uams.storage.UamsObjectView) params[4]);
				UamsObjectFactoryResponse response = new UamsObjectFactoryResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectFactoryResponse failResp = new UamsObjectFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		// Id 5 is the id 0 layout with a UamsObjectView appended as params[3], and no spec.
		case 5: //newObject
			try {
				UamsObject retval = service.newObject(params[0], (java.lang.String) params[1],
						((Integer) params[2]).intValue(), (mellano.uams.storage.UamsObjectView) params[3]);
				UamsObjectFactoryResponse response = new UamsObjectFactoryResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectFactoryResponse failResp = new UamsObjectFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		// The String array from getTypes is put into the response as returned.
		case 6: //getTypes
			try {
				String[] retval = service.getTypes();
				UamsObjectFactoryResponse response = new UamsObjectFactoryResponse(retval);
				return response;
			} catch (Throwable tx) {
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsObjectFactoryResponse failResp = new UamsObjectFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}

		// Unknown ids, for example 7, are only logged, and the method returns null.
		default:
			DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
		}
		return null;
	}
}

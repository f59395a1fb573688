/*
 * Serves a log request by finding a UamsLogService in UamsSystem by index or, for a negative
 * index, by name, then dispatching on the method id. Only id 0 is handled: it forwards params[0]
 * as a UamsLogEvent to reportEvent and answers with an empty UamsLogServiceResponse.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsLogServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsLogServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Handler of client request for UamsLogService implementation
 */
public class ServerUamsLogServiceHandler implements UamsRequestHandler {

	private static final String timeLable = "Wed May 18 10:25:08 IDT 2005";

	public ServerUamsLogServiceHandler() {
	}

	/**
	 * @see UamsRequestHandler#handle(UamsGenericRequest)
	 */
	public UamsGenericResponse handle(UamsGenericRequest req) {

		UamsLogServiceRequest request = (UamsLogServiceRequest) req;
		int serviceIndex = request.getServiceIndex();
		UamsLogService service = null;
		try {
			if (serviceIndex >= 0) {
				service = (UamsLogService) UamsSystem.getService(null, serviceIndex);
			} else {
				service = (UamsLogService) UamsSystem.getService(null, request.getServiceName());
			}
		} catch (Exception e) {
			// A failed lookup, or a found service of the wrong type, is logged and answered with a
			// generic UamsErrorResponse instead of a UamsLogServiceResponse.
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			return new UamsErrorResponse(e.toString());
		}
		int methodId = request.getMethodId();
		Object[] params = request.getParams();
		switch (methodId) {
		case 0: //reportEvent
			try {
				service.reportEvent((mellano.uams.log.UamsLogEvent) params[0]);
				UamsLogServiceResponse response = new UamsLogServiceResponse();
				return response;
			} catch (Throwable tx) {
				// Failures in reportEvent, such as a ClassCastException when params[0] is not a
				// UamsLogEvent, are wrapped in a UamsOperationException with code -1 unless they
				// are already a UamsException.
				UamsException uex = ((tx instanceof UamsException) ? ((UamsException) tx) : new UamsOperationException(-1, UamsException
						.getNestedMessage(tx)));
				UamsLogServiceResponse failResp = new UamsLogServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}

		// Any other id, for example 1, is logged, and the method falls out of the switch to return
		// null.
		default:
			DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
		}
		return null;
	}
}

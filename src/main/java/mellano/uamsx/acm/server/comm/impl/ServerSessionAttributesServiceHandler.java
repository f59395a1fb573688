/*
 * Routes a session-attributes request to a service on this server. It casts the generic request,
 * finds the service by the index the request carries, and then switches on the method id to call
 * one of three service operations, passing the request's parameters by position. The service's
 * return value, or any failure turned into a UamsException, goes back wrapped in a
 * SessionAttributesServiceResponse. A failed service lookup returns a UamsErrorResponse, and an
 * unknown method id returns null.
 */
package mellano.uamsx.acm.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.acm.shared.comm.impl.SessionAttributesServiceRequest;
import mellano.uamsx.acm.shared.comm.impl.SessionAttributesServiceResponse;
import mellano.uamsx.acm.shared.services.SessionAttributesService;

public class ServerSessionAttributesServiceHandler implements UamsRequestHandler {
	public UamsGenericResponse handle(UamsGenericRequest req) {
		// The cast sits outside any try block, so a different request type routed here throws
		// ClassCastException to the caller.
		SessionAttributesServiceRequest request = (SessionAttributesServiceRequest)req;
		int serviceIndex= request.getServiceIndex();
		SessionAttributesService service=null;
		try {
			// Any exception here becomes an error response carrying the exception text. That
			// includes a ClassCastException when the service at this index is not a
			// SessionAttributesService.
			service = (SessionAttributesService)UamsSystem.getService(null,serviceIndex);
		} catch (Exception e) {
			DebugLog.log("N/A",this,"handleRequest()"," UAMS FAILURE: service ID not found: "+serviceIndex);
			return new UamsErrorResponse(e.toString());
		}
		
		int methodId = request.getMethodId();
		Object[] params = request.getParams();
		
		switch (methodId) {

		// Id 0 calls setProperty. params needs at least three entries, and the first two must be
		// Strings.
		case 0:
			try {
				Object retval = service.setProperty( (String)params[0], (String)params[1], params[2] );
				SessionAttributesServiceResponse response = new SessionAttributesServiceResponse(retval);

				return response;
			} catch(Throwable tx) {
				// A non-Uams throwable, including a bad parameter cast raised inside the try, is
				// wrapped with code -1 and its nested message. The response is then flagged with
				// setUamsFailure so the client can tell it from a normal return value.
				UamsException uex = tx instanceof UamsException?(UamsException)tx :
									new UamsOperationException( -1 , UamsException.getNestedMessage(tx) );
				SessionAttributesServiceResponse failResp = new SessionAttributesServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}

		// Id 1 is the three-argument getProperty overload, and id 2 is the two-argument one.
		case 1:
			try {
				Object retval = service.getProperty( (String)params[0], (String)params[1], params[2] );
				SessionAttributesServiceResponse response = new SessionAttributesServiceResponse(retval);

				return response;
			} catch(Throwable tx) {
				UamsException uex = tx instanceof UamsException?(UamsException)tx :
									new UamsOperationException( -1 , UamsException.getNestedMessage(tx) );
				SessionAttributesServiceResponse failResp = new SessionAttributesServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}

		case 2:
			try {
				Object retval = service.getProperty( (String)params[0], (String)params[1] );
				SessionAttributesServiceResponse response = new SessionAttributesServiceResponse(retval);

				return response;
			} catch(Throwable tx) {
				UamsException uex = tx instanceof UamsException?(UamsException)tx :
									new UamsOperationException( -1 , UamsException.getNestedMessage(tx) );
				SessionAttributesServiceResponse failResp = new SessionAttributesServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		// Unknown ids are only logged. The caller receives null, not an error response.
		default: {
			DebugLog.log("N/A",this,"handleRequest()","unknown method request: "+methodId);
			return null;
		}
		}
	}
}

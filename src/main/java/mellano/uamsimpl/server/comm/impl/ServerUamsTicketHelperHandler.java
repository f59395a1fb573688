/*
 * Serves a remote call on a ticket-helper service in the same pattern. The request is cast and the
 * service is found by index, or by name for a negative index. The method id then picks one of
 * seven operations (ids 0 to 6). Every operation takes params[0] uncast. All but wrap cast
 * params[1] to String; wrap casts it to byte[] and returns a String, the reverse of unwrap's
 * types. resetIdleTime and refresh return nothing and answer with an empty response. Any throwable
 * becomes a response carrying a UamsException flagged as a failure.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsTicketHelperRequest;
import mellano.uamsimpl.shared.comm.impl.UamsTicketHelperResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * a handler class to handle client requests on the server's UamsTicketHelper. Handles front-end
 * requests and delegates them to the back-end service implementations.
 */

public class ServerUamsTicketHelperHandler implements UamsRequestHandler {

	private final static String timeLable = "Mon Jun 19 15:15:00 IDT 2006";

	/**
	 * handle a request of type UamsTicketHelperRequest
	 * 
	 * @return a UamsTicketHelperResponse response to the client
	 */
	@Override
	public UamsGenericResponse handle(UamsGenericRequest req) {
		
		// Outside any try: a request of another type throws ClassCastException out of handle.
		UamsTicketHelperRequest request = (UamsTicketHelperRequest)req;
		// get the service index from request and fetch service instance
		int serviceIndex = request.getServiceIndex();
		
		UamsTicketHelper service = null;

		try {
			// Non-negative means lookup by position; any negative index falls back to the service
			// name from the request.
			if( serviceIndex >= 0){
				// Because this cast is inside the try, a service at this index that is not a
				// UamsTicketHelper is reported through the catch below.
				service = (UamsTicketHelper)UamsSystem.getService(null, serviceIndex);
			}
			else{
				service = (UamsTicketHelper)UamsSystem.getService(null, request.getServiceName());
			}
		}
		catch (Exception e){
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			// Lookup failures return only the exception text in a UamsErrorResponse, not a typed
			// UamsTicketHelperResponse.
			return new UamsErrorResponse(e.toString());
		}

		// get the method id and parameters for the service method invocation
		int methodId = request.getMethodId();
		// Positions are fixed per case. A short or null params array, or an element of the wrong
		// type, throws inside the case's try and becomes a failure response.
		Object[] params = request.getParams();

		switch (methodId) {
		case 0 : {
			try{
				boolean retval =
									service.isValid( 
											params[0], 
											(String)params[1]);
				// The boolean is boxed into a Boolean so the response carries it as an object;
				// case 2 does the same.
				UamsTicketHelperResponse response = new UamsTicketHelperResponse(new Boolean(retval)); 
				return response;
			}catch(Throwable tx){
			    // A UamsException passes through unchanged; any other throwable, such as a
			    // ClassCastException from the parameter casts, is wrapped in a
			    // UamsOperationException with code -1 and the nested message.
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsTicketHelperResponse failResp = new UamsTicketHelperResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 1 : {
			try{
				byte[] retval =
									service.unwrap( 
											params[0], 
											(String)params[1]);
				UamsTicketHelperResponse response = new UamsTicketHelperResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsTicketHelperResponse failResp = new UamsTicketHelperResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 2 : {
			try{
				boolean retval =
									service.isTicket( 
											params[0], 
											(String)params[1]);
				UamsTicketHelperResponse response = new UamsTicketHelperResponse(new Boolean(retval)); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsTicketHelperResponse failResp = new UamsTicketHelperResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 3 : {
			try{
				service.resetIdleTime( 
											params[0], 
											(String)params[1]);
				// resetIdleTime has no result, so success is signalled by an empty response;
				// errors still take the flagged failure path below.
				UamsTicketHelperResponse response = new UamsTicketHelperResponse(); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsTicketHelperResponse failResp = new UamsTicketHelperResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 4 : {
			try{
				String retval =
									service.getPrincipalName( 
											params[0], 
											(String)params[1]);
				UamsTicketHelperResponse response = new UamsTicketHelperResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsTicketHelperResponse failResp = new UamsTicketHelperResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 5 : {
			try{
				// Here params[1] must be a byte[]; sending a String, as the other cases expect,
				// throws ClassCastException and produces a failure response.
				String retval =
									service.wrap( 
											params[0], 
											(byte[])params[1]);
				UamsTicketHelperResponse response = new UamsTicketHelperResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsTicketHelperResponse failResp = new UamsTicketHelperResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 6 : {
			try{
				service.refresh( 
											params[0], 
											(String)params[1]);
				// Like case 3, refresh returns nothing, so an empty response means it completed
				// without throwing.
				UamsTicketHelperResponse response = new UamsTicketHelperResponse(); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsTicketHelperResponse failResp = new UamsTicketHelperResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		default:
			// Unknown ids are logged with their number and answered with null, not with a failure
			// response.
			DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
			return null;
		}

	} // end-of-handle method
}

/*
 * Serves a remote call on a properties-reader service. handle casts the request and finds the
 * service by numeric index, or by name when the index is negative. The method id then picks one of
 * ten getters (ids 0 to 9). Every getter receives params[0] uncast, params[1] cast to String, and
 * params[2] cast to the same type that getter returns. A result is wrapped in a
 * UamsSystemPropertiesReaderResponse. A throwable becomes a response carrying a UamsException
 * flagged as a failure. A failed lookup yields a UamsErrorResponse, and an unknown id yields null.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsSystemPropertiesReaderRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSystemPropertiesReaderResponse;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * a handler class to handle client requests on the server's UamsSystemPropertiesReader. Handles front-end
 * requests and delegates them to the back-end service implementations.
 */

public class ServerUamsSystemPropertiesReaderHandler implements UamsRequestHandler {

	private final static String timeLable = "Thu Aug 14 18:05:52 IDT 2003";

	/**
	 * handle a request of type UamsSystemPropertiesReaderRequest
	 * 
	 * @return a UamsSystemPropertiesReaderResponse response to the client
	 */
	@Override
	public UamsGenericResponse handle(UamsGenericRequest req) {
		
		// This cast is outside any try, so a request of another type throws ClassCastException out
		// of handle rather than turning into an error response.
		UamsSystemPropertiesReaderRequest request = (UamsSystemPropertiesReaderRequest)req;
		// get the service index from request and fetch service instance
		int serviceIndex = request.getServiceIndex();
		
		UamsSystemPropertiesReader service = null;

		try {
			// A non-negative index selects lookup by position; any negative value, such as -1,
			// switches to lookup by the service name in the request. Both lookups pass null as the
			// first argument.
			if( serviceIndex >= 0){
				// The cast is inside the try, so a service found at this index that is not a
				// UamsSystemPropertiesReader also lands in the catch below.
				service = (UamsSystemPropertiesReader)UamsSystem.getService(null, serviceIndex);
			}
			else{
				service = (UamsSystemPropertiesReader)UamsSystem.getService(null, request.getServiceName());
			}
		}
		catch (Exception e){
			// Both the index and the name are logged because either one may have been used for the
			// lookup.
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			// A lookup failure returns only the exception's text in a UamsErrorResponse, unlike
			// the method failures below, which return the typed response with a UamsException.
			return new UamsErrorResponse(e.toString());
		}

		// get the method id and parameters for the service method invocation
		int methodId = request.getMethodId();
		// Each case reads params by fixed position. A null array, a missing element or an element
		// of the wrong type throws inside that case's try and comes back as a failure response
		// instead of escaping handle.
		Object[] params = request.getParams();

		// Each id maps to one getter; ids outside 0 to 9 fall through to default.
		switch (methodId) {
		case 0 : {
			try{
				boolean[] retval =
									service.getBooleanArray( 
											params[0], 
											(String)params[1],
											(boolean[])params[2]);
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(retval); 
				return response;
			}catch(Throwable tx){
			    // A UamsException is passed on unchanged. Anything else, for example a
			    // ClassCastException from a parameter cast or an ArrayIndexOutOfBoundsException
			    // from a short params array, is wrapped in a UamsOperationException with code -1
			    // and the message from UamsException.getNestedMessage.
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 1 : {
			try{
				boolean retval =
									service.getBoolean( 
											params[0], 
											(String)params[1],
											(Boolean)params[2]);
				// The primitive result is boxed into a Boolean so the response carries it as an
				// object; cases 6 and 8 do the same for int and float.
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(new Boolean(retval)); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 2 : {
			try{
				Object[] retval =
									service.getObjectArray( 
											params[0], 
											(String)params[1],
											(Object[])params[2]);
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 3 : {
			try{
				String retval =
									service.getString( 
											params[0], 
											(String)params[1],
											(String)params[2]);
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 4 : {
			try{
				String[] retval =
									service.getStringArray( 
											params[0], 
											(String)params[1],
											(String[])params[2]);
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 5 : {
			try{
				int[] retval =
									service.getIntArray( 
											params[0], 
											(String)params[1],
											(int[])params[2]);
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 6 : {
			try{
				int retval =
									service.getInt( 
											params[0], 
											(String)params[1],
											(Integer)params[2]);
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(new Integer(retval)); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 7 : {
			try{
				Object retval =
									service.getObject( 
											params[0], 
											(String)params[1],
											params[2]);
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 8 : {
			try{
				float retval =
									service.getFloat( 
											params[0], 
											(String)params[1],
											(Float)params[2]);
				// The float is boxed into a Float for the response, as in the int and boolean
				// cases.
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(new Float(retval)); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		case 9 : {
			try{
				float[] retval =
									service.getFloatArray( 
											params[0], 
											(String)params[1],
											(float[])params[2]);
				UamsSystemPropertiesReaderResponse response = new UamsSystemPropertiesReaderResponse(retval); 
				return response;
			}catch(Throwable tx){
			    UamsException uex = (tx instanceof UamsException) ? (UamsException)tx : new UamsOperationException(-1,UamsException.getNestedMessage(tx));
				UamsSystemPropertiesReaderResponse failResp = new UamsSystemPropertiesReaderResponse(uex); 
				failResp.setUamsFailure();
				return failResp ;
			}
		}

		default:
			// Unknown ids are only logged with their number.
			DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
			// No response object is built here: the caller receives null rather than an error
			// response or a failure-flagged response.
			return null;
		}

	} // end-of-handle method
}

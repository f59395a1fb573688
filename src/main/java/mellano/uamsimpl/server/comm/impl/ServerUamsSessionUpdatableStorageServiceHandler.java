/*
 * Serves requests for a session storage service on the server by resolving a registered
 * UamsSessionUpdatableStorageService and dispatching one of nine operations by method id. The
 * target service is chosen by index, or by name when the index is negative, and a failed lookup
 * returns a UamsErrorResponse. Each operation reads its arguments by position from the request's
 * parameter array. Any Throwable raised during an operation is turned into a UamsException inside
 * a response flagged with setUamsFailure. Operations that return nothing reply with an empty
 * response, and an unrecognised id is logged and answered with null.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsSessionUpdatableStorageServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionUpdatableStorageServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.List;

public class ServerUamsSessionUpdatableStorageServiceHandler implements UamsRequestHandler 
{
	private static final String timeLable = "Wed Nov 10 10:29:24 IST 2010";
	
	@Override
	public UamsGenericResponse handle(UamsGenericRequest req)
	{
		// This cast happens before any try block, so a request of another type throws out of
		// handle instead of producing an error response.
		UamsSessionUpdatableStorageServiceRequest request = (UamsSessionUpdatableStorageServiceRequest) req;
		int serviceIndex = request.getServiceIndex();
		UamsSessionUpdatableStorageService service = null;
		try
		{
			// Selection by index applies for any value of 0 or more, and the service name is
			// consulted only for a negative index.
			if (serviceIndex >= 0)
				service = (UamsSessionUpdatableStorageService) UamsSystem.getService(null, serviceIndex);
			else
				service = (UamsSessionUpdatableStorageService) UamsSystem.getService(null, request.getServiceName());
		}
		catch (Exception e)
		{
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			// The exception string is the only detail sent back, and this generic error type
			// differs from the typed failure responses the operations below produce. It also
			// covers a service of the wrong kind, because the cast shares the try.
			return new UamsErrorResponse(e.toString());
		}
		
		int methodId = request.getMethodId();
		// The layout of params differs per method. Most operations take [target, String], methods
		// 0 and 5 add a Long third argument, methods 4 and 6 take a UamsObject second argument,
		// and method 8 takes a single List.
		Object[] params = request.getParams();
		switch (methodId)
		{
		case 0:
			try
			{
				// The third argument is cast to Long here, unlike the Integer used by the
				// session-control handler for its own getNames, so a client must send the boxed
				// type this service expects.
				UamsEnumeration retval = service.getNames(params[0], (String) params[1], (Long) params[2]);
				UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse(retval);
				return response;
			}
			catch (Throwable tx)
			{
				// A UamsException passes through as is, and any other Throwable, such as a
				// ClassCastException from a bad parameter, becomes a UamsOperationException with
				// code -1.
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
				// The flag marks this as a failure, because success and failure share the same
				// response class.
				failResp.setUamsFailure();
				return failResp;
			}
		case 1:
			try
			{
				// Method 1 calls the plural removeObjects, and method 3 calls removeObject with
				// the same argument layout, so the two method ids must not be swapped.
				service.removeObjects(params[0], (String) params[1]);
				UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse();
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 2:
			try
			{
				// Method 2 returns a single UamsObject looked up by the [target, String] pair.
				UamsObject retval = service.getObject(params[0], (String) params[1]);
				UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse(retval);
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 3:
			try
			{
				service.removeObject(params[0], (String) params[1]);
				UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse();
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 4:
			try
			{
				// Method 4 calls addObject and method 6 calls setObject, and both take the object
				// itself as the second parameter rather than a String key.
				service.addObject(params[0], (UamsObject) params[1]);
				UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse();
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
            
        case 5:
            try
            {
                // Method 5 returns the objects as a UamsEnumeration, using the same [target,
                // String, Long] layout as method 0.
                UamsEnumeration retval = service.getObjects(params[0], (String) params[1], (Long) params[2]);
                UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse(retval);
                return response;
            }
            catch (Throwable tx)
            {
                UamsException uex;
                if (tx instanceof UamsException)
                    uex = (UamsException) tx;
                else
                    uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
                failResp.setUamsFailure();
                return failResp;
            }
            
        case 6:
            try
            {
                service.setObject(params[0], (UamsObject) params[1]);
                UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse();
                return response;
            }
            catch (Throwable tx)
            {
                UamsException uex;
                if (tx instanceof UamsException)
                    uex = (UamsException) tx;
                else
                    uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
                failResp.setUamsFailure();
                return failResp;
            }
            
        case 7:
            try
            {
                // Method 7 calls resetIdleTime with the [target, String] pair and, like the other
                // void operations, answers with an empty response.
                service.resetIdleTime(params[0], (String) params[1]);
                UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse();
                return response;
            }
            catch (Throwable tx)
            {
                UamsException uex;
                if (tx instanceof UamsException)
                    uex = (UamsException) tx;
                else
                    uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
                failResp.setUamsFailure();
                return failResp;
            }
		case 8:
			try
			{
				// Method 8 reads only params[0] and casts it to a raw List, so the element types
				// are not checked here.
				service.updateSessions((List)params[0]);
				UamsSessionUpdatableStorageServiceResponse response = new UamsSessionUpdatableStorageServiceResponse();
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
				UamsSessionUpdatableStorageServiceResponse failResp = new UamsSessionUpdatableStorageServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		}
		// This is reached only when the id matches none of cases 0 to 8, because each case returns
		// from both its try and its catch, and the caller gets null.
		DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
		return null;
	}
}

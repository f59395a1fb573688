/*
 * Serves session-control requests on the server by turning a generic request into a call on a
 * registered UamsSessionControlService and wrapping the outcome in a typed response. handle first
 * finds the service by index, or by name when the index is negative, and then picks one of five
 * operations by method id, taking its arguments by position from the request's parameter array.
 * Each operation returns either a response that carries the result or a response that carries a
 * UamsException and is flagged with setUamsFailure. A failed service lookup instead returns a
 * plain UamsErrorResponse.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionControlService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsSessionControlServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionControlServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsSessionControlServiceHandler implements UamsRequestHandler
{
	private static final String timeLable = "Wed Apr 05 16:02:03 IDT 2006";
	
	@Override
	public UamsGenericResponse handle(UamsGenericRequest req)
	{
		// This cast sits outside any try block, so a request of another type ends handle with a
		// ClassCastException instead of an error response.
		UamsSessionControlServiceRequest request = (UamsSessionControlServiceRequest) req;
		int serviceIndex = request.getServiceIndex();
		UamsSessionControlService service = null;
		try
		{
			// The index takes precedence: any value of 0 or more selects by position, and only a
			// negative value, such as -1, falls back to the service name carried in the request.
			if (serviceIndex >= 0)
				service = (UamsSessionControlService) UamsSystem.getService(null, serviceIndex);
			else
				service = (UamsSessionControlService) UamsSystem.getService(null, request.getServiceName());
		}
		catch (Exception e)
		{
			// This path also covers a lookup that succeeds but returns some other kind of service,
			// because the cast above sits inside the same try. The caller then gets an untyped
			// UamsErrorResponse holding only the exception's string.
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			return new UamsErrorResponse(e.toString());
		}
		
		int methodId = request.getMethodId();
		// The meaning of each slot depends on methodId. All indexing and casts on params happen
		// inside the per-case try blocks, so a short array or a wrong type becomes a failure
		// response rather than escaping.
		Object[] params = request.getParams();
		switch (methodId)
		{
		case 0:
			try
			{
				// Method 0 expects params as [target, String, Integer], and method 3 uses the same
				// layout for getSessions.
				UamsEnumeration retval = service.getNames(params[0], (String) params[1], (Integer) params[2]);
				UamsSessionControlServiceResponse response = new UamsSessionControlServiceResponse(retval);
				return response;
			}
			catch (Throwable tx)
			{
				// Every Throwable, including errors and runtime exceptions, is normalised to a
				// UamsException: one that already is one passes through unchanged, and anything
				// else becomes a UamsOperationException with code -1 and the message from
				// getNestedMessage.
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionControlServiceResponse failResp = new UamsSessionControlServiceResponse(uex);
				// The flag is what separates this response from a successful one, since both are
				// built from the same response class.
				failResp.setUamsFailure();
				return failResp;
			}
		case 1:
			try
			{
				service.closeSessions(params[0], (String) params[1]);
				// Void operations (methods 1 and 4) reply with an empty response to signal
				// success.
				UamsSessionControlServiceResponse response = new UamsSessionControlServiceResponse();
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionControlServiceResponse failResp = new UamsSessionControlServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 2:
			try
			{
				// Method 2 returns a single UamsSession for the [target, String] pair.
				UamsSession retval = service.getSession(params[0], (String) params[1]);
				UamsSessionControlServiceResponse response = new UamsSessionControlServiceResponse(retval);
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionControlServiceResponse failResp = new UamsSessionControlServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 3:
		    try
			{
				UamsEnumeration retval = service.getSessions(params[0], (String) params[1], (Integer) params[2]);
				UamsSessionControlServiceResponse response = new UamsSessionControlServiceResponse(retval);
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionControlServiceResponse failResp = new UamsSessionControlServiceResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
        case 4:
            try
            {
                service.closeSession(params[0], (String) params[1]);
                UamsSessionControlServiceResponse response = new UamsSessionControlServiceResponse();
                return response;
            }
            catch (Throwable tx)
            {
                UamsException uex;
                if (tx instanceof UamsException)
                    uex = (UamsException) tx;
                else
                    uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionControlServiceResponse failResp = new UamsSessionControlServiceResponse(uex);
                failResp.setUamsFailure();
                return failResp;
            }
		}
		// This is reached only when methodId matches none of cases 0 to 4, because every case
		// returns from both its try and its catch. The caller then receives null, not a failure
		// response.
		DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
		return null;
	}
}

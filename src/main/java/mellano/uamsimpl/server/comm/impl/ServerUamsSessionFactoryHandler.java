/*
 * Serves session-factory requests on the server by resolving a registered UamsSessionFactory and
 * calling one of its three operations, chosen by method id. The service is looked up by index, or
 * by name when the index is negative. A lookup failure returns a UamsErrorResponse, while a
 * failure inside an operation returns a UamsSessionFactoryResponse that carries a UamsException
 * and is marked by setUamsFailure. An unknown method id is logged and yields null.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.sessionctrl.UamsSessionFactory;
import mellano.uamsimpl.server.sessionctrl.UamsSessionSpec;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsSessionFactoryRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionFactoryResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsSessionFactoryHandler implements UamsRequestHandler
{
	private static final String timeLable = "Mon Jul 17 08:20:01 IDT 2006";
	
	@Override
	public UamsGenericResponse handle(UamsGenericRequest req)
	{
		// Because this cast is outside any try block, a request of another type escapes handle as
		// a ClassCastException.
		UamsSessionFactoryRequest request = (UamsSessionFactoryRequest) req;
		int serviceIndex = request.getServiceIndex();
		UamsSessionFactory service = null;
		try
		{
			// A non-negative index wins. For example, index 2 selects the third registered service
			// whatever name is sent, while -1 means the lookup uses request.getServiceName().
			if (serviceIndex >= 0)
				service = (UamsSessionFactory) UamsSystem.getService(null, serviceIndex);
			else
				service = (UamsSessionFactory) UamsSystem.getService(null, request.getServiceName());
		}
		catch (Exception e)
		{
			// A service of the wrong kind at the given index also lands here, since the cast to
			// UamsSessionFactory is inside this try.
			DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
			return new UamsErrorResponse(e.toString());
		}
		
		int methodId = request.getMethodId();
		Object[] params = request.getParams();
		switch (methodId)
		{
		case 0:
			try
			{
				// Method 0 reads only params[0], which must be a UamsSessionSpec. A null or short
				// array fails inside the try and comes back as a flagged failure response.
				UamsSession retval = service.createInstance((UamsSessionSpec) params[0]);
				UamsSessionFactoryResponse response = new UamsSessionFactoryResponse(retval);
				return response;
			}
			catch (Throwable tx)
			{
				// A UamsException is passed on as is, and any other Throwable is wrapped with code
				// -1 and its nested message, so the client always receives a UamsException.
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionFactoryResponse failResp = new UamsSessionFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 1:
			try
			{
				long retval = service.getExpirationTimout();
				// Methods 1 and 2 take no parameters. Their primitive long result is boxed into a
				// Long because the response carries an object.
				UamsSessionFactoryResponse response = new UamsSessionFactoryResponse(new Long(retval));
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionFactoryResponse failResp = new UamsSessionFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		case 2:
			try
			{
				long retval = service.getIdleTimeout();
				UamsSessionFactoryResponse response = new UamsSessionFactoryResponse(new Long(retval));
				return response;
			}
			catch (Throwable tx)
			{
				UamsException uex;
				if (tx instanceof UamsException)
					uex = (UamsException) tx;
				else
					uex = new UamsOperationException(-1, UamsException.getNestedMessage(tx));
                UamsSessionFactoryResponse failResp = new UamsSessionFactoryResponse(uex);
				failResp.setUamsFailure();
				return failResp;
			}
		}
		// This is reached only for ids other than 0, 1 and 2, and it returns null rather than any
		// response object.
		DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
		return null;
	}
}

/*
 * Request handler that carries a remote cache invalidation call to a local CacheObjectInvalidator
 * service. handle finds the service by numeric index when the request gives one of zero or more,
 * and by name otherwise. It then picks the operation from the request's method id and passes the
 * request parameters straight through. Each handled outcome of the service call is wrapped in a
 * CacheObjectInvalidatorResponse, with failures carried inside it rather than thrown.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.CacheObjectInvalidatorRequest;
import mellano.uamsimpl.shared.comm.impl.CacheObjectInvalidatorResponse;
import mellano.uamsimpl.shared.service.CacheObjectInvalidator;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerCacheObjectInvalidatorHandler implements UamsRequestHandler
{
   private static final String timeLable = "Thu Mar 04 15:42:20 IST 2004";

  /**
   * The only method expected to implement.
   */
  public UamsGenericResponse handle( UamsGenericRequest req )
  {
    // The request must be a CacheObjectInvalidatorRequest; any other type throws
    // ClassCastException out of handle.
    CacheObjectInvalidatorRequest request = (CacheObjectInvalidatorRequest)req;
    int serviceIndex = request.getServiceIndex();
    CacheObjectInvalidator service = null;
    
    try {
      if( serviceIndex >= 0 )
      {
        service = (CacheObjectInvalidator) UamsSystem.getService( null, serviceIndex );
      }
      else // use service name 
      {
        service = (CacheObjectInvalidator) UamsSystem.getService( null, request.getServiceName() );
      }
    }
    catch (Exception e)
    {
      // A failed lookup is reported as a UamsErrorResponse holding the exception text, not as an
      // invalidator response.
      DebugLog.log("N/A",this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex);
      return new UamsErrorResponse( e.toString() );
    }
    
    CacheObjectInvalidatorResponse response;
    int methodId = request.getMethodId();
    Object[] params = request.getParams();
    
    switch( methodId )
    {
      case 0: // invalidate starting with
        try {
          // Expects params[0] as any object, params[1] as a String and params[2] as an Integer; a
          // wrong type throws ClassCastException inside the try, so it becomes a failure response.
          service.invalidateStartingWith( params[0], (String) params[1], (Integer)params[2] );
          response = new CacheObjectInvalidatorResponse();
        } catch (Throwable tx) {
          // Throwables that are not UamsExceptions, casting errors included, become a
          // UamsOperationException with code -1 and the nested message, so the response always
          // carries a UamsException.
          UamsException uex = (tx instanceof UamsException) ? (UamsException) tx : new UamsOperationException(-1, UamsException.getNestedMessage( tx ));
          response = new CacheObjectInvalidatorResponse( uex );
          response.setUamsFailure();
        }
        return response;
      case 1: // invalidate one
        try {
          service.invalidate( params[0], (String) params[1]);
          response = new CacheObjectInvalidatorResponse();
        } catch (Throwable tx) {
          UamsException uex = (tx instanceof UamsException) ? (UamsException) tx : new UamsOperationException(-1, UamsException.getNestedMessage( tx ));
          response = new CacheObjectInvalidatorResponse( uex );
          response.setUamsFailure();
        }
        return response;
      case 2: // clear
        try {
          service.clear( params[0] );
          response = new CacheObjectInvalidatorResponse();
        } catch (Throwable tx) {
          UamsException uex = (tx instanceof UamsException) ? (UamsException) tx : new UamsOperationException(-1, UamsException.getNestedMessage( tx ));
          response = new CacheObjectInvalidatorResponse( uex );
          response.setUamsFailure();
        }
        return response;
    }
    // Method ids other than 0, 1 and 2 are logged and answered with null, not with an error
    // response.
    DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId );
    return null;
  }
}

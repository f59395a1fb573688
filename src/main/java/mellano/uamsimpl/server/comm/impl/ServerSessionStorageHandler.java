/*
 * Serves remote session-storage calls on the server. handle casts the request, looks up the
 * UamsSessionStorageService by index or name, and switches on the method ID to make one storage
 * call with the request's parameter array. Success returns a UamsSessionStorageResponse: empty for
 * add, reset, set and remove calls, or carrying the returned object or enumeration. Any Throwable
 * from a call is turned into a UamsException and returned with the failure flag set, so storage
 * errors never escape handle.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsSessionStorageRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionStorageResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerSessionStorageHandler
    implements UamsRequestHandler {

  public ServerSessionStorageHandler() {
  }

  public UamsGenericResponse handle(UamsGenericRequest req) {
    UamsSessionStorageRequest request = (UamsSessionStorageRequest)req;
    int serviceIndex = request.getServiceIndex();
    UamsSessionStorageService service =
        null;
    try {
      // Unlike the profile and object-manager handlers, any Exception from the lookup is caught
      // here; the error response carries only the exception's toString text.
      if (serviceIndex >= 0) {
        service = (UamsSessionStorageService) UamsSystem.getService(null, serviceIndex);
      } else {
        service = (UamsSessionStorageService) UamsSystem.getService(null, request.getServiceName());
      }
    }
    catch (Exception e) {
      DebugLog.log("N/A",this,"handleRequest()"," UAMS FAILURE: service ID not found: " + serviceIndex+" "+request.getServiceName());
      return new UamsErrorResponse(e.toString());
    }
    int methodId = request.getMethodId();
    // Params are read once for every branch; each branch casts only the positions it uses.
    Object[] params = request.getParams();
    // Method IDs: 0 getNames, 1 removeObjects, 2 getObject, 3 removeObject, 4 addObject, 5
    // getObjects, 6 resetIdleTime, 7 setObject.
    switch(methodId) {
    case 4:
      try {
        service.addObject(params[0], (UamsObject)params[1]);
        // Operations with no result reply with the no-argument response, which signals success
        // without a payload.
        UamsSessionStorageResponse response = new UamsSessionStorageResponse();
        return response;
      } catch(Throwable tx) {
        // A UamsException is passed back as-is; anything else, such as a ClassCastException from a
        // bad parameter, is wrapped in a UamsOperationException with code -1 and the nested
        // message text.
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsSessionStorageResponse failResp = new UamsSessionStorageResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }

    case 6:
      try {
        // params[1] must be a String naming the entry whose idle time is reset.
        service.resetIdleTime(params[0], (String)params[1]);
        UamsSessionStorageResponse response = new UamsSessionStorageResponse();
        return response;
      } catch(Throwable tx) {
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsSessionStorageResponse failResp = new UamsSessionStorageResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }

    case 7:
      try {
        service.setObject(params[0], (UamsObject)params[1]);
        UamsSessionStorageResponse response = new UamsSessionStorageResponse();
        return response;
      } catch(Throwable tx) {
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsSessionStorageResponse failResp = new UamsSessionStorageResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }


    case 1:
      try {
        // Plural removeObjects with the same two-parameter layout as removeObject in method 3, a
        // key plus a String.
        service.removeObjects(params[0], (String)params[1]);
        UamsSessionStorageResponse response = new UamsSessionStorageResponse();
        return response;
      } catch(Throwable tx) {
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsSessionStorageResponse failResp = new UamsSessionStorageResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }


    case 3:
      try {
        service.removeObject(params[0], (String)params[1]);
        UamsSessionStorageResponse response = new UamsSessionStorageResponse();
        return response;
      } catch(Throwable tx) {
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsSessionStorageResponse failResp = new UamsSessionStorageResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }


    case 0:
      try {
        // params[2] must be a Long object; a different type raises ClassCastException, which the
        // Throwable handler below turns into a code -1 failure.
        UamsEnumeration retval = service.getNames(params[0], (String)params[1],(Long)params[2]);
        UamsSessionStorageResponse response = new UamsSessionStorageResponse(retval);
        return response;
      } catch(Throwable tx) {
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsSessionStorageResponse failResp = new UamsSessionStorageResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }

    case 5:
      try {
        UamsEnumeration retval = service.getObjects(params[0], (String)params[1],(Long)params[2]);
        UamsSessionStorageResponse response = new UamsSessionStorageResponse(retval);
        return response;
      } catch(Throwable tx) {
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsSessionStorageResponse failResp = new UamsSessionStorageResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }

    case 2:
      try {
        // The fetched object, null included if the service returns null, becomes the payload of
        // the success response.
        UamsObject retval = service.getObject(params[0],(String)params[1]);
        UamsSessionStorageResponse response = new UamsSessionStorageResponse(retval);
        return response;
      } catch(Throwable tx) {
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsSessionStorageResponse failResp = new UamsSessionStorageResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }

    // An unknown method ID is logged and answered with null rather than an error response.
    default:
      DebugLog.log("N/A",this,"handleRequest()","unknown method request: " + methodId);
      return null;
    }
  }
}

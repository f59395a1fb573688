/*
 * Serves remote authentication calls on the server. handle casts the request to
 * UamsAuthenticationServiceRequest, looks up the UamsAuthenticationService by index or by name,
 * and for method 0 calls authenticate with seven positional parameters. The returned
 * UamsAuthenticationContext travels back in a UamsAuthenticationServiceResponse. Any throwable
 * from the call is converted to a UamsException and returned with the failure flag set.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsAuthenticationServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsAuthenticationServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsAuthenticationServiceHandler
    implements UamsRequestHandler {

  public ServerUamsAuthenticationServiceHandler() {
  }
static final private String timeLable = "Tue Jan 25 19:44:30 IST 2005";


  public UamsGenericResponse handle(UamsGenericRequest req) {
    UamsAuthenticationServiceRequest request = (UamsAuthenticationServiceRequest)req;
    int serviceIndex = request.getServiceIndex();
    UamsAuthenticationService service = null;
    try {
      // A non-negative index selects the service by position; a negative one falls back to the
      // request's service name.
      if (serviceIndex >= 0) {
        service = (UamsAuthenticationService) UamsSystem.getService(null, serviceIndex);
      } else {
        service = (UamsAuthenticationService) UamsSystem.getService(null, request.getServiceName());
      }
    }
    catch (Exception e) {
      DebugLog.log("N/A",this,"handleRequest()"," UAMS FAILURE: service ID not found: " + serviceIndex+" "+request.getServiceName());
      return new UamsErrorResponse(e.toString());
    }
    int methodId = request.getMethodId();
    Object[] params = request.getParams();
    switch(methodId) {
    case 0:
      try {
        // Expects params laid out as: a UamsAuthenticationContext, a String, a UamsCredential, a
        // String, two Long objects, and a seventh value passed uncast. A wrong type or a shorter
        // array throws inside the try and becomes a failure response.
        UamsAuthenticationContext retval = service.authenticate((UamsAuthenticationContext)params[0], (String)params[1], (UamsCredential)params[2], (String)params[3], (Long)params[4], (Long)params[5], params[6]);
        UamsAuthenticationServiceResponse response = new UamsAuthenticationServiceResponse(retval);
        return response;
      } catch(Throwable tx) {
        // A UamsException is returned unchanged; other throwables become a UamsOperationException
        // with code -1 carrying the nested message.
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsAuthenticationServiceResponse failResp = new UamsAuthenticationServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }


    // Only method 0 is supported; any other ID is logged and answered with null.
    default:
      DebugLog.log("N/A",this,"handleRequest()","unknown method request: " + methodId);
      return null;
    }
  }
}

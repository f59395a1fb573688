/*
 * Serves remote audit queries on the server. handle casts the request to UamsAuditServiceRequest,
 * looks up the UamsAuditService by index or name, and supports one method: fetching audit events
 * as a UamsEnumeration. Errors from the call are normalised to a UamsException and returned in a
 * failure-flagged UamsAuditServiceResponse.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.audit.UamsAuditService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsAuditServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsAuditServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsAuditServiceHandler
    implements UamsRequestHandler {

  public ServerUamsAuditServiceHandler() {
  }
static final private String timeLable = "Thu Apr 15 14:25:11 IDT 2004";


  public UamsGenericResponse handle(UamsGenericRequest req) {
    UamsAuditServiceRequest request = (UamsAuditServiceRequest)req;
    int serviceIndex = request.getServiceIndex();
    UamsAuditService service = null;
    try {
      // A non-negative index selects the service by position; otherwise the request's service name
      // is used. Any lookup exception becomes a UamsErrorResponse holding its toString text.
      if (serviceIndex >= 0) {
        service = (UamsAuditService) UamsSystem.getService(null, serviceIndex);
      } else {
        service = (UamsAuditService) UamsSystem.getService(null, request.getServiceName());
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
        // params[1] must be a String and params[2] a Long object; params[0] is passed through
        // uncast.
        UamsEnumeration retval = service.getAuditEvents(params[0], (String)params[1],(Long)params[2]);
        UamsAuditServiceResponse response = new UamsAuditServiceResponse(retval);
        return response;
      } catch(Throwable tx) {
        // Non-Uams throwables, bad casts included, are wrapped in a UamsOperationException with
        // code -1 so the client always receives a UamsException.
        UamsException uex =
            ( tx instanceof UamsException ) ?
            (UamsException) tx :
            new UamsOperationException(-1,UamsException.getNestedMessage(tx));
        UamsAuditServiceResponse failResp = new UamsAuditServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
      }


    // Every method ID other than 0 is logged and answered with null.
    default:
      DebugLog.log("N/A",this,"handleRequest()","unknown method request: " + methodId);
      return null;
    }
  }
}

/*
 * Serves authorization calls on the server: handle casts the request, finds the authorization
 * service through UamsSystem by index or by name, then uses the request's method id to choose one
 * of three service calls. It unpacks the positional parameter array into that call's arguments.
 * The result, boxed when primitive, goes back in a UamsAuthorizationServiceResponse, while a
 * failing call returns a response holding a UamsException and flagged as a UAMS failure. No state
 * is kept between requests.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsAuthorizationServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsAuthorizationServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsAuthorizationServiceHandler
    implements UamsRequestHandler {

        private static final String timeLable =
        "Wed Apr 14 14:45:40 IDT 2004";

    public UamsGenericResponse handle(UamsGenericRequest req) {

        // This cast is outside any try, so a request of another type throws ClassCastException to
        // the caller rather than producing an error response.
        UamsAuthorizationServiceRequest request =
            (UamsAuthorizationServiceRequest) req;
        int serviceIndex = request.getServiceIndex();
        UamsAuthorizationService service = null;
        try {
            // A non-negative index takes precedence; with an index of -1, for example, the service
            // is found by getServiceName() instead.
            if (serviceIndex >= 0) {
                service = (UamsAuthorizationService)UamsSystem.getService(
                null, serviceIndex);
            } else {
                service = (UamsAuthorizationService)UamsSystem.getService(
                null, request.getServiceName());
            }
        }
        catch (Exception e) {
            // Any lookup Exception, including a ClassCastException when the found service is of
            // another type, yields an error response carrying only the exception text. A null
            // lookup result is not caught here; the later call throws NullPointerException, which
            // the per-method catch reports.
            DebugLog.log(
            "N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        
        Object[] params = request.getParams();

        switch (methodId) {

        case 0: { // isProtectedResource method
            try {
                // Bad parameters, such as a params[1] that is not a UamsResource or a too-short
                // array, throw inside this try and come back as a failure response.
                boolean retval = service.isProtectedResource(
                    params[0],
                    (UamsResource) params[1]
                );
                UamsAuthorizationServiceResponse response =
                    new UamsAuthorizationServiceResponse(
                    new Boolean(retval));
                return response;
            }
            catch (Throwable tx) {
        // A UamsException is passed through as is; any other Throwable is wrapped in a
        // UamsOperationException with code -1 and the nested message.
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsAuthorizationServiceResponse failResp = new UamsAuthorizationServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 1: { // checkAccess method
            try {
                UamsAuthorizationResult retval = service.checkAccess(
                    (UamsAuthorizationContext) params[0]
                );
                UamsAuthorizationServiceResponse response =
                    new UamsAuthorizationServiceResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsAuthorizationServiceResponse failResp = new UamsAuthorizationServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 2: { // newResourceInstance method
            try {
                UamsResource retval = service.newResourceInstance(
                    params[0],
                    (UamsObjectSpec) params[1]
                );
                UamsAuthorizationServiceResponse response =
                    new UamsAuthorizationServiceResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsAuthorizationServiceResponse failResp = new UamsAuthorizationServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }

        // Ids outside 0 to 2 are only logged, and the method returns null instead of an error
        // response.
        default:
            DebugLog.log(
                "N/A",
                this,
                "handleRequest()",
                "unknown method request: " + methodId);
            return null;
        }
    }
}

/*
 * Runs client token credential operations for remote callers: handle casts the request, resolves
 * the UamsClientTokenCredentialService through UamsSystem by index or name, and dispatches on the
 * method id to one of three service calls, taking arguments by position from the request's
 * parameter array. createClientTokenCredential returns a ClientTokenCredential inside the
 * response, while changeCredentials and removeClientTokenCredential answer with an empty response
 * on success. Errors from the call or from unpacking its arguments come back as a failure-flagged
 * response carrying a UamsException; a failed lookup returns a plain UamsErrorResponse instead.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsClientTokenCredentialService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsClientTokenCredentialServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsClientTokenCredentialServiceResponse;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsClientTokenCredentialServiceHandler
    implements UamsRequestHandler {

        private static final String timeLable =
        "Sun Jun 19 15:53:03 IDT 2005";

    public UamsGenericResponse handle(UamsGenericRequest req) {

        // Being outside the try, a wrong request class escapes as ClassCastException rather than
        // an error response.
        UamsClientTokenCredentialServiceRequest request =
            (UamsClientTokenCredentialServiceRequest) req;
        int serviceIndex = request.getServiceIndex();
        UamsClientTokenCredentialService service = null;
        try {
            // The index is used when it is zero or more; a negative index, such as -1, switches
            // the lookup to the service name.
            if (serviceIndex >= 0) {
                service = (UamsClientTokenCredentialService)UamsSystem.getService(
                null, serviceIndex);
            } else {
                service = (UamsClientTokenCredentialService)UamsSystem.getService(
                null, request.getServiceName());
            }
        }
        catch (Exception e) {
            // The catch covers both a failed lookup and a found service that is not a
            // UamsClientTokenCredentialService, since the cast is inside the try; only
            // e.toString() reaches the error response.
            DebugLog.log(
            "N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        
        Object[] params = request.getParams();

        switch (methodId) {

        case 0: { // createClientTokenCredential method
            try {
                // After params[0], positions 1 and 2 must hold a String and a Long; a wrong type
                // throws ClassCastException inside the try and is reported as a failure response.
                ClientTokenCredential retval = service.createClientTokenCredential(
                    params[0],
                    (String) params[1],
                    (Long) params[2]
                );
                UamsClientTokenCredentialServiceResponse response =
                    new UamsClientTokenCredentialServiceResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        // Non-UAMS throwables are wrapped as UamsOperationException with code -1 so the response
        // can carry them, and setUamsFailure marks the response as a failure.
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsClientTokenCredentialServiceResponse failResp = new UamsClientTokenCredentialServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 1: { // changeCredentials method
            try {
                service.changeCredentials(
                    params[0],
                    (String) params[1],
                    (UamsCredential) params[2],
                    (UamsCredential) params[3]
                );
                // changeCredentials returns nothing, so success is signalled by a response built
                // with no result.
                UamsClientTokenCredentialServiceResponse response =
                    new UamsClientTokenCredentialServiceResponse();
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsClientTokenCredentialServiceResponse failResp = new UamsClientTokenCredentialServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 2: { // removeClientTokenCredential method
            try {
                service.removeClientTokenCredential(
                    params[0],
                    (String) params[1]
                );
                UamsClientTokenCredentialServiceResponse response =
                    new UamsClientTokenCredentialServiceResponse();
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsClientTokenCredentialServiceResponse failResp = new UamsClientTokenCredentialServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }

        // An id other than 0, 1 or 2 is logged and answered with null, not with an error response.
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

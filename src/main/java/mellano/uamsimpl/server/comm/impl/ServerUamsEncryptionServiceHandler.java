/*
 * Handles encryption requests on the server: handle casts the request, finds the
 * UamsEncryptionService through UamsSystem by index or by name, and dispatches on the method id to
 * isEncrypted, to decryptMsg, which returns bytes, or to encryptMsg, which takes bytes and returns
 * a string. Arguments are unpacked by position from the request's parameter array, and each result
 * returns in a UamsEncryptionServiceResponse. Failures of the call come back as a failure-flagged
 * response with a UamsException, failed lookups as a UamsErrorResponse.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsEncryptionServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsEncryptionServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsEncryptionServiceHandler
    implements UamsRequestHandler {

        private static final String timeLable =
        "Thu Apr 21 19:20:03 IDT 2005";

    public UamsGenericResponse handle(UamsGenericRequest req) {

        // Outside the try, so a mismatched request type propagates as ClassCastException.
        UamsEncryptionServiceRequest request =
            (UamsEncryptionServiceRequest) req;
        int serviceIndex = request.getServiceIndex();
        UamsEncryptionService service = null;
        try {
            // Zero or a positive index selects by position; -1 or any negative value selects by
            // getServiceName().
            if (serviceIndex >= 0) {
                service = (UamsEncryptionService)UamsSystem.getService(
                null, serviceIndex);
            } else {
                service = (UamsEncryptionService)UamsSystem.getService(
                null, request.getServiceName());
            }
        }
        catch (Exception e) {
            // Covers both a lookup that throws and a service of another type, since the cast is
            // inside the try.
            DebugLog.log(
            "N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        
        Object[] params = request.getParams();

        switch (methodId) {

        case 0: { // isEncrypted method
            try {
                // Both strings are cast from params[1] and params[2]; the boolean result is boxed
                // so it can travel in the response.
                boolean retval = service.isEncrypted(
                    params[0],
                    (String) params[1],
                    (String) params[2]
                );
                UamsEncryptionServiceResponse response =
                    new UamsEncryptionServiceResponse(
                    new Boolean(retval));
                return response;
            }
            catch (Throwable tx) {
        // Anything not already a UamsException, including a failed cast of the arguments, is
        // wrapped with code -1 and the nested message before setUamsFailure flags the response.
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsEncryptionServiceResponse failResp = new UamsEncryptionServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 1: { // decryptMsg method
            try {
                // This call returns a byte array, so the response here carries byte data, whereas
                // encryptMsg below turns a byte array from params[2] into a String.
                byte[] retval = service.decryptMsg(
                    params[0],
                    (String) params[1],
                    (String) params[2]
                );
                UamsEncryptionServiceResponse response =
                    new UamsEncryptionServiceResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsEncryptionServiceResponse failResp = new UamsEncryptionServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 2: { // encryptMsg method
            try {
                String retval = service.encryptMsg(
                    params[0],
                    (String) params[1],
                    (byte[]) params[2]
                );
                UamsEncryptionServiceResponse response =
                    new UamsEncryptionServiceResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsEncryptionServiceResponse failResp = new UamsEncryptionServiceResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }

        // Ids other than 0, 1 and 2 are logged and yield null instead of an error response.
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

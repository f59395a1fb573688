/*
 * Serves password-generation requests on the server. handle() resolves a
 * UamsPasswordGenerationService by index or by name, then calls one of three generatePassword
 * overloads picked by the request's method id. The generated char array goes back inside a
 * UamsPasswordGenerationServiceResponse. Any throwable raised while unpacking parameters or
 * generating becomes a failure response carrying a UamsException.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsPasswordGenerationService;
import mellano.uams.cred.UamsPasswordPolicyInfo;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordGenerationServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordGenerationServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsPasswordGenerationServiceHandler implements UamsRequestHandler {
    private static final String timeLable = "Thu Feb 09 11:44:07 IST 2006";

    @Override
    public UamsGenericResponse handle(UamsGenericRequest req) {
        // Because this cast is outside any try, a request of the wrong class propagates
        // ClassCastException out of handle().
        UamsPasswordGenerationServiceRequest   request = (UamsPasswordGenerationServiceRequest ) req;

        int serviceIndex = request.getServiceIndex();
        UamsPasswordGenerationService    service = null;
        try {
            // An index of 0 or more picks the service by position; a negative index falls back to
            // the name in the request.
            if ( serviceIndex >= 0 ) {
                service = (UamsPasswordGenerationService ) UamsSystem.getService(null, serviceIndex);
            } else {
                service = (UamsPasswordGenerationService ) UamsSystem.getService(null, request.getServiceName());
            }
        } catch (Exception e) {
            // A lookup failure, or a found service that is not a password-generation service,
            // returns an error response built from the exception's text before any method
            // dispatch.
            DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        Object[] params = request.getParams();

        // dispatch to the service method selected by the request's method id
        switch (methodId) {
            case 0 : {
                try {
                    char[] retval = null;
                    // Method id 0 uses only params[0], so any further entries in the array are
                    // ignored.
                    retval = service.generatePassword(params[0] );

                    UamsPasswordGenerationServiceResponse   response = new UamsPasswordGenerationServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    // UamsException instances pass through unchanged. Anything else, such as a bad
                    // cast of params[2], becomes a UamsOperationException with code -1 and its
                    // nested message.
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordGenerationServiceResponse   failResp = new UamsPasswordGenerationServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 1 : {
                try {
                    char[] retval = null;
                    // Method id 1 adds a string and a UamsPasswordPolicyInfo. Ids are not ordered
                    // by argument count: id 2 below takes two arguments and id 1 takes three.
                    retval = service.generatePassword(params[0], (java.lang.String)params[1], (UamsPasswordPolicyInfo)params[2] );

                    UamsPasswordGenerationServiceResponse   response = new UamsPasswordGenerationServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordGenerationServiceResponse   failResp = new UamsPasswordGenerationServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 2 : {
                try {
                    char[] retval = null;
                    retval = service.generatePassword(params[0], (java.lang.String)params[1] );

                    UamsPasswordGenerationServiceResponse   response = new UamsPasswordGenerationServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordGenerationServiceResponse   failResp = new UamsPasswordGenerationServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            default : {
                // For any other id the request is logged and handle() returns null instead of a
                // response.
                DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
                return null;
            }
        }
    }
}

/*
 * Serves password-credential requests on the server. handle() casts the generic request to its
 * password-credential form and resolves the target service through UamsSystem. It then calls one
 * of five service operations, chosen by the request's method id, feeding them the request's
 * parameter array by position. Every result is wrapped in a UamsPasswordCredentialServiceResponse:
 * the returned value, an empty response for operations without a result, or a UamsException marked
 * with setUamsFailure(). Nothing about a request is kept in fields between calls.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsCredential;
import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordCredentialServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordCredentialServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsPasswordCredentialServiceHandler implements UamsRequestHandler {
    private static final String timeLable = "Sun May 07 10:48:01 IDT 2006";

    @Override
    public UamsGenericResponse handle(UamsGenericRequest req) {
        // The cast sits outside every try block. A request of another type therefore makes
        // handle() throw ClassCastException to its caller instead of returning an error response.
        UamsPasswordCredentialServiceRequest   request = (UamsPasswordCredentialServiceRequest ) req;

        int serviceIndex = request.getServiceIndex();
        UamsPasswordCredentialService    service = null;
        try {
            // A non-negative index selects the service by position. Any negative index, for
            // example -1, switches the lookup to the service name carried in the request.
            if ( serviceIndex >= 0 ) {
                service = (UamsPasswordCredentialService ) UamsSystem.getService(null, serviceIndex);
            } else {
                service = (UamsPasswordCredentialService ) UamsSystem.getService(null, request.getServiceName());
            }
        } catch (Exception e) {
            // Any exception from either lookup ends the call here with a plain UamsErrorResponse
            // holding the exception text, and the method id is never read. This includes a
            // ClassCastException when the found service is not a password-credential service.
            DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        // Parameters are positional. params[0] reaches every operation unchanged as an Object, and
        // the later entries are cast to the types each case expects.
        Object[] params = request.getParams();

        // dispatch to the service method selected by the request's method id
        switch (methodId) {
            case 0 : {
                try {
                    // Method id 0 changes a password from three string arguments. The service
                    // returns nothing, so success is reported with an empty response.
                    service.changePassword(params[0], (java.lang.String)params[1], (java.lang.String)params[2], (java.lang.String)params[3] );

                    UamsPasswordCredentialServiceResponse   response = new UamsPasswordCredentialServiceResponse ();
                    return response;
                } catch (Throwable tx) {
                    // A UamsException is passed on as it is. Any other throwable is wrapped in a
                    // UamsOperationException with code -1 and the nested message, so the caller
                    // receives a failure response rather than an exception. That includes a
                    // ClassCastException, NullPointerException or ArrayIndexOutOfBoundsException
                    // from unpacking a malformed params array.
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordCredentialServiceResponse   failResp = new UamsPasswordCredentialServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 1 : {
                try {
                    UamsCredential retval = null;
                    // Method id 1 creates a credential from the pass-through argument and one
                    // string, and the returned UamsCredential becomes the response payload.
                    retval = service.createPasswordCredential(params[0], (java.lang.String)params[1] );

                    UamsPasswordCredentialServiceResponse   response = new UamsPasswordCredentialServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordCredentialServiceResponse   failResp = new UamsPasswordCredentialServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 2 : {
                try {
                    UamsCredential retval = null;
                    // Method id 2 takes a third argument that must arrive as a java.lang.Long and
                    // is unboxed here. A null there raises NullPointerException, and a different
                    // numeric type such as Integer fails the cast; both come back through the
                    // catch as a wrapped failure.
                    retval = service.createPasswordCredential(params[0], (java.lang.String)params[1], ((java.lang.Long)params[2]).longValue() );

                    UamsPasswordCredentialServiceResponse   response = new UamsPasswordCredentialServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordCredentialServiceResponse   failResp = new UamsPasswordCredentialServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 3 : {
                try {
                    // Method id 3 swaps one credential for another. params[2] and params[3] must
                    // both be UamsCredential instances or the cast failure is reported below.
                    service.changeCredentials(params[0], (java.lang.String)params[1], (UamsCredential)params[2], (UamsCredential)params[3] );

                    UamsPasswordCredentialServiceResponse   response = new UamsPasswordCredentialServiceResponse ();
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordCredentialServiceResponse   failResp = new UamsPasswordCredentialServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 4 : {
                try {
                    boolean retval = false;
                    // The primitive boolean from validatePassword is boxed into a Boolean so it
                    // fits the response's object payload.
                    retval = service.validatePassword(params[0], (java.lang.String)params[1], (java.lang.String)params[2], (java.lang.String)params[3] );

                    UamsPasswordCredentialServiceResponse   response = new UamsPasswordCredentialServiceResponse (new Boolean(retval));
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordCredentialServiceResponse   failResp = new UamsPasswordCredentialServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            default : {
                // An unrecognised id, such as 5, is only logged, and handle() then returns null
                // instead of a response object.
                DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
                return null;
            }
        }
    }
}

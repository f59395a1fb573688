/*
 * Serves password-verification requests on the server. handle() looks up a
 * UamsPasswordVerificationService by position or name, then routes the request's method id to one
 * of three verify overloads. Each overload checks a char[] password against a
 * UamsPasswordPolicyInfo. The boolean verdict is boxed into a
 * UamsPasswordVerificationServiceResponse. Failures of any kind become a response flagged with
 * setUamsFailure() that carries a UamsException.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.cred.UamsPasswordPolicyInfo;
import mellano.uams.cred.UamsPasswordVerificationService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordVerificationServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordVerificationServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsPasswordVerificationServiceHandler implements UamsRequestHandler {
    private static final String timeLable = "Thu Feb 09 11:44:21 IST 2006";

    @Override
    public UamsGenericResponse handle(UamsGenericRequest req) {
        // The cast is unguarded, so a request of another class escapes handle() as a
        // ClassCastException.
        UamsPasswordVerificationServiceRequest   request = (UamsPasswordVerificationServiceRequest ) req;

        int serviceIndex = request.getServiceIndex();
        UamsPasswordVerificationService    service = null;
        try {
            // A negative service index, e.g. -1, means the service is looked up by the name in the
            // request instead of by position.
            if ( serviceIndex >= 0 ) {
                service = (UamsPasswordVerificationService ) UamsSystem.getService(null, serviceIndex);
            } else {
                service = (UamsPasswordVerificationService ) UamsSystem.getService(null, request.getServiceName());
            }
        } catch (Exception e) {
            // If the lookup throws, or its result is not a verification service, the handler
            // replies with a UamsErrorResponse of the exception text and does not look at the
            // method id.
            DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        Object[] params = request.getParams();

        // dispatch to the service method selected by the request's method id
        switch (methodId) {
            // The cases appear as 2, 1, 0, but switch matching is by value, so their order has no
            // effect.
            case 2 : {
                try {
                    boolean retval = false;
                    // Id 2 checks the password against the policy with no identity argument;
                    // params[1] must be a char[], not a String.
                    retval = service.verify(params[0], (char[])params[1], (UamsPasswordPolicyInfo)params[2] );

                    UamsPasswordVerificationServiceResponse   response = new UamsPasswordVerificationServiceResponse (new Boolean(retval));
                    return response;
                } catch (Throwable tx) {
                    // A UamsException is kept as is. Other throwables, including cast or index
                    // errors from a short or mistyped params array, are wrapped as a
                    // UamsOperationException with code -1.
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordVerificationServiceResponse   failResp = new UamsPasswordVerificationServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 1 : {
                try {
                    boolean retval = false;
                    // Id 1 inserts a string between the password and the policy.
                    retval = service.verify(params[0], (char[])params[1], (java.lang.String)params[2], (UamsPasswordPolicyInfo)params[3] );

                    UamsPasswordVerificationServiceResponse   response = new UamsPasswordVerificationServiceResponse (new Boolean(retval));
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordVerificationServiceResponse   failResp = new UamsPasswordVerificationServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 0 : {
                try {
                    boolean retval = false;
                    // Id 0 inserts a UamsUser instead. A params[2] of any other type fails the
                    // cast and is returned as a wrapped failure.
                    retval = service.verify(params[0], (char[])params[1], (UamsUser)params[2], (UamsPasswordPolicyInfo)params[3] );

                    UamsPasswordVerificationServiceResponse   response = new UamsPasswordVerificationServiceResponse (new Boolean(retval));
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsPasswordVerificationServiceResponse   failResp = new UamsPasswordVerificationServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            default : {
                // Unknown ids are logged and answered with null rather than a response object.
                DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
                return null;
            }
        }
    }
}

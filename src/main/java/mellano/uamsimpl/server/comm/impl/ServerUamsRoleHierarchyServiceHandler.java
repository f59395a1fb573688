/*
 * Serves role-hierarchy requests on the server. handle() resolves a UamsRoleHierarchyService by
 * index or name, then chooses among four operations by method id. Two operations answer whether a
 * subject holds a role, and two list the roles as a UamsEnumeration. Each subject is given either
 * as a UamsRolePlayer or as a string. Every outcome is returned in a
 * UamsRoleHierarchyServiceResponse, with thrown errors converted into a flagged failure carrying a
 * UamsException.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsSystem;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsRoleHierarchyServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsRoleHierarchyServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsRoleHierarchyServiceHandler implements UamsRequestHandler {
    private static final String timeLable = "Sun Dec 07 16:46:42 IST 2003";

    @Override
    public UamsGenericResponse handle(UamsGenericRequest req) {
        // Cast before any try block, so a mismatched request class throws ClassCastException out
        // of handle().
        UamsRoleHierarchyServiceRequest   request = (UamsRoleHierarchyServiceRequest ) req;

        int serviceIndex = request.getServiceIndex();
        UamsRoleHierarchyService    service = null;
        try {
            // Non-negative indexes select by position; negative ones make the name from the
            // request the lookup key.
            if ( serviceIndex >= 0 ) {
                service = (UamsRoleHierarchyService ) UamsSystem.getService(null, serviceIndex);
            } else {
                service = (UamsRoleHierarchyService ) UamsSystem.getService(null, request.getServiceName());
            }
        } catch (Exception e) {
            // Any lookup exception, including a ClassCastException for a service of the wrong
            // type, yields a UamsErrorResponse with the exception text and skips dispatch.
            DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        Object[] params = request.getParams();

        // dispatch to the service method selected by the request's method id
        switch (methodId) {
            case 0 : {
                try {
                    boolean retval = false;
                    // Id 0 asks about role membership for a UamsRolePlayer and role name; id 3
                    // asks the same with the subject given as a string. Both box the boolean
                    // answer.
                    retval = service.isInRole(params[0], (UamsRolePlayer)params[1], (java.lang.String)params[2] );

                    UamsRoleHierarchyServiceResponse   response = new UamsRoleHierarchyServiceResponse (new Boolean(retval));
                    return response;
                } catch (Throwable tx) {
                    // A UamsException is returned as is. Any other throwable becomes a
                    // UamsOperationException with code -1 and the nested message, so bad casts or
                    // a short params array produce a failure response, not an exception.
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsRoleHierarchyServiceResponse   failResp = new UamsRoleHierarchyServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 1 : {
                try {
                    UamsEnumeration retval = null;
                    // Id 1 lists roles for a UamsRolePlayer, and id 2 for a string subject. The
                    // enumeration object goes into the response as the service returned it.
                    retval = service.getRoles(params[0], (UamsRolePlayer)params[1] );

                    UamsRoleHierarchyServiceResponse   response = new UamsRoleHierarchyServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsRoleHierarchyServiceResponse   failResp = new UamsRoleHierarchyServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 2 : {
                try {
                    UamsEnumeration retval = null;
                    retval = service.getRoles(params[0], (java.lang.String)params[1] );

                    UamsRoleHierarchyServiceResponse   response = new UamsRoleHierarchyServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsRoleHierarchyServiceResponse   failResp = new UamsRoleHierarchyServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 3 : {
                try {
                    boolean retval = false;
                    retval = service.isInRole(params[0], (java.lang.String)params[1], (java.lang.String)params[2] );

                    UamsRoleHierarchyServiceResponse   response = new UamsRoleHierarchyServiceResponse (new Boolean(retval));
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsRoleHierarchyServiceResponse   failResp = new UamsRoleHierarchyServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            default : {
                // An id outside 0 to 3 is logged and handle() returns null in place of a response.
                DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
                return null;
            }
        }
    }
}

/*
 * Serves session-attribute requests on the server. handle() looks up a
 * UamsSessionAttributesService by index or by name, then performs one of four operations on
 * attributes selected by the request's method id. These read all attributes, read named ones, set
 * an array of UamsSessionAttribute, or remove named ones. Each operation takes params[0] and a
 * string in params[1]. Reads return a UamsSessionAttribute array, and writes reply with an empty
 * UamsSessionAttributesServiceResponse. Thrown errors come back as a failure response holding a
 * UamsException.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSessionAttribute;
import mellano.uams.sessionctrl.UamsSessionAttributesService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsSessionAttributesServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionAttributesServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsSessionAttributesServiceHandler implements UamsRequestHandler {
    private static final String timeLable = "Mon Feb 05 17:19:39 IST 2007";

    @Override
    public UamsGenericResponse handle(UamsGenericRequest req) {
        // The unchecked cast runs outside any try, so the wrong request class makes handle() throw
        // ClassCastException.
        UamsSessionAttributesServiceRequest   request = (UamsSessionAttributesServiceRequest ) req;

        int serviceIndex = request.getServiceIndex();
        UamsSessionAttributesService    service = null;
        try {
            // The service comes from its index when that is 0 or more, otherwise from the service
            // name in the request.
            if ( serviceIndex >= 0 ) {
                service = (UamsSessionAttributesService ) UamsSystem.getService(null, serviceIndex);
            } else {
                service = (UamsSessionAttributesService ) UamsSystem.getService(null, request.getServiceName());
            }
        } catch (Exception e) {
            // Lookup errors and a service of the wrong type both end here with a UamsErrorResponse
            // holding the exception text; the method id is not consulted.
            DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        Object[] params = request.getParams();

        // dispatch to the service method selected by the request's method id
        switch (methodId) {
            case 0 : {
                try {
                    UamsSessionAttribute[] retval = null;
                    // Id 0 reads only the attributes whose names are listed in the String[] at
                    // params[2]; id 2 below reads without such a list.
                    retval = service.getAttributes(params[0], (java.lang.String)params[1], (java.lang.String[])params[2] );

                    UamsSessionAttributesServiceResponse   response = new UamsSessionAttributesServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    // UamsException instances are forwarded unchanged. Other throwables, such as a
                    // ClassCastException when params[2] is not a String[], are wrapped as a
                    // UamsOperationException with code -1.
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsSessionAttributesServiceResponse   failResp = new UamsSessionAttributesServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 1 : {
                try {
                    // Id 1 removes the attributes named in params[2]. Having no result, it answers
                    // with an empty response on success.
                    service.removeAttributes(params[0], (java.lang.String)params[1], (java.lang.String[])params[2] );

                    UamsSessionAttributesServiceResponse   response = new UamsSessionAttributesServiceResponse ();
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsSessionAttributesServiceResponse   failResp = new UamsSessionAttributesServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 2 : {
                try {
                    UamsSessionAttribute[] retval = null;
                    // Id 2 needs only two parameters; any further entries in params are ignored.
                    retval = service.getAttributes(params[0], (java.lang.String)params[1] );

                    UamsSessionAttributesServiceResponse   response = new UamsSessionAttributesServiceResponse (retval);
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsSessionAttributesServiceResponse   failResp = new UamsSessionAttributesServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            case 3 : {
                try {
                    // Id 3 stores the UamsSessionAttribute array from params[2] under the same two
                    // leading arguments used by the reads.
                    service.setAttributes(params[0], (java.lang.String)params[1], (UamsSessionAttribute[])params[2] );

                    UamsSessionAttributesServiceResponse   response = new UamsSessionAttributesServiceResponse ();
                    return response;
                } catch (Throwable tx) {
                    mellano.uams.UamsException uex = (tx instanceof mellano.uams.UamsException)?(mellano.uams.UamsException)tx:new mellano.uams.UamsOperationException(-1, mellano.uams.UamsException.getNestedMessage(tx));
                    UamsSessionAttributesServiceResponse   failResp = new UamsSessionAttributesServiceResponse(uex);
                    failResp.setUamsFailure();
                    return failResp;
                }
            }
            default : {
                // Any other id is logged and handle() returns null instead of a response object.
                DebugLog.log("N/A", this, "handleRequest()", "unknown method request: " + methodId);
                return null;
            }
        }
    }
}

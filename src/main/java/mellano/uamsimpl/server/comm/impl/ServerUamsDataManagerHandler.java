/*
 * Exposes the data manager to remote callers: handle casts the request, locates the
 * UamsDataManager through UamsSystem by index or by name, then maps the request's method id, from
 * 0 to 14, onto a data manager call whose arguments are taken by position from the parameter
 * array. Several ids reach overloads of one method: newObject has four shapes, and getObjects and
 * getObject each have a plain form and one taking a UamsObjectView. Results, with int results
 * boxed into Integer, return in a UamsDataManagerResponse, and void calls return an empty one.
 * Errors from a call or its argument casts come back as a failure-flagged response holding a
 * UamsException.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsDataManagerRequest;
import mellano.uamsimpl.shared.comm.impl.UamsDataManagerResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class ServerUamsDataManagerHandler
    implements UamsRequestHandler {

        private static final String timeLable =
        "Mon Dec 08 16:09:33 IST 2003";

    public UamsGenericResponse handle(UamsGenericRequest req) {

        // Casting before the try means a request of the wrong class escapes as ClassCastException
        // instead of an error response.
        UamsDataManagerRequest request =
            (UamsDataManagerRequest) req;
        int serviceIndex = request.getServiceIndex();
        // The catch below returns, so every case in the switch runs only after the try has
        // assigned this variable.
        UamsDataManager service = null;
        try {
            // Index lookup applies for 0 and above; any negative index, for example -1, falls back
            // to the name carried by the request.
            if (serviceIndex >= 0) {
                service = (UamsDataManager)UamsSystem.getService(
                null, serviceIndex);
            } else {
                service = (UamsDataManager)UamsSystem.getService(
                null, request.getServiceName());
            }
        }
        catch (Exception e) {
            // Reached when the lookup throws or when the found service is not a UamsDataManager;
            // the response holds only e.toString(). A lookup that returns null instead surfaces
            // later as a NullPointerException in the chosen case's catch.
            DebugLog.log(
            "N/A", this, "handleRequest()", " UAMS FAILURE: service ID not found: " + serviceIndex + " " + request.getServiceName());
            return new UamsErrorResponse(e.toString());
        }

        int methodId = request.getMethodId();
        
        Object[] params = request.getParams();

        // Each id selects one fixed call and argument layout; changing a case number changes which
        // operation an existing id performs.
        switch (methodId) {

        case 0: { // getTypes method
            try {
                // getTypes takes no parameters, so the array's contents are ignored for this id.
                String[] retval = service.getTypes(
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        // A UamsException is kept; any other Throwable, including cast or unboxing failures in the
        // argument list, becomes a UamsOperationException with code -1 and the nested message, and
        // setUamsFailure flags the response.
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 1: { // newObject method
            try {
                // The type name in params[1], spec in params[2] and Integer in params[3] are
                // unpacked by position; params[3] is unboxed with intValue(), so a null there
                // throws NullPointerException and is reported as a failure.
                UamsObject retval = service.newObject(
                    params[0],
                    (String) params[1],
                    (UamsObjectSpec) params[2],
                    ((Integer) params[3]).intValue()
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 2: { // getObjects method
            try {
                // Here the Long and Integer are unboxed explicitly before the call; id 7 makes the
                // same call with a UamsObjectView added as params[4].
                UamsEnumeration retval = service.getObjects(
                    params[0],
                    (String) params[1],
                    ((Long) params[2]).longValue(),
                    ((Integer) params[3]).intValue()
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 3: { // addObject method
            try {
                // The Integer in params[2] is passed as a wrapper without an explicit intValue(),
                // unlike the lookup cases.
                service.addObject(
                    params[0],
                    (UamsObject) params[1],
                    (Integer) params[2]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse();
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 4: { // getObject method
            try {
                // Example: params {p, "someType", Integer 3} calls getObject(p, "someType", 3); id
                // 12 takes the same three values plus a view in params[3].
                UamsObject retval = service.getObject(
                    params[0],
                    (String) params[1],
                    ((Integer) params[2]).intValue()
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 5: { // getNames method
            try {
                // Unlike id 2, the Long and Integer are cast but not unboxed explicitly before
                // getNames is called.
                UamsEnumeration retval = service.getNames(
                    params[0],
                    (String) params[1],
                    (Long) params[2],
                    (Integer) params[3]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 6: { // getTypeCount method
            try {
                // The int result is boxed into an Integer before it goes into the response.
                int retval = service.getTypeCount(
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    new Integer(retval));
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 7: { // getObjects method
            try {
                // Same as id 2 with a UamsObjectView at params[4]; both numeric arguments are
                // unboxed, so nulls there fail before getObjects runs.
                UamsEnumeration retval = service.getObjects(
                    params[0],
                    (String) params[1],
                    ((Long) params[2]).longValue(),
                    ((Integer) params[3]).intValue(),
                    (UamsObjectView) params[4]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 8: { // getTypeId method
            try {
                // Unlike most ids, the type name sits at params[0] here and no other element is
                // read.
                int retval = service.getTypeId(
                    (String) params[0]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    new Integer(retval));
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 9: { // removeObject method
            try {
                // removeObject yields nothing on success, so the empty response built below
                // signals it.
                service.removeObject(
                    params[0],
                    (String) params[1],
                    (Integer) params[2]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse();
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 10: { // newObject method
            try {
                // This newObject overload takes no spec: params[2] is the Integer and params[3]
                // the view, whereas id 11 inserts a UamsObjectSpec at params[2] and shifts both by
                // one.
                UamsObject retval = service.newObject(
                    params[0],
                    (String) params[1],
                    ((Integer) params[2]).intValue(),
                    (UamsObjectView) params[3]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 11: { // newObject method
            try {
                // Example: params {p, "someType", spec, Integer 2, view} calls newObject(p,
                // "someType", spec, 2, view); an array shorter than five elements throws
                // ArrayIndexOutOfBoundsException, caught below as a failure.
                UamsObject retval = service.newObject(
                    params[0],
                    (String) params[1],
                    (UamsObjectSpec) params[2],
                    ((Integer) params[3]).intValue(),
                    (UamsObjectView) params[4]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 12: { // getObject method
            try {
                // The view sits at params[3] because this getObject has no spec; its plain form is
                // id 4.
                UamsObject retval = service.getObject(
                    params[0],
                    (String) params[1],
                    ((Integer) params[2]).intValue(),
                    (UamsObjectView) params[3]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 13: { // setObject method
            try {
                // setObject mirrors addObject at id 3: same argument layout, and an empty response
                // on success.
                service.setObject(
                    params[0],
                    (UamsObject) params[1],
                    (Integer) params[2]
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse();
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }


        case 14: { // newObject method
            try {
                // The shortest newObject form, with no spec and no view and the Integer at
                // params[2].
                UamsObject retval = service.newObject(
                    params[0],
                    (String) params[1],
                    ((Integer) params[2]).intValue()
                );
                UamsDataManagerResponse response =
                    new UamsDataManagerResponse(
                    retval);
                return response;
            }
            catch (Throwable tx) {
        UamsException uex = tx instanceof UamsException ? (UamsException)tx : new UamsOperationException(-1, UamsException.getNestedMessage(tx));
        UamsDataManagerResponse failResp = new UamsDataManagerResponse(uex);
        failResp.setUamsFailure();
        return failResp;
            }
        }

        // Ids outside 0 to 14, including negative ones, are logged and answered with null, not an
        // error response.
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

/*
 * Serves remote object-manager calls on the server. handle looks up the UamsObjectManager service
 * by the request's index or name, maps the request's method ID to a slot in requestHandlers, and
 * lets the inner handler in that slot make one storage call with the request's parameters. Each
 * inner handler wraps the outcome in a UamsObjectManagerResponse: the result on success, or the
 * caught exception with the failure flag set. If the service cannot be obtained, the caller gets a
 * UamsErrorResponse instead. The index values returned by dispatchRequest must stay in step with
 * the array order set in the constructor.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsObjectManagerRequest;
import mellano.uamsimpl.shared.comm.impl.UamsObjectManagerResponse;
import mellano.uamsimpl.shared.utils.Tracer;

/**
 * ServerObjectManagerHandler will deal with Uams object manager requests. The
 * request will be handled by the server using one of the request handlers
 * defined internally for each of the interface methods.
 * 
 * 
 */
public class ServerObjectManagerHandler implements UamsRequestHandler {
	/**
	 * Slots hold, in order, Add (0), Remove (1), Get (2), Set (3), GetNames (4) and GetObjects
	 * (5); dispatchRequest returns positions in this array, not method IDs.
	 */
	protected AbstractObjectManagerRequestHandler[] requestHandlers = null;

	public ServerObjectManagerHandler() {
        // Reordering this list silently sends requests to the wrong storage call unless
        // dispatchRequest is changed to match.
        requestHandlers = new AbstractObjectManagerRequestHandler[] { new AddRequestHandler(),
                new RemoveRequestHandler(), new GetRequestHandler(), new SetRequestHandler(),
                new GetNamesRequestHandler(), new GetObjectsRequestHandler() };
    }

    /**
     * Both sentinels are negative, so they can never be mistaken for a valid array position in
     * handle's switch.
     */
    protected static final int UNKNOWN_HANDLER = -2;
    protected static final int FORBIDDEN_HANDLER = -4;

    // maps a request method ID to an index into requestHandlers
    protected int dispatchRequest(int methodID) {
        int inx;
        // Method IDs 0 to 3 keep their own value as the index, but 4 and 5 are crossed: method 4
        // goes to slot 5 (GetObjects) and method 5 to slot 4 (GetNames), matching the
        // constructor's order. Any other ID, including negatives, yields UNKNOWN_HANDLER.
        switch (methodID) {
        case 0:
            inx = 0;
            break;
        case 1:
            inx = 1;
            break;
        case 2:
            inx = 2;
            break;
        case 3:
            inx = 3;
            break;
        case 4:
            inx = 5;
            break;
        case 5:
            inx = 4;
            break;
        default:
            inx = UNKNOWN_HANDLER;
        }
        return inx;
    }

    /**
     * Receives the array index from dispatchRequest, not the raw method ID, and returns it
     * unchanged here. A subclass that overrides it can return FORBIDDEN_HANDLER to make handle
     * answer with a security-exception response instead of running the call.
     */
    protected int filterForbidden(int methodID) {
        return methodID;
    }

    /**
     * The service is looked up before the method ID is checked, so an unknown method still fails
     * first if the service is missing.
     */
    public UamsGenericResponse handle(UamsGenericRequest request) {
        int serviceIndex = request.getServiceIndex();
        UamsObjectManager objectManager = null;
        try {
            Tracer.TRACE("Handler: Getting the objectManager");
            // A non-negative index takes priority; only a negative index falls back to lookup by
            // service name.
            if (serviceIndex >= 0) {
                objectManager = (UamsObjectManager) UamsSystem.getService(null, serviceIndex);
            } else {
                objectManager = (UamsObjectManager) UamsSystem.getService(null, request.getServiceName());
            }
        } catch (UamsNotFoundException e) {
            // Only these two exception types are turned into error responses; any other exception
            // from the lookup propagates to the caller.
            Tracer.TRACE("Handler: UamsNotFoundException while getting objectManager");
            return new UamsErrorResponse(UamsException.getNestedMessage(
                    "Handler: UamsNotFoundException while getting objectManager", e));
		} catch (UamsSecurityException se) {
			Tracer.TRACE("Handler: UamsSecurityException while getting objectManager");
			return new UamsErrorResponse(UamsException.getNestedMessage(
					"Handler: UamsSecurityException while getting objectManager", se));
		}

        int methodId = request.getMethodId();
        UamsGenericResponse response = null;
        int inx = dispatchRequest(methodId);
        inx = filterForbidden(inx);
        switch (inx) {
        // Leaves response null, so the caller receives null rather than an error response for an
        // unrecognised method ID.
        case UNKNOWN_HANDLER:
            Tracer.TRACE("Handler: unknown handler ID for method=" + methodId);
            break;
        // Reached only when filterForbidden is overridden, because the base version never produces
        // this value.
        case FORBIDDEN_HANDLER:
            response = new UamsObjectManagerResponse(new UamsSecurityException());
            break;
        default:
            // The cast requires the generic request to really be a UamsObjectManagerRequest;
            // anything else throws ClassCastException out of handle.
            UamsObjectManagerRequest uomRequest = (UamsObjectManagerRequest) request;
            response = requestHandlers[inx].handle(objectManager, uomRequest);
        }
        return response;
    }

    /**
     * Each subclass wraps exactly one UamsObjectManager call and is chosen by its position in
     * requestHandlers.
     */
    protected abstract class AbstractObjectManagerRequestHandler {

        protected abstract UamsGenericResponse handle(UamsObjectManager objectManager,
                UamsObjectManagerRequest request);
    }

    protected class AddRequestHandler extends AbstractObjectManagerRequestHandler {

        /**
         * params[0] is passed through uncast and params[1] must be a UamsObject. Any Exception,
         * including a bad cast or a too-short params array, becomes a failure response; success
         * returns a response built with null because adding yields nothing.
         */
        protected UamsGenericResponse handle(UamsObjectManager objectManager, UamsObjectManagerRequest request) {
            Object[] params = request.getParams();
            UamsObjectManagerResponse objectManagerResponse = null;
            try {
                objectManager.addObject(params[0], (UamsObject) params[1]);
			} catch (Exception e) {
				Tracer.TRACE("Handler:Caught Uams Exception " +  e.toString());
				objectManagerResponse = new UamsObjectManagerResponse(e);
				objectManagerResponse.setUamsFailure();
				return objectManagerResponse;
			}
			objectManagerResponse = new UamsObjectManagerResponse(null);
			return objectManagerResponse;
		}
	}


	protected class RemoveRequestHandler extends AbstractObjectManagerRequestHandler {

		protected UamsGenericResponse handle(UamsObjectManager objectManager, UamsObjectManagerRequest request) {
			Object[] params = request.getParams();
			UamsObjectManagerResponse objectMangerResponse = null;
            try {
				// params[1] is the name string of the object to remove; as with add, success
				// carries a null result.
				objectManager.removeObject(params[0], (String) params[1]);
			} catch (Exception e) {
				Tracer.TRACE("Handler:Caught Uams Exception");
				objectMangerResponse = new UamsObjectManagerResponse(e);
				objectMangerResponse.setUamsFailure();
				return objectMangerResponse;
			}
			objectMangerResponse = new UamsObjectManagerResponse(null);
			return objectMangerResponse;
		}
	}

	protected class SetRequestHandler extends AbstractObjectManagerRequestHandler {

		protected UamsGenericResponse handle(UamsObjectManager objectManager, UamsObjectManagerRequest request) {
			Object[] params = request.getParams();
			UamsObjectManagerResponse objectManagerResponse = null;
			try {
				// Same parameter layout as add, params[0] plus a UamsObject, but calls setObject.
				objectManager.setObject(params[0], (UamsObject) params[1]);
	        } catch (Exception e) {
				Tracer.TRACE("Handler:Caught Uams Exception");
				objectManagerResponse = new UamsObjectManagerResponse(e);
				objectManagerResponse.setUamsFailure();
				return objectManagerResponse;
			}
			objectManagerResponse = new UamsObjectManagerResponse(null);
			return objectManagerResponse;
		}
	}

	protected class GetRequestHandler extends AbstractObjectManagerRequestHandler {

		protected UamsGenericResponse handle(UamsObjectManager objectManager, UamsObjectManagerRequest request) {
			Object[] params = request.getParams();
			UamsObjectManagerResponse objectManagerResponse = null;
			UamsObject uamsObj = null;
			try {
				// The fetched object, which may itself be null if the manager returns null, is
				// carried back in the success response.
				uamsObj = objectManager.getObject(params[0], (String) params[1]);
	        } catch (Exception e) {
				Tracer.TRACE("Handler:Caught Uams Exception");
				objectManagerResponse = new UamsObjectManagerResponse(e);
				objectManagerResponse.setUamsFailure();
				return objectManagerResponse;
			}
			objectManagerResponse = new UamsObjectManagerResponse(uamsObj);
			return objectManagerResponse;
		}
	}

	protected class GetNamesRequestHandler extends AbstractObjectManagerRequestHandler {

		protected UamsGenericResponse handle(UamsObjectManager objectManager, UamsObjectManagerRequest request) {
			Object[] params = request.getParams();
			UamsObjectManagerResponse objectManagerResponse = null;
			UamsEnumeration uamsEnum = null;
			try {
				// The third parameter must be a Long object; a primitive-typed or other numeric
				// wrapper fails the cast and comes back as a failure response.
				uamsEnum = objectManager.getNames(params[0], (String) params[1], (Long) params[2]);
	        } catch (Exception e) {
				Tracer.TRACE("Handler:Caught Uams Exception");
				objectManagerResponse = new UamsObjectManagerResponse(e);
				objectManagerResponse.setUamsFailure();
				return objectManagerResponse;
			}
			objectManagerResponse = new UamsObjectManagerResponse(uamsEnum);
			return objectManagerResponse;
		}
	}

	protected class GetObjectsRequestHandler extends AbstractObjectManagerRequestHandler {

		protected UamsGenericResponse handle(UamsObjectManager objectManager, UamsObjectManagerRequest request) {
			Object[] params = request.getParams();
			UamsObjectManagerResponse objectManagerResponse = null;
			UamsEnumeration uamsEnum = null;
			try {
				// Same three-parameter layout as GetNames, but returns the objects themselves as a
				// UamsEnumeration.
				uamsEnum = objectManager.getObjects(params[0], (String) params[1], (Long) params[2]);
	        } catch (Exception e) {
				Tracer.TRACE("Handler:Caught Uams Exception");
				objectManagerResponse = new UamsObjectManagerResponse(e);
				objectManagerResponse.setUamsFailure();
				return objectManagerResponse;
			}
			objectManagerResponse = new UamsObjectManagerResponse(uamsEnum);
			return objectManagerResponse;
	    }
	}
}

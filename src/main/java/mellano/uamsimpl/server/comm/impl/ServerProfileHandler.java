/*
 * Serves remote profile lookups on the server. handle casts the request to UamsProfileRequest,
 * fetches the UamsProfileService by index or by name, then calls one of two getProfile overloads
 * chosen by the method ID. The profile Hashtable comes back in a UamsProfileResponse, or the
 * thrown exception comes back with the failure flag set. A failed service lookup returns a
 * UamsErrorResponse instead.
 */
package mellano.uamsimpl.server.comm.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsProfileService;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.generic.UamsRequestHandler;
import mellano.uamsimpl.shared.comm.impl.UamsProfileRequest;
import mellano.uamsimpl.shared.comm.impl.UamsProfileResponse;
import mellano.uamsimpl.shared.utils.Tracer;

import java.util.Hashtable;

/**
 * ServerProfileHandler will deal with Uams Profile requests. The request will
 * be handled by the server using one of the request handlers defined internally
 * for each of the interface methods.
 * 
 * 
 */
public class ServerProfileHandler implements UamsRequestHandler {

    public ServerProfileHandler() {
    }

    public UamsGenericResponse handle(UamsGenericRequest req) {
        UamsProfileRequest request = (UamsProfileRequest) req;
        int serviceIndex = request.getServiceIndex();
		Tracer.TRACE(">>>>> Handler: ServiceIndex: " + serviceIndex);
        UamsProfileService profileService = null;
        try {
            Tracer.TRACE("Handler: Getting the UamsObjectFactory");
            // A non-negative index selects the service by position; a negative index falls back to
            // lookup by name.
            if (serviceIndex >= 0) {
                profileService = (UamsProfileService) UamsSystem.getService(null, serviceIndex);
            } else {
                profileService = (UamsProfileService) UamsSystem.getService(null, request.getServiceName());
            }
        } catch (UamsNotFoundException e) {
            Tracer.TRACE("Handler: UamsNotFoundException while creating UamsProfileService");
            return new UamsErrorResponse(UamsException.getNestedMessage(
                    "Handler: UamsNotFoundException while creating UamsProfileService", e));
		} catch (UamsSecurityException se) {
			Tracer.TRACE("Handler: UamsSecurityException while creating UamsProfileService");
			return new UamsErrorResponse(UamsException.getNestedMessage(
					"Handler: UamsSecurityException while creating UamsProfileService", se));
		}
        int methodId = request.getMethodId();
        // Method 0 passes one string parameter to getProfile, method 1 passes two; every other ID
        // falls through to the null return below.
        switch (methodId) {
        case 0: {
			Tracer.TRACE("Handler:In the GET_PROFILE_BY_TKT");
			Object[] params = request.getParams();
			UamsProfileResponse profileResponse = null;
			Hashtable profile = null;
			try {
				// Any Exception, including a failed String cast of params[0], is reported as a
				// failure response rather than thrown.
				profile = profileService.getProfile((String) params[0]);
			} catch (Exception e) {
				Tracer.TRACE("Handler:Caught Uams Exception");
				profileResponse = new UamsProfileResponse(e);
				profileResponse.setUamsFailure();
				return profileResponse;
			}
			profileResponse = new UamsProfileResponse(profile);
			return profileResponse;
			}
		case 1: {
			Tracer.TRACE("Handler:In the GET_PROFILE");
			Object[] params = request.getParams();
			UamsProfileResponse profileResponse = null;
			Hashtable profile = null;
			try {
				// Both params[0] and params[1] must be Strings; otherwise the ClassCastException
				// is caught and returned as a failure.
				profile = profileService.getProfile((String) params[0], (String) params[1]);
			} catch (Exception e) {
				Tracer.TRACE("Handler:Caught Uams Exception");
				profileResponse = new UamsProfileResponse(e);
				profileResponse.setUamsFailure();
				return profileResponse;
			}
			profileResponse = new UamsProfileResponse(profile);
			return profileResponse;
			}
		}
		// The caller gets null, not an error response, for a method ID other than 0 or 1.
		return null;
    }
}

package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.ObjectConnection;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * This is a module with a service that acts as a proxy to another server. The
 * connection to the server is performed through a configured
 * ObjectConnection service (defined by property PN_OBJECT_CONNECTION).
 */
public abstract class ConnectionProxyModule extends UamsAbstractModule {
    /**
     * Mandatory; init fails if the name is missing or no service is registered under it.
     */
    public static final String PN_OBJECT_CONNECTION = "object.connection"; // mandatory

    // this module only connects to one object-connection service
    protected ObjectConnection connection = null;

    public UamsModuleDescriptor introduce() {
        return null;
    }

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);
        // get the connection service name from the properties:
        String name = props.getString(PN_OBJECT_CONNECTION, null);
        if (name == null) {
            throw new UamsConfigurationException("Service " + PN_OBJECT_CONNECTION + " was not configured.");
        }

        // lookup the service:
        connection = (ObjectConnection) ctx.lookup(name);
        if (connection == null) {
            throw new UamsConfigurationException("Service " + name + " was not found.");
        }
    }

    public void terminate() throws UamsOperationException {
        super.terminate();
        connection = null;
    }

    protected UamsService createService() throws UamsOperationException {
        return new TraceConnectionProxy();
    }

    protected class ConnectionProxy implements UamsService {
        protected ConnectionProxy() {
            super();
        }

        /**
         * This method sends a request to the server and receives the response.
         */
        protected UamsGenericResponse sendRequest(UamsGenericRequest request) throws UamsNotActiveException {
            // Throws UamsNotActiveException before any connection is taken, the only exception
            // callers see from this method.
            activeCheck();
            Object conn = null;
            UamsGenericResponse response = null;
            // Send, receive and a reply of the wrong type all end in this catch. The caller always
            // gets a response object, an UamsErrorResponse on failure, never an exception.
            try {
                // send the request to the object server
                conn = connection.getConnection();
                connection.sendObject(conn, request);
                response = (UamsGenericResponse) connection.receiveObject(conn);
            }
            catch (Exception e) {
                /*
                 * Failed to send the request for some reason; in any case, it's
                 * an unexpected failure:
                 */
                String msg = UamsException.getNestedMessage(e);
		        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, " getConnection / receiveObject failed " + msg);
                response = new UamsErrorResponse(msg);
            }
            finally {
                // The connection is returned only if one was obtained. A failure to return it is
                // logged and does not replace the response.
                if (conn != null) {
                    try {
                        /*
                         * a failure to return the connection is only logged;
                         * the response is still returned to the caller.
                         */
                        connection.freeConnection(conn);
                    }
                    catch (Exception e1) {
	                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_TRANSPORT, " freeConnection failed " + e1.getMessage());
                    }
                }
            }
            return response;
        }

    }

    protected class TraceConnectionProxy extends ConnectionProxy {
        protected TraceConnectionProxy() {
            super();
        }

        /**
         * This method sends a request to the server and receives the response.
         */
        protected UamsGenericResponse sendRequest(UamsGenericRequest request) throws UamsNotActiveException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
                Hashtable params = new Hashtable();
                params.put("request", (request == null) ? "null" : request);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT, "method entry", params);
            }
            UamsGenericResponse returnObject = super.sendRequest(request);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_TRANSPORT, "method exit", params);
            }
            return returnObject;
        }

    }

}

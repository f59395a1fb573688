/*
 * Looks up a session control service by a configured name during init and exposes a wrapper
 * service that forwards every call to it. Where a method declares UamsNotFoundException, that
 * exception passes through unchanged. Any other UamsException is logged through DebugLog and
 * rethrown as a UamsOperationException with a code fixed for each method. terminate drops the
 * reference, so the wrapper is only usable between init and terminate.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionControlService;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

public class UamsSessionControlModule extends UamsAbstractModule {

    /**
     * The name of the property that refers to the session control service
     */
    public static final String PN_SESS_CTRL_SERVICE = "sess.ctrl";
    /**
     * A reference to the session control service
     */
    protected UamsSessionCtrlService sessCtrlSrv = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // The base module is initialised first, before this module's own setup.
        super.init(ctx, props);
        // The null default means a missing property leads straight to the configuration error.
        String name = props.getString(PN_SESS_CTRL_SERVICE, null);
        if (name == null) {
            throw new UamsConfigurationException("Service " + PN_SESS_CTRL_SERVICE + " was not configured.");
        } else {
            // The cast throws ClassCastException if the object registered under that name is not a
            // UamsSessionCtrlService.
            sessCtrlSrv = (UamsSessionCtrlService) ctx.lookup(name);
            if (sessCtrlSrv == null) {
                throw new UamsConfigurationException("Service " + name + " was not found.");
            }
        }
    }

    /**
     * Terminate the module and release all reources.
     */
    @Override
    public void terminate() throws UamsOperationException {
        super.terminate();
        // The base module is terminated first; after that, wrapper calls have no service to
        // forward to.
        sessCtrlSrv = null;
    }

    /**
     * Create an exposed service.
     */
    @Override
    protected UamsService createService() throws UamsOperationException {
        // Each call returns a new wrapper, and every wrapper uses this module's sessCtrlSrv.
        return new SessionControlService();
    }

    /**
     * This implementation provides a simple wrapper to the
     * UamsSessionCtrlService
     */
    protected class SessionControlService implements UamsSessionControlService {
        /**
         * Get session, UamsOperationException general security failure
         */
        @Override
        public UamsSession getSession(Object caller, String sessionID) throws UamsSecurityException, UamsOperationException, UamsNotFoundException {
            UamsSession sess = null;
            try {
                sess = sessCtrlSrv.getSession(caller, sessionID);
                return sess;
            } catch (UamsNotFoundException unfe) {
                // Rethrown as is, so callers can tell a missing session apart from a general
                // failure.
                throw unfe;
            } catch (UamsException ue) {
                // Code 200001 carries the session id as a message parameter; the cause is kept and
                // logged before the throw.
                UamsOperationException uoe = new UamsOperationException(200001, new String[]{sessionID}, ue);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
        }

        /**
         * Close session, UamsOperationException general failure,
         * UamsSessionNotFoundException thrown if the session is
         * not found
         */
        @Override
        public void closeSession(Object caller, String sessionID) throws UamsSecurityException, UamsOperationException, UamsNotFoundException {
            try {
                sessCtrlSrv.closeSession(caller, sessionID);
            } catch (UamsNotFoundException unfe) {
                throw unfe;
            } catch (UamsException ue) {
                // Same pattern as getSession, with code 200002 and the session id as a parameter.
                UamsOperationException uoe = new UamsOperationException(200002, new String[]{sessionID}, ue);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
        }

        /**
         * Get sessions @throws UamsOperationException general security
         * failure
         */
        @Override
        public UamsEnumeration getSessions(Object caller, String filter, int max) throws UamsSecurityException, UamsOperationException {
            UamsEnumeration sessions = null;
            try {
                // No separate not-found branch here, so every UamsException is wrapped with code
                // 200003 and no parameters.
                sessions = sessCtrlSrv.getSessions(caller, filter, max);
                return sessions;
            } catch (UamsException ue) {
                UamsOperationException uoe =
                    new UamsOperationException(200003, ue);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
        }

        /**
         * Get session names, UamsOperationException general
         * security failure,
         */
        @Override
        public UamsEnumeration getNames(Object caller, String filter, int max) throws UamsSecurityException, UamsOperationException {
            UamsEnumeration names = null;
            try {
                // Wraps every UamsException with code 200004 and no parameters.
                names = sessCtrlSrv.getNames(caller, filter, max);
                return names;
            } catch (UamsException ue) {
                UamsOperationException uoe = new UamsOperationException(200004, ue);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
        }

        /**
         * Close sessions matching the filter. UamsOperationException
         * general security failure
         */
        @Override
        public void closeSessions(Object caller, String filter) throws UamsSecurityException, UamsOperationException {
            try {
                // Wraps every UamsException with code 200005 and no parameters; nothing is
                // returned to show how many sessions were closed.
                sessCtrlSrv.closeSessions(caller, filter);
            } catch (UamsException ue) {
                UamsOperationException uoe =
                    new UamsOperationException(200005, ue);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SESSION_CONTROL, uoe);
                throw uoe;
            }
        }
    }
}

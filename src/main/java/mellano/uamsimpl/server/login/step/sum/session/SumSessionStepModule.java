/*
 * Adds a login step that opens a session in a Tuxedo back end over Jolt, stores its id in the UAMS
 * session, and closes that back-end session on logout. init looks up the session control service
 * and the Jolt pool and reads the service names and field values. createService hands out
 * SumSessionStep instances that read those module fields. login takes the operator id from the
 * user in shared state and calls openSession, which runs the login-back service and then the
 * create-session service on one pooled Jolt session; the returned id is stored under sum.sess.id.
 * logout reads that id back and passes it to closeSess.
 */
package mellano.uamsimpl.server.login.step.sum.session;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.util.Hashtable;
import java.util.Map;

public class SumSessionStepModule extends AbstractStepModule {
    /**
     * Property holding the bind name that init looks up in the module context to obtain the
     * session control service.
     */
    public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";

    protected UamsSessionCtrlService sessCtrService = null;
    /**
     * Passed as the first argument to every getSession and setSession call; it is not assigned in
     * this class.
     */
    protected Object m_secret = null;
    protected String gnLoginBack = null;
    protected String gnCrUsrSess = null;
    protected String gnCloseSess = null;
    /**
     * This and operatorId are sent as the TRANSACTION_MODE and OPERATOR_ID fields of every Tuxedo
     * call; init fills both from properties.
     */
    protected byte transactionMode;
    protected int operatorId;
    protected JoltConnectionPool jPoolSec;
    /**
     * Prepended to every Jolt field name sent or read back, including US_SESSION_ID, but not to
     * the ERR_COUNTER and ERR_TEXT fields that checkError reads; empty by default.
     */
    protected String prefix = "";
    /**
     * Static, so one value is shared by all instances of this module and is overwritten by each
     * init; when it equals 'Y', both calls send the numeric user id, otherwise they send the short
     * user name.
     */
    protected static Byte useId = null;

    /**
     * Required properties:
     * session.ctrl.service service name to use as session control service (bind name in naming service)
     * jolt.pool.service name of the Jolt connection pool service
     *
     * @param ctx   Creation context for this module
     * @param props Configuration parameters for this module
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);

        // A missing session control name is a configuration error, raised before any lookup is
        // attempted.
        String sessCtrlServiceName = props.getString(PN_SESSCTRL_SERVICE, null);
        if (sessCtrlServiceName == null)
            throw new UamsConfigurationException("not configured: " + PN_SESSCTRL_SERVICE);

        sessCtrService = (UamsSessionCtrlService) ctx.lookup(sessCtrlServiceName);
        if (sessCtrService == null)
            throw new UamsOperationException("session_ctrl service not found: " + sessCtrlServiceName);

        // Byte.parseByte throws NumberFormatException for a non-numeric value or one outside
        // -128..127, and the exception is not caught here.
        transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
        operatorId = props.getInt("operatorid", 8267);
        prefix = props.getString("fieldprefix", "");

        // The value compares equal to 'Y' in openSession, so the numeric user id branch is taken
        // there.
        useId = new Byte((byte) 89);

        gnCrUsrSess = props.getString("crusrsess.servicename", "gnCrUsrSess00");
        if (gnCrUsrSess == null)
            throw new UamsOperationException("gnCrUsrSess Tuxedo Service Name not defined");

        gnCloseSess = props.getString("closesess.servicename", "gnCloseSess00");
        if (gnCloseSess == null)
            throw new UamsOperationException("gnCloseSess Tuxedo Service Name not defined");

        gnLoginBack = props.getString("loginback.servicename", "gnLoginBack00");
        if (gnLoginBack == null)
            throw new UamsOperationException("gnLoginBack Tuxedo Service Name not defined");

        // The pool bind name has no default, and the looked-up object is cast to
        // JoltConnectionPool before the null check.
        jPoolSec = (JoltConnectionPool) ctx.lookup(props.getString("jolt.pool.service", null));
        if (jPoolSec == null)
            throw new UamsConfigurationException("Failed to intialialize JOLT pool object");

    }

    /**
     * Create a service instance.
     *
     * @return Created service instance
     */
    protected UamsService createService() {
        return new SumSessionStep();
    }

    public void terminate() throws UamsOperationException {
        super.terminate();
        jPoolSec = null;
    }

    /**
     * Implement this class to add service functionality to specific login
     * module step.
     */
    protected class SumSessionStep extends AbstractStepModule.AbstractStep {
        /**
         * Basic constructor
         */
        protected SumSessionStep() {
            super();
        }

        /**
         * Each step should implement this method to perform it's login
         * functionality
         *
         * @param ctx  Login context of this login session
         * @param data User input data for current login process
         * @return Login support program response
         */
        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {

            // Shared state is expected to hold login.username and login.user from an earlier step;
            // the username is used for the short-name field and for logging.
            Hashtable state = getSharedState(ctx);
            String host = data.getClientHost();
            String name = (String) state.get("login.username");
            UamsSession sess = null;
            int userId;
            try {
                UamsUser user = (UamsUser) state.get("login.user");
                try {
                    // The operator id arrives as a string property of the user. A non-numeric
                    // value such as "12a" is turned into a UamsException, so it takes the same
                    // failure path as a back-end error.
                    userId = Integer.parseInt((String) user.getProperties().get("sum.operator.id"));
                } catch (NumberFormatException nfe) {
                    String msg = "Invalid sum.operator.id: " + nfe.getMessage();
                    throw new UamsException(UamsException.getNestedMessage(msg, nfe));
                }
                // The session is fetched before the back-end calls but written back only after
                // sum.sess.id is set, so a failed openSession leaves the stored session unchanged.
                sess = sessCtrService.getSession(m_secret, ctx.getTicket());
                int sumSessId = openSession(host, name, userId);
                sess.setProperty("sum.sess.id", new Integer(sumSessId));
                sessCtrService.setSession(m_secret, sess);
            } catch (UamsException ue) {
                DebugLog.log(name, ue);
                // Failures are logged under the user name and reported with status 3; the success
                // path below reports status 1.
                return new SPResponse(setStatus(ctx, 3), ue);
            }
            return new SPResponse(setStatus(ctx, 1), null);
        }  /* login */

        public boolean logout(String ticket, Map state) {

            UamsSession sess = null;
            try {
                sess = sessCtrService.getSession(m_secret, ticket);
                // Depends on login having stored sum.sess.id as an Integer for this ticket.
                int sumSess = ((Integer) sess.getProperty("sum.sess.id")).intValue();
                closeSess(sumSess);
                return true;
            } catch (UamsException ue) {
                // Failures are printed to standard output and reported as false rather than
                // thrown.
                System.out.println("Sum Session Logout failed");
                ue.printStackTrace();
                return false;
            }

        }  /* logout */


        /**
         * Returns the back-end session id, or 0 when the create-session reply has no US_SESSION_ID
         * field. Both services share one pooled Jolt session, and the finally block releases it
         * whatever the outcome.
         */
        protected int openSession(String host, String name, int userId) throws UamsException {

            JoltSession joltS = null;
            JoltRemoteService loginBack = null;
            JoltRemoteService crUsrSess = null;
            try {
                joltS = (JoltSession) jPoolSec.getIndividualResource();
            } catch (Exception e) {
                String msg = "Failed to get Jolt session: " + e.getMessage();
                throw new UamsException(UamsException.getNestedMessage(msg, e));
            }
            // Stays true on every path that fails before the create-session call completes, so the
            // session goes back to the pool with the flag set; it is cleared only after that call
            // returns.
            boolean delOnRelease = true;
            try {
                JoltMessage inputs, outputs;

                try {
                    loginBack = new JoltRemoteService(gnLoginBack, joltS);
                    crUsrSess = new JoltRemoteService(gnCrUsrSess, joltS);
                } catch (Exception e) {
                    String msg = "Security service not avaliable : " + e.getMessage();
                    throw new UamsException(UamsException.getNestedMessage(msg, e));
                }
                try {
                    try {
                        // If the field table lacks one of these names, the NoSuchFieldError stops
                        // the remaining fields from being added, and the call still proceeds with
                        // the fields added so far.
                        loginBack.addInt(prefix + "OPERATOR_ID", operatorId);
                        loginBack.addByte(prefix + "TRANSACTION_MODE", transactionMode);
                        if (useId.byteValue() == 'Y')
                            loginBack.addInt(prefix + "UI_USER_ID", userId);
                        else
                            loginBack.addString(prefix + "USER_SHORT_NAME", name);
                    } catch (NoSuchFieldError fe) {
                    }
                    // Input and output buffers are logged at debug level, with an empty table
                    // substituted when either is null.
                    if ((inputs = loginBack.getInputs()) != null)
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: " + loginBack.getName(), inputs.getHashTable());
                    else
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: " + loginBack.getName(), new Hashtable());

                    loginBack.call(null);

                    if ((outputs = loginBack.getOutputs()) != null)
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: " + loginBack.getName(), outputs.getHashTable());
                    else
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: " + loginBack.getName(), new Hashtable());
                } catch (Exception e) {
                    String msg = "Tuxedo service " + gnLoginBack + " failed : " + e.getMessage();
                    throw new UamsException(UamsException.getNestedMessage(msg, e));
                }
                // Reply errors are checked after the call. A non-zero ERR_COUNTER here aborts
                // before the create-session call runs, and the flag is still true.
                checkError(loginBack);

                try {
                    try {
                        crUsrSess.addInt(prefix + "OPERATOR_ID", operatorId);
                        crUsrSess.addByte(prefix + "TRANSACTION_MODE", transactionMode);
                        if (useId.byteValue() == 'Y')
                            crUsrSess.addInt(prefix + "US_USER_ID", userId);
                        else
                            crUsrSess.addString(prefix + "USER_SHORT_NAME", name);
                        // The client host from the login input is sent as the session location.
                        crUsrSess.addString(prefix + "US_LOCATION", host);
                    } catch (NoSuchFieldError fe) {
                    }
                    if ((inputs = crUsrSess.getInputs()) != null)
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: " + crUsrSess.getName(), inputs.getHashTable());
                    else
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: " + crUsrSess.getName(), new Hashtable());
                    crUsrSess.call(null);
                    if ((outputs = crUsrSess.getOutputs()) != null)
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: " + crUsrSess.getName(), outputs.getHashTable());
                    else
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: " + crUsrSess.getName(), new Hashtable());

                } catch (Exception e) {
                    String msg = "Tuxedo service " + gnCrUsrSess + " failed : " + e.getMessage();
                    throw new UamsException(UamsException.getNestedMessage(msg, e));
                }
                // Cleared before checkError, so a reply that carries error fields releases the
                // Jolt session with the flag false, unlike a call that threw.
                delOnRelease = false;
                checkError(crUsrSess);
            } finally {
                jPoolSec.releaseResource(joltS, delOnRelease);
            }
            // Read after the Jolt session has been released, from the reply already held in
            // crUsrSess.
            return crUsrSess.getIntDef(prefix + "US_SESSION_ID", 0);
        }

        /**
         * Follows the same steps as openSession but makes a single close-session call with the id
         * stored at login; any failure reaches logout as a UamsException.
         */
        protected void closeSess(int sessId) throws UamsException {

            JoltSession joltS = null;
            try {
                joltS = (JoltSession) jPoolSec.getIndividualResource();
            } catch (Exception e) {
                String msg = "Failed to get Jolt session: " + e.getMessage();
                throw new UamsException(UamsException.getNestedMessage(msg, e));
            }
            boolean delOnRelease = true;

            try {
                JoltRemoteService closeSess = null;

                JoltMessage inputs, outputs;

                try {
                    closeSess = new JoltRemoteService(gnCloseSess, joltS);
                } catch (Exception e) {
                    String msg = "Close Session service not avaliable : " + e.getMessage();
                    throw new UamsException(UamsException.getNestedMessage(msg, e));
                }
                try {
                    try {
                        closeSess.addInt(prefix + "OPERATOR_ID", operatorId);
                        closeSess.addByte(prefix + "TRANSACTION_MODE", transactionMode);
                        closeSess.addInt(prefix + "US_SESSION_ID", sessId);
                    } catch (NoSuchFieldError fe) {
                    }
                    if ((inputs = closeSess.getInputs()) != null)
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: " + closeSess.getName(), inputs.getHashTable());
                    else
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: " + closeSess.getName(), new Hashtable());

                    closeSess.call(null);

                    if ((outputs = closeSess.getOutputs()) != null)
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: " + closeSess.getName(), outputs.getHashTable());
                    else
                        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: " + closeSess.getName(), new Hashtable());
                } catch (Exception e) {
                    String msg = "Tuxedo service " + gnCloseSess + " failed : " + e.getMessage();
                    throw new UamsException(UamsException.getNestedMessage(msg, e));
                }
                // As in openSession, a completed call clears the flag before reply errors are
                // checked.
                delOnRelease = false;
                checkError(closeSess);
            } finally {
                jPoolSec.releaseResource(joltS, delOnRelease);
            }
        }

        // Check Errors
        private void checkError(JoltRemoteService service) throws UamsException {
            // ERR_TEXT is read item by item up to the count. With ERR_COUNTER 2, the message ends
            // in " error #0: first error #1: second".
            int errCounter = service.getIntDef("ERR_COUNTER", 0);
            if (errCounter > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < errCounter; i++) {
                    sb.append(" error #" + i + ": ").append(service.getStringItemDef("ERR_TEXT", i, ""));
                }
                String msg = sb.toString();
                throw new UamsOperationException("Unexpected Tuxedo error executing " + service.getName() + " service. " + msg);
            }
        }


    }
}

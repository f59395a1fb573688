/*
 * Adds a login step that asks a Tuxedo service over Jolt for the line number tied to the entered
 * user name, then replaces the login credential with a password built from that number. init reads
 * the field values, the service name and the Jolt pool. Each SumSetCrmStep calls readLineNo on a
 * pooled Jolt session and then sets the new credential on the input data, so later steps see the
 * built password instead of the one the user entered.
 */
package mellano.uamsimpl.server.login.step.sum.sso;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

public class SumSetCrmStepModule extends AbstractStepModule {
    public static final String PASSWORD_PREFIX = "CRM=Y@@Line=";

    protected String gnSetCrmUserName = null;
    protected JoltConnectionPool jPoolSec;
    protected String prefix = "";
    protected int operatorId;
    protected byte transactionMode;

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);

        prefix = props.getString("fieldprefix", "");
        transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
        operatorId = props.getInt("operatorid", 8267);

        gnSetCrmUserName = props.getString("setcrmuser.servicename", "seSetCrmUser00");
        if (gnSetCrmUserName == null)
            throw new UamsOperationException("ChkUsrHost Tuxedo Service Name not defined");

        // The pool bind name has no default, and a missing pool object is a configuration error.
        jPoolSec = (JoltConnectionPool) ctx.lookup(props.getString("jolt.pool.service", null));
        if (jPoolSec == null)
            throw new UamsConfigurationException("Failed to intialialize JOLT pool object");
    }

    @Override
    protected UamsService createService() {
        return new SumSetCrmStep();
    }

    public void terminate() throws UamsOperationException {
        super.terminate();
        jPoolSec = null;
    }

    protected class SumSetCrmStep extends AbstractStepModule.AbstractStep {
        protected SumSetCrmStep() {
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

            // The name comes from the user input rather than shared state, and it is sent as
            // SC2C_USER_ID.
            String name = data.getName();
            try {
                int lineNo = readLineNo(name);
                // Overwrites whatever credential the user entered; on failure the credential is
                // left unchanged and status 3 is returned.
                data.setCredential(new UamsPasswordCredential(PASSWORD_PREFIX + lineNo));
            } catch (UamsException ue) {
                DebugLog.log(name, ue);
                return new SPResponse(setStatus(ctx, 3), ue);
            }
            return new SPResponse(setStatus(ctx, 1), null);
        }

        private int readLineNo(String name) throws UamsException {

            int lineNo = 0;
            JoltSession joltS = null;

            try {
                joltS = (JoltSession) jPoolSec.getIndividualResource();
            } catch (Exception e) {
                String msg = "Failed to get Jolt session: " + e.getMessage();
                throw new UamsException(UamsException.getNestedMessage(msg, e));
            }
            // Stays true until the service call completes, so a failure to build or send the
            // request releases the Jolt session with the flag set.
            boolean delOnRelease = true;
            try {
                JoltRemoteService gnSetCrmUser = null;

                try {
                    gnSetCrmUser = new JoltRemoteService(gnSetCrmUserName, joltS);
                } catch (Exception e) {
                    String msg = gnSetCrmUserName + " service not avaliable : " + e.getMessage();
                    throw new UamsException(UamsException.getNestedMessage(msg, e));
                }
                try {
                    try {
                        gnSetCrmUser.addInt(prefix + "OPERATOR_ID", operatorId);
                        gnSetCrmUser.addByte(prefix + "TRANSACTION_MODE", transactionMode);
                        gnSetCrmUser.addString(prefix + "SC2C_USER_ID", name);
                    } catch (NoSuchFieldError fe) {
                        // A missing field aborts the call: the flag is cleared first, and the
                        // catch below wraps the thrown exception again with the service name.
                        delOnRelease = false;
                        throw new UamsOperationException(UamsException.getNestedMessage(fe));
                    }
                    gnSetCrmUser.call(null);

                    // Read from the reply before any error check, so it can hold 0 when checkError
                    // then throws.
                    lineNo = gnSetCrmUser.getIntDef(prefix + "SC2C_LINENO", 0);

                } catch (Exception e) {
                    String msg = "Tuxedo service " + gnSetCrmUserName + " failed : " + e.getMessage();
                    throw new UamsException(UamsException.getNestedMessage(msg, e));
                }
                delOnRelease = false;
                // Cleared before the reply errors are checked, so a reply with errors still
                // releases the session with the flag false.
                checkError(gnSetCrmUser);
            } finally {
                jPoolSec.releaseResource(joltS, delOnRelease);
            }
            return lineNo;
        }
    }

    // Check Errors
    private void checkError(JoltRemoteService service) throws UamsException {
        // Declared on the outer module and called from the inner step. It builds one " error #i :
        // text" entry per counted error and throws a plain UamsException.
        int errCounter = service.getIntDef("ERR_COUNTER", 0);
        if (errCounter > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < errCounter; i++)
                sb.append(" error #").append(i).append(" : ").append(service.getStringItemDef("ERR_TEXT", i, ""));
            String msg = sb.toString();
            throw new UamsException("Unexpected Tuxedo error executing " + service.getName() + " service. " + msg);
        }
    }
}

package mellano.uamsimpl.server.login.step.sum.host;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.AuthReason;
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

/**
 * SUMHostStepModule module.
 * 
 * This steps checks that the user is associtaed with the remote host from which
 * the login operation is executed.
 * 
 * Configuration parameters:
 * <ul>
 * <li><code>transactionMode</code> Transaction Mode for Tuxedo service.</br>
 * Default value is 'O'
 * <li><code>operatorid</code> 8267</li>
 * <li><code>fieldprefix</code> Prefix for Tuxedo field</li>
 * <li><code>chkusrhost.servicename</code> Tuxedo service name to check SuM</li>
 * <li><code>jolt.pool.service</code> Reference to the JoltConnectionPool
 * pool to be used by the current service instance.</li>
 * </ul>
 * 
 */
public class SumHostStepModule extends AbstractStepModule {

	protected String gnChkUsrHost = null;
	protected JoltConnectionPool jPoolSec;
	// Tuxedo prefix
	protected String prefix = "";

	// useId - always 'Y' (send USER_ID)
	protected static Byte useId = null;

	protected int operatorId;
	protected byte transactionMode;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);

		// Get parameters from the configurator
		// Get the Tuxedo handling parameters
		prefix = props.getString("fieldprefix", "");
		useId = new Byte((byte) 'Y');

		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
		operatorId = props.getInt("operatorid", 8267);

		gnChkUsrHost = props.getString("chkusrhost.servicename", "seChkUsrHost00");

		if (gnChkUsrHost == null) {
			UamsOperationException uoe = new UamsOperationException("ChkUsrHost Tuxedo Service Name not defined");
			throw uoe;
		}

		jPoolSec = (JoltConnectionPool) ctx.lookup(props.getString("jolt.pool.service", null));
		if (jPoolSec == null) {
			throw new UamsConfigurationException("Failed to intialialize JOLT pool object");
		}
	}

	protected UamsService createService() {
		return new SumHostStep();
	}

	public void terminate() throws UamsOperationException {
		super.terminate();
		jPoolSec = null;
	}

	protected class SumHostStep extends AbstractStepModule.AbstractStep {

		protected SumHostStep() {
			super();
		}

		/**
		 * handles the login operation
		 * 
		 * @param ctx
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {

			String userHost = data.getClientHost();
			String name = (String) getSharedState(ctx).get("login.username");

			boolean hostValid = false;

			try {
				UamsUser user = (UamsUser) getSharedState(ctx).get("login.user");
				int userId = Integer.parseInt((String) user.getProperties().get("sum.operator.id"));

				hostValid = checkHost(userHost, name, userId);

			} catch (UamsException ue) {
				DebugLog.log(name, ue);
				return new SPResponse(setStatus(ctx, 3), ue);
			} catch (NumberFormatException nfe) {
				return new SPResponse(setStatus(ctx, 3), new UamsOperationException(UamsException.getNestedMessage("Invalid sum.operator.id user property", nfe)));
			}

			if (hostValid)
				return new SPResponse(setStatus(ctx, 1), null);

			return new SPResponse(setStatus(ctx, 4), new AuthReason(
					0L));
		}
	}

	/**
	 * Used to call the check user host tuxedo service.
	 * 
	 * @param userHost -
	 * @param name -
	 * @param userId -
	 * @return false if the host is not valid for the user
	 * @throws UamsException -
	 */
	protected boolean checkHost(String userHost, String name, int userId) throws UamsException {

		JoltSession joltS = null;

		JoltRemoteService gnChkUsrHst = null;

		JoltMessage inputs;

		JoltMessage outputs;

		// Get a Session out of the pool
		boolean delOnRelease = true;

		try {

			joltS = (JoltSession) jPoolSec.getIndividualResource();

		} catch (Exception e) {
			String msg = "Failed to get Jolt session: " + e.getMessage();

			throw new UamsException(UamsException.getNestedMessage(msg, e));
		}

		try {
			// Create Tuxedo remote service
			try {
				gnChkUsrHst = new JoltRemoteService(gnChkUsrHost, joltS);

			} catch (Exception e) {
				String msg = "Security Check User Host service not avaliable : " + e.getMessage();

				throw new UamsException(UamsException.getNestedMessage(msg, e));

			} // try

			// Get the input's
			try {

				try {

					gnChkUsrHst.addInt(prefix + "OPERATOR_ID", operatorId);
					gnChkUsrHst.addByte(prefix + "TRANSACTION_MODE", transactionMode);

					if (useId.byteValue() == (byte) 'Y') {
						gnChkUsrHst.addInt(prefix + "USER_ID", userId);
					} else {
						gnChkUsrHst.addString(prefix + "USER_SHORT_NAME", name);
					}

					gnChkUsrHst.addString(prefix + "USER_LOCATION", userHost);
				} catch (NoSuchFieldError nsfe) {
					// not all parameters were provided
				}

				inputs = gnChkUsrHst.getInputs();

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Calling Tuxedo service: " + gnChkUsrHst.getName(), inputs == null ? new Hashtable()
						: inputs.getHashTable());

				gnChkUsrHst.call(null);

				outputs = gnChkUsrHst.getOutputs();

				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Tuxedo service successful: " + gnChkUsrHst.getName(), outputs == null ? new Hashtable()
						: outputs.getHashTable());

			} catch (Exception e) {
				String msg = "Tuxedo service gnChkUsrHst failed : " + e.getMessage();

				throw new UamsException(UamsException.getNestedMessage(msg, e));

			} // try

			// The call succeeded, so the session can be reused
			delOnRelease = false;

			// Check for errors
			checkError(gnChkUsrHst);

		} finally {
			jPoolSec.releaseResource(joltS, delOnRelease);
		}
	
		byte usrHstVld = gnChkUsrHst.getByteDef(prefix + "HOSTVALIDIND", (byte) ' ');

		// Only an explicit 'N' marks the host as not valid
		if (usrHstVld == (byte) 'N')
			return false;

		return true;
	}
	/**
	 * Throws if the service reports errors in ERR_COUNTER / ERR_TEXT
	 */
	private void checkError(JoltRemoteService service) throws UamsException {
		int errCounter = service.getIntDef("ERR_COUNTER", 0);	
		if (errCounter > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < errCounter; i++) {
				sb.append(" error #").append(i).append(" : ").append(service.getStringItemDef("ERR_TEXT", i, ""));			
			}	
			String msg = sb.toString();
			throw new UamsException("Unexpected Tuxedo error executing " + service.getName() + " service. " + msg);
		}
	}
}

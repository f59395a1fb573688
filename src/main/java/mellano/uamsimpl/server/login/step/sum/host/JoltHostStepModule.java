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
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * JoltHostStepModule module.
 * 
 * This steps checks that the user is associtaed with the remote host from which the
 * login operation is executed.
 * 
 * Configuration parameters:
 * <ul>
 * <li><code>transactionMode</code> Transaction Mode for Tuxedo service.</br>
 * Default value is 'O'
 * <li><code>operatorid</code> 8267</li>
 * <li><code>fieldprefix</code> Prefix for Tuxedo field</li>
 * <li><code>chkusrhost.servicename</code> Tuxedo service name to check SuM</li>
 * <li><code>jolt.access</code> Reference to the JoltAccessService </li>
 * </ul>
 * 
 */
public class JoltHostStepModule extends AbstractStepModule {
	public static final String PN_JOLT_ACCESS = "jolt.access";

	protected String gnChkUsrHost = null;
	
	protected JoltAccessService joltAccess;
	
	// Tuxedo prefix
	protected String prefix = "";
	
	// useId - always 'Y' (send USER_ID)
	protected static Byte useId = null;
	
	protected int operatorId;
	protected byte transactionMode;
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx,props);
		
		// Get parameters from the configurator	
		// Get the Tuxedo handling parameters
		prefix = props.getString("fieldprefix", "");			
		useId = new Byte((byte)'Y');		
		
		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
		operatorId = props.getInt("operatorid", 8267);
		
		gnChkUsrHost = props.getString("chkusrhost.servicename", "seChkUsrHost00");
	    
		if (gnChkUsrHost == null) {
			UamsOperationException uoe = new UamsOperationException("ChkUsrHost Tuxedo Service Name not defined");
			throw uoe;
		}
			
		// Look up the Jolt access service.
		String name = props.getString(PN_JOLT_ACCESS, null);
		if (name == null) {
			throw new UamsConfigurationException("Service " + PN_JOLT_ACCESS + " was not configured.");
		}

		joltAccess = (JoltAccessService)ctx.lookup(name);
		if (joltAccess == null) {
			throw new UamsConfigurationException("JoltAccessService " + name + " was not found.");
		}
	}	
	
	protected UamsService createService() {
		return new JoltHostStep();
	}
	
	public void terminate() throws UamsOperationException {
		super.terminate();
		joltAccess = null;
	}
		
	protected class JoltHostStep extends AbstractStepModule.AbstractStep{
		protected JoltHostStep() {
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

			return new SPResponse(setStatus(ctx,
					4), new AuthReason(0L));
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

		JoltDataSet input = null;
		JoltResult result = null;
		try {
			input = new JoltDataSet(name + userHost);

			input.addInt(prefix + "OPERATOR_ID", operatorId);
			input.addByte(prefix + "TRANSACTION_MODE", transactionMode);

			if (useId.byteValue() == (byte)'Y') {
				input.addInt(prefix + "USER_ID", userId);				
			} else {				
				input.addString(prefix + "USER_SHORT_NAME", name);
			}

			input.addString(prefix + "USER_LOCATION", userHost);
										
			result = joltAccess.callService(gnChkUsrHost, input);
			
		} catch (UamsException e) {
			throw e;
		} catch (Exception e) {
			// Generic Tuxedo service exception
			UamsOperationException uoe = null;
			String[] params = { gnChkUsrHost };
			uoe = new UamsOperationException(100016, params, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
			throw uoe;
		}

		// Read the host validity indicator
		byte usrHstVld = result.getByteDef(prefix + "HOSTVALIDIND", (byte)' ');

		// Only an explicit 'N' marks the host as not valid
		if (usrHstVld == (byte)'N')
			return false;


		return true;
	}
}

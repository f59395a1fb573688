package mellano.uamsimpl.server.login.step.sum.account;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * The JoltLoginBackStepModule module calls the login-back Tuxedo service for the user.
 * <p>
 * 
 * <u>Used Configuration Parameters</u>
 * <ul>
 * <li><code>transactionMode</code> Transaction Mode for all transactions. Default value is 'O'</li>
 * <li><code>operatorid</code> Default value is 0x206b</li>
 * <li><code>appid</code> Default value is UAMS</li>
 * <li><code>fieldprefix</code> Prefix for server fields</li>
 * <li><code>useid</code> if true then use USER_ID, otherwise also send USER_SHORT_NAME. Default value is false</li>
 * <li><code>loginback.servicename</code> Tuxedo service name. Default value is 'seLoginBack00'</li>
 * <li><code>jolt.access</code> Reference to the JoltAccessService service. (<b>Mandatory</b>)</li>
 * </ul>
 * <p>
 * 
 * The step fails with a shared error status in case of a Tuxedo service exception
 * (<code>UamsOperationException</code> for more info).
 * 
 * @see JoltAccessService
 * @see DebugLog
 */
public class JoltLoginBackStepModule extends AbstractStepModule {
	public static final String PN_JOLT_ACCESS = "jolt.access";

	// Tuxedo prefix
	protected String prefix = "";

	// useId - read from configurator
	protected Byte useId = null;

	protected byte transactionMode;
	protected int operatorId;
	protected String applicationId;
	protected String gnLoginBack = null;

	protected JoltAccessService joltAccess;

	public UamsModuleDescriptor introduce() {
		return null;
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);

		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
		operatorId = props.getInt("operatorid", 8267);
		applicationId = props.getString("appid", "UAMS");
		prefix = props.getString("fieldprefix", "");

		if (props.getBoolean("useid", false)) {
			useId = new Byte((byte) 'Y');
		} else {
			useId = new Byte((byte) 'N');
		}
		// Get the Tuxedo service
		gnLoginBack = props.getString("loginback.servicename", "seLoginBack00");
		if (gnLoginBack == null) {
			throw new UamsOperationException("ChgPassName Tuxedo Service Name not defined");
		}

		String name = props.getString(PN_JOLT_ACCESS, null);
		if (name == null) {
			throw new UamsConfigurationException("Service " + PN_JOLT_ACCESS + " was not configured.");
		}

		joltAccess = (JoltAccessService) ctx.lookup(name);
		if (joltAccess == null) {
			throw new UamsConfigurationException("JoltAccessService " + name + " was not found.");
		}
	}

	protected UamsService createService() {
		return new JoltLoginBackStep();
	}

	public void terminate() throws UamsOperationException {
		super.terminate();
		joltAccess = null;
	}

	protected class JoltLoginBackStep extends AbstractStepModule.AbstractStep {

		protected JoltLoginBackStep() {
			super();
		}

		/**
		 * handles the login operation
		 * 
		 * @param ctx -
		 * @param data
		 * @return the SP response status.
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			Hashtable state = getSharedState(ctx);
			String host = data.getClientHost();
			String name = (String) state.get("login.username");
			int userId = Integer.parseInt((String) state.get("login.userid"));
			try {
				loginBack(host, name, userId, state,data);
			} catch (UamsException ue) {
				DebugLog.log(name, ue);
				return new SPResponse(setStatus(ctx, 3), ue);
			}

			return new SPResponse(setStatus(ctx, 1), null);
		}

		/**
		 * Used to call the login-back tuxedo service.
		 * 
		 * @param host -
		 * @param name -
		 * @param userId -
		 * @param state -
		 * @param data -
		 * @throws UamsException -
		 */
		protected void loginBack(String host, String name, int userId, Hashtable state, UamsLoginInputData data) throws UamsException {
			JoltDataSet input = null;

			try {
				input = new JoltDataSet(gnLoginBack);

				input.setCacheable(false);

				input.addInt(prefix + "OPERATOR_ID", operatorId);
				input.addByte(prefix + "TRANSACTION_MODE", transactionMode);
				input.addInt(prefix + "UI_USER_ID", userId);
				if (!getUseUserId(state,data)) input.addString(prefix + "USER_SHORT_NAME", name);
				joltAccess.callService(gnLoginBack, input);

			} catch (UamsException uae) {
				throw uae;

			} catch (NumberFormatException nfe) {
				UamsOperationException uoe;
				String[] params = { gnLoginBack };
				uoe = new UamsOperationException(100002, params, nfe);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
				throw uoe;

			} catch (Exception e) {
				UamsOperationException uoe;
				String[] params = { gnLoginBack };
				uoe = new UamsOperationException(100016, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
				throw uoe;
			}
		}	
				
		
		  // Input data takes precedence over shared state, which takes precedence over the configured value
		  private boolean getUseUserId (Hashtable state, UamsLoginInputData data) {
		    	
		    	Object temp = null;
		    		
		   		Hashtable inData = data.getIndata();
		   		if (inData != null) {
		   			temp = inData.get("sec.use.user.id");
		   			if (temp != null) {
		   		        byte secParamUseId = ((Byte)temp).byteValue(); 
		   				if (secParamUseId == (byte)'Y') return true;
		   				else return false;		   				
		  				}
		   			}
		   			
		  			temp = state.get("sec.use.user.id");
	   				if (temp != null) {
	   					byte secParamUseId = ((Byte)temp).byteValue();
	   					if (secParamUseId == (byte)'Y') return true;
	   					else return false;		   				
	  				}
		  			
		  			if (useId.byteValue() == (byte)'Y') return true;
			    	else return false;
		  }	
	}
}

/*
 * Asks the client for extra login parameters that are configured but absent from the login input.
 * init reads the list of parameter names; login collects each name with no value in the input
 * data. If any are missing, the step returns status 2 with a UamsAdditionalLoginData request
 * listing them. Otherwise it returns status 1 and passes the input data on.
 */
package mellano.uamsimpl.server.login.step.misc;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.UamsAdditionalLoginData;
import mellano.uamsimpl.shared.login.UamsAdditionalLoginParameter;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;

import java.util.Vector;

public class AdditionalStepModule extends AbstractStepModule {

	public static String PN_ADDITIONAL_PARAMETERS = "additional.parameters"; 
	protected String[] m_additionalParameters;
		
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx,props);
		// With no configured list, the array is null and login always takes the status 1 path.
		m_additionalParameters = props.getStringArray(PN_ADDITIONAL_PARAMETERS,null);
	}
	
	public void terminate() throws UamsOperationException {
		super.terminate();
	}
	
	@Override
	protected UamsService createService() throws UamsOperationException {
		return new AdditionalStep();
	}	
	
	protected class AdditionalStep extends AbstractStep {
		protected AdditionalStep() {
			super();
		}
			
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) { 
			Vector additionalParams = new Vector();
			// A null input map counts every configured name as missing. Example: names
			// {"otp","pin"} with input holding only "pin" yield one parameter, "otp".
			for (int i = 0 ; m_additionalParameters != null && i < m_additionalParameters.length ; i++){
			    if (data.getIndata() == null || data.getIndata().get(m_additionalParameters[i]) == null){	
			        additionalParams.add(new UamsAdditionalLoginParameter(m_additionalParameters[i], m_additionalParameters[i], 1));
			    }
			}		
			if (additionalParams.size() > 0) {
	            // The array is sized to the list, so toArray fills it instead of allocating a new
	            // one.
	            UamsAdditionalLoginParameter[] params = new UamsAdditionalLoginParameter[additionalParams.size()];
	            return new SPResponse(
	                    setStatus(ctx,2),
	                    new UamsAdditionalLoginData("An additional data is required",(UamsAdditionalLoginParameter[])additionalParams.toArray(params))
	            );
			}
			return new SPResponse(setStatus(ctx, 1), data);
		}
	}
}

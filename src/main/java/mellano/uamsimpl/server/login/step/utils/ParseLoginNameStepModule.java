package mellano.uamsimpl.server.login.step.utils;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Login step that strips everything up to and including the last
 * configured delimiter from the login name.
 */
public class ParseLoginNameStepModule extends AbstractStepModule {
	
	public static final String PN_USER_NAME_DELIMITER = "user.name.delimiter";
	
	protected String delim;

	@Override
	public UamsModuleDescriptor introduce() {
		// no need to implement for now
		return null;
	}
	

	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		
		// A missing or whitespace-only delimiter fails at startup, so login always has a non-empty
		// delimiter to search for.
		delim = props.getString(PN_USER_NAME_DELIMITER, null);
		if (delim == null || delim.trim().length()==0) {
			throw new UamsConfigurationException("User Name delimiter not defined: " +  PN_USER_NAME_DELIMITER);
		}
	}

	@Override
	protected UamsService createService() {
		return new ParseLoginNameStep();
	}

	@Override
	public void terminate() throws UamsOperationException {
		super.terminate();
	}
	
	protected class ParseLoginNameStep extends  AbstractStep {
		
		protected ParseLoginNameStep() {
			super();
		}

		/**
		 * This login requires that data.getName()
		 * will exist and will contain the User Name, 
		 * or an error will be generated.
		 * 
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			int i = 0;
			
			String name = null;
			
			/* 
			 * Have the user reference
			 */
			name = data.getName();
			// Blank names are rejected before parsing, so the delimiter search below never runs on
			// an empty name.
			if (name == null || name.trim().equals("")) {
				// status 3: error
				return new SPResponse(setStatus(ctx, 3), new UamsVerificationException("User name was not supplied."));		
			}
			
			/* 
			 * Scope found, parse it...
			 */
			i = name.lastIndexOf(delim);
			// For example, "corp/jsmith" with delimiter "/" becomes "jsmith". If the delimiter is
			// absent (i is -1), the name is passed on unchanged.
			if (i > -1 && i < name.length() - delim.length()) {
				// only the part after the last delimiter should remain
				name = name.substring(i + delim.length());
			} else {
				// A delimiter at the end of the name would leave an empty name, so this case is an
				// error rather than a pass-through.
				if (i > -1 && i == name.length() - delim.length()) {
					return new SPResponse(setStatus(ctx, 3), new UamsVerificationException("After delimiter removed User name's length is zero:" + name));		
				}
			}
			
			// update user name
			data.setName(name);
			
			/* 
			 * Complete the step (status 1: success)
			 */
			setStatus(ctx, 1);
			
			DebugLog.log(name, this, "login", "COMPLETE: " + name);
			return new SPResponse(ctx, null); 
		}

	}


}

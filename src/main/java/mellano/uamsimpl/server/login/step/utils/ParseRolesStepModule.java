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
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Login step that matches the roles supplied in the input data against
 * the role list configured for the application and keeps the first match.
 */
public class ParseRolesStepModule extends AbstractStepModule {

	/**
	 * Name of the object factory to look up
	 */
	public static final String PN_OBJECT_FACTORY = "object.factory";

	/**
	 * List of role lists, each given as app-key, delimiter, roles
	 */
	public static final String PN_ROLE_LISTS = "role.lists";

	/**
	 * The delimiter to separate roles in a role list. 
	 */
	public static final String PN_ROLES_DELIMITER = "roles.delimiter";
	
	public static final String PN_INPUT_ROLES_DELIM = "input.roles.delim";
	public static final String PN_APPL_ROLE_DELIMITER = "application.role.delimiter";
	
	protected UamsObjectFactory factory = null;
	protected Object m_secret;
	protected String[] roleLists;
	protected Properties roleProperties = null; // containing app role lists mapped to app Ids
	protected String rolesDelimiter;
	protected String inputRoleDelim = null;
	protected String applRoleDelim;
	

	public UamsModuleDescriptor introduce() {
		// no need to implement for now
		return null;
	}

	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		int delimIndex = -1;
		
		String tmp = props.getString(PN_OBJECT_FACTORY, null);
		if (tmp == null) {
			throw new UamsConfigurationException("Object factory is not configured: " +  PN_OBJECT_FACTORY);
		}
		factory = (UamsObjectFactory)ctx.lookup(tmp);
		if (factory == null) {
			throw new UamsConfigurationException("Object factory was not found: " + tmp);
		}
		
		// An absent property yields the empty default, so every login then fails the role-list
		// lookup rather than init.
		roleLists = props.getStringArray(PN_ROLE_LISTS,  new String[] {} );
		if (roleLists == null) {
			throw new UamsConfigurationException("Role Lists where not configured: " +  PN_ROLE_LISTS);
		}
		
		rolesDelimiter = props.getString(PN_ROLES_DELIMITER, null);
		if (rolesDelimiter == null) {
			throw new UamsConfigurationException("Roles Delimiter was not configured: " +  PN_ROLES_DELIMITER);
		}
		
		inputRoleDelim = props.getString(PN_INPUT_ROLES_DELIM, null);
		if (inputRoleDelim == null) {
			throw new UamsConfigurationException("Input Roles Delimiter was not configured: " +  PN_INPUT_ROLES_DELIM);
		}
		
		applRoleDelim = props.getString(PN_APPL_ROLE_DELIMITER, null);
		if (applRoleDelim == null) {
			throw new UamsConfigurationException("Input Roles Delimiter was not configured: " +  PN_APPL_ROLE_DELIMITER);
		}
		
		roleProperties = new Properties();
		
		/*
		 *  put role list information in table
		 */
		for (int i=0; i<roleLists.length; i++) {
			// Each entry is split at the first application delimiter. For example,
			// "crm=admin,user" with "=" gives key "crm" and value "admin,user".
			delimIndex = roleLists[i].indexOf(applRoleDelim);
			// Both key and value must be non-empty: a delimiter at position 0, at the last
			// position or missing is rejected.
			if (delimIndex <= 0 || delimIndex >= (roleLists[i].length() -1)) {
				throw new UamsConfigurationException("Role List was not defined with a KEY=VALUE: " + roleLists[i]);
			}
			String key = roleLists[i].substring(0, delimIndex);
			String value = roleLists [i].substring(delimIndex +1);
			// A repeated key replaces the earlier entry, so the last list configured for an
			// application wins.
			roleProperties.setProperty(key, value);
		}
		
	}

	@Override
	protected UamsService createService() {
		return new ParseRoleStep();
	}

	@Override
	public void terminate() throws UamsOperationException {
		super.terminate();
		factory = null;
	}

	protected class ParseRoleStep extends  AbstractStep {
		
		protected ParseRoleStep() {
			super();
		}

		/**
		 * This login requires that data.getIndata() is a Hashtable
		 * holding the application id under "appId" and the input roles
		 * under "role", or an error will be generated.
		 * 
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			String applicationId = null;
			String roleList = null;
			String allowedRole = null;
			String inputRoles = null; // role to be converted to an array of single roles
			Object inData = null;
			inData = data.getIndata();
			
			// Any Hashtable subclass passes this check as well.
			if (inData == null || (! (inData instanceof Hashtable)))  {
				// status 3: error
				return new SPResponse(setStatus(ctx, 3), 
						new UamsVerificationException("Input data was not supplied or is invalid."));		
			}
			
			Hashtable ht = (Hashtable)inData;
			
			applicationId = (String)ht.get("appId");
			
			if (applicationId == null) {
				return new SPResponse(setStatus(ctx, 3), 
						new UamsVerificationException("Application Id was not supplied or key is invalid."));		
			} 
			
			// An unknown application id gives null here, which is reported together with missing
			// input roles below.
			roleList = (String)roleProperties.get(applicationId); // role list should be returned
			
			inputRoles = (String)ht.get("role");
			if (inputRoles == null || roleList == null) {
				return new SPResponse(setStatus(ctx, 3), 
						new UamsVerificationException("Role List was not supplied or application id key is invalid."));
			}
			
			/*
			 * parse the two role lists, and compare for match
			 */
			allowedRole = parseAndMatchRoles(roleList, inputRoles);
			
			if (allowedRole == null) {
				return new SPResponse(setStatus(ctx, 3), 
						new UamsVerificationException("No matching role found. User has no role."));
			} 
			
			// The caller's table is changed in place, so later steps see only the single matched
			// role instead of the input list.
			ht.put("role", allowedRole); 
			
			/* 
			 * Complete the step (status 1: success)
			 */
			setStatus(ctx, 1);
			
			DebugLog.log(data.getName(), this, "login", "COMPLETE: " );
			return new SPResponse(ctx, null); 
		}
		
		/**
		 * Returns the first role of the configured list that also appears
		 * in the input roles, or null if there is none.
		 */
		private String parseAndMatchRoles(String roleList, String inputRoles ) {
			String allowedRole = null;
			Object role = null;
			StringTokenizer inputRoleTokens = null;
			StringTokenizer roleListTokens = null;
			
			// The configured list sets the priority, not the input order. For example, configured
			// "admin,user" and input "user;admin" give "admin".
			roleListTokens = new StringTokenizer(roleList, rolesDelimiter);
			while (roleListTokens.hasMoreElements() && allowedRole == null) {
				role = ((String)roleListTokens.nextElement()).trim();
				// A new tokenizer is needed for each configured role because the previous one has
				// been consumed.
				inputRoleTokens = new StringTokenizer(inputRoles,inputRoleDelim );
				
				while (inputRoleTokens.hasMoreElements() && allowedRole == null) {
					// Matching is exact and case-sensitive after trimming both sides.
					if ( ((String)inputRoleTokens.nextElement()).trim().equals(role)) {
						allowedRole = (String)role;
					}
				}
			}
			
			return allowedRole;
		}
		
	}

}

/*
 * Resolves or provisions the user for a trusted login. init looks up the object factory and
 * password generator services and reads the creation, role, profile and business entity options.
 * getUser takes the name from the input or from the shared state, checks the input Hashtable and
 * writes environment and business entity keys into it. It then reads the user from
 * defaultReadManager; if the user is not found, it builds a new one with a reject credential, a
 * role and copied profile values, and stores it unless creation is discarded. Afterwards it
 * publishes the user's environment/role pairs under login.envrole.arr, and commit and rollback
 * remove that key and login.user again. createService hands out a subclass that logs entry and
 * exit of each overridden method.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordGenerationService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.shared.credentials.UamsRejectCredential;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.impl.UamsDefUserUpdator;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TrustedAccountStepModule extends AccountStepModule {
	/**
	 * Mandatory service name; a missing key throws UamsConfigurationException, and a name the
	 * context cannot resolve throws UamsOperationException.
	 */
	public static final String PN_OBJECT_FACTORY = "object.factory"; // mandatory
	public static final String PN_PWD_GENERATOR = "pwd.generator"; // mandatory
	public static final String PN_MANDATORY_PROPERTIES = "mandatory.props"; // optional
	public static final String PN_BUSINESS_ENTITY = "business.entity"; // optional
	public static final String PN_PROFILE_UPDATE_LIST = "profile.update.list"; // optional
	public static final String PN_DISCARD_USER_CREATION = "discard.user.creation"; // optional
	public static final boolean DEF_DISCARD_USER_CREATION = false; 
	/**
	 * When true, a "role" entry in the input Hashtable replaces the configured default role for a
	 * newly built user.
	 */
	public static final String PN_ALLOW_EXTERNAL_ROLES = "allow.external.roles"; // optional
	public static final String PN_DEFAULT_ROLE = "default.role"; // optional
	public static final String DEF_DEFAULT_ROLE = ""; 

	protected UamsObjectFactory m_objFactory = null;  // Object factory service reference.
	protected UamsPasswordGenerationService m_pwdGenerator = null; // password generator.
	protected Object                m_secret = null;  // security provider
	/**
	 * Overwritten in init from discard.user.creation, which defaults to false; when true, a new
	 * user is not added to the repository and is placed in shared state under login.user instead.
	 */
	protected boolean              m_disableUserCreation=true;   //The ability to disable the creation of the user objectsms on Trusted Account.
	protected String               m_defaultRole = null;  //default user role value to be placed into the user's profile.
	/**
	 * Input Hashtable keys that must all map to non-null values, or getUser throws
	 * UamsVerificationException.
	 */
	protected String[]              m_mandatoryProperties = null;    
	/**
	 * Profile keys copied onto a newly built user; keys with null profile values are skipped.
	 */
	protected String[]              m_updateProfileProperties = null;  //  A list of properties, from the login profile, that will be used to update the newly created user.
	/**
	 * Null when not configured, in which case getUser leaves the BE keys of the input untouched.
	 */
	protected String               m_businessEntity;  //Value of the user business entity
	protected boolean              m_allowExternalRoles = false;
	
	/** module initialization. */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// The superclass is initialised first, before this module's own properties are read.
		super.init(ctx,props);
				
		/* get object factory */
		String tmp = props.getString(PN_OBJECT_FACTORY,null);
		if (tmp == null)
			throw new UamsConfigurationException("Not configured: "+PN_OBJECT_FACTORY);
		m_objFactory = (UamsObjectFactory)ctx.lookup(tmp);
		if (m_objFactory == null) 
			throw new UamsOperationException("Service " + tmp + " not found");

		/* get password generator */
		tmp = props.getString(PN_PWD_GENERATOR,null);
		if (tmp == null)
			throw new UamsConfigurationException("Not configured: "+PN_PWD_GENERATOR);
		m_pwdGenerator = (UamsPasswordGenerationService)ctx.lookup(tmp);
		if (m_pwdGenerator == null) 
			throw new UamsOperationException("Service " + tmp + " not found");
		
		m_disableUserCreation = props.getBoolean(PN_DISCARD_USER_CREATION, DEF_DISCARD_USER_CREATION);
		m_defaultRole = props.getString(PN_DEFAULT_ROLE, DEF_DEFAULT_ROLE);
		// Empty arrays are the defaults, so the loops in getUser need no null checks.
		m_mandatoryProperties = props.getStringArray(PN_MANDATORY_PROPERTIES, new String[]{});
		m_updateProfileProperties = props.getStringArray(PN_PROFILE_UPDATE_LIST, new String[]{});
		m_businessEntity = props.getString(PN_BUSINESS_ENTITY, null);
		m_allowExternalRoles = props.getBoolean(PN_ALLOW_EXTERNAL_ROLES, false);

	}

	/** create service. */
	 protected UamsService createService() throws UamsOperationException {
		// Each service is the tracing subclass, so every overridden call also goes through its
		// debug entry and exit logging.
		return new TraceTrustedAccountStep();	
	 }
	
	/**
	 * TrustedAccount login step.
	 */
	public class TrustedAccountStep extends AccountStep {
		public TrustedAccountStep() {
			super();
		}
		
		/**
		 * get user or create new one.
		 * @param ctx Login Context.
		 * @param data Login Input data.
		 * @return UamsUser user object.
		 */
		protected UamsUser getUser(StepLoginContext ctx, UamsLoginInputData data) 
		throws UamsNotFoundException,UamsNotActiveException, UamsException {
			String name=null;
			String environmentCode = null;
			// take name
			name = data.getName();
			// Falls back to the name stored by an earlier step, such as SpnegoAuthStepModule,
			// under login.username.
			if (name == null) name = (String)getSharedState(ctx).get("login.username");
			// A name such as "   " trims to empty and is rejected like a null name.
			if (name == null || name.trim().equals("")) 
				throw new UamsVerificationException("Trusted account step error: User name was not supplied.");

			
			// get input data
			Object   indata  = data.getIndata();
			// instanceof is already false for null, so any non-Hashtable input, including none, is
			// rejected here.
			if(indata == null || !(indata instanceof Hashtable)) throw new UamsVerificationException("Trusted account step error: Input data was not supplied or is invalid.");
			Hashtable ht = (Hashtable)indata;
			
			//check for mandatory properties
			for (int i=0;i<m_mandatoryProperties.length;i++){
				// With mandatory.props set to {"a","b"} and no "b" entry, this throws with a
				// message naming b.
				if(ht.get(m_mandatoryProperties[i])==null)throw new UamsVerificationException("Trusted account step error: Mandatory property "+m_mandatoryProperties[i]+" was not supplied.");
			}

			//get the environment.
			try{
				// A non-String Env value fails the cast and is reported with its class name.
				environmentCode = (String)ht.get("Env");
			}catch(ClassCastException cce){
				throw new UamsVerificationException("Trusted account step error: Invalid Environment code object class: "+ht.get("Env").getClass().getName());
			}
			// A supplied Env is copied to the selected-environment key; without one, the value
			// already under that key is read instead.
			if(environmentCode != null)
				ht.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, environmentCode);
			else
				environmentCode = (String)ht.get(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY);

			// Writes into the caller's Hashtable, so the configured entity replaces any supplied
			// origBE and BE values.
			if(m_businessEntity != null){
				ht.put("origBE", m_businessEntity);
				ht.put("BE", m_businessEntity);
			}
			String role = null;
			if(m_allowExternalRoles)
				role = (String)ht.get("role");
			if(role == null)
				role = m_defaultRole;

			// get user object
			UamsUser user = null;
			try {
			     // An existing user is returned as stored: the role, flags and profile steps below
			     // apply only to a user that was not found. Exceptions other than
			     // UamsNotFoundException propagate.
			     user = (UamsUser)defaultReadManager.getObject(m_secret, name);
			}catch(UamsNotFoundException nfe){
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "User "+name+" not found in repository. ");
				int userType = m_objFactory.getTypeId(UamsUser.class.getName());
				user = (UamsUser)m_objFactory.newObject(m_secret,name,userType);
				//set dummy credential on user, that it could not be used in any case for pwd login
				user.setCredentials(new UamsRejectCredential());
				user.setFlags(UamsUserInfo.ACCOUNT_NEVER_EXPIRED);
				user.setExpiration(UamsUserInfo.MAX_EXPIRATION);
				
				// A nonzero user status from the context is passed to setFlags after
				// ACCOUNT_NEVER_EXPIRED; zero leaves only that first call.
				if (ctx.getUserStatus() != 0L) {
					user.setFlags(ctx.getUserStatus());
				}

				//set default role
				user.addRole(role);

				//look at profile to get some properties of user
				if(m_updateProfileProperties.length>0 && ctx.getProfile()!=null){
					Hashtable props = new Hashtable();
					Map profile = ctx.getProfile();
					for (int i=0;i<m_updateProfileProperties.length;i++){
						String key = m_updateProfileProperties[i];
						Object value = profile.get(key);
						if(value != null){
							props.put(key,value);
						}
					}
					UamsDefUserUpdator updator = new UamsDefUserUpdator();
					updator.update(user,new UamsObjectHashtableSpec(props));
				}

				//flag to disable the user creation
				if(!m_disableUserCreation){
					//create user
					defaultReadManager.addObject(m_secret, user);
					user = (UamsUser)defaultReadManager.getObject(m_secret, name);	
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "User "+name+" created in repository");
				}else{
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Creation of user "+name+" discarded by property "+PN_DISCARD_USER_CREATION+"="+m_disableUserCreation+".");
				}
			}
			
			// Runs for both a found user and a newly built one.
			String arr[][] = getUserEnvRoleArray(user);
			
			// update shared state
			getSharedState(ctx).put("login.envrole.arr",arr);
			//set step status
			setStatus(ctx, 1);
			//set user in the shared stete if the creation of the user objects is discarded.
			if(m_disableUserCreation){
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "User "+name+" stored on the shared state only.");
				getSharedState(ctx).put("login.user",user);
			}

			return user;
		}

		
		/**
		 * split the user's combined "env&role" role names.
		 * @param user the UamsUser
		 * @return array of the user's environments (row 0) and roles (row 1).
		 */		
		protected String[][] getUserEnvRoleArray(UamsUser user){
			// Combined role names look like "prod&admin". Names without '&' are skipped, and the
			// TreeSet removes duplicates and sorts the rest, so columns come out in sorted order.
			Enumeration rolesEnum = user.getRoles();
			Set set = new TreeSet();
			while(rolesEnum.hasMoreElements()){
				String combinedRoleName = (String)rolesEnum.nextElement();
				int inx = combinedRoleName.indexOf('&');
				if(inx==-1) continue;
				set.add(combinedRoleName);
			}
			// Row 0 holds environments and row 1 holds roles, sharing index j; a user with no
			// combined roles yields two empty rows.
			String[][] arr = new String[2][set.size()];
			int j=0;
			for(Iterator i=set.iterator();i.hasNext();){
				String combinedRoleName = (String)i.next();
				int inx = combinedRoleName.indexOf('&');
				if(inx==-1){
					arr[0][j] = "";
					arr[1][j] = "";
				} else{
					// The split uses the first '&', so "a&b&c" gives environment "a" and role
					// "b&c".
					arr[0][j] = combinedRoleName.substring(0,inx);
					arr[1][j] = combinedRoleName.substring(inx+1,combinedRoleName.length());
				}
				j++;
			}
			return arr;
		}
		
		/**
		 * 
		 * @param ctx StepLogincontext
		 * @return true if the commet has succeeded
		 */		
		public boolean commit(StepLoginContext ctx) throws UamsException {
			// remove shared state
			getSharedState(ctx).remove("login.envrole.arr");
			// remove user info from shared state if was set
			getSharedState(ctx).remove("login.user");
			// The shared keys are removed before the superclass commit runs.
			return super.commit(ctx);
		}
		
		
		/**
		 * 
		 * @param ctx StepLogincontext
		 * @return true if the rollback has succeeded
		 */		
		public boolean rollback(StepLoginContext ctx) throws UamsException {
			// remove shared state
			getSharedState(ctx).remove("login.envrole.arr");
			// remove user info from shared state if was set
			getSharedState(ctx).remove("login.user");
			// The same keys are removed before the superclass rollback runs.
			return super.rollback(ctx);
		}
	}

	// tracing version of step class
	protected class TraceTrustedAccountStep extends TrustedAccountStep {
		protected TraceTrustedAccountStep() {
			super();
		}

		protected UamsUser getUser(StepLoginContext ctx, UamsLoginInputData data) 
		throws UamsNotFoundException,UamsNotActiveException, UamsException {
		    // Hashtable rejects null values, so a null argument is logged as the string "null";
		    // the map is built only when debug logging is enabled.
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("ctx",ctx == null? "null": ctx);
		    	params.put("data",data == null? "null": data);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
		    }

			UamsUser returnObject = super.getUser(ctx, data);
			
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("returnObject",returnObject == null? "null": returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
		    }
			return returnObject;
		}

		protected String[][] getUserEnvRoleArray(UamsUser user){
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("user",user == null? "null": user);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
		    }
		    String[][] returnObject = super.getUserEnvRoleArray(user);

		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("returnObject",returnObject == null? "null": returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
		    }
		    return returnObject;
		    
		}

		
		protected boolean isImpersonationMode(UamsLoginInputData data) {
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("data",data == null? "null": data);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
		    }
		    boolean returnObject = super.isImpersonationMode(data);
		    
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	// The primitive result is boxed because Hashtable stores only objects.
		    	params.put("returnObject",new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
		    }
		    return returnObject;
		    
		}

		public boolean commit(StepLoginContext ctx) throws UamsException {
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("ctx",ctx == null? "null": ctx);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
		    }
		    // Delegates to TrustedAccountStep.commit, which clears the shared keys before the
		    // superclass commit.
		    boolean returnObject = super.commit(ctx);
		    
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("returnObject",new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
		    }
		    return returnObject;
		    
		}

		public boolean rollback(StepLoginContext ctx) throws UamsException {
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("ctx",ctx == null? "null": ctx);
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method entry", params);
		    }
		    boolean returnObject = super.rollback(ctx);
		    
		    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
		    	Hashtable params = new Hashtable();
		    	params.put("returnObject",new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
						"method exit", params);
		    }
		    return returnObject;
		    
		}

	}

}

/*
 * Implements a login step that chooses the user's environment from a two-row array kept under
 * "login.envrole.arr". Row 0 of that array lists environment names, and row 1 holds the role at
 * the same index. init reads the flags and looks up the object manager that getSession and
 * putSession use to load and save the session by ticket. On login the array is read from the
 * session, or else moved from shared state into the session. The step then returns the
 * environments for the caller to choose from, fails, or adds the matching roles and publishes the
 * chosen environment. createService hands out a tracing subclass that logs entry and exit around
 * the same login.
 */
package mellano.uamsimpl.server.login.step.env;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.login.InvalidEnvReason;
import mellano.uamsimpl.shared.login.NoEnvAvailableReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EnvStepModule
      extends AbstractStepModule
{
   /**
    * Property names read in init; each boolean property has a default constant that is used when
    * the property is absent.
    */
   public static final String PN_USE_DEFAULT_ENV = "use.default";
   public static final boolean DEFAULT_USE_DEFAULT_ENV = true;

   public static final String PN_DEFAULT_ENV = "default.env";

   public static final String PN_FAIL_ON_NOENV = "failon.noenv";
   public static final boolean DEFAULT_FAIL_ON_NOENV = true;

   public static final String PN_CLEAN_ROLES = "clean.roles";
   public static final boolean DEFAULT_CLEAN_ROLES = true;

   public static final String PN_MULTIPLE_ROLES_ENABLED = "multiple.roles.enabled";
   public static final boolean DEFAULT_MULTIPLE_ROLES_ENABLED = true;

   /**
    * Names the service that init looks up in the management context; it has no default, so init
    * throws when it is missing.
    */
   public static final String PN_OBJECT_MANAGER = "session.manager";
   protected UamsObjectManager manager = null;
   protected boolean useDefaultEnv;
   protected boolean failOnNoEnv;
   protected boolean cleanRoles;
   protected String defaultEnv;
   protected boolean m_multipleRolesEnabled;

	/**
	 * Reads the module configuration and looks up the session manager.
	 * @param   ctx  management context used for configuration
	 * @param   props properties bundle passed from configurator
 	 * @exception  UamsOperationException in case the configuration cannot find the desired resources.
	 */

   public void init(UamsModuleManagmentContext ctx,UamsConfigProperties  props)
   		throws UamsOperationException
   {
   	super.init(ctx, props);

   // find the session manager in the configuration
      String tmp_serviceName=props.getString(PN_OBJECT_MANAGER, null);
      if (tmp_serviceName==null) 
      	throw new UamsConfigurationException("Session manager not configured : "+PN_OBJECT_MANAGER);
      // The looked-up service is cast to UamsObjectManager, so a service of another type under
      // that name fails here with a ClassCastException rather than during login.
      manager=(UamsObjectManager)ctx.lookup(tmp_serviceName);
      if (manager==null) 
      	throw new UamsOperationException("Session manager not found: "+tmp_serviceName);
    // obtain the use default env indication
      useDefaultEnv=props.getBoolean(PN_USE_DEFAULT_ENV,DEFAULT_USE_DEFAULT_ENV);
      failOnNoEnv=props.getBoolean(PN_FAIL_ON_NOENV,DEFAULT_FAIL_ON_NOENV);
      cleanRoles=props.getBoolean(PN_CLEAN_ROLES,DEFAULT_CLEAN_ROLES);
      defaultEnv=props.getString(PN_DEFAULT_ENV, null);
      // Failing on a missing environment while also defaulting to one requires a usable default. A
      // null value or the literal "NOTDEFINED" counts as unconfigured, the same test login applies
      // before it uses defaultEnv.
      if ((failOnNoEnv)&&(useDefaultEnv)&&((defaultEnv==null)||(defaultEnv.equals("NOTDEFINED"))))
      	throw new UamsConfigurationException("No default env was configured, even though the useDefaultEnv indicator was set to true");
      m_multipleRolesEnabled = props.getBoolean(PN_MULTIPLE_ROLES_ENABLED, DEFAULT_MULTIPLE_ROLES_ENABLED);
   }
   
	/**
	 * Releases the session manager when the service terminates.
	 * @exception  UamsOperationException in case the termination fails.
	 */
   
	public void terminate() throws UamsOperationException
   {
   	super.terminate();
   	// After terminate, getSession and putSession have no manager to use until init looks one up
   	// again.
   	manager=null;
   }
   
   protected   UamsService createService()
      throws UamsOperationException
   {
      // The tracing subclass is the service actually handed out, so every login passes through its
      // entry and exit logging.
      return new TraceEnvStep();
   }

   protected   class     EnvStep
         extends AbstractStep
   {
      protected EnvStep() {}
   
      /**
       * Selects the user environment from the environment/role array and adds the matching roles to the session.
       */
      
       public UamsLoginSPResponse login(StepLoginContext ctx,UamsLoginInputData data)
      {
         UamsSession       session=null;
         
      // get session
         try
         {
            // In this class the secret is ignored and the session is loaded from the manager by
            // the context's ticket; subclasses may override where it comes from.
            session=getSession(null,ctx);
         }
         catch(UamsException e)
         {
            String[]  param={ctx.getTicket()};
            UamsException     ue=new UamsException (200001,param,e);
            DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,ue);
            // A session that cannot be loaded ends the step with status 3 and a wrapped exception
            // that carries the ticket as its parameter.
            return new SPResponse(setStatus(ctx,3),ue);
         }
         // get envrole from session properties 
         String[][] env_role_arr = (String[][])session.getProperty("login.envrole.arr");
         // When the session holds no array, existing roles may be cleared, and the array is moved
         // from shared state into the session so that a later call through this step finds it
         // there.
         if (env_role_arr == null) {
				//remove the roles currently in the session
	         if (cleanRoles) {
					Enumeration roles = session.getRoles();
					// Roles are copied into a list before removal, so the session's role
					// enumeration is not changed while it is being walked.
					ArrayList list = new ArrayList();
					while(roles.hasMoreElements())
					{
						list.add(roles.nextElement());
					}
					Iterator iter = list.iterator();
					while(iter.hasNext()) {
						String r = (String)iter.next();
						session.removeRole(r);
					}
	         }
	         env_role_arr = (String[][])getSharedState(ctx).get("login.envrole.arr");
	         // Removing the array from shared state leaves the session as its only holder until a
	         // successful selection puts it back.
	         getSharedState(ctx).remove("login.envrole.arr");
	
	         if (env_role_arr != null) {
					session.setProperty("login.envrole.arr",env_role_arr);
	         }
	         
	         try
				{
					// The session is saved whether or not an array was found, so that the cleared
					// roles are kept.
					putSession(null,ctx,session);
				}
				catch(UamsException e)
				{
					String[]  param={ctx.getTicket()};
					UamsException     ue=new UamsException (200006,param,e);
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,ue);
					return new SPResponse(setStatus(ctx,3),ue);
				}

         }

	      // TRACE for env_role_arr
	      String printArr = null;
	      if (env_role_arr != null) {
				StringBuffer sf = new StringBuffer();
				for (int i=0; i<env_role_arr.length; i++) {
					if (env_role_arr[i] != null) {
		      		for (int j=0; j<env_role_arr[i].length; j++) {
		      			sf.append("\t").append(env_role_arr[i][j]).append(" ");
		      		}
					} else {
		      		sf.append("\t").append("null");
					}
					sf.append("\n");
				}
				// remove last \n
				printArr = sf.substring(0, sf.length()-1);
	      }
	      DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "env_role_arr is: \n"+printArr);

         // check if env exists
         if (env_role_arr == null || env_role_arr[0] == null || env_role_arr[0].length == 0) {
            // check if the user wants to login without env
            if (failOnNoEnv) {
               // fail login - no env available and failOnNoEnv is set
               DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "No environment avialable and failon.noenv property="+failOnNoEnv);
               // A missing array, a null first row or an empty first row all count as no
               // environment; with failOnNoEnv set, the step stops with status 4 and a
               // NoEnvAvailableReason.
               return new SPResponse(setStatus(ctx,4), new NoEnvAvailableReason());
            } else {
	            // Otherwise login continues without an environment: the array is dropped from the
	            // session, the session is saved, and the response is built from ctx without
	            // calling setStatus.
	            session.getProperties().remove("login.envrole.arr");
					try
					{
						putSession(null,ctx,session);
					}
					catch(UamsException e)
					{
						String[]  param={ctx.getTicket()};
						UamsException     ue=new UamsException (200006,param,e);
						DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,ue);
						return new SPResponse(setStatus(ctx,3),ue);
					}
					return new SPResponse(ctx,null);
            }
         }
         // check if selected env is passed
            // get data
         String  env = null;
         // The selected environment comes from the caller's input table under
         // SELECTED_USER_ENV_KEY; when there is no table, it stays null.
         Hashtable hash = data.getIndata();
         if (hash != null) {
            env = (String)hash.get(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY);
         }
         
         // check default env
         if (env==null) {
	         if (useDefaultEnv) {
	            // The default is used only when it is configured and not "NOTDEFINED". It is also
	            // written back into the input table, so later readers of the input see the
	            // environment that was applied.
	            if (defaultEnv!=null && !defaultEnv.equals("NOTDEFINED")) {
		            env = defaultEnv;
		            if (hash != null) {
							hash.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, env);
							}
					}
	         }
         }
         
         DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "selected env is: "+env);

         // A blank or missing selection means the user must choose, and the step returns status 2
         // with the names from row 0.
         if (env==null||env.trim().equals(""))
         {
         	// collect the available environments, without duplicates when multiple roles are enabled
            String[] envs = new String[env_role_arr[0].length];
            for (int i=0; i<env_role_arr[0].length; i++) {
	            envs[i] = env_role_arr[0][i];
            }
            // With multiple roles enabled, row 0 may repeat a name, as in {"A","A","B"}, so
            // repeats are removed; the result has no fixed order.
            if (m_multipleRolesEnabled) {
            	envs = removeDuplicateEnvs(envs);		
            }
            try
				{
					// The session is stored before asking for a choice; in this class storeSession
					// only logs, and subclasses may override it to write the session out.
					storeSession(session,ctx);
				}
				catch(UamsException e)
				{
					String[]  param={ctx.getTicket()};
					UamsException     ue=new UamsException (200006,param,e);
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,ue);
					return new SPResponse(setStatus(ctx,3),ue);
				}
            DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "No environment avialable.");
         	return new SPResponse(setStatus(ctx,2),new EnvironmentAdditionalData(envs));
         }
         else
         // validate env if passed
         {
            String  role = null;
            // Each index whose name matches adds the role at the same index of row 1; with
            // multiple roles disabled, only the first match is added. For example, row 0
            // {"A","B","A"}, row 1 {"r1","r2","r3"} and env "A" add r1 and r3, or only r1.
            for (int i=0;i<env_role_arr[0].length;i++) {
               if (env.equals(env_role_arr[0][i])) {
                  role=env_role_arr[1][i];
		         	session.addRole(role);
		         	if (!m_multipleRolesEnabled)
		         		break;
               }
            }
            
            // No match, or a null role at the last match taken, rejects the environment with
            // status 4 and an InvalidEnvReason when failOnNoEnv is set; otherwise the step returns
            // without calling setStatus.
            if (role==null)
            {
               if (failOnNoEnv) {
	               DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, new InvalidEnvReason(env).getMessage());
                  return new SPResponse(setStatus(ctx,4),new InvalidEnvReason(env));
               } else
               return new SPResponse(ctx,null);
            }
         	// else all is ok
         	session.setProperty("Env",env);          
				//Removing the envrole array from session prior to putSession
				session.getProperties().remove("login.envrole.arr");
				// The saved session keeps the chosen environment under "Env" but no longer holds
				// the array.
				try
				{
					putSession(null,ctx,session);
				}
				catch(UamsException e)
				{
					String[]  param={ctx.getTicket()};
					UamsException     ue=new UamsException (200006,param,e);
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,ue);
					return new SPResponse(setStatus(ctx,3),ue);
				}
         	// The chosen environment and the array are placed in shared state for later steps;
         	// commit and rollback remove the array again.
         	getSharedState(ctx).put("sum.login.env",env);
				//keep the env_role_arr in shared state for the following steps
				getSharedState(ctx).put("login.envrole.arr", env_role_arr);
            
	         return new SPResponse(setStatus(ctx,1),null);
	      }
      }
      
      /**
       * Arrays.asList views the array as a list and the HashSet drops repeats; the order is lost,
       * and a null entry is kept once.
       */
      private String[] removeDuplicateEnvs (String[] envs)
   	{
   		List list = (List)Arrays.asList(envs);
   		Set set = new HashSet(list);
   		return (String[])set.toArray(new String[0]);
   	}
   	
      protected   void     storeSession(UamsSession session,StepLoginContext ctx)
           throws UamsException
      {
      	//no-op by default; subclasses may store the session here
      	DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "This method is not implemented. Ignore...");
      }
      
      /**
       * Every call from login passes a null secret. getSession looks the session up by ticket, and
       * putSession hands the session object back to the manager.
       */
      protected   UamsSession    getSession(Object m_secret,StepLoginContext ctx)
           throws UamsException
      {
         return (UamsSession)manager.getObject(m_secret,ctx.getTicket());
      }
      protected   void     putSession(Object m_secret,StepLoginContext ctx, UamsSession session)
           throws UamsException
      {
         manager.setObject(m_secret,session);
      }

      
      /**
       * Both commit and rollback drop the array from shared state before the base handling, so it
       * does not outlive the login cycle however that cycle ends.
       */
      public boolean commit(StepLoginContext ctx)
         throws UamsException
      {
         getSharedState(ctx).remove("login.envrole.arr");
         return super.commit(ctx);
      }
      public boolean rollback(StepLoginContext ctx)
         throws UamsException
      {
         getSharedState(ctx).remove("login.envrole.arr");
         return super.rollback(ctx);
      }

   }

   protected   class     TraceEnvStep
         extends EnvStep
   {
      protected TraceEnvStep() {}
   
       public UamsLoginSPResponse login(StepLoginContext ctx,UamsLoginInputData data)
      {
         // The parameter tables are built only when debug logging is on; null arguments are logged
         // as the string "null" because Hashtable rejects null values.
         if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE))
            {
               Hashtable   params=new Hashtable();
               params.put("ctx",ctx==null ? "null" : ctx);
               params.put("data",data==null ? "null" : data);
               DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method entry",params);
            }
            UamsLoginSPResponse   returnObject=super.login(ctx,data);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE))
            {
               Hashtable   params=new Hashtable();
               params.put("returnObject",returnObject==null ? "null" : returnObject);
               DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method exit",params);
            }
            return  returnObject;
      }
   }
}

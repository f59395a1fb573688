package mellano.uamsx.acm.server.obj.startup;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsUser;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

/**
 * Startup callback that creates the default ClarifyCRM namespace, environment,
 * logic environment and security administrator user account.
 * 
 */
public class ClarifyCrmStartupCallback implements UamsStartupCallback {
	
	/** 
	 * The namespace under which the default Environment is declared 
	 */
	public static final String CLARIFY_NS = "ClarifyCRM";

	/**
	 * The Environment name in which the default user is defined 
	 */
	public static final String CLARIFY_ENV = "Env_ClarifyCRM";

	/**
	 * The final Logic Environment name in which the default user is defined 
	 */
	public static final String CLARIFY_LE = "LE_Env_ClarifyCRM";

	/** 
	 * The default user account name 
	 */
	public static final String CLARIFY_USERNAME = "sa";

	/** 
	 * The default user account password 
	 */
	public static final String CLARIFY_USERPWD = "<DEFAULT_PASSWORD>";

	/*
	 * When the value of this parameter is "true" then the default objects are removed before insertion.  
	 */
	/**
	 *  Property "delete.first", it sets whether to remove old objects before inserting 
	 */
	public static final String PN_DELETE_FIRST = "delete.first";
	
	/**
	 * The admin will not have a caller
	 */
	protected Object caller = null;
	
/**
 * This method creates the default environment. 
 * In order to let the admin be logging in, the default objects must be present in the DB.
 */
/*(non-Javadoc)
 * @see mellano.uamsimpl.shared.startup.UamsStartupCallback#onStartup(mellano.uams.UamsProperties, mellano.uams.module.UamsConfigProperties)
 */
public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props) throws UamsOperationException,UamsSecurityException {
		
	// Both services must be registered under these keys; otherwise startup fails before anything
	// is written.
	UamsDataManager manager = (UamsDataManager) uamsServicesTable.get("UamsDataManager");
	UamsObjectNameHelper helper = (UamsObjectNameHelper) uamsServicesTable.get("UamsObjectNameHelper");
	// delete.first defaults to false: existing objects are kept and duplicates are ignored.
	boolean deleteFirst = props.getBoolean(PN_DELETE_FIRST, false);
	
    if (manager == null || helper == null ) {
      throw new UamsOperationException("ClarifyCrmStartupCallback error: failed to obtain UAMS Data Manager or Name Helper");
    }
    try {
    	// resolving the object type ids
    	  int nsType = manager.getTypeId(UamsNamespace.class.getName());
    	  int userType = manager.getTypeId(UamsUser.class.getName());
    	  int lenvType = manager.getTypeId(ACMLogicEnvironment.class.getName());
    	  int envType = manager.getTypeId(ACMEnvironment.class.getName());
    	  
    	  // newObject only builds the object; nothing is stored until addObject.
    	  UamsNamespace namespace = (UamsNamespace) manager.newObject(caller, CLARIFY_NS, nsType);
    	  namespace.setProperty("DisplayableName", "ClarifyCRM");
    	  namespace.setProperty("description", "ClarifyCRM");
    	  if (deleteFirst){
    		  // Only UamsDuplicationException is ignored here. Any other UamsException from the
    		  // remove ends startup through the outer catch.
    		  try { // maybe there was something in DB
    			  manager.removeObject(caller, namespace.getName(), nsType);
    		  } catch (UamsDuplicationException e){
    			  // ignore
    		  }
    	  }
    	  
    	  try {
    		  // Ignoring duplicates lets startup run again without delete.first and still continue
    		  // to the later objects.
    		  manager.addObject(caller, namespace, nsType);
    	  } catch (UamsDuplicationException e){
    		  // ignore
    	  }
    	// creating an Environment object  
    	  ACMEnvironment env = 
    	    (ACMEnvironment) manager.newObject(caller, CLARIFY_ENV, envType);
    	  
    	  // Objects are added in reference order: namespace, environment, logic environment, then
    	  // the user whose role names the logic environment.
    	  ACMLogicEnvironment lenv = 
    	    (ACMLogicEnvironment) manager.newObject(caller, CLARIFY_LE, lenvType);
    	  // set references
    	  lenv.setEnvironment(env.getName());
    	  // The business entity comes from the name helper applied to the logic environment name.
    	  lenv.setBusinessEntity(helper.getObjectNamespace(lenv.getName()));

    	  if (deleteFirst){
    		  try{
    			  manager.removeObject(caller, env.getName(), envType);
    		  } catch (UamsDuplicationException e){}
    	  }
      // Adding the object representing the environment
    	  try {
    		  manager.addObject(caller, env, envType);
    	  }catch (UamsDuplicationException e){
			  // ignore
    	  }

    	  if (deleteFirst){
    		  try{
    			  manager.removeObject(caller, lenv.getName(), lenvType);
    		  } catch (UamsDuplicationException e){}
    	  }
    	  try {
    		  manager.addObject(caller, lenv, lenvType);
    	  } catch (UamsDuplicationException e){}
      // creating the security administrator user object
    	  String temp = helper.toCanonicalForm(CLARIFY_NS, CLARIFY_USERNAME);
    	  // The user name is put in canonical form under the ClarifyCRM namespace.
    	  UamsUser user = (UamsUser) manager.newObject(caller, temp, userType);      	  
    	  user.setCredentials(new UamsPasswordCredential(CLARIFY_USERPWD));
    	  // The role is already in "env&role" form ("LE_Env_ClarifyCRM&SecAdmin"), which
    	  // UamsGenericWrapperDataManager leaves unchanged.
    	  user.addRole(CLARIFY_LE+"&"+"SecAdmin");
    	  user.setProperty("FullName", "Clarify CRM security administrator");
    	  if (deleteFirst){
    		  try {
    			  manager.removeObject(caller, user.getName(), userType);
    		  } catch (UamsDuplicationException e){
    			  // ignore
    		  }
    	  }
    	  try {
    		  manager.addObject(caller, user, userType);
    	  }catch (UamsDuplicationException e){
			  // ignore
    	  }
    } catch (UamsException e) { 
    	  // Only the message is kept. The original exception type and cause are not passed on to
    	  // the caller.
    	  throw new UamsOperationException("ClarifyCrmStartupCallback error: " + e.getMessage());
    }
  }
}

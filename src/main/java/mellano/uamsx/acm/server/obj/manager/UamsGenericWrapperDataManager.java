package mellano.uamsx.acm.server.obj.manager;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.manager.DelegationDataManagerModule;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * 
 * this module is responsible for adding a default ACMEnvironment to the UamsUser rols that don't have one when creating the user.
 * this should be used if we can't control the creation process of the user.     
 */

public class UamsGenericWrapperDataManager extends
    DelegationDataManagerModule {

  public static final String PN_DEFAULT_ENV = "default.env";
  
  protected String defaultEnv = null;
  
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
    
    // Read before super.init, so a missing "default.env" aborts before the delegate is
    // initialised.
    defaultEnv = props.getString(PN_DEFAULT_ENV,null);
    if (defaultEnv == null) {
      throw new UamsConfigurationException("Service "+PN_DEFAULT_ENV+" was not configured.");
    }
    super.init(ctx, props);
  }
  
  /**
   * Creates the wrapping data manager service.
   * 
   * @return UamsService - the wrapping data manager service
   */
  public UamsService createService() {
    return new GenericWrapperDataManager() ;
  }

  protected class GenericWrapperDataManager extends DelegationDataManagerService {
    
    protected GenericWrapperDataManager() {
      super();
    }

    /**
     * Both add and set rewrite roles before delegating. A stored user therefore always has every
     * role in "env&role" form.
     */
    public void addObject(Object caller, UamsObject obj, int objTypeId)
        throws UamsDuplicationException, UamsVerificationException,
        UamsNotActiveException, UamsException {
      obj = wrapObject(caller, obj, objTypeId);
      super.addObject(caller, obj, objTypeId);

    }

    public void setObject(Object caller, UamsObject obj, int objTypeId)
        throws UamsNotFoundException, UamsVerificationException,
        UamsNotActiveException, UamsException {
      obj = wrapObject(caller, obj, objTypeId);
      super.setObject(caller, obj, objTypeId);
    }
    
    /**
     * this method adds to each user rol that don't have an ACMEnvironment, the defaultEnv analog to that rol name.
     * 
     * @return obj - the object that it's rols were changed
     * 
     */
    protected UamsObject wrapObject(Object caller, UamsObject obj, int objTypeId)
    throws  UamsVerificationException, UamsNotActiveException,
    UamsException {
        // Non-user objects pass through unchanged.
        if(obj instanceof UamsUser){ 
          UamsUser user = (UamsUser)obj;
          
          //take the user roles name into ArrayList of names
          ArrayList list = new ArrayList ();
          // Role names are copied first so that removeRole and addRole do not change the
          // enumeration while it is being walked.
          for (Enumeration roles = user.getRoles(); roles
              .hasMoreElements();) {
            String role = (String) roles.nextElement();
            list.add(role);
          }
          
          //check if each rol has an ACMEnvironment into it's rolename, if not add the defaultEnv to the rol name
          for(int i=0;i<list.size();i++){
            String role =(String) list.get(i);
            // A role containing "&" already names an environment and is kept. With defaultEnv
            // "Env_A", the role "SecAdmin" becomes "Env_A&SecAdmin".
            int indx = role.indexOf("&");  
            if(indx<0){
              user.removeRole(role);
              user.addRole(defaultEnv.concat("&").concat(role));
            }
          }
          // The user is the same object that was passed in, so the caller's object is modified in
          // place.
          obj = user;
        }
        return obj;
    }
    
  }

}

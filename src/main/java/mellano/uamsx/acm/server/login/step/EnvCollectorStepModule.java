/*
 * Login step that loads the user whose name an earlier step stored under "login.username" in
 * shared state. It turns that user's "env&role" role names into a pair of parallel arrays and
 * stores them under "login.envrole.arr" for later steps, then continues through the parent step.
 * init resolves the user manager, and createService returns the tracing variant, which logs entry
 * and exit at debug level.
 */
package mellano.uamsx.acm.server.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.log.UamsLog;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class EnvCollectorStepModule extends AbstractStepModule {
  public static final String PN_USER_MANAGER = "user.manager";
    /**
     * Public, static and non-final, so a change affects every instance and every later split.
     */
    public static char ENV_TO_ROLE_DELIMITER = '&';

    protected UamsObjectManager userManager = null;
    /**
     * This class never assigns it, so lookups pass null as the caller session unless a subclass
     * sets it.
     */
    protected Object m_session = null;
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
    super.init(ctx, props);
    String name = props.getString(PN_USER_MANAGER, null);
    if (name == null)
      throw new UamsConfigurationException("User manager service not configured : " + PN_USER_MANAGER);
    userManager = (UamsObjectManager)ctx.lookup(name);
    if (userManager == null)
      throw new UamsConfigurationException("User manager service " + name + " was not found.");
    }

  public void terminate() throws UamsOperationException {
    super.terminate();
      userManager = null;
    }



  protected UamsService createService() throws UamsOperationException {
      return new TraceEnvCollectorStep();
    }

    protected class EnvCollectorStep extends AbstractStep {
    public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
      String name = (String)getSharedState(ctx).get("login.username");
      UamsUser user = null;
      try {
        user = (UamsUser)userManager.getObject(m_session, name);
      } catch (UamsException e) {
        // A lookup failure is wrapped with code 800010 and logged. The response carries step
        // status 3, and the parent's login is not called.
        UamsException ue = new UamsException(800010, e);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, ue);
        return new SPResponse(setStatus(ctx, 3), ue);
      }
      // getUserEnvRoleArray needs a non-null user, because it calls getRoles on it directly.
      String[][] arr = getUserEnvRoleArray(user);
      getSharedState(ctx).put( "login.envrole.arr" , arr);
      return super.login(ctx, data);
    }

    protected String[][] getUserEnvRoleArray(UamsUser user) {
      Enumeration rolesEnum = user.getRoles();
          // collect two dimensional array of envs and roles
          // from role names like "envname & rolename"
      Set set = new TreeSet();
      while (rolesEnum.hasMoreElements()) {
        String combinedRoleName = (String)rolesEnum.nextElement();
        // Only the first '&' splits the name; any later '&' stays in the role part.
        int inx = combinedRoleName.indexOf(ENV_TO_ROLE_DELIMITER);
        if (inx == -1)
          continue; // skip role without "&" sign - it is not env&role format
        set.add(combinedRoleName);
        }
          // arr[0][j] holds environment names and arr[1][j] holds role names, paired by index. For
          // example, roles "prod&admin", "dev&user" and "guest" give arr[0] = {"dev","prod"} and
          // arr[1] = {"user","admin"}; "guest" is skipped. No trimming is done, so "env & role"
          // yields "env " and " role".
          String[][] arr = new String[2][set.size()];
          int j = 0;
          for (Iterator i = set.iterator(); i.hasNext();) {
            String combinedRoleName = (String) i.next();
            int inx = combinedRoleName.indexOf(ENV_TO_ROLE_DELIMITER);
            if (inx == -1) {
              arr[0][j] = "";
              arr[1][j] = "";
            } else {
              arr[0][j] = combinedRoleName.substring(0, inx); // before & - env name
              arr[1][j] = combinedRoleName.substring(inx + 1, combinedRoleName.length()); // after & - role name
            }
            j++;
          }
      return arr;
        }
      }
    /**
     * When debug logging is enabled, this wraps each call with entry and exit logs. isLoggable is
     * checked first, so the Hashtable is built only when needed. Null values are logged as the
     * string "null" because Hashtable rejects null values.
     */
    protected class TraceEnvCollectorStep extends EnvCollectorStep {
      protected String[][] getUserEnvRoleArray(UamsUser user) {
    if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
      Hashtable __p = new Hashtable();
      __p.put("user", user==null?"null":(Object)user);
      DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", __p );
    }

        String[][] returnObject = super.getUserEnvRoleArray(user);

    if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
      Hashtable __p = new Hashtable();
      __p.put("returnObject", returnObject==null?"null":(Object)returnObject);
        DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", __p );
      }
        return returnObject;
      }

      public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
    if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
      Hashtable __p = new Hashtable();
      __p.put("ctx", ctx==null?"null":(Object)ctx);
      __p.put("data", data==null?"null":(Object)data);
      DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", __p );
    }

        UamsLoginSPResponse returnObject = super.login(ctx, data);

    if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE) ) {
      Hashtable __p = new Hashtable();
      __p.put("returnObject", returnObject==null?"null":(Object)returnObject);
        DebugLog.log( UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", __p );
      }
        return returnObject;
      }
    }


  }

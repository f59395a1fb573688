/*
 * Login step that checks whether the logical environment the user selected, read from the input
 * data under SELECTED_USER_ENV_KEY, exists in the configured logical-environment manager. When no
 * environment is selected, it can substitute a configured default. init reads the manager and
 * three settings. login then resolves the name and looks it up, and it either continues to the
 * parent step, returns status 4 with an InvalidEnvReason, or returns status 3 for any other lookup
 * error. createService returns a tracing variant that logs entry and exit.
 */
package mellano.uamsx.acm.server.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLog;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.login.InvalidEnvReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

public class LEnvVerifierStepModule extends AbstractStepModule {
  public static final String PN_LENV_MANAGER = "lenv.manager";
    protected UamsObjectManager lenvManager = null;

    protected Object m_session = null;

    protected boolean failOnNoEnv;
    protected boolean useDefaultEnv;
    protected String defaultEnv;

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
    super.init(ctx, props);

    String name = props.getString(PN_LENV_MANAGER, null);
    if (name == null)
      throw new UamsConfigurationException("Logical environment manager service not configured : " + PN_LENV_MANAGER);
    lenvManager = (UamsObjectManager)ctx.lookup(name);
    if (lenvManager == null)
      throw new UamsConfigurationException("Logical environment manager service " + name + " was not found.");

    // By default a missing environment fails the login and the default is allowed. With no
    // "default.env" set, nothing is ever substituted.
    failOnNoEnv = props.getBoolean("failon.noenv", true);
    useDefaultEnv = props.getBoolean("use.default", true);
    defaultEnv = props.getString("default.env", null);
    }

  public void terminate() throws UamsOperationException {
    super.terminate();
      lenvManager = null;
    }



  protected UamsService createService() throws UamsOperationException {
    return new TraceLEnvVerifierStep();
    }

    protected class LEnvVerifierStep extends AbstractStep {
    public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
      // Without input data, the selected name is null.
      String envname = data.getIndata()==null ? null
          : (String)data.getIndata().get(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY);

      // The default applies only when nothing was selected. It is written back into the input data
      // so later steps see it; when there is no input data, it is used for this check only.
      if (envname==null && useDefaultEnv && defaultEnv!=null) {
        envname = defaultEnv;
        if (data.getIndata()!=null)
          data.getIndata().put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, envname);
      }
      try {
        // The result is discarded, since only existence matters. envname can still be null here,
        // and the manager then decides which catch branch runs.
        lenvManager.getObject(/*caller-session*/m_session, envname);
      } catch (UamsNotFoundException unf) {
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Invalid Logical Environment:"+envname);
        if (failOnNoEnv)
          return new SPResponse(setStatus(ctx, 4), new InvalidEnvReason(envname));
      } catch (UamsException e) {
        // Any other failure is wrapped with code 100002 and the operation name, logged as an
        // error, and returned with step status 3.
        String[] param = {"get logical environment"};
        UamsException ue = new UamsException(100002, param, e);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, ue);
        return new SPResponse(setStatus(ctx, 3), ue);
      }

      return super.login(ctx, data);
    }

  }
    /**
     * When debug logging is enabled, this logs the arguments and the returned response around the
     * parent's login.
     */
    protected class TraceLEnvVerifierStep extends LEnvVerifierStep {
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

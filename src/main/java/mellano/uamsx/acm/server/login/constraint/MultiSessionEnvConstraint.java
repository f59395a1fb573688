package mellano.uamsx.acm.server.login.constraint;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintViolationException;
import mellano.uamsimpl.server.sessionctrl.UamsInitializableSessionConstraint;
import mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModule;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Behavior for session constraint validity:
 *  1. Environment multi-session property is absent - do nothing
 *  2. Environment multi-session property is "true" - do nothing
 *  3. Env. multi-session is "false" or has other values
 *     Query session store for all sessions opened by current user
 *     and check if there are more than one session with current
 *     "Env" property value
 *
 */

public class MultiSessionEnvConstraint implements UamsInitializableSessionConstraint {
  protected int MAX_RETRIEVED_SESSIONS = 10000;
    public static final String PN_LE_MGR = "logic.env.manager";
  public static final String PN_ENV_MGR = "env.manager";

    protected UamsSessionStorageService sessStor = null;
  protected UamsObjectManager leManager = null;
  protected UamsObjectManager envManager = null;


    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        String sessStoreSvc = props.getString("storage.service.name", UamsSessionCtrlModule.DEFAULT_SESSION_PERMANENT_STORAGE_SERVICE);
    if(sessStoreSvc == null) {
      throw new UamsConfigurationException("not configured: storage.service.name");
    }

    sessStor = (UamsSessionStorageService)ctx.lookup(sessStoreSvc);
    if (sessStor == null) {
      throw new UamsOperationException("Not found: cSess. Store service " + sessStoreSvc);
    }
      String leManagerName = props.getString(PN_LE_MGR, null);
      if (leManagerName == null)
        throw new UamsConfigurationException("not configured: "+PN_LE_MGR);
      leManager = (UamsObjectManager) ctx.lookup(leManagerName);
      if (leManager == null)
        throw new UamsOperationException("LEManager not found: "+leManagerName);
      String envManagerName = props.getString(PN_ENV_MGR, null);
      if (envManagerName == null)
        throw new UamsConfigurationException("not configured: "+PN_ENV_MGR);
      envManager = (UamsObjectManager) ctx.lookup(envManagerName);
      if (envManager == null)
        throw new UamsOperationException("EnvManager is not found: "+envManagerName);
  }

  public boolean isApplicableOn(UamsSession session, UamsPropertiesReader props) throws UamsException {
    return true;
  }

  public void apply(UamsSession session, UamsPropertiesReader props) throws SessionConstraintViolationException, UamsException {
    // throws exception if not OK, returns otherwise.
        String lenvName = (String)session.getProperty("Env");

        if (lenvName==null)
          return;

        ACMLogicEnvironment le = (ACMLogicEnvironment)leManager.getObject(null, lenvName);
        String envName = le.getEnvironment();
        ACMEnvironment env = (ACMEnvironment)envManager.getObject(null, envName);

        String multi = (String)env.getProperty("MultiSession");
        if ("true".equalsIgnoreCase(multi) || multi==null)
          return;   // no checking - multi session environment or property is absent

        String uName = session.getUserName();
        String filter = "(uid = "+uName + ')';
        UamsEnumeration openSessions = sessStor.getObjects(null, filter, MAX_RETRIEVED_SESSIONS);
        // collect the user's sessions that still verify
        List list = new ArrayList();
        while(openSessions.hasMore()) {
          UamsSession sess = (UamsSession) openSessions.next();
          try {
            sess.verify();
            list.add(sess);
          }
          catch(Exception exx) {
      // ignore;
        }
        }

        if (list.size() == 1)
          return;     // this is the only session

        UamsSession tempSess = null;
        String tempLenvName = null; //lenvName of the session being checked
        String tempEnvName = null; //envName of the session being checked
        ACMLogicEnvironment tempLe = null;
        for (int i = 0; i < list.size(); i++) {
          tempSess = (UamsSession) list.get(i);
          if (!tempSess.getName().equals(session.getName())) { //ignore current session
            tempLenvName = (String) tempSess.getProperty("Env");
            if (lenvName.equals(tempLenvName)) //see if there are other sessions in the same env
              throw new SessionConstraintViolationException(getClass().getName(), null);
          }
        }
  }
}

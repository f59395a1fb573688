/*
 * Rejects a new session whose environment is time-restricted when the current local time falls
 * outside the session's working hours. init must run first: it resolves two object managers by
 * their configured names. apply then maps the session's "Env" value through the
 * logical-environment manager to a physical environment name. It loads that environment from the
 * environment manager and reads its "TimeRestricted" flag. Only when the flag is true does it
 * check the session's "WorkingHours" string against the current day, hour and minute using
 * TimePeriodsChecker, and it throws SessionConstraintViolationException on failure.
 */
package mellano.uamsx.acm.server.login.constraint;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintViolationException;
import mellano.uamsimpl.server.sessionctrl.UamsInitializableSessionConstraint;
import mellano.uamsimpl.shared.utils.timechk.TimePeriodsChecker;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import java.util.Calendar;

public class LoginTimeConstraint implements UamsInitializableSessionConstraint {
  public static final String PN_LE_MGR = "logic.env.manager";
  public static final String PN_ENV_MGR = "env.manager";
  protected UamsObjectManager leManager = null;
  protected UamsObjectManager envManager = null;
  /**
   * getChecker runs during field initialization, before the field initializers and constructor
   * body of any subclass. An override must therefore not depend on subclass state.
   */
  TimePeriodsChecker checker = getChecker();

  /**
   * Factory hook so a subclass can supply a different checker.
   */
  protected TimePeriodsChecker getChecker() { return new TimePeriodsChecker(); }

  /**
   * Both manager names are required. A missing name raises UamsConfigurationException, and a
   * failed lookup raises UamsOperationException.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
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

  /**
   * The constraint is offered for every session; apply decides whether anything is checked.
   */
  public boolean isApplicableOn(UamsSession session, UamsPropertiesReader props) throws UamsException {
    return true;
  }

  public void apply(UamsSession session, UamsPropertiesReader props) throws SessionConstraintViolationException, UamsException {
    // throws exception if not OK, returns otherwise.
    String lenvName = (String)session.getProperty("Env");
    // A session with no "Env" property is never restricted.
    if (lenvName==null)
      return;
    ACMLogicEnvironment le = (ACMLogicEnvironment)leManager.getObject(null, lenvName);
    String envName = le.getEnvironment();
    ACMEnvironment env = (ACMEnvironment)envManager.getObject(null, envName);
    // The flag defaults to "false" and is compared without regard to case, so "TRUE" also enables
    // the check.
    boolean timeRestricted = ((String)env.getProperty("TimeRestricted", "false")).equalsIgnoreCase("true");
    if (!timeRestricted)
      return;   // no checking, this is unrestricted environment

    String timeLimitStr = (String)session.getProperty("WorkingHours");
    // A restricted environment with no working hours on the session always fails.
    if (timeLimitStr==null) // time restricted environment should have TL
      throw new SessionConstraintViolationException(getClass().getName(), null);
    boolean isValidTime = false;
    // Calendar uses the default time zone. DAY_OF_WEEK runs from 1 (Sunday) to 7, and HOUR_OF_DAY
    // from 0 to 23, so Monday 14:05 is checked as (2, 14, 5).
    Calendar cal = Calendar.getInstance();
    isValidTime = checker.isAllowed(timeLimitStr, cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    if (!isValidTime)
      throw new SessionConstraintViolationException(getClass().getName(), null);
  }


}

/*
 * Wraps the policy-caching authorization service so that, when the indifferent.disabled property
 * is true, an allowed decision for any caller other than the string "UamsSystem" is replaced by a
 * read-only deny. The deny keeps the original access context, level, expiration and one-time flag.
 * init reads the flag once, after the parent's init. Each check then passes through
 * createDecisionAndLogCheckAccess, which either audits the untouched result or reports the
 * replacement as an access-deny event. createService hands out the tracing subclass, which logs
 * entry and exit around that call.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.sessionctrl.UamsSessionHelper;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class AuthzResultReplServiceModule extends PolicyCachingAuthzServiceModule
{
  public static final String PN_UAMS_AUTHZ_CLASS = "delegate.authz.service";
  public static final String PN_INDIFFERNENT_DISABLED = "indifferent.disabled";

  /**
   * Set only in init from PN_INDIFFERNENT_DISABLED, defaulting to false, so decisions pass through
   * unchanged unless that property is true; the inner service reads it on every check.
   */
  private boolean onlyDeny = false;

  protected UamsAuthorizationService m_delegator = null;


  public AuthzResultReplServiceModule()
  {
    super();
  }

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
          throws UamsOperationException
  {
    super.init(ctx, props);
    onlyDeny = props.getBoolean(PN_INDIFFERNENT_DISABLED, false);
  }

  public void terminate() throws UamsOperationException
  {
    super.terminate();
  }

  protected UamsService createService() throws UamsOperationException
  {
    return new TraceAuthzResultReplServiceImpl();
  }

  protected class AuthzResultReplServiceImpl
          extends PolicyCachingAuthzServiceModule.PolicyCachingAuthzServiceImpl
  {
    protected AuthzResultReplServiceImpl()
    {
      super();
    }

    /**
     * Overrides the parent's decision step and chooses between auditing and returning the given
     * result, or building and returning a new deny. For example, with onlyDeny true, decision 0
     * and a caller equal to "app", the deny branch is taken. With caller "UamsSystem", onlyDeny
     * false, or any non-zero decision, the original result is audited and returned as is.
     */
    protected UamsAuthorizationResult createDecisionAndLogCheckAccess(
            UamsAuthorizationContext authzCtx,
            UamsPolicy policy,
            UamsPolicyOperationalContext policyCtx,
            UamsAuthorizationResult authzRes)
            throws UamsException
    {
      boolean isSystemCaller = false;
      Object caller = authzCtx.getCaller();
      // A null caller counts as non-system; equals is called on the caller, so only a caller
      // object equal to the string "UamsSystem" is exempt from replacement.
      isSystemCaller = (caller != null)
              ? caller.equals("UamsSystem") : false;

      // an allowed result is turned into a deny when indifferent access is disabled
      if (authzRes.getDecision() == 0 &&
              onlyDeny && !isSystemCaller)
      {
        // A new result object is built rather than changing authzRes, and fields are copied one by
        // one; setAccessContext is called only when the original context is non-null.
        UamsAuthorizationResult denyResult
                = new UamsAuthorizationResultImpl(2);
        UamsAccessContext cont = authzRes.getAccessContext();
        if (cont != null)
          denyResult.setAccessContext(cont);
        denyResult.setAccessLevel(authzRes.getAccessLevel());
        denyResult.setExpiration(authzRes.getExpiration());
        if (authzRes.isOnetime())
          denyResult.setOneTime();
        denyResult.setReadOnly();

        // The replacement is reported through logIndifferentChanged instead of auditCheckAccess,
        // so the normal audit call is not made for this check.
        logIndifferentChanged(authzCtx, policy, policyCtx, denyResult);

        return denyResult;
      }

      auditCheckAccess(authzCtx, policy, policyCtx, authzRes);
      return authzRes;
    }

    /**
     * Returns without reporting when logService is unset. Otherwise it uses "N/A" for missing
     * values and takes the subject's string form as the ticket for looking up the client host. It
     * then reports an access-deny event with the action, the direction's hash code, the fired and
     * owner rules read from policyCtx, the policy name and the resource name.
     */
    private void logIndifferentChanged(UamsAuthorizationContext authzCtx,
            UamsPolicy policy, UamsPolicyOperationalContext policyCtx,
            UamsAuthorizationResult authzRes)
            throws UamsException
    {
      if (logService == null)
        return;

      String uid = "N/A";
      String ticket = authzCtx.getSubject() != null ? authzCtx.getSubject().toString() : "N/A";
      String policyName = policy == null ? "N/A" : policy.getName();
      String ownerRule = (String)policyCtx.getProperty("authz.owner.rule", "N/A");
      String firedRule = (String)policyCtx.getProperty("authz.fired.rule", "N/A");
      String action = authzCtx.getAction() == null ? "N/A" : authzCtx.getAction();
      String clientHost = UamsSessionHelper.getClientHost(ticket);

      logEvents.reportAUTHZ_ACCESS_DENY_IEvent(uid, ticket,
              "UAMS", action,
              authzCtx.getDirection().hashCode(), firedRule, ownerRule,
              policyName,
              authzCtx.getResource().getName(), clientHost, logService);
    }
  }

  /**
   * Adds debug logging of the arguments on entry and of the result on exit, building the parameter
   * tables only when debug logging is enabled; nulls are logged as the string "null" because
   * Hashtable rejects null values.
   */
  protected class TraceAuthzResultReplServiceImpl
          extends AuthzResultReplServiceImpl
  {
    protected TraceAuthzResultReplServiceImpl()
    {
      super();
    }

    protected UamsAuthorizationResult createDecisionAndLogCheckAccess(
            UamsAuthorizationContext authzCtx,
            UamsPolicy policy,
            UamsPolicyOperationalContext policyCtx,
            UamsAuthorizationResult authzRes)
            throws UamsException
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
              UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        params.put("authzCtx", (authzCtx == null)
                ? (Object)"null" : (Object)authzCtx);
        params.put("policy", (policy == null)
                ? (Object)"null" : (Object)policy);
        params.put("policyCtx", (policyCtx == null)
                ? (Object)"null" : (Object)policyCtx);
        params.put("authzRes", (authzRes == null)
                ? (Object)"null" : (Object)authzRes);
        DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
      }
      // The decision itself is left to the parent unchanged; this class only records the arguments
      // and the result.
      UamsAuthorizationResult returnObject = super.createDecisionAndLogCheckAccess(
              authzCtx, policy, policyCtx, authzRes);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
              UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        params.put("returnObject", (returnObject == null)
                ? (Object)"null" : (Object)returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
      }
      return returnObject;
    }

    private void logIndifferentChanged(UamsAuthorizationContext authzCtx,
            UamsPolicy policy, UamsPolicyOperationalContext policyCtx,
            UamsAuthorizationResult authzRes)
            throws UamsException
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
              UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        params.put("authzCtx", (authzCtx == null)
                ? (Object)"null" : (Object)authzCtx);
        params.put("policy", (policy == null)
                ? (Object)"null" : (Object)policy);
        params.put("policyCtx", (policyCtx == null)
                ? (Object)"null" : (Object)policyCtx);
        params.put("authzRes", (authzRes == null)
                ? (Object)"null" : (Object)authzRes);
        DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
      }
      super.logIndifferentChanged(authzCtx, policy, policyCtx, authzRes);
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,
              UamsLog.F_UAMS_LOGIN_SERVICE))
      {
        Hashtable params = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG,
                UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
      }
    }
  }
}

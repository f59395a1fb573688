/*
 * Plugs a UAMS-backed authorization provider for EJB resources into the WebLogic security
 * framework. init reads five service names from the module properties and looks each one up.
 * activate then resolves the object type ids for resources and policies, and terminate drops the
 * service references, so init must come before activate and both must come before any provider
 * call. createService hands out a logging subclass of the inner provider. That provider answers
 * access checks by finding a valid UAMS ticket among the subject's principals and asking the
 * authorization service. On deployment it writes each EJB's role list into a rule policy that is
 * bound to a stored resource object.
 */
package mellano.uamsimpl.server.ejb.wl9.providers.authorization;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.ejb.wl7.util.UamsEjbWL7ResourceSpec;
import mellano.uamsimpl.server.ejb.wl7.util.UamsWL7AccessContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.resource.UamsEjbResourceSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.Principal;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import weblogic.management.security.ProviderMBean;
import weblogic.security.service.ContextHandler;
import weblogic.security.spi.AccessDecision;
import weblogic.security.spi.ApplicationInfo;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.DeployHandleCreationException;
import weblogic.security.spi.DeployPolicyHandle;
import weblogic.security.spi.DeployableAuthorizationProviderV2;
import weblogic.security.spi.Direction;
import weblogic.security.spi.InvalidPrincipalException;
import weblogic.security.spi.Resource;
import weblogic.security.spi.ResourceCreationException;
import weblogic.security.spi.ResourceRemovalException;
import weblogic.security.spi.Result;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

/**
 * Offers implementation for WebLogic's authorization provider interface.
 * <p>
 * The implementation of authorization provider checks configured resource
 * protection based on the UAMS objects semantic and based on the principal's
 * valid ticket.
 * <p>
 * The security policy is stored in UAMS storage.
 */
public class UamsAuthorizationProviderModule extends UamsAbstractModule {
  /**
   * Property naming the UAMS authorization service.
   */
  public static final String PN_AUTHZ_SERVICE = "authz.service";

  /**
   * Property naming the UAMS ticket helper service.
   */
  public static final String PN_TICKET_HELPER = "ticket.helper";

  /**
   * Property naming the UAMS object factory service.
   */
  public static final String PN_OBJECT_FACTORY
      = "object.factory";

  /**
   * Property naming the UAMS object manager which stores WebLogic resources.
   */
  public static final String PN_RESOURCE_MANAGER
      = "resource.manager";

  /**
   * Property naming the UAMS object manager which stores security policies
   * for WebLogic resources.
   */
  public static final String PN_POLICY_MANAGER
      = "policy.manager";

  /**
   * Property which indicates whether existing policies are left untouched
   * on deployment.
   * <p>
   * The property value is boolean.
   */
  public static final String PN_IGNORE_EXISTING = "ignore.existing";

  /**
   * Policy decision point used for access checks and for building UAMS resources from WebLogic
   * resources; init sets it and terminate clears it.
   */
  protected UamsAuthorizationService authzService = null;

  /**
   * Decides whether a principal name is a valid UAMS ticket; getTicket depends on it to find the
   * caller's ticket.
   */
  protected UamsTicketHelper ticket_helper = null;

  /**
   * Builds new resource and policy objects during deployment, and supplies the type ids that
   * activate resolves.
   */
  protected UamsObjectFactory object_factory = null;

  /**
   * Store of resource objects; deployPolicy reads a resource here and then adds or updates it once
   * it is bound to a policy.
   */
  protected UamsObjectManager res_manager = null;

  /**
   * Store of rule policies keyed by policy name, read and written only by deployPolicy.
   */
  protected UamsObjectManager policy_manager = null;

  /**
   * Passed as the first argument to every call the provider makes on a UAMS service, factory or
   * store, including ticket checks, access checks and storage writes.
   */
  protected Object m_secret = null;

  /**
   * Factory type id for UamsResource; it stays -1 until activate resolves it, and deployPolicy
   * passes it to newObject.
   */
  protected int resourceType = -1;

  /**
   * Factory type id for UamsPolicy, resolved in activate in the same way as resourceType and used
   * when deployPolicy creates a new policy.
   */
  protected int policyType = -1;
  /**
   * When true, deployPolicy leaves an already stored policy, and the resource naming it,
   * untouched; init reads it from ignore.existing, with false as the default.
   */
  private boolean m_ignoreExisting = false;

  // --------------------------------
  // UamsAbstractModule
  // --------------------------------

  /**
   * Initializes module. The method is called before <code>activate()</code>
   * method. It set module parameters and looks up the configured services.
   *
   * @param ctx UAMS module management context
   * @param props properties which cope module parameters
   * @throws UamsOperationException operation failure of UAMS internals
   * @see mellano.uams.UamsService
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {

    // The superclass runs first. After that each of the five services is resolved in turn, and any
    // failure stops at once with UamsConfigurationException, leaving the services resolved earlier
    // in their fields.
    super.init(ctx, props);

    // A missing name and a name that looks up to null are separate failures with separate
    // messages, so the log tells a configuration gap from an unregistered service.
    String name = props.getString(PN_AUTHZ_SERVICE, null);

    if (name == null) {
      throw new UamsConfigurationException("Not configured: " + PN_AUTHZ_SERVICE);
    }

    // The lookup result is cast without a type check, so a name bound to another kind of service
    // fails with ClassCastException rather than with a configuration error.
    authzService = (UamsAuthorizationService)ctx.lookup(name);

    if (authzService == null) {
      throw new UamsConfigurationException("Service not found: " + name);
    }

    name = props.getString(PN_TICKET_HELPER, null);

    if (name == null) {
      throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);
    }

    ticket_helper = (UamsTicketHelper)ctx.lookup(name);

    if (ticket_helper == null) {
      throw new UamsConfigurationException("Service not found: " + name);
    }

    name = props.getString(PN_OBJECT_FACTORY, null);

    if (name == null) {
      throw new UamsConfigurationException("Not configured: " + PN_OBJECT_FACTORY);
    }

    object_factory = (UamsObjectFactory)ctx.lookup(name);

    if (object_factory == null) {
      throw new UamsConfigurationException("Service not found: " + name);
    }

    name = props.getString(PN_RESOURCE_MANAGER, null);

    if (name == null) {
      throw new UamsConfigurationException("Not configured: " + PN_RESOURCE_MANAGER);
    }

    // The ignore flag is optional and is read here, between the resource manager name check and
    // its lookup, so it is already set even if a later lookup fails.
    m_ignoreExisting = props.getBoolean(PN_IGNORE_EXISTING, false);

    res_manager = (UamsObjectManager)ctx.lookup(name);

    if (res_manager == null) {
      throw new UamsConfigurationException("Service not found: " + name);
    }

    name = props.getString(PN_POLICY_MANAGER, null);

    if (name == null) {
      throw new UamsConfigurationException("Not configured: " + PN_POLICY_MANAGER);
    }

    policy_manager = (UamsObjectManager)ctx.lookup(name);

    if (policy_manager == null) {
      throw new UamsConfigurationException("Service not found: " + name);
    }

  }

  /**
   * Activates module.
   * <p>
   * It gets object types registered to UAMS object factory.
   *
   * @throws UamsOperationException operation failure of UAMS internals
   * @see mellano.uams.obj.UamsResource
   */
  public void activate() throws UamsOperationException {

    super.activate();

    try {

      // Type ids are resolved by the fully qualified class names of UamsResource and UamsPolicy;
      // deployPolicy needs both before it can create objects.
      resourceType =
          object_factory.getTypeId(UamsResource.class.getName());

      policyType =
          object_factory.getTypeId(UamsPolicy.class.getName());

    }

    catch (UamsException exception) {
      // A UAMS failure while resolving either id is rethrown as UamsOperationException carrying
      // the module name, with the original as its cause; if the resource id fails, the policy id
      // is never looked up.
      throw new UamsOperationException(1400002, new String[]{getName()}, exception);
    }

  }

  /**
   * Terminates module. It frees resources and clears the state of module.
   *
   * @throws UamsOperationException operation failure of UAMS internals
   */
  public void terminate() throws UamsOperationException {

    super.terminate();

    // Only the service references are cleared; the type ids, m_secret and the ignore flag keep
    // their values until init and activate run again.
    authzService = null;

    object_factory = null;

    policy_manager = null;

    res_manager = null;

    ticket_helper = null;

  }

  protected UamsService createService() throws UamsOperationException {
    // The provider handed out is the logging subclass, so every overridden call and every access
    // decision obtained from it passes through the debug entry and exit records.
    return new TraceAuthorizationProviderImpl();
  }

  /**
   * WebLogic's implementation of autorization, policy deployment, and UAMS
   * service wrapper.
   * <p>
   * The implementation wraps UAMS authorization service to WebLogic Security
   * Service Provider Interface.
   *
   * @see weblogic.security.spi.Resource
   * @see mellano.uams.authz.pdp.UamsAuthorizationService
   */
  protected class AuthorizationProviderImpl
      implements
      DeployableAuthorizationProviderV2,
      VersionableApplicationProvider,
      AccessDecision, UamsService {

    // ----------------------------
    // DeployableAuthorizationProviderV2
    // ----------------------------

    public AccessDecision getAccessDecision() {
      // Returns the provider itself as the AccessDecision; for a TraceAuthorizationProviderImpl
      // this means access checks also go through its logging overrides.
      return this;
    }

    // ----------------------------
    // AccessDecision
    // ----------------------------

    public Result isAccessAllowed(Subject subject, Map roles,
                                  Resource resource, ContextHandler context, Direction direction)
        throws InvalidPrincipalException {

      // Only resources of type <ejb> are decided here, and ABSTAIN leaves every other type to the
      // other providers. The roles map and the direction argument are not consulted at any point.
      if (!resource.getType().equals("<ejb>")) {
        return Result.ABSTAIN;
      }
      // A subject with no principal that is a valid ticket is denied before UAMS is asked
      // anything.
      String ticket = getTicket(subject);

      if (ticket == null) {
        return Result.DENY;
      }

      try {

        UamsResource ures = authzService.newResourceInstance(m_secret,
            new UamsEjbWL7ResourceSpec(resource));
        UamsAccessContext access_ctx = new UamsWL7AccessContextImpl(context);
        // The check always uses the action invoke and UamsDirection.PRIOR, whatever direction
        // WebLogic passed in.
        UamsAuthorizationResult auth_result = authzService.checkAccess(
            new UamsAuthorizationContextImpl(
                m_secret,
                ures, "invoke",
                ticket,
                access_ctx, UamsDirection.PRIOR));
        // Maps the UAMS decision code: 0 gives ABSTAIN and 1 gives PERMIT, while any other value,
        // such as 2 or -1, gives DENY.
        switch (auth_result.getDecision()) {
          case 0:
            return Result.ABSTAIN;
          case 1:
            return Result.PERMIT;
          default:
            return Result.DENY;
        }
      } catch (UamsException exception) {
        // A UAMS error while building the resource or checking access is traced and then falls
        // through to DENY.
        traceException("Return Result.DENY as a result of UAMS error", exception);
      }

      return Result.DENY;
    }

    protected void traceException(String msg, UamsException exception) {
      // Writes an error entry only when toTrace is set; the message and the exception text are
      // joined with no separator.
      if (toTrace)
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, msg + exception);
    }

    public boolean isProtectedResource(Subject subject,
                                       Resource resource)
        throws InvalidPrincipalException {

      // Non-EJB resources are reported as unprotected, matching the type filter of the access
      // check.
      if (!resource.getType().equals("<ejb>")) {
        return false;
      }
      try {

        UamsResource ures = authzService.newResourceInstance(m_secret,
            new UamsEjbWL7ResourceSpec(resource));

        // Returns false only when UAMS answers that the resource is unprotected; after a UAMS
        // error the resource is traced and reported as protected.
        if (!authzService.isProtectedResource(m_secret, ures)) {
          return false;
        }
      } catch (UamsException exception) {
        traceException("Return true as a result of UAMS error", exception);
      }
      return true;
    }


    // ----------------------------
    // SecurityModule
    // ----------------------------

    public void initialize(ProviderMBean pbean, SecurityServices services) {

    }

    /**
     * No description is given; the logging subclass records this null return as the string null.
     */
    public String getDescription() {
      return null;
    }

    public void shutdown() {

    }

    // ----------------------------
    // implementation
    // ----------------------------

    /**
     * Returns the first principal name of the subject which is a valid UAMS
     * ticket, or <code>null</code> if there is none.
     */
    protected String getTicket(Subject subject) {

      // Principals are tried in the subject's iteration order and the first valid ticket wins;
      // with no principals, or none valid, the result is null and the access check denies.
      Iterator iter = subject.getPrincipals().iterator();

      while (iter.hasNext()) {

        Principal pr = (Principal)iter.next();
        String ticket = pr.getName();

        try {
          // A principal whose validity check throws is skipped like an invalid one, so one failing
          // check doesn't stop the search through the remaining principals.
          if (!ticket_helper.isValid(m_secret, ticket)) {
            continue;
          }
        } catch (UamsException exception) {
          traceException("Ignore UAMS error", exception);
          continue;
        }

        return ticket;

      }

      return null;

    }

    // ---------------------------------
    // Policy deployment
    // ---------------------------------

    public DeployPolicyHandle startDeployPolicies(ApplicationInfo applInfo)
        throws DeployHandleCreationException {
      // No handle is created; deployPolicy never reads its handle argument, so the null handle is
      // harmless for the deployment calls that follow.
      return null;
    }

    public void deployPolicy(DeployPolicyHandle deployHandle,
                             Resource resource, String[] roles)
        throws ResourceCreationException {

      // Non-EJB resources are skipped on deployment, matching the type filter used by the access
      // check.
      if (!resource.getType().equals("<ejb>")) {
        return;
      }
      Boolean isReadOnly = null;
      // Declared outside the try so the duplication warning can name the policy; it stays null if
      // the duplicate arose before a name was chosen.
      String policyname = null;
      try {

        UamsEjbResourceSpec resspec = null;
        boolean notFound = false;

        try {
          // If the WebLogic resource can't be turned into a spec, this resource's policy is
          // skipped with a trace instead of failing the whole deployment.
          resspec = new UamsEjbWL7ResourceSpec(resource);
        } catch (UamsVerificationException exception) {
          traceException("Policy for resource " + resource + " is not deployed"
              + " as a result of UAMS error", exception);
          return;
        }
        // A fresh resource object is built from the spec with no explicit name; the name it
        // reports is then used to look up a stored resource with the same identity.
        UamsResource res = (UamsResource)object_factory.newObject(m_secret,
            null, resspec, resourceType);

        try {
          // A stored resource replaces the fresh object, so its existing policy binding is kept.
          // If none is found, the fresh object stays and notFound makes the last step add it
          // instead of updating it.
          res = (UamsResource)res_manager.getObject(m_secret,
              res.getName());
        } catch (UamsNotFoundException exception) {
          traceException("Resource not found " + res.getName(), exception);
          notFound = true;
        }

        // An existing binding is reused; otherwise the name is built from the word policy, the
        // spec delimiter and the resource name, so a delimiter "." and name "app.Bean" give
        // "policy.app.Bean".
        policyname = res.getPolicy();

        if (policyname == null) {
          policyname = "policy" + resspec.getDelim() + res.getName();
          res.setPolicy(policyname);
        }

        UamsRulePolicy policy = null;

        try {
          // A missing policy is only traced and leaves policy null, which the next steps turn into
          // a new policy.
          policy = (UamsRulePolicy)policy_manager.getObject(m_secret,
              policyname);
        } catch (UamsNotFoundException exception) {
          traceException("Ignore UAMS error when getting policy ", exception);
        }
        // With ignore.existing set, a policy already stored ends deployment here, before the
        // resource is written, so neither store changes.
        if (policy != null && m_ignoreExisting) return;

        boolean newPolicy = policy == null;
        if (newPolicy) {
          // The new policy gets the chosen name and no spec, and the type id that activate
          // resolved.
          policy =
              (UamsRulePolicy)object_factory.newObject(m_secret,
                  policyname, null, policyType);
        }

        // bind resource to policy
        res.setPolicy(policyname);

        // Only a policy not stored yet is added; a stored one gets the role rule below.
        if (newPolicy) {
          // The new policy is first added without a role rule; unless generation is disabled,
          // setObject below stores it again with the rule in place.
          policy_manager.addObject(m_secret, policy);
        }

        // setting up roles
        isReadOnly = (Boolean)policy.getProperty("providerGenerationDisabled");

        // A providerGenerationDisabled property holding Boolean TRUE keeps the stored rules as
        // they are, while an absent or FALSE value lets the descriptor roles be rewritten. A value
        // of another type fails the cast with ClassCastException.
        if (isReadOnly == null || !isReadOnly) {

          // All roles from the deployment descriptor go into one rule; an empty roles array yields
          // a rule with no roles.
          UamsRoleRule rule =
              new UamsRoleRule("WeblogicRoleList",
                  "Weblogic deployment descriptor access roles.");

          for (int j = 0; j < roles.length; ++j) {
            rule.addRole(roles[j]);
          }

          // remove the rule and re-add
          try {
            // Any matching stored rule is removed before the new one is added, so redeploying
            // replaces the role list instead of adding another; not found, as for a new policy, is
            // ignored.
            policy.removeRule(rule);
          } catch (UamsNotFoundException exception) {
            traceException("Ignore UAMS error when deploing policy ", exception);
          }

          policy.addRule(rule);

          // Stores the policy with its new rule; for a policy added just above, this second write
          // is the one that carries the rule.
          policy_manager.setObject(m_secret, policy);

        }

        // The resource is written last, after the policy it names exists: it is added if no stored
        // copy was found and updated otherwise.
        if (notFound) {
          res_manager.addObject(m_secret, res);
        } else {
          res_manager.setObject(m_secret, res);
        }
      } catch (UamsDuplicationException exception) {
        // Caught before the general UamsException, so a duplicate add only logs a warning naming
        // the policy and the deployment continues.
        DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "UamsDuplicationException for resource/policy ignored. Policy name " + policyname + " " + exception);
      } catch (UamsException exception) {
        // Any other UAMS failure is logged and rethrown as ResourceCreationException with the UAMS
        // message and cause, which fails the deployment of this resource.
        ResourceCreationException ex = new ResourceCreationException(exception.getMessage(), exception);
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, ex);
        throw ex;
      }
    }

    /**
     * Unchecked and excluded policies are accepted without storing anything, so such resources get
     * no UAMS policy from deployment.
     */
    public void deployUncheckedPolicy(DeployPolicyHandle deployHandle,
                                      Resource resource)
        throws ResourceCreationException {
    }

    public void deployExcludedPolicy(DeployPolicyHandle deployHandle,
                                     Resource resource)
        throws ResourceCreationException {
    }

    /**
     * Ending deployment, undeploying and deleting application policies change nothing in UAMS
     * storage; this provider removes no stored resource or policy.
     */
    public void endDeployPolicies(DeployPolicyHandle deployHandle)
        throws ResourceCreationException {

    }

    public void undeployAllPolicies(DeployPolicyHandle deployHandle)
        throws ResourceRemovalException {

    }

    public void deleteApplicationPolicies(ApplicationInfo applInfo)
        throws ResourceRemovalException {

    }

    // ---------------------------------
    // VersionableApplicationProvider
    // ---------------------------------

    /**
     * Does nothing.
     */
    public void createApplicationVersion(String applicationName,
                                         String versionId)
        throws ApplicationVersionCreationException {
    }

    /**
     * Does nothing.
     */
    public void deleteApplicationVersion(String versionId)
        throws ApplicationVersionRemovalException {

    }

    /**
     * Does nothing.
     */
    public void deleteApplication(String applicationName)
        throws ApplicationRemovalException {

    }

  }

  /**
   * Adds debug entry and exit records around the provider methods and hands each call to the
   * parent. A record is built only when debug logging is enabled for the authorization facility.
   * An exception from the parent skips the exit record. The three VersionableApplicationProvider
   * methods are inherited without logging.
   */
  protected class TraceAuthorizationProviderImpl extends AuthorizationProviderImpl {

    protected TraceAuthorizationProviderImpl() {
      super();
    }

    public void shutdown() {
      // Entry and exit records for shutdown carry an empty parameter table, as the parent method
      // does nothing.
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      super.shutdown();

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }

    public void initialize(ProviderMBean pbean, SecurityServices services) {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        // Null arguments are logged as the string null, because a Hashtable rejects null values.
        param.put("providerMBean", pbean == null ? "null" : pbean);
        param.put("securityServices", services == null ? "null" : services);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      super.initialize(pbean, services);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }

    public String getDescription() {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      String returnObject = super.getDescription();

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("returnObject", returnObject == null ? "null" : returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }

      return returnObject;
    }

    public AccessDecision getAccessDecision() {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      // Because getAccessDecision returns this, the object logged and returned is this logging
      // instance.
      AccessDecision returnObject = super.getAccessDecision();

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("returnObject", returnObject == null ? "null" : returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }

      return returnObject;
    }

    public Result isAccessAllowed(Subject subject,
                                  Map roles,
                                  Resource resource,
                                  ContextHandler context,
                                  Direction direction)
        throws InvalidPrincipalException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        // Parameters are logged by position as param0 to param4, unlike the named keys used by the
        // other overrides.
        param.put("param0", subject == null ? "null" : subject);
        param.put("param1", roles == null ? "null" : roles);
        param.put("param2", resource == null ? "null" : resource);
        param.put("param3", context == null ? "null" : context);
        param.put("param4", direction == null ? "null" : direction);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      Result returnObject = super.isAccessAllowed(subject, roles, resource, context, direction);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("returnObject", returnObject == null ? "null" : returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }

      return returnObject;
    }

    /**
     * Wraps traceException, so each traced UAMS error yields a debug entry with the message and
     * exception, then the parent's error entry when toTrace is set, then a debug exit.
     */
    protected void traceException(String message, UamsException exception) {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("message", message == null ? "null" : message);
        param.put("exception", exception == null ? "null" : exception);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      super.traceException(message, exception);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }

    public boolean isProtectedResource(Subject subject, Resource resource)
        throws InvalidPrincipalException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("subject", subject == null ? "null" : subject);
        param.put("resource", resource == null ? "null" : resource);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      boolean returnObject = super.isProtectedResource(subject, resource);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        // The primitive result is boxed so the table can hold it.
        param.put("returnObject", new Boolean(returnObject));
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }

      return returnObject;
    }

    protected String getTicket(Subject subject) {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("subject", subject == null ? "null" : subject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      String returnObject = super.getTicket(subject);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        // the ticket is a credential and is not written to the log
        param.put("returnObject", returnObject == null ? "null" : "***");
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }

      return returnObject;
    }

    public DeployPolicyHandle startDeployPolicies(ApplicationInfo applInfo)
        throws DeployHandleCreationException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("applInfo", applInfo == null ? "null" : applInfo);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      // The parent's null handle is recorded as the string null.
      DeployPolicyHandle returnObject = super.startDeployPolicies(applInfo);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("returnObject", returnObject == null ? "null" : returnObject);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }

      return returnObject;
    }

    public void deployPolicy(DeployPolicyHandle handle, Resource resource, String[] roles)
        throws ResourceCreationException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("handle", handle == null ? "null" : handle);
        param.put("resource", resource == null ? "null" : resource);
        // The roles array goes into the table as the array object, so its text form is the array's
        // type and hash rather than the role names.
        param.put("roles", roles == null ? "null" : roles);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      super.deployPolicy(handle, resource, roles);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }

    public void deployUncheckedPolicy(DeployPolicyHandle handle, Resource resource)
        throws ResourceCreationException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("handle", handle == null ? "null" : handle);
        param.put("resource", resource == null ? "null" : resource);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      // The parent stores nothing here, so the log records are the only trace of the call.
      super.deployUncheckedPolicy(handle, resource);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }

    public void deployExcludedPolicy(DeployPolicyHandle handle, Resource resource)
        throws ResourceCreationException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("handle", handle == null ? "null" : handle);
        param.put("resource", resource == null ? "null" : resource);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      super.deployExcludedPolicy(handle, resource);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }

    public void endDeployPolicies(DeployPolicyHandle handle)
        throws ResourceCreationException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("handle", handle == null ? "null" : handle);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      // Only the log records come from this call; the parent ends deployment without any storage
      // work.
      super.endDeployPolicies(handle);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }

    public void undeployAllPolicies(DeployPolicyHandle handle)
        throws ResourceRemovalException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("handle", handle == null ? "null" : handle);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      // The parent removes nothing, so after undeployment the stored resources and policies stay
      // as they were.
      super.undeployAllPolicies(handle);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }

    public void deleteApplicationPolicies(ApplicationInfo applInfo)
        throws ResourceRemovalException {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        param.put("applInfo", applInfo == null ? "null" : applInfo);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", param);
      }

      // Logs around an empty parent method; no policies are deleted from UAMS storage.
      super.deleteApplicationPolicies(applInfo);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE)) {
        Hashtable param = new Hashtable();
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", param);
      }
    }
  }

}

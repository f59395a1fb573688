/*
 * Decides whether a caller may reach a resource. A module resolves its collaborating services by
 * configured name in init, caches the resource type id in activate, and hands out a tracing
 * authorization service. A check first maps the requested resource to the nearest stored one up
 * its parent chain, then validates the subject ticket. It then finds the nearest policy along the
 * same chain and lets that policy decide, using a fresh operational context that exposes the
 * module's services and a per-check property map. Each outcome passes through auditCheckAccess,
 * which writes a trace entry when debug logging is on and an audit event when a log service is
 * configured.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.obj.UamsResource;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uamsimpl.server.sessionctrl.UamsSessionHelper;
import mellano.uamsimpl.shared.authz.policy.UamsExtendedPolicyContext;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * Lifecycle is init, then activate, then terminate. The service from createService and every
 * policy context it builds read the fields below at call time, and those fields start null, so a
 * check made before init completes finds null services.
 */
public class PolicyAuthorizationServiceModule extends UamsAbstractModule
{
   /**
    * Resource Manager Service Property Name
    */
   public static final String PN_RES_MANAGER = "res.manager";

   /**
    * Policy Manager Service Property Name
    */
   public static final String PN_POLICY_MANAGER = "policy.manager";

   /**
    * Role Hierarchy Service Property Name
    */
   public static final String PN_ROLE_HIERARCHY = "role.hierarchy";

   /**
    * Object Factory Service Property Name
    */
   public static final String PN_OBJECT_FACTORY = "object.factory";

   /**
    * Resource Factory Service Property Name
    */
   public static final String PN_RESOURCE_FACTORY = "res.factory";

   /**
    * User Manager Service Property Name
    */
   public static final String PN_USER_MANAGER = "user.manager";

   /**
    * Role Manager Service Property Name
    */
   public static final String PN_ROLE_MANAGER = "role.manager";

   /**
    * Namespace Manager Service Property Name
    */
   public static final String PN_NAMESPACE_MANAGER = "namespace.manager";

   /**
    * Object Name Helper Service Property Name
    */
   public static final String PN_OBJECT_NAME_HELPER = "object.name.helper";

   /**
    * Ticket Helper Service Property Name
    */
   public static final String PN_TICKET_HELPER = "ticket.helper";

   /**
    * Ticket Attribue Helper Service Property Name
    */
   public static final String PN_TICKET_ATTR_HELPER = "ticket.attr.helper";

   /**
    * Log Service Property Name
    */
   public static final String PN_LOG_SERVICE = "log.service";

   /**
    * Data Manager Service Property Name
    */
   public static final String PN_DATA_MANAGER = "data.manager";

   /**
    * Session Control Service
    */
   public static final String PN_SESS_CRTL = "session.ctrl.service";

   /**
    * Event bundle that formats audit events; it is loaded at the end of init whether or not a log
    * service is configured.
    */
   protected UamsEvents logEvents = null;
   /**
    * Optional service. It stays null when log.service is absent or its lookup returns nothing, and
    * auditCheckAccess then writes no audit event.
    */
   protected UamsLogService logService = null;
   /**
    * Maps a requested resource to its stored counterpart by name and supplies the stored copies
    * whose parent chains the searches walk.
    */
   protected UamsObjectManager res_manager = null;
   /**
    * Resolves the policy name stored on a resource into the policy object that makes the decision.
    */
   protected UamsObjectManager policy_manager = null;
   /**
    * This manager, the role and namespace managers, the role hierarchy, the name helper, the
    * ticket attribute helper, the data manager and the session service are not used by the check
    * logic. They reach policies only through the operational context getters.
    */
   protected UamsObjectManager user_manager = null;
   protected UamsObjectManager role_manager = null;
   protected UamsObjectManager namespace_manager = null;
   protected UamsRoleHierarchyService role_hier = null;
   protected UamsObjectFactory object_factory = null;
   protected UamsSessionCtrlService sessionService = null;
   /**
    * Builds new resources in newResourceInstance. object_factory, by contrast, only supplies the
    * resource type id and is exposed to policies.
    */
   protected UamsObjectFactory res_factory = null;
   protected UamsObjectNameHelper object_name_helper = null;
   /**
    * Validates subject tickets and maps them to principal names, both for the decision and for the
    * audit record.
    */
   protected UamsTicketHelper ticket_helper = null;
   protected UamsTicketAttrHelper ticket_attr_helper = null;
   protected UamsDataManager data_manager = null;
   /**
    * Holds -1 until activate asks object_factory for the type id of UamsResource.
    * newResourceInstance passes this value to res_factory, so a creation before activate passes
    * -1.
    */
   protected int resourceType = -1;

   /**
    * Initializes the module instance (context) from the specified
    * configuration properties.
    *
    * @param ctx                   The instance management context
    * @param props                 The configuration properties
    * @exception UamsOperationException
    *                Thrown when an error occurs during module instance
    *                initialization
    */
   public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
         throws UamsOperationException
   {
      // Base initialization runs first so the management context and properties are in place
      // before any lookup.
      super.init(ctx, props);

      // Each required service follows the same two steps. The service name is read from props,
      // failing with a configuration error that names the property when it is absent. The name is
      // then looked up in ctx, failing with an error that names the service when the lookup
      // returns null. Example: with res.manager set to resMgr and nothing registered under resMgr,
      // init stops with "Service resMgr was not found." and no later service is resolved.
      String name;
      name = props.getString(PN_RES_MANAGER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service res.manager was not configured.");
      }
      // The cast throws ClassCastException if the registered service is of another type; that case
      // is not turned into a configuration error.
      res_manager = (UamsObjectManager)ctx.lookup(name);
      if (res_manager == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_OBJECT_FACTORY, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service object.factory was not configured.");
      }
      object_factory = (UamsObjectFactory)ctx.lookup(name);
      if (object_factory == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_RESOURCE_FACTORY, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service " + PN_RESOURCE_FACTORY + " was not configured.");
      }
      res_factory = (UamsObjectFactory)ctx.lookup(name);
      if (res_factory == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_ROLE_HIERARCHY, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service role.hierarchy was not configured.");
      }
      role_hier = (UamsRoleHierarchyService)ctx.lookup(name);
      if (role_hier == null)
      {
         throw new UamsConfigurationException(
               "Service " + name + " was not found.");
      }
      // The session control service is only handed to policies through getSessionService on the
      // context.
      name = props.getString(PN_SESS_CRTL, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service " + PN_SESS_CRTL + " was not configured.");
      }
      sessionService = (UamsSessionCtrlService)ctx.lookup(name);
      if (sessionService == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_POLICY_MANAGER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service policy.manager was not configured.");
      }
      policy_manager = (UamsObjectManager)ctx.lookup(name);
      if (policy_manager == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_NAMESPACE_MANAGER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service namespace.manager was not configured.");
      }
      namespace_manager = (UamsObjectManager)ctx.lookup(name);
      if (namespace_manager == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_USER_MANAGER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service user.manager was not configured.");
      }
      user_manager = (UamsObjectManager)ctx.lookup(name);
      if (user_manager == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_ROLE_MANAGER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service role.manager was not configured.");
      }
      role_manager = (UamsObjectManager)ctx.lookup(name);
      if (role_manager == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_DATA_MANAGER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service data.manager was not configured.");
      }
      data_manager = (UamsDataManager)ctx.lookup(name);
      if (data_manager == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_OBJECT_NAME_HELPER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service object.name.helper was not configured.");
      }
      object_name_helper = (UamsObjectNameHelper)ctx.lookup(name);
      if (object_name_helper == null)
      {
         throw new UamsConfigurationException(
               "Service " + name + " was not found.");
      }
      name = props.getString(PN_TICKET_HELPER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
               "Service ticket.helper was not configured.");
      }
      ticket_helper = (UamsTicketHelper)ctx.lookup(name);
      if (ticket_helper == null)
      {
         throw new UamsConfigurationException("Service "
               + name + " was not found.");
      }
      name = props.getString(PN_TICKET_ATTR_HELPER, null);
      if (name == null)
      {
         throw new UamsConfigurationException(
            "Service ticket.attr.helper was not configured.");
      }
      ticket_attr_helper = (UamsTicketAttrHelper)ctx.lookup(name);
      if (ticket_attr_helper == null)
      {
         throw new UamsConfigurationException("Service "
            + name + " was not found.");
      }
      /*
       * log service is optional
       */
      String tmp_serviceName = props.getString(PN_LOG_SERVICE, null);
      // No missing-service error is raised for this one. The lookup result is stored without a
      // null check, so an unregistered name leaves logService null, just as a missing property
      // does.
      if (tmp_serviceName != null)
         logService = (UamsLogService)ctx.lookup(tmp_serviceName);
      // Keyed by the UamsEvents class name and cast to UamsEvents; the audit switch calls its
      // report methods.
      logEvents = (UamsEvents) UamsLogEventBundle.getBundle(
         UamsEvents.class.getName());
   }

   /**
    * Activates the module instance context and prepares it for operations
    *
    * @exception UamsOperationException
    *                Thrown when an error occurs during module instance
    *                active state transition
    */
   public void activate() throws UamsOperationException
   {
      super.activate();
      try
      {
         // Cached here for newResourceInstance; if activate never runs, it stays -1.
         resourceType = object_factory
               .getTypeId(UamsResource.class.getName());
      }
      catch (UamsOperationException e)
      {
         // Operation exceptions pass through unchanged so their own code is kept.
         throw e;
      }
      catch (UamsException e)
      {
         // Any other UamsException is wrapped under code 400002 with the original as cause, logged
         // as an error, and rethrown. Callers of activate therefore see only
         // UamsOperationException, and by then super.activate has already run.
         UamsOperationException oe = new UamsOperationException(400002, e);
         DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, oe);
         throw oe;
      }
   }

   /**
    * Terminates the module instance (context) de-activating and cleaning all
    * internal state
    *
    * @exception UamsOperationException
    *                Thrown when an error occurs during module instance
    *                shutdown
    */
   public void terminate() throws UamsOperationException
   {
      // Contexts and services obtained earlier read these fields at call time, so using them after
      // terminate meets null references.
      super.terminate();
      logService = null;
      logEvents = null;
      res_manager = null;
      object_factory = null;
      role_hier = null;
      policy_manager = null;
      user_manager = null;
      namespace_manager = null;
      role_manager = null;
      data_manager = null;
      object_name_helper = null;
      ticket_helper = null;
      ticket_attr_helper = null;
   }

   /**
    * Create a policy operational context for policy authorization check.
    *
    * @return  operational context
    */
   protected UamsPolicyOperationalContext createPolicyOperationalContext()
   {
      // Builds a context with no storage resource. checkAccess does not use this method; it calls
      // the constructor that carries the resolved resource.
      return new PolicyOperationalContextImpl();
   }

   /**
    * Inner, non-static class, so every service getter returns the enclosing module's field as it
    * is at call time rather than a value captured at construction. Only the property map and the
    * storage resource belong to each instance.
    */
   protected class PolicyOperationalContextImpl
         implements UamsExtendedPolicyContext
   {
      /**
       * Per-context map, created empty, that carries values such as authz.fired.rule and
       * subject.fullname from the decision steps to the audit step. setProperties may replace it
       * with null, and the accessors below tolerate that.
       */
      protected UamsProperties m_properties = new UamsProperties();
      /**
       * The stored resource found by getProtectedResource. It is null when built with the
       * no-argument constructor or when no stored resource was found.
       */
      protected UamsResource m_resource = null;

      public PolicyOperationalContextImpl()
      {
      }

      public PolicyOperationalContextImpl(UamsResource resource)
      {
         m_resource = resource;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsResource getStorageResource()
      {
         return m_resource;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsRoleHierarchyService getRoleHierarchyService()
      {
         return role_hier;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsObjectManager getRoleManagerService()
      {
         return role_manager;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsObjectManager getUserManagerService()
      {
         return user_manager;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsObjectManager getNamespaceManagerService()
      {
         return namespace_manager;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsObjectManager getResourceManagerService()
      {
         return res_manager;
      }

     /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsObjectManager getPolicyManagerService()
      {
         return policy_manager;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsObjectFactory getObjectFactoryService()
      {
         return object_factory;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsObjectNameHelper getUamsObjectNameHelper()
      {
         return object_name_helper;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsDataManager getUamsDataManager()
      {
         return data_manager;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsTicketHelper getUamsTicketHelper()
      {
         return ticket_helper;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsTicketAttrHelper getUamsTicketAttrHelper()
      {
         return ticket_attr_helper;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsProperties getProperties()
      {
         return m_properties;
      }

      /**
       * {@inheritDoc}
       * @param props  {@inheritDoc}
       */
      public void setProperties(UamsProperties props)
      {
         m_properties = props;
      }

      /**
       * {@inheritDoc}
       * @param key  {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public Object getProperty(String key)
      {
         // A null map, possible after setProperties(null), reads as an absent key.
         return (m_properties != null) ? m_properties.get(key) : null;
      }

      /**
       * {@inheritDoc}
       * @param key           {@inheritDoc}
       * @param defaultValue  {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public Object getProperty(String key, Object defaultValue)
      {
         // Any null from getProperty, whether from a missing key or a null map, yields
         // defaultValue. Example: getProperty("authz.fired.rule", "N/A") gives "N/A" when no rule
         // was recorded.
         Object value = getProperty(key);
         return value != null ? value : defaultValue;
      }

      public boolean setProperty(String key, Object val)
      {
         // Recreates the map if setProperties left it null, so setting always stores the value and
         // returns true.
         if (m_properties == null)
         {
            m_properties = new UamsProperties();
         }
         m_properties.put(key, val);
         return true;
      }

      /**
       * {@inheritDoc}
       * @param key  {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public Object removeProperty(String key)
      {
         if (m_properties == null)
         {
            return null;
         }
         return m_properties.remove(key);
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public UamsSessionCtrlService getSessionService()
      {
         return sessionService;
      }

      /**
       * {@inheritDoc}
       * @return  {@inheritDoc}
       */
      public boolean isInAuthzTrace()
      {
         // Returns true unconditionally for every context built by this module.
         return true;
      }

      public String toString()
      {
         // Renders only the property map, or an empty string when the map is null; the resource
         // and services are not included.
         String retVal = "";

         if (m_properties != null)
         {
            retVal = m_properties.toString();
         }
         return retVal;
      }
   }

   /**
    *
    * Service instantiation method.
    * @return a new instance of the service
    * @throws UamsOperationException thrown when failed to create an instance
    */
   protected UamsService createService() throws UamsOperationException
   {
         // Returns the tracing subclass, so checks always run through its overrides. Those
         // overrides add debug entries around the base logic and otherwise behave as the base
         // class.
         return new TracePolicyAuthorizationServiceImpl();
   }

   /**
    * Core decision logic. Its steps are protected methods, and calls between them dispatch to the
    * overrides, so a checkAccess on the tracing instance traces each step it reaches.
    */
   protected class PolicyAuthorizationServiceImpl
         implements UamsAuthorizationService
   {
      /**
       * Maximum length of the fired rule text in audit events. Used to
       * shorten the messages.
       */
      private static final int AUTHZ_FIRED_RULE_COLUMN_LENGTH = 240;

      /**
       *
       * Check if user has access to a specified resource.
       * @param authzCtx Authorization context to check permissions on.
       * @return an authorization result instance
       * @throws UamsSecurityException thrown when access is denied
       * @throws UamsException thrown when failed to verify access to resource
       */
      public UamsAuthorizationResult checkAccess(UamsAuthorizationContext authzCtx)
            throws UamsSecurityException, UamsException
      {
         UamsAuthorizationResult result = null;
         UamsPolicy policy = null;
         // Resolved once, with getCaller serving as the session for every store lookup. The result
         // becomes the context's storage resource and is passed on, so getAuthorizationResult does
         // not resolve it again.
         UamsResource inner_res = getProtectedResource(authzCtx.getCaller(),
               authzCtx.getResource());
         // A fresh context per call keeps properties written during one check out of any other.
         UamsPolicyOperationalContext policyCtx =
               new PolicyOperationalContextImpl(inner_res);
         result = getAuthorizationResult(authzCtx, policyCtx, inner_res);
         // The request's access context is used only when the returned result left it empty.
         if (result.getAccessContext() == null)
         {
            result.setAccessContext(authzCtx.getAccessContext());
         }
         // make sure the authorization result is valid
         if (result.getDecision() == 1)
         {
            // For decision 1, the code the audit step reports as a grant, an access level of 0 is
            // raised to 1 so a grant always carries a non-zero level. Any other level is kept.
            if (result.getAccessLevel() == 0)
            {
               result.setAccessLevel(1);
            }
         }
         else
         {
            // Every other decision, including 0 and 2, is forced to access level 0. Example: a
            // denial returned with level 5 leaves here with level 0.
            result.setAccessLevel(0);
         }
         
         // authorization result is read-only by definition
         result.setReadOnly();

         return result;
      }

      /**
       * Steps run in a fixed order and the first one that fails decides. A missing subject, an
       * unsupported subject type or an invalid ticket yields code 2 before any policy lookup. Then
       * a missing stored resource or a missing policy yields code 0. Only after that does the
       * policy itself decide. Every branch returns through createDecisionAndLogCheckAccess, so
       * each outcome is audited.
       */
      protected UamsAuthorizationResult getAuthorizationResult(
            UamsAuthorizationContext authzCtx,
            UamsPolicyOperationalContext policyCtx,
            UamsResource inner_res) throws UamsSecurityException, UamsException
      {
         Object subject = authzCtx.getSubject();
         if (subject == null)
         {
            // The fired-rule text is the only record of why this denial happened; the audit step
            // reads it back from policyCtx.
            policyCtx.setProperty("authz.fired.rule",
               "Authorization Null Subject");
            return createDecisionAndLogCheckAccess(authzCtx, null, policyCtx,
               new UamsAuthorizationResultImpl(2));
         }
         String ticket = null;
         // A String subject is the ticket itself, and a UamsSession contributes its name as the
         // ticket. Any other type leaves ticket null and is denied below.
         if (subject instanceof String)
         {
            ticket = (String)subject;
         }
         else
         if (subject instanceof UamsSession)
         {
            ticket = ((UamsSession)subject).getName();
         }
         // A UamsSession whose name is null also ends here, with its class name in the fired rule.
         if (ticket == null)
         {
            policyCtx.setProperty("authz.fired.rule",
               "Authorization Invalid Subject Type " +
               subject.getClass().getName());
            return createDecisionAndLogCheckAccess(authzCtx, null, policyCtx,
               new UamsAuthorizationResultImpl(2));
         }
         // A ticket the helper rejects for this caller is denied before the resource is
         // considered.
         boolean valid = ticket_helper.isValid(authzCtx.getCaller(), ticket);
         if (!valid)
         {
            policyCtx.setProperty("authz.fired.rule",
               "Authorization Invalid Subject");
            return createDecisionAndLogCheckAccess(authzCtx, null, policyCtx,
               new UamsAuthorizationResultImpl(2));
         }
         // When no stored resource exists anywhere up the chain, the result is code 0, which the
         // audit step reports as indifferent rather than denied.
         if (inner_res == null)
         {
            return createDecisionAndLogCheckAccess(authzCtx, null, policyCtx,
               new UamsAuthorizationResultImpl(0));
         }
         // The policy search starts again from the stored resource and moves up the chain while a
         // resource carries no usable policy.
         UamsPolicy policy = getAccessPolicy(authzCtx.getCaller(), inner_res);
         if (policy == null)
         {
            return createDecisionAndLogCheckAccess(authzCtx, null, policyCtx,
               new UamsAuthorizationResultImpl(0));
         }
         // Adds subject.fullname to the context before the policy runs so its rules can read it.
         updatePolicyContext(authzCtx, policyCtx);
         // The policy's own result is audited and returned as is; checkAccess normalizes access
         // level and access context afterwards.
         UamsAuthorizationResult result = policy.check(authzCtx, policyCtx);

         return createDecisionAndLogCheckAccess(authzCtx, policy, policyCtx, 
            result);
      }

      protected UamsAuthorizationResult createDecisionAndLogCheckAccess(
            UamsAuthorizationContext authzCtx,
            UamsPolicy policy,
            UamsPolicyOperationalContext policyCtx,
            UamsAuthorizationResult authzRes) throws UamsException
      {
         // Auditing happens before the result is returned, so an exception from the ticket helper
         // or log service during auditing propagates out of the check in place of the decision.
         auditCheckAccess(authzCtx, policy, policyCtx, authzRes);
         return authzRes;
      }
      
      /**
       * Sends one audit event per decision through the log service and does nothing when no log
       * service is configured. The user id stays "N/A" unless the subject is a String that the
       * ticket helper finds valid (an unknown ticket has no principal to read).
       */
      protected void auditCheckAccess(
            UamsAuthorizationContext authzCtx,
            UamsPolicy policy,
            UamsPolicyOperationalContext policyCtx,
            UamsAuthorizationResult result)  throws UamsException
      {
         
         if (logService == null)
         {
            return;
         }
         // Each audit field falls back to the text N/A rather than null.
         String uid = "N/A";
         // Non-String subjects, such as a UamsSession, are recorded through their toString; the
         // ticket is N/A when there is no subject.
         String ticket = authzCtx.getSubject() != null ?
               authzCtx.getSubject().toString() : "N/A";
         if (authzCtx.getSubject() instanceof String)
         {
            ticket = (String)authzCtx.getSubject();
            if (ticket_helper.isValid(
                  authzCtx.getCaller(), ticket))
               uid = ticket_helper.getPrincipalName(
                     authzCtx.getCaller(), ticket);
         }
         String policyName = (policy == null) ?
               "N/A" : policy.getName();
         String ownerRule = (String) policyCtx.getProperty(
               "authz.owner.rule", "N/A");
         String firedRule = (String) policyCtx.getProperty(
               "authz.fired.rule", "N/A");
         // Only the fired rule is shortened; the owner rule and policy name are logged at full
         // length.
         if (firedRule.length() > AUTHZ_FIRED_RULE_COLUMN_LENGTH)
        {
           firedRule = firedRule
                 .substring(0, AUTHZ_FIRED_RULE_COLUMN_LENGTH - 3)
                 + "...";
        }
         String action = authzCtx.getAction() == null ?
               "N/A" : authzCtx.getAction();
         // The client host is derived from the ticket text chosen above, which may be a toString
         // or N/A.
         String clientHost = UamsSessionHelper.getClientHost(ticket);
         // Decision codes map to events: 2 to deny, 1 to grant and 0 to indifferent. Any other
         // code writes no audit event and only a warning in the debug log naming the resource and
         // policy.
         switch (result.getDecision())
         {
            case 2 :
               // The direction is sent as its hashCode. The resource name comes from the requested
               // resource, not from the stored one the search found.
               logEvents.reportAUTHZ_ACCESS_DENYEvent(uid, ticket, "UAMS",
                  action,
                  authzCtx.getDirection().hashCode(),
                  firedRule,
                  ownerRule,
                  policyName,
                  authzCtx.getResource().getName(),
                  clientHost,
                  logService
               );
               break;
            case 1 :
               logEvents.reportAUTHZ_ACCESS_GRANTEvent(uid, ticket, "UAMS",
                  action,
                  authzCtx.getDirection().hashCode(),
                  ownerRule,
                  firedRule,
                  policyName,
                  authzCtx.getResource().getName(),
                  clientHost,
                  logService
               );
               break;
            case 0 :
               logEvents.reportAUTHZ_ACCESS_INDIFFERENTEvent(uid, ticket, "UAMS",
                  action,
                  authzCtx.getDirection().hashCode(),
                  ownerRule,
                  firedRule,
                  policyName,
                  authzCtx.getResource().getName(),
                  clientHost,
                  logService
               );
               break;
            default :
               // This is policy problem
               DebugLog.log(UamsLog.S_UAMS_WARNING,
                            UamsLog.F_UAMS_AUTHORIZATION_SERVICE,
                            "Invalid authorization decision for resource "
                                  + authzCtx.getResource().getName()
                                  + " by policy " + policyName,
                            false,
                            uid, null, null);
               break;
         }
      }

      protected void updatePolicyContext(
            UamsAuthorizationContext authzCtx,
            UamsPolicyOperationalContext policyCtx)
         throws UamsSecurityException, UamsException
      {
         String ticket = null;
         
         Object subject = authzCtx.getSubject();
         
         // Only String subjects are accepted. The ticket helper is read through the context, which
         // returns the same module field.
         if (subject instanceof String)
         {
            ticket = (String)subject;
            UamsTicketHelper t_helper = policyCtx.getUamsTicketHelper();
            // The principal name for the ticket is stored as subject.fullname for the policy to
            // read.
            String userName = t_helper.getPrincipalName( null, ticket);
            
            policyCtx.setProperty("subject.fullname", userName);       
         }
         else
         {
            // Any other subject type is logged as an error and rejected with code 400003, carrying
            // the subject's class name as its parameter.
            String[] params = new String[1];
            params[0] = subject.getClass().getName();
            UamsOperationException e =
               new UamsOperationException(
                  400003, params);                  
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, e);
            throw e;
         }
      }

      /**
       *
       * @param session active security session
       * @param resource a resource instance
       * @return true if the resource has an associated policy
       * @throws UamsSecurityException thrown when failed to
       * evaluate policy data on resource
       * @throws UamsException throws when failed to
       * evaluate policy data on resource
       */
      public boolean isProtectedResource(Object session, UamsResource resource)
            throws UamsSecurityException, UamsException
      {
         // True when some resource on the chain from resource upward is stored with a policy name
         // the policy manager resolves. It uses the same search as checkAccess, including its
         // handling of unknown names.
         return getAccessPolicy(session, resource) != null;
      }

      /**
       * Walks from the requested resource toward the root and returns the first one the resource
       * manager finds by name. Only not-found errors move the walk up; any other store exception
       * ends it. Example: if C is unknown but its parent B is stored, the stored B is returned. A
       * null resource, or a chain with no stored member, gives null.
       */
      protected UamsResource getProtectedResource(Object session,
            UamsResource resource) throws UamsException
      {
         UamsResource checked_res = resource;
         while (checked_res != null)
         {
            try
            {
               UamsResource inner_res = (UamsResource)res_manager
                     .getObject(session,
                           checked_res.getName());
               return inner_res;
            }
            catch (UamsNotFoundException e)
            {
               checked_res = checked_res.getParentResource();
            }
         }
         return null;
      }

      /**
       * Same upward walk, but once a resource is found, its stored copy supplies the parent, and a
       * stored resource without a policy name also passes the search to its parent. Example: C
       * unknown, B stored without a policy and A stored with policy P gives P; a null resource
       * gives null.
       */
      protected UamsPolicy getAccessPolicy(Object session,
            UamsResource resource) throws UamsException
      {
         UamsResource checked_res = resource;
         while (checked_res != null)
         {
            try
            {
               checked_res = (UamsResource)res_manager.getObject(session,
                     checked_res.getName());
               String policyName = checked_res.getPolicy();
               if (policyName == null)
               {
                  checked_res = checked_res.getParentResource();
                  continue;
               }
               // A policy name the policy manager cannot find raises not-found, which the catch
               // below handles by continuing from this stored resource's parent.
               UamsPolicy policy = (UamsPolicy)policy_manager.getObject(
                     session, policyName);
               return policy;
            }
            catch (UamsNotFoundException e)
            {
               checked_res = checked_res.getParentResource();
            }
         }
         return null;
      }

      /**
       * Creates a new resource instance from the given specification.
       */
      public UamsResource newResourceInstance(Object session,
            UamsObjectSpec spec) throws UamsSecurityException, UamsException
      {
         // Uses the resource factory with the type id cached by activate. The cast throws
         // ClassCastException if the factory returns another type.
         Object object = res_factory.newObject(session,
               null, spec, resourceType);
         return (UamsResource)object;
      }

   }

   /**
    * Each override checks whether debug logging is enabled before building its parameter table, so
    * with logging off only the base behavior runs. Each calls its super method exactly once, so
    * results and exceptions are the base class's own. When super throws, no exit entry is written.
    */
   protected class TracePolicyAuthorizationServiceImpl
         extends PolicyAuthorizationServiceImpl
   {
      protected void auditCheckAccess(
            UamsAuthorizationContext authzCtx,
            UamsPolicy policy,
            UamsPolicyOperationalContext policyCtx,
            UamsAuthorizationResult result)  throws UamsException
      {
         // The trace record is written whether or not a log service is configured; the audit event
         // still comes from the super call at the end. Unlike the audit event, this record keeps
         // the fired rule at full length.
         if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();

            String uid = "N/A";
            String ticket = authzCtx.getSubject() != null ?
                  authzCtx.getSubject().toString() : "N/A";
            if (authzCtx.getSubject() instanceof String)
            {
               ticket = (String)authzCtx.getSubject();
               if (ticket_helper.isValid(
                     authzCtx.getCaller(), ticket))
               {
                  uid = ticket_helper.getPrincipalName(
                        authzCtx.getCaller(), ticket);
               }
            }
            String policyName = (policy == null) ?
                  "N/A" : policy.getName();
            String ownerRule = (String) policyCtx.getProperty(
                  "authz.owner.rule", "N/A");
            String firedRule = (String) policyCtx.getProperty(
                  "authz.fired.rule", "N/A");
            String action = authzCtx.getAction() == null ?
                  "N/A" : authzCtx.getAction();
            // The direction is logged through toString here, whereas the audit event uses its
            // hashCode.
            params.put("direction",
               authzCtx.getDirection().toString());
            params.put("resource", authzCtx.getResource().getName()); //$NON-NLS-1$
            params.put("result",result.toString()); //$NON-NLS-1$
            params.put("policyName",policyName); //$NON-NLS-1$
            params.put("ownerRule",ownerRule); //$NON-NLS-1$
            params.put("firedRule",firedRule); //$NON-NLS-1$
            params.put("action",action); //$NON-NLS-1$
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_AUTHORIZATION_SERVICE,
                         "Authorization Check Access",
                         false,
                         ticket, uid, params);
         }
         // Runs whether or not tracing is on, so the audit event is never lost to the trace check.
         super.auditCheckAccess(authzCtx, policy, policyCtx, result);
      }
      
      protected void updatePolicyContext(
            UamsAuthorizationContext authzCtx,
            UamsPolicyOperationalContext policyCtx)
         throws UamsSecurityException, UamsException
      {
         if ( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();
            params.put("authzCtx", (authzCtx == null ? "null" : authzCtx)); //$NON-NLS-1$ //$NON-NLS-2$
            params.put("policyCtx", (policyCtx == null ? "null" : policyCtx)); //$NON-NLS-1$ //$NON-NLS-2$
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params); //$NON-NLS-1$
         }

         // When the subject is not a String, this call throws and the exit entry below is skipped.
         super.updatePolicyContext(authzCtx, policyCtx);
         

         if ( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();

            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params); //$NON-NLS-1$
         }
         
      }
      
      
      /**
       *
       * @param session active security session
       * @param resource a resource instance
       * @return true if the resource has an associated policy
       * @throws UamsSecurityException thrown when failed to
       * evaluate policy data on resource
       * @throws UamsException throws when failed to
       * evaluate policy data on resource
       */
      public boolean isProtectedResource(Object session, UamsResource resource)
            throws UamsSecurityException, UamsException
      {
         // The result is computed first so the entry can record it. This override checks the trace
         // level, unlike the debug-level checks of the other overrides.
         boolean result = super.isProtectedResource(session, resource);
         if ( DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();
            params.put("session", (session == null ? "null" : session)); //$NON-NLS-1$ //$NON-NLS-2$
            params.put("resource", (resource == null ? "null" : resource)); //$NON-NLS-1$ //$NON-NLS-2$
            params.put("protected",new Boolean(result)); //$NON-NLS-1$
            DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "Authorization Check Protected", params); //$NON-NLS-1$
         }
         return result;
      }
      
      protected UamsResource getProtectedResource(Object session,
            UamsResource resource) throws UamsException
      {
         if ( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();
            params.put("session", (session == null ? "null" : session)); //$NON-NLS-1$ //$NON-NLS-2$
            params.put("resource", (resource == null ? "null" : resource)); //$NON-NLS-1$ //$NON-NLS-2$
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params); //$NON-NLS-1$
         }

         // The entry and exit records bracket the whole parent walk; the individual lookups inside
         // it are not traced.
         UamsResource returnObject = super.getProtectedResource(session, resource);
         
         
         if ( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();
            params.put("returnObject", (returnObject == null ? "null" : returnObject)); //$NON-NLS-1$ //$NON-NLS-2$
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params); //$NON-NLS-1$
         }
         
         return returnObject;
      }


      protected UamsPolicy getAccessPolicy(Object session,
            UamsResource resource) throws UamsException
      {
         if ( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();
            params.put("session", (session == null ? "null" : session)); //$NON-NLS-1$ //$NON-NLS-2$
            params.put("resource", (resource == null ? "null" : resource)); //$NON-NLS-1$ //$NON-NLS-2$
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params); //$NON-NLS-1$
         }

         // Delegates to the base upward policy search; only its input and its result are recorded,
         // not the resources visited.
         UamsPolicy returnObject = super.getAccessPolicy(session, resource);
         
         
         if ( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();
            params.put("returnObject", (returnObject == null ? "null" : returnObject)); //$NON-NLS-1$ //$NON-NLS-2$
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params); //$NON-NLS-1$
         }
         
         return returnObject;
      }


      /**
       * Creates a new resource instance, tracing entry and exit.
       */
      public UamsResource newResourceInstance(Object session,
            UamsObjectSpec spec) throws UamsSecurityException, UamsException
      {
         if ( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();
            params.put("session", (session == null ? "null" : session)); //$NON-NLS-1$ //$NON-NLS-2$
            params.put("spec", (spec == null ? "null" : spec)); //$NON-NLS-1$ //$NON-NLS-2$
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params); //$NON-NLS-1$
         }

         // The exit entry records the created resource, or the text null when the factory returned
         // null.
         UamsResource returnObject = super.newResourceInstance(session, spec);
         
         
         if ( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
         {
            Hashtable params = new Hashtable();
            params.put("returnObject", (returnObject == null ? "null" : returnObject)); //$NON-NLS-1$ //$NON-NLS-2$
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params); //$NON-NLS-1$
         }
         
         return returnObject;
      }


   }

}

/*
 * Gives session-attribute updaters a shared init step that resolves their collaborating services
 * by name from the module context. Each service name is read from the configuration properties and
 * then looked up, so configuration and registration must both be in place before init is called.
 * Every service except logging is mandatory, and init stops at the first one that is missing.
 * Subclasses then use the protected fields, which stay null until init succeeds.
 */
package mellano.uamsimpl.server.sessionctrl.attr;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.log.UamsEvents;

/**
 * This is the generic additional properties recognized by each of the session
 * attributes implementations
 **/
public abstract class AbstractSessionAttributeUpdate implements UamsSessionAttributeUpdate {

  /**
   * All managers and services below are filled only by init; before it or after a failed init they
   * are null.
   */
  protected UamsObjectManager m_userManager = null;
  protected UamsObjectManager m_roleManager = null;
  protected UamsObjectManager m_namespaceManager = null;
  protected UamsRoleHierarchyService m_roleHier = null;
  protected UamsLogService m_logService = null;
  protected UamsEvents m_logEvents = null;
  protected UamsObjectFactory m_uamsObjFactory = null;

  /**
   * Property keys whose values name the services to look up in the context, not the services
   * themselves.
   */
  public static final String PN_USER_MANAGER = "user.manager";
  public static final String PN_ROLE_MANAGER = "role.manager";
  public static final String PN_NAMESPACE_MANAGER = "namespace.manager";
  public static final String PN_ROLE_HIERARCHY = "role.hierarchy";
  public static final String PN_LOG_SERVICE = "log.service";
  public static final String PN_OBJECT_FACTORY = "object.factory";

  /**
   * Resolves the services in a fixed order: user manager, role manager, namespace manager, role
   * hierarchy, log service, object factory. A failure leaves the services resolved so far assigned
   * and the rest null.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    // user manager service
    String name = props.getString(PN_USER_MANAGER, null);
    // A missing property and a failed lookup give different messages: the first names the property
    // key, the second the configured service name.
    if (name == null) {
      throw new UamsConfigurationException("Service " + PN_USER_MANAGER + " was not configured.");
    }
  
    // The cast assumes the named service has the expected type; a service of another type makes
    // the cast throw ClassCastException rather than a configuration exception.
    m_userManager = (UamsObjectManager) (ctx.lookup(name));
    if (m_userManager == null) {
      throw new UamsConfigurationException("Service " + name + " was not found.");
    }
  
    name = props.getString(PN_ROLE_MANAGER, null);
    if (name == null) {
      throw new UamsConfigurationException("Service " + PN_ROLE_MANAGER + " was not configured.");
    }
  
    m_roleManager = (UamsObjectManager) (ctx.lookup(name));
    if (m_roleManager == null) {
      throw new UamsConfigurationException("Service " + name + " was not found.");
    }
  
    name = props.getString(PN_NAMESPACE_MANAGER, null);
    if (name == null) {
      throw new UamsConfigurationException("Service " + PN_NAMESPACE_MANAGER + " was not configured.");
    }
  
    m_namespaceManager = (UamsObjectManager) (ctx.lookup(name));
    if (m_namespaceManager == null) {
      throw new UamsConfigurationException("Service " + name + " was not found.");
    }
    
    name = props.getString(PN_ROLE_HIERARCHY, null);
    if (name == null) {
      throw new UamsConfigurationException("Service " + PN_ROLE_HIERARCHY + " was not configured.");
    }
  
    m_roleHier = (UamsRoleHierarchyService) (ctx.lookup(name));
    if (m_roleHier == null) {
      throw new UamsConfigurationException("Service " + name + " was not found.");
    }
  
    name = props.getString(PN_LOG_SERVICE, null);
    // The log service is optional; with no property, or a lookup that finds nothing, m_logService
    // stays null, so users must check it.
    if (name != null) {
      m_logService = (UamsLogService) (ctx.lookup(name));
    }
    // The event bundle comes from the bundle registry rather than the context, so it is set
    // whatever the configuration holds.
    m_logEvents = (UamsEvents) UamsLogEventBundle.getBundle(UamsEvents.class.getName());

    name = props.getString(PN_OBJECT_FACTORY, null);
    if (name == null) {
      throw new UamsConfigurationException("Service " + PN_OBJECT_FACTORY + " was not configured.");
    }

    m_uamsObjFactory = (UamsObjectFactory) (ctx.lookup(name));
    if (m_uamsObjFactory == null) {
      throw new UamsConfigurationException("Service " + name + " was not found.");
    }
  }
}

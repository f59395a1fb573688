/*
 * Lets a user give a namespace by its "description" display name instead of its internal name
 * during the username login step. init resolves a namespace manager by its configured name, and
 * createService hands out the tracing step. The step first takes the parent's namespace name, then
 * scans every namespace for one whose description equals it. On a match it returns that
 * namespace's name through helper.fromCanonicalForm; otherwise it returns the parent's value
 * unchanged.
 */
package mellano.uamsx.acm.server.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.login.step.init.UsernameInitStepModule;

public class AcmUsernameInitStepModule extends UsernameInitStepModule {
  public static final String PN_NAMESPACE_MANAGER = "namespace.manager";
    protected UamsObjectManager ns_manager = null;

  /**
   * The parent is initialized first. The manager name and its lookup are both required, and either
   * failure raises UamsConfigurationException.
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
    super.init(ctx, props);
    String name = props.getString(PN_NAMESPACE_MANAGER, null);
    if (name == null)
      throw new UamsConfigurationException("Service "+PN_NAMESPACE_MANAGER+" was not configured.");
    ns_manager = (UamsObjectManager)ctx.lookup(name);
    if (ns_manager == null)
      throw new UamsConfigurationException("Service "+name+" was not found.");
    }

  public void terminate() throws UamsOperationException {
    super.terminate();
      ns_manager = null;
    }

  protected UamsService createService() throws UamsOperationException {
    return new TraceAcmUsernameInitStep();
    }

    protected class AcmUsernameInitStep extends UsernameInitStep {
      protected String getNamespaceName(UamsLoginInputData data) throws UamsException {
        String ns_name = super.getNamespaceName(data);
        // A null filter with a Long.MAX_VALUE limit fetches all namespaces, so each login scans
        // the whole set.
        UamsEnumeration namespaces = ns_manager.getObjects(null, null, Long.MAX_VALUE );
        while (namespaces.hasMore()) {
          UamsNamespace ns = (UamsNamespace)namespaces.next();
          // A missing description defaults to an empty string, so equals is never called on null.
          // The first namespace whose description matches wins, and later ones with the same
          // description are ignored.
          String display_name = (String)ns.getProperty("description", "");
          if (display_name.equals(ns_name)) {
            return helper.fromCanonicalForm( ns.getName() );
        }
      }
      return ns_name;
    }
  }
  /**
   * Adds no behaviour of its own; it is the type createService returns.
   */
  protected class TraceAcmUsernameInitStep extends AcmUsernameInitStep {
    }
  }

/*
 * Serves WebLogic as both its deployable role provider and its role mapper, splitting the work
 * between two UAMS services: a RoleMapper looked up under LN_WL_ROLE_MAPPER and a
 * DeployableRoleProvider looked up under LN_WL_ROLE_PROVIDER. initialize fetches both in that
 * order. Role deployment and removal go to the provider, while getRoles goes to the mapper.
 * getRoleMapper returns the UAMS mapper itself rather than this object. The application-version
 * callbacks are empty.
 */
package mellano.uamsimpl.server.ejb.wl9.providers;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

import java.util.Map;

import javax.security.auth.Subject;

import weblogic.management.security.ProviderMBean;
import weblogic.security.service.ContextHandler;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.DeployableRoleProvider;
import weblogic.security.spi.Resource;
import weblogic.security.spi.RoleCreationException;
import weblogic.security.spi.RoleMapper;
import weblogic.security.spi.RoleRemovalException;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

public class UamsRoleMapperProviderImpl
  implements DeployableRoleProvider, VersionableApplicationProvider, RoleMapper
{
  //UAMS configuration propety used to set the Role Provider implementation
  static public final String LN_WL_ROLE_MAPPER   = "UamsWLRoleMapper";
  static public final String LN_WL_ROLE_PROVIDER = "UamsWLRoleProvider";

  static public final String description =
          "Weblogic UAMS Role Mapper Provider. This provider delegates calls to the UamsWLRoleMapper and UamsWLRoleProvider defined in UAMS.";
  static public final java.lang.String version = "1.0";

  //---------------------------------------------------------------
  // Class attributes
  protected RoleMapper          m_mapper      = null;
  /**
   * The provider is set by the second lookup in initialize. The deploy and undeploy methods check
   * it for null and do nothing without it.
   */
  protected DeployableRoleProvider m_provider = null;
  //end of class attributes

  //---------------------------------------------------------------
  // Weblogic-specific RoleMapperProvider methods
  public void initialize(ProviderMBean providerMBean, SecurityServices securityServices)
  {
    try {
      // This is the first lookup. If it fails, the InternalError below ends initialize before the
      // provider lookup is tried.
      this.m_mapper = (RoleMapper)UamsSystem.getService(null,LN_WL_ROLE_MAPPER);
    }
    catch(UamsException ex) {
      throw new InternalError(
              "<<UAMS>> : Failed to obtain role mapper "+LN_WL_ROLE_MAPPER+" : "+ ex.getMessage() );
    }
    try {
      // The second lookup runs only once the mapper is set, so a failure here leaves the mapper
      // set and the provider null.
      this.m_provider = (DeployableRoleProvider)UamsSystem.getService(null,LN_WL_ROLE_PROVIDER);
    }
    catch(UamsException ex) {
      throw new InternalError(
          "<<UAMS>> : Failed to obtain deplyable role provider "+LN_WL_ROLE_PROVIDER+" : "+ ex.getMessage() );
    }
  }

  //---------------------------------------------------------------
  // Weblogic-specific provider methods
  public String getDescription()
  {
     return description + "\nVersion " + version;
  }

  //---------------------------------------------------------------
  // Weblogic-specific provider methods
  public void shutdown()
  {
    // Shutdown reaches the provider only, and both references are kept.
    this.m_provider.shutdown();
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void deployRole(Resource resource, String role, String[] principals) throws RoleCreationException
  {
    // With no provider set, the role is not deployed and no RoleCreationException is raised.
    if(this.m_provider!=null)
      this.m_provider.deployRole(resource,role,principals);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void undeployRole(Resource resource, String role) throws RoleRemovalException
  {
    // With no provider set, nothing is removed and no RoleRemovalException is raised.
    if(this.m_provider!=null)
      this.m_provider.undeployRole(resource,role);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public RoleMapper getRoleMapper()
  {
    // Hands out the UAMS mapper directly, so callers that use the returned mapper do not pass
    // through this class's getRoles.
    return this.m_mapper;
  }

  //---------------------------------------------------------------
  // Weblogic-specific method. Delegates role mapping to the UAMS
  // role mapper.
  public Map getRoles(Subject subject, Resource resource, ContextHandler ctx)
  {
    // The map of roles comes from the delegate as is. Unlike the deploy methods, there is no null
    // check here, so the mapper must have been set by initialize.
    return this.m_mapper.getRoles(subject,resource,ctx);
  }

  //---------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void  createApplicationVersion(String applicationName, String versionName) throws ApplicationVersionCreationException
  {
  }

  //---------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void deleteApplicationVersion(String versionName) throws ApplicationVersionRemovalException
  {
  }

  //---------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void deleteApplication(String applicationName) throws ApplicationRemovalException
  {
  }

  //end methods
}

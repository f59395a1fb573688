package mellano.uamsimpl.server.ejb.wl7.providers;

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

/**
 * <P>Title: UamsRoleMapperProviderImpl.</P> <P>Description: class implements both role mapping and
 * deployable role provider. Role mapping calls are delegated to the UamsWLRoleMapper and role
 * deployment calls to the UamsWLRoleProvider, both defined in Uams.</P>
 */
public class UamsRoleMapperProviderImpl
  implements
  DeployableRoleProvider,
  VersionableApplicationProvider,
  RoleMapper
{
  /**
   * Two separate UAMS services back this class: the mapper answers role queries and the provider
   * handles role deployment.
   */
  public static final String LN_WL_ROLE_MAPPER = "UamsWLRoleMapper";
  public static final String LN_WL_ROLE_PROVIDER = "UamsWLRoleProvider";

  public static final String description =
    "Weblogic UAMS Role Mapper Provider. This provider delegates calls to " +
    "the UamsWLRoleMapper and UamsWLRoleProvider defined in UAMS.";
  public static final String version = "1.0";

  protected RoleMapper m_mapper = null;
  protected DeployableRoleProvider m_provider = null;

  /**
   * Initializes the provider by obtaining the underlying role mapper and role provider from UAMS.
   */
  public void initialize(ProviderMBean providerMBean, SecurityServices securityServices)
  {
    // The lookups run in order. If the mapper lookup fails, the provider lookup is never tried and
    // m_provider stays null.
    try
    {
      m_mapper =
        (
          RoleMapper) UamsSystem.getService(null, LN_WL_ROLE_MAPPER);
    }
    catch (UamsException e)
    {
      throw new InternalError(
        "<<UAMS>> : Failed to obtain role mapper " + LN_WL_ROLE_MAPPER + " : "
        + e.getMessage()
      );
    }

    try
    {
      m_provider =
        (
          DeployableRoleProvider) UamsSystem.getService(
          null,
          LN_WL_ROLE_PROVIDER
        );
    }
    catch (UamsException e)
    {
      // Reached only after the mapper was obtained, so m_mapper is set while m_provider stays
      // null.
      throw new InternalError(
        "<<UAMS>> : Failed to obtain deplyable role provider " +
        LN_WL_ROLE_PROVIDER + " : " + e.getMessage()
      );
    }
  }

  /**
   * Returns a short description of the service provider.
   */
  public String getDescription()
  {
    return description + '\n' + "Version " + version;
  }

  /**
   * Instructs the underlying role provider to shut down.
   */
  public void shutdown()
  {
    // Only the role provider is shut down; m_mapper is neither shut down nor cleared. Throws
    // NullPointerException if initialize never obtained the provider.
    m_provider.shutdown();
  }

  /**
   * Deploy roles for a particular resource.
   *
   * @param resource A Resource object that contains the resource against which the calling
   *          subject is trying to access.
   * @param scope The scope of these roles.
   * @param roleNames An array of roleNames to be deployed into the security realm.
   */
  public void deployRole(Resource resource, String scope, String[] roleNames)
  throws RoleCreationException
  {
    // Deployment is silently skipped when no provider was obtained, whereas getRoles has no such
    // guard.
    if (m_provider != null)
      m_provider.deployRole(resource, scope, roleNames);
  }

  /**
   * Undeploy roles for a particular resource.
   */
  public void undeployRole(Resource resource, String scope)
  throws RoleRemovalException
  {
    // Same guard as deployRole: undeployment is a no-op without a provider.
    if (m_provider != null)
      m_provider.undeployRole(resource, scope);
  }

  /************** role mapper part *******/

  /**
   * Returns the related role mapper.
   */
  public RoleMapper getRoleMapper()
  {
    // Returns the UAMS mapper itself, not this wrapper, so callers that use it bypass getRoles
    // below. Null before initialize.
    return m_mapper;
  }

  /**
   * Return the roles for a subject given a particular resource and contextHandler.
   *
   * @param subject A Subject representing the user and signer.
   * @param resource A Resource object that contains the resource against which the calling subject
   *          is trying to access.
   * @param contextHandler The contextHandler that is passed by any resource interceptors and that
   *          will help identify the correct roles
   * @return Map containing all the roles that this principal has for the given resource and
   *         contextHandler.
   */
  public Map getRoles(
    Subject subject,
    Resource resource,
    ContextHandler contextHandler
  )
  {
    // Throws NullPointerException if initialize has not set m_mapper.
    return m_mapper.getRoles(subject, resource, contextHandler);
  }

  /**
   * Version events are accepted and ignored; neither delegate is told of them.
   */
  public void createApplicationVersion(String applName, String versionName)
  throws ApplicationVersionCreationException
  {
  }

  public void deleteApplication(String versionName)
  throws ApplicationRemovalException
  {
  }

  public void deleteApplicationVersion(String versionName)
  throws ApplicationVersionRemovalException
  {
  }
}

package mellano.uamsimpl.server.ejb.wl7.providers;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.AccessDecision;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.DeployableAuthorizationProvider;
import weblogic.security.spi.Resource;
import weblogic.security.spi.ResourceCreationException;
import weblogic.security.spi.ResourceRemovalException;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

/**
 * <P>Title: UamsAuthorizationProviderImpl.</P> <P>Description: class implements weblogic
 * Authorization Provider that delegates the work to an impl defined in Uams (Uams default
 * impl). The authorization is performed by the underlying authorization provider.</P>
 */
public class UamsAuthorizationProviderImpl
  implements
  DeployableAuthorizationProvider,
  VersionableApplicationProvider
{
  public static final String LN_WL_AUTHZ_PROVIDER = "UamsWLAuthorizationProvider";

  public static final String description =
    "Weblogic UAMS Authorization Provider. This provider delegates calls to the " +
    "UamsWLAuthorizationProvider defined in UAMS.";
  public static final String version = "1.0";

  /**
   * Typed as DeployableAuthorizationProvider, so the UAMS service must implement the deployable
   * variant, not just AuthorizationProvider.
   */
  protected DeployableAuthorizationProvider authzProvider = null;

  /**
   * Initializes the provider by obtaining the underlying authorization provider from UAMS.
   */
  public void initialize(ProviderMBean providerMBean, SecurityServices securityServices)
  {
    try
    {
      // The delegate is used as returned and its initialize is not called. A service of the wrong
      // type fails the cast with an uncaught ClassCastException.
      authzProvider =
        (
          DeployableAuthorizationProvider) UamsSystem.getService(
          null,
          LN_WL_AUTHZ_PROVIDER
        );
    }
    catch (UamsException e)
    {
      throw new InternalError(
        "<<UAMS>> : Failed to obtain Authorization Provider " +
        LN_WL_AUTHZ_PROVIDER + " : " + e.getMessage()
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
   * Instructs the provider to shut down by releasing the underlying provider.
   */
  public void shutdown()
  {
    // Only the reference is dropped; the delegate's shutdown is not called. Later calls throw
    // NullPointerException until initialize runs again.
    authzProvider = null;
  }

  /**
   * Returns the AccessDecision of the underlying provider.
   */
  public AccessDecision getAccessDecision()
  {
    return authzProvider.getAccessDecision();
  }

  /**
   * Deploy policies for a particular Resource.
   */
  public void deployPolicy(Resource resource, String[] principalNames)
  throws ResourceCreationException
  {
    // Passed straight through with no null check; the delegate decides how a null or empty
    // principalNames array is handled.
    authzProvider.deployPolicy(resource, principalNames);
  }

  /**
   * Undeploy the policies for a particular Resource
   */
  public void undeployPolicy(Resource resource)
  throws ResourceRemovalException
  {
    authzProvider.undeployPolicy(resource);
  }


  /**********************************
   * VERSIONABLE APPLICATION PROVIDER
   **********************************/
  public void createApplicationVersion(String applName, String versionName)
  throws ApplicationVersionCreationException
  {
  }

  /**
   * Version events are accepted and ignored here and are not forwarded to the delegate.
   */
  public void deleteApplicationVersion(String versionName)
  throws ApplicationVersionRemovalException
  {
  }

  public void deleteApplication(String versionName)
  throws ApplicationRemovalException
  {
  }
}

package mellano.uamsimpl.server.ejb.wl7.providers;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.IdentityAsserter;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

/**
 * <P>Title: UamsAuthenticationProviderImpl.</P> <P>Description: class implements weblogic
 * AuthenticationProvider that delegates the work to an impl defined in Uams (Uams default
 * impl).</P>
 */
public final class UamsAuthenticationProviderImpl
  implements
  AuthenticationProvider,
  VersionableApplicationProvider
{
  /**
   * Logical service name looked up in UAMS; it must match the name the delegate is registered
   * under.
   */
  public static final String LN_AUTHENTICATION_PROVIDER = "UamsWLAuthenticationProvider";

  public static final String description =
    "Weblogic UAMS Authentication Provider. This provider delegates all calls to the " +
    "UamsWLAuthenticationProvider defined in UAMS.";
  public static final String version = "1.0";

  private AuthenticationProvider provider = null;

  /**
   * Initializes the provider by obtaining the underlying authentication provider from UAMS and
   * initializing it with the given MBean and services.
   */
  public void initialize(ProviderMBean mbean, SecurityServices services)
  {
    try
    {
      // A service that is not an AuthenticationProvider fails the cast with a ClassCastException,
      // which is not caught.
      provider =
        (
          AuthenticationProvider) UamsSystem.getService(
          null,
          LN_AUTHENTICATION_PROVIDER
        );
      // Unlike the other wrappers, this one forwards initialize to the delegate with the same
      // MBean and services. Only the lookup can throw UamsException; runtime errors from the
      // delegate's initialize propagate unchanged.
      provider.initialize(mbean, services);
    }
    catch (UamsException e)
    {
      // Raised as an Error so startup does not go on with a null delegate; the UAMS exception's
      // cause is not attached.
      throw new InternalError("<<UAMS>> : Failed to obtain Auhtentication Provider " +
        LN_AUTHENTICATION_PROVIDER + " : " + e.getMessage());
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
   * Instructs the underlying provider to shut down.
   */
  public void shutdown()
  {
    // The delegate reference is kept, so later calls still reach the shut-down delegate. Throws
    // NullPointerException if initialize never succeeded.
    provider.shutdown();
  }

  /**
   * Get the login module configuration of the underlying provider.
   *
   * @see javax.security.auth.login.AppConfigurationEntry
   */
  public AppConfigurationEntry getLoginModuleConfiguration()
  {
    return provider.getLoginModuleConfiguration();
  }

  /**
   * Get the assertion module configuration of the underlying provider.
   *
   * @see javax.security.auth.login.AppConfigurationEntry
   */
  public AppConfigurationEntry getAssertionModuleConfiguration()
  {
    return provider.getAssertionModuleConfiguration();
  }

  /**
   * Returns the PrincipalValidator of the underlying provider.
   */
  public PrincipalValidator getPrincipalValidator()
  {
    return provider.getPrincipalValidator();
  }

  /**
   * Returns the IdentityAsserter of the underlying provider.
   */
  public IdentityAsserter getIdentityAsserter()
  {
    return provider.getIdentityAsserter();
  }

  /**
   * Application version events are accepted and ignored; nothing is forwarded to the delegate.
   */
  public void createApplicationVersion(String applName, String versionName)
  throws ApplicationVersionCreationException
  {
  }

  public void deleteApplicationVersion(String versionName)
  throws ApplicationVersionRemovalException
  {
  }

  public void deleteApplication(String versionName)
  throws ApplicationRemovalException
  {
  }
}

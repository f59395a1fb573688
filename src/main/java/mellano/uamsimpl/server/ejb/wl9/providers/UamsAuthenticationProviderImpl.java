/*
 * Acts as the WebLogic authentication provider but forwards its provider calls to an
 * AuthenticationProviderV2 that the UAMS system returns for LN_AUTHENTICATION_PROVIDER. initialize
 * obtains the delegate and passes the server's MBean and services on to it. The login-module,
 * assertion-module, principal-validator and identity-asserter getters, as well as shutdown, then
 * return or call the delegate's counterparts. Every forwarding method relies on initialize having
 * set the delegate, and the application-version callbacks are left empty.
 */
package mellano.uamsimpl.server.ejb.wl9.providers;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.AuthenticationProviderV2;
import weblogic.security.spi.IdentityAsserterV2;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

public final class UamsAuthenticationProviderImpl
  implements AuthenticationProviderV2, VersionableApplicationProvider
{
  //UAMS configuration propety used to set the Authentication Provider implementation
  static public final String LN_AUTHENTICATION_PROVIDER = "UamsWLAuthenticationProvider";

  /**
   * Text reported by getDescription, followed by a newline and the version.
   */
  static public final String description =
    "Weblogic UAMS Authentication Provider. This provider delegates all calls to the UamsWLAuthenticationProvider defined in UAMS.";
  static public final String version = "1.0";

  //----------------------------------------------------------------------------------
  // Instance variables
  private AuthenticationProviderV2 provider = null;
  //----------------------------------------------------------------------------------

  // Weblogic-specific methods
  public void initialize(ProviderMBean mbean, SecurityServices services)
  {
    try {
      // The cast means the UAMS service must implement AuthenticationProviderV2. Otherwise a
      // ClassCastException escapes, because the catch below handles only UamsException.
      provider = (AuthenticationProviderV2)UamsSystem.getService(null,LN_AUTHENTICATION_PROVIDER);
      // The delegate is initialized with the same MBean and services that WebLogic gave this
      // wrapper, so its own setup sees the server's configuration for this provider.
      provider.initialize(mbean,services);
    }
    catch(UamsException ex) {
      // A UamsException from the lookup is turned into an InternalError naming the service, which
      // aborts the provider's startup instead of leaving the delegate null.
      throw new InternalError(
        "<<UAMS>> : Failed to obtain Auhtentication Provider "+LN_AUTHENTICATION_PROVIDER+" : "+ ex.getMessage() );
    }
  }

  //----------------------------------------------------------------------------------
  // Weblogic-specific methods
  public String getDescription() {
    return description + "\nVersion " + version;
  }

  //----------------------------------------------------------------------------------
  // Weblogic-specific methods
  public void shutdown() {
    // Shutdown is passed on to the delegate, and the reference itself is kept.
    provider.shutdown();
  }

  //----------------------------------------------------------------------------------
  // Weblogic-specific methods
  public AppConfigurationEntry getLoginModuleConfiguration() {
    // The JAAS configuration entry comes straight from the delegate, unchanged. This and the other
    // getters fail with a NullPointerException if initialize has not set the delegate.
    return provider.getLoginModuleConfiguration();
  }

  //----------------------------------------------------------------------------------
  // Weblogic-specific methods
  public AppConfigurationEntry getAssertionModuleConfiguration() {
    return provider.getAssertionModuleConfiguration();
  }

  //----------------------------------------------------------------------------------
  // Weblogic-specific methods
  public PrincipalValidator getPrincipalValidator() {
    // The principal validator and identity asserter are the delegate's own objects, so their
    // behaviour is defined entirely by the UAMS implementation.
    return provider.getPrincipalValidator();
  }

  //----------------------------------------------------------------------------------
  // Weblogic-specific methods
  public IdentityAsserterV2 getIdentityAsserter() {
    return provider.getIdentityAsserter();
  }


  //----------------------------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void  createApplicationVersion(String applicationName, String versionName) throws ApplicationVersionCreationException
  {
  }
  //----------------------------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void deleteApplicationVersion(String versionName) throws ApplicationVersionRemovalException
  {
  }
  //----------------------------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void deleteApplication(String applicationName) throws ApplicationRemovalException
  {
  }
  //end methods
}

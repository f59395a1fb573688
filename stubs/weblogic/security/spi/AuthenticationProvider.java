// Stand-in for WebLogic's weblogic.security.spi.AuthenticationProvider (authentication provider, WebLogic 7/8); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

import javax.security.auth.login.AppConfigurationEntry;

public interface AuthenticationProvider extends SecurityProvider {
	AppConfigurationEntry getLoginModuleConfiguration();

	AppConfigurationEntry getAssertionModuleConfiguration();

	PrincipalValidator getPrincipalValidator();

	IdentityAsserter getIdentityAsserter();
}

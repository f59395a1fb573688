// Stand-in for WebLogic's weblogic.security.spi.AuthenticationProviderV2 (authentication provider, WebLogic 9+); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

import javax.security.auth.login.AppConfigurationEntry;

public interface AuthenticationProviderV2 extends SecurityProvider {
	AppConfigurationEntry getLoginModuleConfiguration();

	AppConfigurationEntry getAssertionModuleConfiguration();

	PrincipalValidator getPrincipalValidator();

	IdentityAsserterV2 getIdentityAsserter();
}

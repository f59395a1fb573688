// Stand-in for WebLogic's weblogic.security.spi.SecurityProvider (base of every security provider); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

import weblogic.management.security.ProviderMBean;

public interface SecurityProvider {
	void initialize(ProviderMBean mbean, SecurityServices services);

	String getDescription();

	void shutdown();
}

// Stand-in for WebLogic's weblogic.management.security.ProviderMBean (the configuration MBean of
// a security provider); WebLogic is not served. Only what the server reads to load the provider.
package weblogic.management.security;

public interface ProviderMBean {
	String getName();

	String getProviderClassName();
}

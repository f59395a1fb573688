/*
 * A module whose service reads configuration values from the properties it receives at init. A
 * static flag makes the constructor throw once any instance exists in the class loader, and
 * terminate does not reset it. The inner loader reads m_properties at each call, so values are
 * available only after init and before terminate. Each getter passes its key and default to the
 * matching UamsConfigProperties accessor.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 *	The System Configuration Properties Module:
 *	retrieves environment properties, according to a given key.
 *	The system properties are accessed Singletoniously, through the
 *	UamsEnvironmentLoader service interface.
 */
public class UamsConfEnvironmentLoaderModule extends UamsAbstractModule {

	/**
	 *	singleton control
	 */
	private static boolean isInstance = false;

	/**
	 *	the module name
	 */
	public static final String MODULE_NAME = "uams.system.properties";

	/**
	 *	the module properties
	 */
	protected UamsConfigProperties m_properties = null;

	private UamsEnvironmentLoader env = null;
	private MyUamsEnvironmentLoader loader = null;

	/**
	 * The flag is set only after the loader is built, so a constructor that fails leaves it unset.
	 */
	public UamsConfEnvironmentLoaderModule() throws UamsSecurityException {
		super();

		if (isInstance)
			throw new UamsSecurityException();

		m_name = MODULE_NAME;
		loader = new MyUamsEnvironmentLoader();
		isInstance = true;
	}

	public UamsModuleDescriptor introduce() {
		return null;
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {

		// A failed lookup throws before props are saved, so m_properties stays null.
		env = (UamsEnvironmentLoader) ctx.lookup("system.properties");
		if (env == null)
			throw new UamsOperationException(
					"Failed to obtain system environment loader module.");

		// The loader reads this field on each call, so setting it here makes the values live, and
		// terminate clearing it ends them.
		m_properties = props;
	}

	public void terminate() throws UamsOperationException {

		m_properties = null;
		env = null;
	}

	public UamsService getService() {
		// The same loader, built in the constructor, is returned on every call, even before init.
		return loader;
	}

	//======================================
	// inner utility class(es)
	//======================================

	/**
	 *	private utility class:
	 *	a (singelton) environment loader service implementation class
	 */
	private class MyUamsEnvironmentLoader
			implements UamsEnvironmentLoader, UamsService {

		public String getProperty(String key) throws UamsOperationException {
			// With no default, a missing key gives null.
			return m_properties.getString(key, null);
		}

		public String getProperty(String key, String defaultValue)
				throws UamsOperationException {
			return m_properties.getString(key, defaultValue);
		}

		public int getPropertyInt(String key, int defaultValue)
				throws UamsOperationException {
			return m_properties.getInt(key, defaultValue);
		}

		public boolean getPropertyBoolean(String key, boolean defaultValue)
				throws UamsOperationException {
			return m_properties.getBoolean(key, defaultValue);
		}
	}
}

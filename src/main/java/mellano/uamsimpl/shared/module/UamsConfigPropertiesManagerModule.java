/*
 * A module whose service reads and writes properties from up to two uams.properties files. The
 * home file is required and is created empty if missing; a root file is used only when its path is
 * set and the file already exists. Reads prefer root over home. Updates and removals act only on
 * keys each file already holds. Bulk puts and removeAll touch the home file only. init must have
 * run before any service call, since the service uses the two managers that init builds.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.service.config.LocalPropertiesManagerImpl;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class UamsConfigPropertiesManagerModule extends UamsAbstractModule {

	protected String sec_home_dir;
	protected String sec_root_dir;

	protected UamsLocalPropertiesManager homePropsManager = null;
	protected UamsLocalPropertiesManager rootPropsManager = null;

	public UamsConfigPropertiesManagerModule() {
		super();
	}

	public String getName() {
		// The name comes from a fixed slot of UamsModuleManagmentServiceImpl.BASE_MODULES_NAME, so
		// it is defined there and not in this class.
		return UamsModuleManagmentServiceImpl.BASE_MODULES_NAME[10];
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {

		// The base class init runs first, before the environment lookup.
		super.init(ctx, props);

		// obtain the environment properties loader module..

		UamsEnvironmentLoader env = (UamsEnvironmentLoader) ctx
				.lookup("system.properties");
		if (env == null)
			throw new UamsOperationException(
					"Failed to obtain environment loader module.");

		// get the security home directory and the optional security root directory

		sec_home_dir = env.getProperty("mellano.security.home",
				"");
		sec_root_dir = env.getProperty("mellano.security.root",
				null);

		try {
			// The file name is appended with no separator, so the directory must end with one:
			// "/opt/sec/" gives "/opt/sec/uams.properties", and "" gives uams.properties relative
			// to the working directory.
			File home_props = new File(sec_home_dir
					+ "uams.properties");
			// Creating an empty file means the home manager always has a file to open.
			if (!home_props.exists())
				home_props.createNewFile();

			homePropsManager = new LocalPropertiesManagerImpl(home_props,
					"UAMS Local Properties");

			// A null or blank root path returns here and leaves rootPropsManager null, so every
			// service call then uses the home file alone.
			if ((sec_root_dir == null) || (sec_root_dir.trim().length() == 0))
				return;

			File root_props = new File(sec_root_dir
					+ "uams.properties");
			// The root file is never created; if it is absent, root stays unused.
			if (root_props.exists())
				rootPropsManager = new LocalPropertiesManagerImpl(root_props,
						"UAMS Root Properties");

		} catch (IOException e) {
			// An IOException from file creation or a manager constructor fails init as a
			// UamsOperationException carrying its message.
			throw new UamsOperationException(
					"Failed to create UAMS properties manager: "
							+ e.getMessage());
		}
	}

	protected UamsService createService() throws UamsOperationException {
		return new UamsConfigPropertiesManagerImpl();
	}

	protected class UamsConfigPropertiesManagerImpl
			implements UamsLocalPropertiesManager {

		public String get(Object session, String key, String defaultValue)
				throws UamsSecurityException, UamsOperationException {

			// Root is asked with a null default so that null means the key is absent there.
			// Example: a key in both files gives the root value, a key only in home gives the home
			// value, and a key in neither gives defaultValue.
			String val = null;
			if (rootPropsManager != null) {
				val = rootPropsManager.get(session, key, null);
			}
			if (val == null)
				val = homePropsManager.get(session, key, defaultValue);
			return val;
		}

		public void remove(Object session, String key)
				throws UamsSecurityException
						, UamsIllegalArgumentException,
						UamsOperationException {

			// The key is removed from each file that holds it, so one call can clear it from both.
			String val = null;
			if (rootPropsManager != null) {
				val = rootPropsManager.get(session, key, null);
				if (val != null) {
					rootPropsManager.remove(session, key);
				}
			}
			val = homePropsManager.get(session, key, null);
			if (val != null) {
				homePropsManager.remove(session, key);
			}
		}

		public void set(Object session, String key, String value)
				throws UamsSecurityException
						, UamsIllegalArgumentException
						, UamsOperationException {

			// Only existing keys are overwritten, in each file that has them; a key absent from
			// both files is not written anywhere.
			String val = null;
			if (rootPropsManager != null) {
				val = rootPropsManager.get(session, key, null);
				if (val != null) {
					rootPropsManager.set(session, key, value);
				}
			}

			val = homePropsManager.get(session, key, null);
			if (val != null) {
				homePropsManager.set(session, key, value);
			}
		}

		public Hashtable getEntries(Object session)
				throws UamsSecurityException, UamsOperationException {

			// Home entries go in first and root entries are added over them, so root wins on keys
			// present in both.
			Hashtable result = homePropsManager.getEntries(session);
			if (rootPropsManager != null) {
				result.putAll(rootPropsManager.getEntries(session));
			}
			return result;
		}

		public void putAll(Object session, Hashtable entries)
				throws UamsSecurityException, UamsOperationException {

			// Only the home file receives bulk entries, even when a root file is in use.
			homePropsManager.putAll(session, entries);
		}

		public void removeAll(Object session)
				throws UamsSecurityException, UamsOperationException {

			homePropsManager.removeAll(session);
		}
	}
}

package mellano.uamsimpl.shared.service.config;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;
import mellano.uamsimpl.shared.utils.io.AccessFileHelper;

import java.io.File;
import java.io.IOException;

/**
 * Module loads configuration file according to values from the 
 * environment loader; initiates the local properties manager service and
 * provides this service to other modules.
 *
 * @see UamsLocalPropertiesManager
 */
public class LocalPropertiesManagerModule extends UamsAbstractModule {
	/**
     * Instance of <code>LocalPropertiesManager</code> that is to be provided
     * as service implementation by a module.
     */
    protected UamsService service = null;

    /**
     * Instance of environment loader used by this module.
     */
    private UamsEnvironmentLoader env = null;

    /**
     * Path where application configuration files are located 
     * at underlying OS.
     */
	protected String path = null;

    /**
     * Application configuration file.
     */
	protected File storage = null;

    /**
     * @return null
     */
    public UamsModuleDescriptor introduce() {
        return null;
    }

    /**
     * Initialization of a module.
     *
     * Obtains references for services that are used by the module from module
     * management context.
     */
    public void init(UamsModuleManagmentContext ctx,
            UamsConfigProperties props
    ) throws UamsOperationException {
        // The service registered as "system.properties" must be a UamsEnvironmentLoader, or the
        // cast throws ClassCastException.
        env = (UamsEnvironmentLoader) ctx.lookup("system.properties");
        if (env == null) {
            throw new UamsOperationException("Failed to obtain environment loader module.");
        }

		// The file name is appended with no separator, so the property must end with one. For
		// example, /opt/sec/ gives /opt/sec/uams.properties, and the empty default resolves
		// against the working directory.
		path = env.getProperty("mellano.security.home", "").trim();
		storage = new File(path + "uams.properties");

		try { 
			if( !storage.exists() ) {
				storage.createNewFile();
			}
		} catch(IOException e) {
			// A failure to create the file is only printed; init still goes on to the backup step.
			System.out.println(" << UAMS >> Config Admin : Failed to load uams_properties file : " + e.getMessage());
		} 


		// create backup file
		try {
			File backup = new File(path + "uams.properties" + ".bak");
			// A failed backup aborts init before any service is created.
			AccessFileHelper.copy(storage, backup);
		} catch(IOException e) {
			throw new UamsOperationException(
				"Failed to create uams.properties backup file."
			);
		}
        service = createService();
    }

    /**
     * Destruction of a module.
     *
     * Nullifies all references stored in member variables of the module.
     */
    public void terminate() throws UamsOperationException {
        service = null;
        env = null;
    }

    /**
     * @return service instance provided by a module. 
     */
    public UamsService getService() {
        return service;
    }

    /**
     * Creates instance of <code>LocalPropertiesManagerImpl</code> object that
     * is to be provided as service implementation by a module.
     * @return newly created instance of <code>LocalPropertiesManager</code>,
     *         or null if the configuration file can't be read.
     */
    public UamsService createService() {
		try {
			// If the file cannot be read, the service is null and init still succeeds, so
			// getService() returns null.
			return new LocalPropertiesManagerImpl(this.storage, "UAMS properties file");
		} catch(IOException e) {
			return null;
		}
    }
}

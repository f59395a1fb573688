package mellano.uamsimpl.shared.module;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsModuleManagment;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesWithInheritance;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsServiceAccessInfo;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.module.MMEvent;
import mellano.uams.module.MMEventListener;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.crypto.base.UamsAbstractKeyEncryptionModule;
import mellano.uamsimpl.shared.handler.reflect.AuthzInvocationHandler;
import mellano.uamsimpl.shared.handler.reflect.SmartRefInvocationHandler;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamsimpl.shared.utils.UamsConfigProperitesImpl;
import mellano.uamsimpl.shared.utils.graph.DepthFirstSearch;
import mellano.uamsimpl.shared.utils.graph.GraphNode;
import mellano.uamsimpl.shared.utils.graph.GraphNodeImpl;
import mellano.uamsimpl.shared.utils.graph.TopologicalSort;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * <p>
 * This is an implementation of UAMS Module Management Service. Module
 * management service takes over routine tasks of instantiation,
 * initialization, activation and termination of modules.
 * <p>
 * Modules are specified by module context parameters, retrieved through
 * {@link UamsMContextLoader}. On start the service loads all enabled module
 * contexts, sorts modules by their dependencies, verifies, instantiates,
 * inits and activates them, and then publishes their services.
 * <p>
 * All public services of respective modules are published as dynamic proxies.
 * Services with "protected" access are wrapped by an authorization invocation
 * handler, which requires the UAMS Authorization Service to be published.
 * 
 * @see UamsModuleManagment
 * @see UamsService
 * @see UamsMContextLoader
 * @see UamsModuleContext
 */

public final class UamsModuleManagmentServiceImpl implements UamsModuleManagment {

	/**
	 * Guard allowing only one instance of the service.
	 */
	private static boolean isInstance = false;

	/**
	 * Environment base module index.
	 */
	public final static int ENV_BASE_MODULE = 0;

	/**
	 * Logging base module index.
	 */
	public final static int LOG_BASE_MODULE = 1;

	/**
	 * Primary storage base module index.
	 */
	public final static int STORAGE_BASE_MODULE = 2;

	/**
	 * System credential base module index.
	 */
	public final static int SYSCRED_BASE_MODULE = 3;

	/**
	 * Verification base module index.
	 */
	public final static int VERIFY_BASE_MODULE = 4;

	/**
	 * UAMS properties base module index.
	 */
	public final static int UAMS_PROPERTIES_MODULE = 5;

	/**
	 * Object Type base module index.
	 */
	public final static int OBJECT_TYPE_MODULE = 6;

	/**
	 * Object Factory base module index.
	 */
	public final static int OBJECT_FACTORY_MODULE = 7;

	/**
	 * Crypto Marker base module index.
	 */
	public final static int CRYPTO_MARKER_MODULE = 8;

	/**
	 * Crypto Provider base module index.
	 */
	public final static int CRYPTO_PROVIDER_MODULE = 9;

	/**
	 * UAMS Properties Manager base module index.
	 */
	public final static int PROPS_MANAGER_MODULE = 10;

	/**
	 * Module Configuration base module index.
	 */
	public final static int MODULE_CONFIG_BASE_MODULE = 11;

	/**
	 * Base modules count.
	 */
	public final static int BASE_MODULE_SIZE = 12;

	/**
	 * Class names of base modules.
	 */
	private final static String[] BASE_MODULE_CLASS = {
			"mellano.uamsimpl.shared.module.UamsSysEnvironmentLoaderModule",
			"mellano.uamsimpl.shared.module.UamsPrimaryLoggerModule",
			"mellano.uamsimpl.server.obj.storage.file.FileObjectManagerModule",
			"mellano.uamsimpl.shared.module.UamsSystemCredentialHandlerModule",
			"mellano.uamsimpl.shared.module.UamsPrimaryVerificationModule",
			"mellano.uamsimpl.shared.module.UamsPropertiesLoaderModule",
			"mellano.uamsimpl.server.obj.UamsObjectTypeModule",
			"mellano.uamsimpl.server.obj.factory.UamsObjectFactoryModule",
			"mellano.uamsimpl.shared.service.text.StringMarkerModule",
			"mellano.uamsimpl.server.crypto.base.UamsBaseEncryptionModule",
			"mellano.uamsimpl.shared.module.UamsConfigPropertiesManagerModule",
			"mellano.uamsimpl.shared.module.UamsMContextLoaderModule" };

	/**
	 * UAMS Module Management service specific base modules names. They are
	 * automatically assigned to respective UAMS base module indexes.
	 */
	public final static String[] BASE_MODULES_NAME = { "sys.env.loader",
			"primary.logger", "primary.storage", "sys.cred.hadler",
			"primary.verificator", "uams.props.loader", "sys.object.type",
			"sys.object.factory", "sys.crypto.marker", "sys.crypto.provider",
			"config.props.manager", "module.config.loader" };

	/**
	 * Array of basic UAMS module instances.
	 */
	private UamsModule[] baseModules = null;

	/**
	 * Primary logger instance.
	 */
	private UamsPrimaryLogger logger = null;

	/**
	 * System credential instance.
	 */
	private UamsSystemCredentialHandler syscred = null;

	/**
	 * Environment loader instance.
	 */
	private UamsEnvironmentLoader env = null;

	/**
	 * Primary storage instance.
	 */
	private UamsObjectManager storage = null;

	/**
	 * Crypto provider instance.
	 */
	private UamsEncryptionService crypto = null;

	/**
	 * UAMS local properties manager instance.
	 */
	private UamsLocalPropertiesManager varmanager = null;

	/**
	 * UAMS module context loader instance.
	 */
	private UamsMContextLoader config = null;

	/**
	 * Array of module configurations retrieved from the module context loader.
	 * After sort and dependency resolution this array becomes ready to
	 * instantiate modules.
	 * 
	 * @see UamsModuleContext
	 */
	private UamsModuleContext[] mcontext = null;

	/**
	 * Module place keeper, maps module names to their contexts.
	 */
	private Hashtable internalModules = null;

	/**
	 * Direct service access table. It is used for service publishing and direct
	 * service access.
	 */
	private Hashtable externalModules = null;

	/**
	 * Public modules references. They are used for publishing services and
	 * can be activated or deactivated.
	 */
	private UamsModule[] publicModules = null;

	/**
	 * Public services references.
	 */
	private UamsService[] publicServices = null;

	/**
	 * Maps a published service index to its position in the publicServices
	 * array. A negative value marks an unavailable service.
	 */
	private int[] publicAccessIndex = null;

	/**
	 * contains assigned names to publiAccessIndex array associated with
	 * {@link UamsModule module} name. It is used only for publishing purposes and will
	 * increase publicAccessIndex, if needed (On refresh for example)
	 */
	private Hashtable publicAsignedIndex = null;

	/**
	 * service state.
	 */
	private boolean isStarted = false;

	/**
	 * Password security mode.
	 */
	private boolean isNonePassword = true;

	/**
	 * Configuration refresh control.
	 */
	private static boolean firstTime = true;

	/**
	 * UAMS Module Managment context.
	 */
	private UamsModuleManagmentContext context;

	/**
	 * UAMS shared properties.
	 */
	private UamsProperties sharedProperties;

	/**
	 * Class constructor.
	 * 
	 * @throws UamsSecurityException
	 *             - thrown in case of breaking rule of only one instance.
	 */
	public UamsModuleManagmentServiceImpl() throws UamsSecurityException {
		// The guard is static and nothing in this class resets it, so only one successful
		// construction per class loader is allowed.
		if (isInstance)
			throw new UamsSecurityException(
					"Module managment instance already exists.");
		baseInit();
		// Set only after baseInit succeeded.
		isInstance = true;
	}

	/**
	 * Starts service. Assumptions are the UAMS system is loading through UAMS
	 * modules configuration source prepared for this purpose.
	 * 
	 * @throws UamsSecurityException
	 *             - thrown in case of non-appropriate credential was
	 *             presented.
	 * @throws UamsOperationException
	 *             - thrown in case of general module failure
	 */
	public void start(UamsCredential cred) throws UamsSecurityException,
			UamsOperationException {
		// A checkSystemCredential result of 0 means accepted, and anything else is rejected. The
		// check comes before the isStarted test, so even a repeated start needs a valid
		// credential.
		if (syscred.checkSystemCredential(cred) != 0)
			throw new UamsSecurityException("Illegal UAMS system credential.");

		// ignore if already started
		if (isStarted)
			return;

		// refresh config if needed
		refreshConfig();

		// full UAMS start-up
		try {
			// refreshConfig runs before this try. Its failure propagates directly, without the
			// "Failed to start" prefix.
			loadConfig();
			verify();
			instantiate();
			introduce();
			// A new shared properties object is made on each start, after instantiation and before
			// init. Every module's init receives the same instance.
			sharedProperties = new UamsProperties();
			init();
			activate();
			makePublic();
			UamsEvents logEvents = (UamsEvents) UamsLogEventBundle
					.getBundle(UamsEvents.class.getName());
			logEvents.reportAUDIT_STARTEvent("N/A", "N/A", "UAMS");
			// Set only after every step and the audit event succeed, so a failed start can be
			// retried.
			isStarted = true;
		}
		// in case of any failure log error and abort by throwing exception
		catch (Exception e) {
			// Any failure, including a mandatory module's, ends up here. The message goes to
			// standard output and into the thrown exception.
			String msg = UamsException
					.getNestedMessage("Failed to start UAMS Module Management: ",
							e);
			System.out.println(msg);
			try {
				terminate();
			} catch (Exception te) {
				// ignore
			}
			throw new UamsOperationException(msg);
		}
		// Reached only on a full start. A start on an already started service returns earlier,
		// without logging or an event.
		logger.log("UAMS Module Management", "UAMS successfully started");
		// fire event
		context.fireEvent(new MMEventImpl(0, 0, "UAMS Module Management"));
	}

	/**
	 * Stops service.
	 * 
	 * @throws UamsSecurityException
	 *             - thrown in case of non-appropriate credential was
	 *             presented.
	 * @throws UamsOperationException
	 *             - thrown in case of general module failure
	 */
	public void stop(UamsCredential cred) throws UamsSecurityException,
			UamsOperationException {
		if (syscred.checkSystemCredential(cred) != 0)
			throw new UamsSecurityException("Illegal UAMS system credential.");

		// remove all modules configuration entries
		try {
			((UamsMContextLoader) baseModules[MODULE_CONFIG_BASE_MODULE]
					.getService()).setModuleConfigurations(null);
		} catch (UamsOperationException e) {
			// ignore
		}
		// as last step, terminate all modules.
		terminate();
		// Event codes used in this class are 0 for start, 1 for stop, 2 for activate all and 3 for
		// deactivate all. A later start takes the reload branch of refreshConfig.
		isStarted = false;
		// fire event
		context.fireEvent(new MMEventImpl(1, 0, "UAMS Module Management"));
	}

	/**
	 * Returns service by name. The service must be published previously.
	 * 
	 * @param name
	 *            - service name
	 * @return - requested service
	 * @throws UamsNotFoundException
	 *             - throw in case of any other reason that makes service
	 *             unavailable
	 * @throws UamsSecurityException
	 *             - thrown in case of non-appropriate credential was
	 *             presented.
	 */
	public UamsService getService(Object session, String name)
			throws UamsNotFoundException, UamsSecurityException {
		// The module context loader is never published. It is returned only for this name, and
		// only when the session itself is an accepted system credential.
		if (name.equals(BASE_MODULES_NAME[MODULE_CONFIG_BASE_MODULE])) {
			if (session instanceof UamsCredential
					&& syscred
							.checkSystemCredential((UamsCredential) session) == 0) {
				return baseModules[MODULE_CONFIG_BASE_MODULE].getService();
			} else {
				throw new UamsSecurityException(
						"Illegal UAMS system credential.");
			}
		}

		// getServiceIndex has already checked the slot, so both array accesses below are in range.
		// The session is not checked for ordinary services.
		int indx = getServiceIndex(session, name);
		int i = publicAccessIndex[indx];
		return publicServices[i];
	}

	/**
	 * Returns service by index returned from getServiceIndex() service method.
	 * The service must be published previously.
	 * 
	 * @param index
	 *            - service index in internal service container
	 * @return - requested service
	 * @throws UamsNotFoundException
	 *             - throw in case of any other reason that makes service
	 *             unavailable
	 * @throws UamsSecurityException
	 *             - thrown in case of non-appropriate credential was
	 *             presented.
	 */
	public UamsService getService(Object session, int index)
			throws UamsNotFoundException, UamsSecurityException {
		// index is the stable published index, not a position in publicServices. A -1 slot means
		// that module is not published in the current run.
		if (externalModules == null || index < 0 || index >= publicAccessIndex.length)
			throw new UamsNotFoundException();
		int i = publicAccessIndex[index];
		if (i < 0)
			throw new UamsNotFoundException();
		return publicServices[i];
	}

	/**
	 * Returns service index by name of a published service.
	 * 
	 * @param name
	 *            - service name
	 * @return - service ID associated with particular service by provided name.
	 * @throws UamsNotFoundException
	 *             - thrown in case of 1) service is not found; 2) service is
	 *             present, but not published
	 * @throws UamsSecurityException
	 *             - thrown in case of non-appropriate credential was
	 *             presented.
	 */
	public int getServiceIndex(Object session, String name)
			throws UamsNotFoundException, UamsSecurityException {
		// no access rights check required.
		return getServiceIndex(name);
	}

	/**
	 * Returns bind names of all published services together with their
	 * access indexes.
	 * 
	 * @param session
	 *            - caller session
	 * @return - an array of service access information
	 * @throws UamsSecurityException
	 *             - thrown in case of non-appropriate credential was
	 *             presented.
	 */
	public UamsServiceAccessInfo[] publishServices(Object session)
			throws UamsSecurityException {
		UamsServiceAccessInfo[] info = null;

		// create an array of services.
		synchronized (this) {
			// There is one entry per bind name, so a module with several bind names appears
			// several times with the same index. Order follows Hashtable iteration.
			if (externalModules == null)
				return new UamsServiceAccessInfo[0];
			info = new UamsServiceAccessInfo[externalModules.size()];
			Collection map = externalModules.entrySet();
			Iterator iter = map.iterator();
			int i = 0;
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				info[i++] = new UamsServiceAccessInfo((String) entry.getKey(),
						((Integer) entry.getValue()).intValue());
			}
		}

		return info;
	}

	/**
	 * Activates all services via activate() service method in UAMS Module
	 * service class.
	 * 
	 * @see mellano.uams.module.UamsModule#activate()
	 */
	public void activate(UamsCredential cred) throws UamsSecurityException,
			UamsOperationException {
		if (syscred.checkSystemCredential(cred) != 0)
			throw new UamsSecurityException("Illegal UAMS system credential.");

		// Modules are handled in sorted publication order. A failing module stops the loop, and
		// the event is not fired.
		for (int i = 0; i < publicModules.length; i++)
			publicModules[i].activate();

		context.fireEvent(new MMEventImpl(2, 0, "UAMS Module Management"));
	}

	/**
	 * Deactivates all services via deactivate() service method in UAMS Module
	 * service class.
	 * 
	 * @see mellano.uams.module.UamsModule#deactivate()
	 */
	public void deactivate(UamsCredential cred) throws UamsSecurityException,
			UamsOperationException {
		if (syscred.checkSystemCredential(cred) != 0)
			throw new UamsSecurityException("Illegal UAMS system credential.");

		for (int i = 0; i < publicModules.length; i++)
			publicModules[i].deactivate();

		context.fireEvent(new MMEventImpl(3, 0, "UAMS Module Management"));
	}

	/**
	 * Activates particular service via activate() service method in UAMS
	 * Module service class.
	 * 
	 * @param name
	 *            - service name
	 * 
	 * @see mellano.uams.module.UamsModule#activate()
	 */
	public void activateService(UamsCredential cred, String name)
			throws UamsSecurityException, UamsNotFoundException,
			UamsOperationException {
		if (syscred.checkSystemCredential(cred) != 0)
			throw new UamsSecurityException("Illegal UAMS system credential.");

		int index = getServiceIndex(name);
		int i = publicAccessIndex[index];
		publicModules[i].activate();
	}

	/**
	 * Deactivates particular service via deactivate() service method in UAMS
	 * Module service class.
	 * 
	 * @param name
	 *            - service name
	 * 
	 * @see mellano.uams.module.UamsModule#deactivate()
	 */
	public void deactivateService(UamsCredential cred, String name)
			throws UamsSecurityException, UamsNotFoundException,
			UamsOperationException {
		if (syscred.checkSystemCredential(cred) != 0)
			throw new UamsSecurityException("Illegal UAMS system credential.");

		int index = getServiceIndex(name);
		int i = publicAccessIndex[index];
		publicModules[i].deactivate();
	}

	/**
	 * Activates particular service via activate() service method in UAMS
	 * Module service class.
	 * 
	 * @param index
	 *            - service index identical to retrieved from getServiceIndex()
	 *            service method
	 * 
	 * @see mellano.uams.module.UamsModule#activate()
	 */
	public void activateService(UamsCredential cred, int index)
			throws UamsSecurityException, UamsNotFoundException,
			UamsOperationException {
		if (syscred.checkSystemCredential(cred) != 0)
			throw new UamsSecurityException("Illegal UAMS system credential.");

		// Same bounds and -1 rule as getService(Object, int).
		if (externalModules == null || index < 0 || index >= publicAccessIndex.length)
			throw new UamsNotFoundException();
		int i = publicAccessIndex[index];
		if (i < 0)
			throw new UamsNotFoundException();
		publicModules[i].activate();
	}

	/**
	 * Deactivates particular service via deactivate() service method in UAMS
	 * Module service class.
	 * 
	 * @param index
	 *            - service index identical to retrieved from getServiceIndex()
	 *            service method
	 * 
	 * @see mellano.uams.module.UamsModule#deactivate()
	 */
	public void deactivateService(UamsCredential cred, int index)
			throws UamsSecurityException, UamsNotFoundException,
			UamsOperationException {
		if (syscred.checkSystemCredential(cred) != 0)
			throw new UamsSecurityException("Illegal UAMS system credential.");

		if (externalModules == null || index < 0 || index >= publicAccessIndex.length)
			throw new UamsNotFoundException();
		int i = publicAccessIndex[index];
		if (i < 0)
			throw new UamsNotFoundException();
		publicModules[i].deactivate();
	}

	/**
	 * System environment string property checker. It provides static access to
	 * environment information.
	 * 
	 * @param key
	 *            - property key
	 * @param defaultValue
	 *            - default value
	 * @return property value or default value
	 */
	public String getProperty(String key, String defaultValue) {
		try {
			// Any environment failure falls back to defaultValue.
			return env.getProperty(key, defaultValue);
		} catch (UamsOperationException e) {
			return defaultValue;
		}
	}

	/**
	 * System environment integer property checker. It provides static access to
	 * environment information.
	 * 
	 * @param key
	 *            - property key
	 * @param defaultValue
	 *            - default value
	 * @return property value or default value
	 */
	public int getPropertyInt(String key, int defaultValue) {
		try {
			return env.getPropertyInt(key, defaultValue);
		} catch (UamsOperationException e) {
			return defaultValue;
		}
	}

	/**
	 * System environment integer property checker. If the property is not set
	 * in the environment, the module specific variable
	 * "moduleName.property.key" is used instead.
	 * 
	 * @param key
	 *            - property key
	 * @param moduleName
	 *            - module name
	 * @param defaultValue
	 *            - default value
	 * @return property value or default value
	 */
	public int getPropertyInt(String key, String moduleName, int defaultValue) {
		int value = 0;
		// An environment value of -1 counts as unset, so -1 can never come back from the
		// environment. Example: key "timeout" and module "audit" fall back to the variable
		// "audit.property.timeout".
		value = getPropertyInt(key, -1);
		if (value == -1) {
			try {
				StringBuilder sb = new StringBuilder(moduleName);
				sb.append(".property.").append(key);
				// A value that does not parse, null included, returns defaultValue.
				value = Integer.parseInt(config.getVariable(sb.toString()));
			} catch (NumberFormatException e) {
				return defaultValue;
			}
			// A parsed 0 is also replaced by defaultValue.
			if (value == 0) {
				value = defaultValue;
			}
		}
		return value;
	}

	/**
	 * System environment boolean property checker. It provides static access to
	 * environment information.
	 * 
	 * @param key
	 *            - property key
	 * @param defaultValue
	 *            - default value
	 * @return property value or default value
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue) {
		try {
			return env.getPropertyBoolean(key, defaultValue);
		} catch (UamsOperationException e) {
			return defaultValue;
		}
	}

	// service private methods

	/**
	 * This method load module configuration from UAMS configuration source.
	 * After loading it also sort it and resolve all dependencies.
	 * 
	 * @throws UamsException
	 *             - in case of general failure.
	 */
	private void loadConfig() throws UamsException {
		// retrieve module context loader service
		UamsMContextLoader loader = (UamsMContextLoader) baseModules[MODULE_CONFIG_BASE_MODULE]
				.getService();

		// retrieve all module configurations
		Vector list = loader.getModuleCofigurations();

		// remove disabled configurations
		Vector elems = new Vector();
		// Startup must equal "enabled" exactly, case included. A dependency on a dropped module is
		// later logged as undefined and ignored.
		for (int i = 0; i < list.size(); i++) {
			UamsModuleContext conf = (UamsModuleContext) list.elementAt(i);
			if (conf.getStartup().equals("enabled"))
				elems.add(conf);
		}

		// build name to node map
		Hashtable namemap = new Hashtable();
		GraphNode[] gnodes = new GraphNode[elems.size()];

		for (int i = 0; i < gnodes.length; i++) {
			UamsModuleContext conf = (UamsModuleContext) elems.elementAt(i);
			String name = conf.getName();
			logger.log(name, "Module context found.");
			GraphNode cn = new GraphNodeImpl(name, conf);

			// iff primary initializer is not a first module in list
			// swap all primary initializer with first element in array
			if (name.equalsIgnoreCase("primary.init") && i != 0) {
				GraphNode tn = gnodes[0];
				gnodes[0] = cn;
				gnodes[i] = tn;
			} else
				gnodes[i] = cn;
			namemap.put(name, cn);
		}

		// build dependencies relationship
		for (int i = 0; i < gnodes.length; i++) {
			UamsModuleContext conf = (UamsModuleContext) gnodes[i].getObject();
			Vector depend = conf.getDependencies();
			for (int j = 0; j < depend.size(); j++) {
				String name = (String) depend.elementAt(j);
				GraphNode child = (GraphNode) namemap.get(name);
				// An unknown dependency name is only logged. It does not stop the start.
				if (child == null)
					logger.log(conf.getName(),
							"Module has reference to undefined module " + name);
				else
					gnodes[i].addChild(child);
			}
		}

		// perform depth-first-search for circular refs detect
		try {
			// A failure here, such as a dependency cycle, is rethrown as UamsOperationException,
			// which start wraps again.
			DepthFirstSearch.performDFS(gnodes, null);
		}
		catch (Exception e) {
			String msg = UamsException.getNestedMessage(null, e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}

		// sort all nodes graph
		TopologicalSort.sort(gnodes);

		// create sorted modules array
		mcontext = new UamsModuleContext[gnodes.length];
		// The order after TopologicalSort is the order used by verify, instantiate, init, activate
		// and publication.
		for (int i = 0; i < mcontext.length; i++)
			mcontext[i] = (UamsModuleContext) gnodes[i].getObject();
	}

	/**
	 * Verifying all modules for tamper and other illegal modifications using UAMS
	 * primary verification service.
	 * 
	 * @throws UamsException
	 *             - in case of any security or operation unexpected problems.
	 */
	private void verify() throws UamsException {
		// retrieve primary verification module
		UamsPrimaryVerification verifier = (UamsPrimaryVerification) baseModules[VERIFY_BASE_MODULE]
				.getService();

		// iterate through resolved configurations and verify each found class
		for (int i = 0; i < mcontext.length; i++)
			verifier.verify(mcontext[i].getClassName());
	}

	/**
	 * Module instantiation. Iterate through sorted array of resolved module
	 * configurations and instantiate all modules.
	 * 
	 * @throws UamsConfigurationException
	 *             - thrown when duplicated module configuration was found.
	 * @throws Exception
	 *             - in case of any other exception raised during instantiation.
	 */
	private void instantiate() throws Exception {
		// create module place keeper
		internalModules = new Hashtable();

		// iterate through all module configurations
		for (int i = 0; i < mcontext.length; i++) {
			UamsModuleContext conf = mcontext[i];
			try {
				// instantiate module
				UamsModule module = (UamsModule) Class.forName(
						conf.getClassName()).newInstance();
				conf.setModule(module);
				// The module id is the position in the sorted context array.
				conf.setModuleId(i);
				String name = conf.getName();

				// check if already instantiated
				if (internalModules.containsKey(name))
					throw new UamsConfigurationException(
							"Duplicate module configuration : " + name);

				// put module place keeper
				internalModules.put(name, conf);
				logger.log(name, "Module instantiated.");
			}
			// in case of any failure log error and abort by throwing exception
			// if module is declared mandatory
			// else simple ignore failure.
			catch (Exception e) {
				// Only the exact type "mandatory" aborts. Any other type value is treated as
				// optional.
				if (conf.getType().equals("mandatory")) {
					logger.log(conf.getName(), "Failed to instantiate: \n"
							+ stackTraceToString(e));
					logger.log(conf.getName(), "Aborting...");
					throw e;
				} else {
					logger.log(conf.getName(), "Failed to instantiate: \n"
							+ stackTraceToString(e));
					logger.log(conf.getName(), "Ignoring...");
					conf.setModule(null);
				}
			}
		}
	}

	/**
	 * Exchange references to all instantiated modules between themselves. By
	 * default no action are taken.
	 */
	private void introduce() {
	}

	/**
	 * Init modules. Iterates through instantiated modules and initiates them
	 * sequentially.
	 */
	private void init() throws UamsException {
		// iterate through all module configurations
		for (int i = 0; i < mcontext.length; i++) {
			UamsModuleContext conf = mcontext[i];
			UamsModule module = conf.getModule();
			// an optional module that failed to instantiate is skipped
			if (module == null)
				continue;
			// The name is set before init, so log lines carry it even when init fails.
			module.setName(conf.getName());
			try {

				UamsProperties props = conf.getProperties();
				String propParent = conf.getInheritPropertiesParent();
				if(propParent!=null){
					UamsModuleContext umc = getUamsModuleContext(propParent);
					if (umc == null)
						throw new UamsOperationException(
								"Inherited properties parent not found: " + propParent);
					// The parent context is found by exact name among the enabled contexts. The
					// module's own properties are put over the parent's, so its keys win.
					UamsPropertiesWithInheritance inherProps = new UamsPropertiesWithInheritance(umc.getProperties());
					inherProps.putAll(props);
					props = inherProps;
				}
				// init module
				module.init(context, new UamsConfigProperitesImpl(props,sharedProperties,crypto,
						varmanager, config,conf));
				logger.log(module.getName(), "Module initiated.");
			}
			// in case of any failure log error and abort by throwing exception
			// if module is declared mandatory
			// else simple ignore failure.
			catch (UamsException e) {
				// Only UamsException goes through the mandatory/optional rule. Other exceptions
				// end the start for any module.
				if (conf.getType().equals("mandatory")) {
					logger.log(conf.getName(), "Failed to init: \n"
							+ stackTraceToString(e));
					logger.log(conf.getName(), "Aborting...");
					throw e;
				} else {
					logger.log(conf.getName(), "Failed to init: \n"
							+ stackTraceToString(e));
					logger.log(conf.getName(), "Ignoring...");
					// not looked up, activated, published or terminated
					internalModules.remove(conf.getName());
					conf.setModule(null);
				}
			}
		}
	}

    private UamsModuleContext getUamsModuleContext(String name){
    	// Linear search by exact name. Returns null when absent, including for disabled modules.
    	for(int i=0;i<mcontext.length;i++){
    		if(mcontext[i].getName().equals(name))
    			return mcontext[i];
    	}
    	return null;
    }
	/**
	 * Activating all modules from resolved and each configuration by module
	 * contexts.
	 */
	private void activate() throws UamsException {
		// iterate through all module configurations
		for (int i = 0; i < mcontext.length; i++) {
			UamsModuleContext conf = mcontext[i];
			UamsModule module = conf.getModule();
			if (module == null)
				continue;
			try {
				// activate module
				module.activate();
				logger.log(module.getName(), "Module activated.");
			}
			// in case of any failure log error and abort by throwing exception
			// if module is declared mandatory
			// else simple ignore failure.
			catch (UamsException e) {
				if (conf.getType().equals("mandatory")) {
					logger.log(conf.getName(), "Failed to activate: \n"
							+ stackTraceToString(e));
					logger.log(conf.getName(), "Aborting...");
					throw e;
				} else {
					logger.log(conf.getName(), "Failed to activate: \n"
							+ stackTraceToString(e));
					logger.log(conf.getName(), "Ignoring...");
				}
			}
		}
	}

	/**
	 * Terminates all started modules.
	 */
	private void terminate() throws UamsOperationException {
		// Terminate all modules except basic one.

		for (int i = mcontext == null ? 0 : mcontext.length - 1; i > 0; i--) {
			// The loop runs from the last sorted context down to index 1 and never touches index
			// 0. It walks the reverse of the init and activate order. If deactivate fails,
			// terminate is skipped for that module. Only UamsOperationException is caught.
			UamsModule module = mcontext[i].getModule();
			if (module == null)
				continue;
			try {
				// deactivate module
				module.deactivate();

				// terminate module
				module.terminate();
				logger.log(module.getName(), "Module terminated.");
			}
			// in case of any failure log error and continue.
			catch (UamsOperationException e) {
				logger.log(module.getName(), "Failed to terminate: \n"
						+ stackTraceToString(e));
				logger.log(module.getName(), "Ignoring...");
			}
		}

		// clear environment
		mcontext = null;
		internalModules = null;
		// With externalModules null, getServiceIndex reports "not started". publicAccessIndex and
		// publicAsignedIndex survive, so indexes stay the same on the next start.
		externalModules = null;
		publicServices = null;
		publicModules = null;
	}

	/**
	 * Transform exception trace to string.
	 * 
	 * @param thr
	 *            - Throwable exception
	 * @return - exception's stack trace as a string
	 */
	private String stackTraceToString(Throwable thr) {
		StringBuffer sb = new StringBuffer();
		// Output order is the nested causes first, then this exception and its frames.
		reportedNestedException(sb, thr);

		sb.append(thr).append("\n");

		StackTraceElement[] st = thr.getStackTrace();
		for (int i = 0; i < st.length; i++) {
			StackTraceElement temp = st[i];
			sb.append("\t").append(temp.toString()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Report nested exception
	 * 
	 * @param sb
	 *            StringBuffer destination
	 * @param throwable
	 *            Throwable
	 */
	private static void reportedNestedException(StringBuffer sb,
			Throwable throwable) {

		if (throwable.getCause() != null) {

			sb.append("\nNested Exception/Error:\n\n");

			Throwable newThrowable = throwable.getCause();
			sb.append(newThrowable).append("\n");

			StackTraceElement[] st = newThrowable.getStackTrace();
			for (int i = 0; i < st.length; i++) {

				StackTraceElement temp = st[i];
				sb.append(temp.toString()).append("\n");
			}

			// Recursion follows the cause chain, so each deeper cause block appears inside its
			// parent's block, before its End marker.
			reportedNestedException(sb, newThrowable);
			sb.append("\nEnd of Nested Exception/Error.\n\n");
		}
	}

	/**
	 * Make all services public.
	 * 
	 * @throws UamsConfigurationException
	 *             - thrown in case of duplicate bind name was found in any
	 *             module configuration.
	 */
	private void makePublic() throws UamsConfigurationException {
		// take all "public or public/protected" modules
		ArrayList res = new ArrayList();
		externalModules = new Hashtable();
		// This local shadows the static field of the same name. It is true only on the very first
		// publication of this instance.
		boolean firstTime = false;
		for (int i = 0; i < mcontext.length; i++) {
			UamsModuleContext conf = mcontext[i];
			// Access must be exactly "public" or "protected". Modules with any other access value
			// stay reachable only through the context lookup.
			if (conf.getModule() != null && (conf.getAccess().equals("public")
					|| conf.getAccess().equals("protected")))
				res.add(conf);
		}

		// create shared arrays only once or re-init it at first time (for
		// reload on demand)
		if (publicAsignedIndex == null) {
			// Created only once per instance and never cleared, so a module name keeps the same
			// published index across stop and start.
			publicAsignedIndex = new Hashtable();
			publicAccessIndex = new int[res.size()];
			firstTime = true;
		}
		// Every slot is reset to -1 on each publication. An index whose module is not published in
		// this run then reports not found instead of pointing at another module.
		for (int i = 0; i < publicAccessIndex.length; i++) {
			publicAccessIndex[i] = -1;
		}
		publicModules = new UamsModule[res.size()];
		publicServices = new UamsService[res.size()];

		// prepare authorization service
		String authzServiceName = null;
		UamsAuthorizationService authzService = null;

		// create module/service mapping array
		Object[] configs = res.toArray();
		for (int i = 0; i < publicServices.length && i < configs.length; i++) {
			UamsModuleContext conf = (UamsModuleContext) configs[i];
			Vector binds = conf.getBindNames();
			String[] bindNames = (String[]) binds.toArray(new String[binds
					.size()]);
			publicModules[i] = conf.getModule();
			int refIndex = -1;

			// create new publicAccessIndex on first call
			if (firstTime) {
				// On the first publication a module's stable index equals its position. Example:
				// A, B, C give 0, 1, 2. If a later start drops B and adds D, then A maps slot 0 to
				// position 0 and C maps slot 2 to position 1. Slot 1 stays -1, and D gets a new
				// slot 3 that maps to position 2.
				publicAccessIndex[i] = i;
				// create new direct reference
				publicAsignedIndex.put(publicModules[i].getName(), new Integer(
						i));
				refIndex = i;
			}
			// re-assign publicAccessIndex on update or add new module to
			// publicAccessIndex staying the same
			else {
				Integer index = (Integer) publicAsignedIndex.get(publicModules[i]
						.getName());
				// re-assign if exists
				if (index != null) {
					refIndex = index.intValue();
					publicAccessIndex[refIndex] = i;
				}
				// create new else
				else {
					// The index table grows by exactly one slot for each module name never
					// published before.
					int[] newPublicAccessIndex = new int[publicAccessIndex.length+1];
					System.arraycopy(publicAccessIndex, 0, newPublicAccessIndex, 0, publicAccessIndex.length);
					publicAccessIndex = newPublicAccessIndex;
					refIndex = publicAccessIndex.length-1;
					publicAccessIndex[refIndex] = i;
					publicAsignedIndex.put(publicModules[i].getName(), new Integer(
							refIndex));
				}
			}

			// set bind references
			for (int j = 0; j < bindNames.length; j++) {
				String bind = bindNames[j];
				bind = bind.trim();
				// Bind names are trimmed, and blank entries are skipped.
				if (bind.equals(""))
					continue;

				// set authorizaton service name
				if (bind.equals("UamsAuthorizationService")) {
					authzServiceName = publicModules[i].getName();
					authzService = (UamsAuthorizationService) publicModules[i]
							.getService();
				}

				// check duplicate bind names
				if (externalModules.containsKey(bind)) {
					String temp = publicModules[publicAccessIndex[((Integer) externalModules
							.get(bind)).intValue()]].getName();
					UamsConfigurationException e = new UamsConfigurationException(
							"Duplicate bind name " + bind + " for modules "
									+ publicModules[i].getName() + " and "
									+ temp);
					logger.log(publicModules[i].getName(),
							stackTraceToString(e));
					throw e;
				}

				// Bind names map to the stable index, not to the position in publicModules.
				// Callers resolve the position through publicAccessIndex.
				externalModules.put(bind, new Integer(refIndex));
				logger.log(conf.getName(), "Module " + publicModules[i].getName()
						+ " published with bind name " + bind);
			}
		}

		// wrap services
		for (int i = 0; i < publicModules.length && i < configs.length; i++) {
			// Wrapping runs as a second pass so the authorization service is known even when a
			// protected module comes before it in the sorted order.
			UamsModuleContext conf = (UamsModuleContext) configs[i];
			UamsService service = publicModules[i].getService();

			// skip if service is null
			if (service == null) {
				// A module with no service keeps a null slot, so getService returns null for its
				// bind names.
				publicServices[i] = null;
				continue;
			}

			// create invocation handler.
			ArrayList interfaceList = new ArrayList();

			// extract all service interfaces.
			for (Class objClass = service.getClass(); objClass != null; objClass = objClass
					.getSuperclass()) {

				// Only interfaces declared directly on the class and its superclasses are
				// collected. Their super-interfaces come along through inheritance. The cast to
				// UamsService needs one of them to extend it.
				Class[] inerfaces = objClass.getInterfaces();

				for (int j = 0; j < inerfaces.length; j++)
					if (!interfaceList.contains(inerfaces[j]))
						interfaceList.add(inerfaces[j]);
			}

			Class[] interfaces = (Class[]) interfaceList
					.toArray(new Class[interfaceList.size()]);

			// make protected wrapper
			if (conf.getAccess().equals("protected")) {
				// make sure authorization service is registered
				if (authzService == null)
					throw new UamsConfigurationException(
							"UAMS Authorization Service not found to allow publishing protected UAMS services.");

				// create new invocation handler.
				AuthzInvocationHandler authzHandler = new AuthzInvocationHandler(
						service, context, conf.getName(), authzServiceName,
						authzService);

				// prepare proxy
				publicServices[i] = (UamsService) Proxy.newProxyInstance(
						service.getClass().getClassLoader(), interfaces,
						authzHandler);
			} else {
				// create no-protected handler.
				SmartRefInvocationHandler genHandler = new SmartRefInvocationHandler(
						service, context, conf.getName());

				// prepare proxy.
				publicServices[i] = (UamsService) Proxy.newProxyInstance(
						service.getClass().getClassLoader(), interfaces,
						genHandler);
			}
		}
	}

	/**
	 * Retrieves publish service index by provided name.
	 * 
	 * @param name
	 *            - service name
	 * @return - index of service access in publicServices array.
	 * @throws UamsNotFoundException
	 *             - if service was not found or not published.
	 */
	private int getServiceIndex(String name) throws UamsNotFoundException {
		// Null before the first start and after stop.
		if (externalModules == null)
			throw new UamsNotFoundException("UAMS Module Management was not started.");

		Integer indx = (Integer) externalModules.get(name);
		if (indx != null) {
			int i = indx.intValue();
			// check for valid array index
			int j = publicAccessIndex[i];
			// The returned value is the stable index, after checking that its slot points at a
			// current position.
			if (j >= 0 && j < publicServices.length)
				return i;
		}

		// throw exception if previous failed.
		throw new UamsNotFoundException("Service " + name + " was not found.");
	}

	/**
	 * Create base set of UAMS configuration properties from system properties.
	 * 
	 * @return Set of UAMS configuration properties.
	 */
	private UamsProperties createBaseProperties() {
		// create uams main properties object
		UamsProperties props = new UamsProperties();

		// set uams data store.
		String secRoot = getSecurityRoot();
		// getSecurityRoot already ends with a separator. Example: "/data/sec/" gives
		// "/data/sec/uams_mm.store". Without a root, the name is relative to the working
		// directory.
		if (secRoot != null)
			props
					.put("file.name", secRoot
							+ "uams_mm.store");
		else
			props.put("file.name", "uams_mm.store");
		props.put("file.create.missing", "true");

		// set object manager related properties.
		props.put(
				"object.type.service",
				BASE_MODULES_NAME[OBJECT_TYPE_MODULE]);
		// Format is "<interface> : <constructor class>".
		String objectContrs = "mellano.uams.crypto.UamsCryptoKey : mellano.uamsimpl.server.obj.factory.UamsDefCryptoKeyConstructor";
		props
				.put(
						"object.constructor.services",
						objectContrs);
		props
				.put("key.factory",
						BASE_MODULES_NAME[OBJECT_FACTORY_MODULE]);
		props.put("crypto.marker",
				BASE_MODULES_NAME[CRYPTO_MARKER_MODULE]);
		props.put("msg.mark.start", "<USE>");
		props.put("msg.mark.end", "</USE>");
		// use.key.pbe follows isNonePassword as it is at the time of this call. It starts true
		// until refreshConfig reads the actual mode.
		props.put("key.manager",
				BASE_MODULES_NAME[STORAGE_BASE_MODULE]);

		// set abstract crypto engine related properties.
		props.put("use.key.pbe", Boolean
				.toString(!isNonePassword));

		// set approved algorithms policy.
		String value = System
				.getProperty("default.algorithm");
		// These system properties are copied only when set.
		if (value != null)
			props.put("default.algorithm", value);
		value = System
				.getProperty("default.key.length");
		if (value != null)
			props.put("default.key.length", value);
		value = System
				.getProperty("default.key.expiration");
		if (value != null)
			props.put(
					"default.key.expiration",
					value);

		// set generated text message version.
		value = System
				.getProperty("default.header.attrs");
		if (value != null)
			props.put(
					"default.header.attrs",
					value);
		value = System
				.getProperty("default.trailer.attrs");
		if (value != null)
			props.put(
					"default.trailer.attrs",
					value);

		// return properties
		return props;
	}

	/**
	 * Returns UAMS security root
	 * 
	 * @return path to security root folder, or null if it is not set or not
	 *         valid.
	 */
	private String getSecurityRoot() {
		String uamsRoot = System.getProperty("mellano.security.root");
		// A blank root counts as unset. An invalid directory is also reported as null rather than
		// as an error.
		if (uamsRoot != null && uamsRoot.trim().length() > 0) {
			try {
				// The property name ends with a space so the message reads as "name path does not
				// exist".
				uamsRoot = validatePropertiesFile(uamsRoot,
						"mellano.security.root ");
				return uamsRoot;
			} catch (UamsConfigurationException e) {
				// ignore exception
				return null;
			}
		}
		return null;
	}

	/**
	 * Validates if the given value for the property name corresponds to a
	 * directory that exists and is writeable
	 * 
	 * @param propValue
	 *            String property value
	 * @param propName
	 *            String property name
	 * @return String "normalized" property value
	 * @throws UamsConfigurationException
	 */
	public static String validatePropertiesFile(String propValue,
			String propName) throws UamsConfigurationException {
		// Make sure the file name ends with a path separator character (/ or
		// \)
		if (!propValue.endsWith("/") && !propValue.endsWith("\\"))
			propValue += File.separatorChar;

		// Check to make sure the directory specified exists
		File uamsRootProps = new File(propValue);
		// The separator is appended only when the value ends in neither / nor \. Example:
		// "/var/sec" becomes "/var/sec/".
		if (!uamsRootProps.exists()) {
			String msg = "UamsSystem fatal error: " + propName + propValue
					+ " does not exist";
			throw new UamsConfigurationException(msg);
		}

		// Check to make sure the directory specified is a directory
		if (!uamsRootProps.isDirectory()) {
			String msg = "UamsSystem fatal error: " + propName + propValue
					+ " is not directory";
			throw new UamsConfigurationException(msg);
		}

		// Check to make sure the directory specified is not marked read-only
		if (!uamsRootProps.canWrite()) {
			// This message names the property but not the path.
			String msg = "UamsSystem fatal error: " + propName
					+ " is read-only";
			throw new UamsConfigurationException(msg);
		}

		return propValue;
	}

	/**
	 * Initialize UAMS service.
	 */
	private void baseInit() {
		// set basic modules
		baseModules = new UamsModule[BASE_MODULE_SIZE];

		try {
			// create base properties
			UamsProperties props = createBaseProperties();

			// create base loading context
			UamsModuleManagmentContext ctx = new BaseUamsModuleManagmentContext(
					props);

			// load base modules
			for (int i = 0; i < BASE_MODULE_SIZE; i++) {
				// Base modules are built in index order. Each one is registered under its own name
				// and its fixed base name before its init, so during init it can look up only
				// itself and lower-indexed base modules.
				baseModules[i] = (UamsModule) Class.forName(
						BASE_MODULE_CLASS[i]).newInstance();
				props.put(baseModules[i].getName(), baseModules[i]);
				props.put(BASE_MODULES_NAME[i], baseModules[i]);
				// Base modules get no shared properties, crypto, properties manager or context
				// loader.
				baseModules[i].init(ctx, new UamsConfigProperitesImpl(props, null,
						null,null, null));
				baseModules[i].activate();
			}

			// load and cache base services
			logger = (UamsPrimaryLogger) baseModules[LOG_BASE_MODULE]
					.getService();
			syscred = (UamsSystemCredentialHandler) baseModules[SYSCRED_BASE_MODULE]
					.getService();
			storage = (UamsObjectManager) baseModules[STORAGE_BASE_MODULE]
					.getService();
			crypto = (UamsEncryptionService) baseModules[CRYPTO_PROVIDER_MODULE]
					.getService();
			varmanager = (UamsLocalPropertiesManager) baseModules[PROPS_MANAGER_MODULE]
					.getService();
			config = (UamsMContextLoader) baseModules[MODULE_CONFIG_BASE_MODULE]
					.getService();
			// The context for regular modules is created here, but its lookup reads
			// internalModules, which stays null until instantiate runs.
			context = new DefaultUamsModuleManagmentContext();

			// load and cache environment information.
			env = (UamsEnvironmentLoader) baseModules[UAMS_PROPERTIES_MODULE]
					.getService();
		}
		// any failure of base initialization is fatal - break all execution.
		catch (Exception e) {
			// Failure is raised as an Error. isInstance stays false, so another construction may
			// be attempted.
			throw new InternalError(
					UamsException
							.getNestedMessage(
									"Failed to initialize Module Managment Service: \n\t",
									e));
		}
	}

	private void refreshConfig() throws UamsOperationException {
		// create base properties
		UamsProperties props = createBaseProperties();

		// create base loading context
		UamsModuleManagmentContext ctx = new BaseUamsModuleManagmentContext(
				props);

		// load base modules
		for (int i = 0; i < BASE_MODULE_SIZE; i++) {
			// Base modules are registered again under both names in the new properties.
			props.put(baseModules[i].getName(), baseModules[i]);
			props.put(BASE_MODULES_NAME[i], baseModules[i]);
		}

		// first time init - resolve password and unlock crypto system if need
		if (firstTime) {
			// unlock crypto system if required.
			isNonePassword = ((UamsSystemCredentialHandlerModule) baseModules[SYSCRED_BASE_MODULE])
					.isNonePassword();
			// The password mode is resolved once per class load through the static firstTime. With
			// a password, the object factory and crypto provider are reinitialized in that order
			// after the PBE password is set.
			if (!isNonePassword) {
				props.put("use.key.pbe", "true");
				UamsPasswordCredential pwd = ((UamsSystemCredentialHandlerModule) baseModules[SYSCRED_BASE_MODULE])
						.getSystemCredential();
				((UamsAbstractKeyEncryptionModule) baseModules[CRYPTO_PROVIDER_MODULE])
						.setKeyPBEPassword(true, pwd.getPassword()
								.toCharArray());

				// refresh all base modules affected by crypto system.
				int[] toRefresh = new int[] { OBJECT_FACTORY_MODULE,
						CRYPTO_PROVIDER_MODULE };
				for (int i = 0; i < toRefresh.length; i++) {
					baseModules[toRefresh[i]].terminate();
					baseModules[toRefresh[i]].init(ctx, new UamsConfigProperitesImpl(props,
							crypto, varmanager, config, null));
					baseModules[toRefresh[i]].activate();
					props.put(baseModules[toRefresh[i]].getName(),
							baseModules[toRefresh[i]]);
				}
			}
			// The first start only unlocks crypto. Base modules are reloaded on later starts.
			firstTime = false;
			return;
		}

		try {
			// Later starts reload the environment, logger, properties loader and module context
			// loader. The logger and environment references are then taken again.
			int[] toRefresh = new int[] { ENV_BASE_MODULE, LOG_BASE_MODULE,
					UAMS_PROPERTIES_MODULE, MODULE_CONFIG_BASE_MODULE };
			for (int i = 0; i < toRefresh.length; i++) {
				baseModules[toRefresh[i]].terminate();
				baseModules[toRefresh[i]].init(ctx, new UamsConfigProperitesImpl(props,
						crypto, varmanager, config, null));
				baseModules[toRefresh[i]].activate();
				props.put(baseModules[toRefresh[i]].getName(),
						baseModules[toRefresh[i]]);
			}

			logger = (UamsPrimaryLogger) baseModules[LOG_BASE_MODULE].getService();
			env = (UamsEnvironmentLoader) baseModules[UAMS_PROPERTIES_MODULE]
					.getService();
		}
		// any failure of base modules refresh aborts the start.
		catch (Exception e) {
			throw new UamsOperationException(
					UamsException
							.getNestedMessage(
									"Failed to refresh UAMS configuration: \n\t",
									e));
		}
	}

	/**
	 * Loading context definition.
	 * 
	 * @see UamsModuleManagmentContext
	 */
	protected class BaseUamsModuleManagmentContext implements
			UamsModuleManagmentContext {
		UamsProperties props = null;

		/**
		 * Constructor.
		 * 
		 * @param props
		 *            UamsModule Manager properties.
		 */
		public BaseUamsModuleManagmentContext(UamsProperties props) {
			this.props = props;
		}

		/**
		 * UAMS services lookup service.
		 * 
		 * @see UamsModuleManagmentContext#lookup(String)
		 */
		public UamsService lookup(String name) {
			// return null in case of empty name
			if (name == null)
				return null;

			// search if name is known.
			UamsModule conf = (UamsModule) props.get(name);

			// Lookup is by module name or fixed base name. "system.properties" and
			// "system.environment" are aliases for the environment base module.
			if (conf != null)
				return conf.getService();
			else if (name.equals("system.properties")
					|| name.equals("system.environment"))
				return baseModules[ENV_BASE_MODULE].getService();
			return null;
		}

		/**
		 * UAMS module event listener related service.
		 * 
		 * @see UamsModuleManagmentContext#addListener(MMEventListener)
		 */
		public void addListener(MMEventListener listener) {
		}

		/**
		 * UAMS module event listener related service.
		 * 
		 * @see UamsModuleManagmentContext#removeListener(MMEventListener)
		 */
		public void removeListener(MMEventListener listener) {
		}

		/**
		 * UAMS module event listener related service.
		 * 
		 * @see UamsModuleManagmentContext#fireEvent(MMEvent)
		 */
		public void fireEvent(MMEvent event) {
		}
	}

	/**
	 * Loading context definition.
	 * 
	 * @see UamsModuleManagmentContext
	 */
	protected class DefaultUamsModuleManagmentContext implements
			UamsModuleManagmentContext {
		// registered module management event listeners
		private Vector listeners = new Vector();

		/**
		 * UAMS services lookup service.
		 * 
		 * @see UamsModuleManagmentContext#lookup(String)
		 */
		public UamsService lookup(String name) {
			// return null in case of empty name
			if (name == null)
				return null;

			// search if name is known.
			UamsModuleContext conf = (UamsModuleContext) internalModules
					.get(name);

			// The lookup covers all instantiated modules, whatever their access, and returns the
			// raw service without a proxy.
			if (conf != null)
				return conf.getModule().getService();
			else if (name.equals("system.properties")
					|| name.equals("system.environment"))
				return baseModules[ENV_BASE_MODULE].getService();
			return null;
		}

		/**
		 * UAMS module management event listener related service.
		 * 
		 * @see UamsModuleManagmentContext#addListener(MMEventListener)
		 */
		public void addListener(MMEventListener listener) {
			// Duplicates are kept, so a listener added twice gets each event twice. removeElement
			// drops one occurrence.
			listeners.add(listener);
		}

		/**
		 * UAMS module management event listener related service.
		 * 
		 * @see UamsModuleManagmentContext#removeListener(MMEventListener)
		 */
		public void removeListener(MMEventListener listener) {
			listeners.removeElement(listener);
		}

		/**
		 * UAMS module management event listener related service.
		 * 
		 * @see UamsModuleManagmentContext#fireEvent(MMEvent)
		 */
		public void fireEvent(MMEvent event) {
			Enumeration elems = listeners.elements();
			while (elems.hasMoreElements()) {
				MMEventListener listener = (MMEventListener) elems
						.nextElement();
				try {
					listener.dispatchMMEvent(event);
				} catch (UamsException e) {
					// A failing listener is logged and does not stop the others. Only
					// UamsException is caught.
					logger.log(listener.getClass().getName(), UamsException
							.getNestedMessage(e));
				}
			}
		}
	}

	/**
	 * Testing service
	 */
	public static void main(String[] args) throws Exception {
		UamsModuleManagmentServiceImpl service = new UamsModuleManagmentServiceImpl();
		UamsPasswordCredential cred = new UamsPasswordCredential("PLACEHOLDER_PASSWORD");
		// start throws unless this credential passes checkSystemCredential.
		service.start(cred);

		UamsObjectManager manager = (UamsObjectManager) service.getService(
				null, "MCManager");
		UamsModuleContext conf = (UamsModuleContext) manager.getObject(null,
				"module.config.manager");
		System.out.println(conf.getName());
	}
}

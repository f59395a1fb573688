/*
 * A module that keeps module-context objects in a file storage under the system home path and
 * serves them through an inner object manager. init looks up the environment loader, builds the
 * storage from the home property, loads it and creates the manager; terminate writes the storage
 * back and drops all three references. The manager reads and writes the shared storage field
 * directly, so its methods work only between init and terminate. Adds and updates both verify the
 * object and then put it into storage, and session arguments are ignored throughout.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;

/**
 *	The File Module-Context Manager class: manages Module-Context objects
 *	in a UamsMContextFileStorage
 */
public class FileMContextManagerImpl extends UamsAbstractModule
{
	/**
	 *	The module name
	 */	
	protected final String MODULE_NAME = "moduleconfig.file.manager";

	/**
	 * These three fields are set by init and cleared by terminate; getService returns null outside
	 * that span.
	 */
	private MyModuleConfigFileManager manager = null;
	private UamsEnvironmentLoader env = null;
	private UamsMContextFileStorage storage = null;

	public FileMContextManagerImpl()
	{
		super();
		m_name = MODULE_NAME; 
	}

	public UamsModuleDescriptor introduce()
	{
		return null;
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException
	{
		// A null lookup result fails init, and storage and manager are then never built.
		env = (UamsEnvironmentLoader)ctx.lookup("system.environment");
		if (env == null)
			throw new UamsOperationException("Failed to obtain environment loader module.");

		// A missing home property gives the empty path to the storage.
		String path = env.getProperty("mellano.system.home", "");
		storage = new UamsMContextFileStorage(path);
		storage.load();

		manager = new MyModuleConfigFileManager();
		return;
	}

	public void terminate() throws UamsOperationException
	{
		// Storing must come before the storage reference is cleared, or the in-memory objects
		// would not be written out.
		storage.store();

		env = null;
		manager = null;
		storage = null;
		return;
	}

	public UamsService getService()
	{
		return manager;
	}


	private class MyModuleConfigFileManager implements UamsObjectManager, UamsService
	{
		/**
		 * No session is created: this returns null and every manager method ignores its session
		 * argument.
		 */
		public Object openUamsSession(Object secret)
				throws UamsNotActiveException
						, UamsException
		{
			return null;
		}


		public void closeUamsSession(Object session)
				throws UamsNotActiveException
						, UamsException
		{
			return;
		}


		public void addObject(Object session
				, UamsObject obj)
				throws UamsDuplicationException
						, UamsVerificationException
						, UamsNotActiveException
						, UamsException
		{
			// A non-UamsModuleContext object fails the cast with ClassCastException; verify runs
			// before putObject, so an object that fails verification is never stored.
			UamsModuleContext config = (UamsModuleContext)obj;
			config.verify();
			storage.putObject(config);
			return;
		}

		public void removeObject(Object session
				, String name)
				throws UamsNotFoundException
						, UamsNotActiveException
						, UamsException
		{
			storage.removeObject(name);
			return;
		}

		public UamsObject getObject(Object session
				, String name)
				throws UamsNotFoundException
						, UamsNotActiveException
						, UamsException
		{
			return storage.getObject(name);
		}

		public void setObject(Object session
				, UamsObject obj)
				throws UamsNotFoundException
						, UamsVerificationException
						, UamsNotActiveException
						, UamsException
		{
			// Same path as addObject: verify, then putObject on the storage.
			UamsModuleContext config = (UamsModuleContext)obj;
			config.verify();
			storage.putObject(config);
			return;
		}

		public UamsEnumeration getObjects(Object session
				, String filter
				, long max)
				throws UamsNotActiveException
						, UamsException
		{
			// Filter and max are passed to the storage unchanged, and the returned collection is
			// wrapped as an enumeration.
			return new UamsVectorEnumeration(storage.getObjects(filter, max));
		}

		public UamsEnumeration getNames(Object session
				, String filter
				, long max)
				throws UamsNotActiveException
						, UamsException
		{
			return new UamsVectorEnumeration(storage.getObjectsNames(filter, max));
		}
	}
}

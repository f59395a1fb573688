/*
 * Routes data manager calls to the object manager registered for each object type, and uses an
 * object factory to create new objects and to turn type names into numeric ids. init looks up the
 * factory and parses the configured type-to-manager pairs into two parallel arrays, then builds
 * the service; activate re-indexes those managers by factory type id into the manager array that
 * every storage method reads. Views, when given, are applied on the way in and out: verified and
 * set onto a fresh or stored object before saving, and used to wrap objects that are read.
 */
package mellano.uamsimpl.server.obj.manager;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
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
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;

import java.util.Vector;

public class UamsDataManagerImpl extends UamsAbstractModule
{
	/**
	 * Built at the end of a successful init and returned by getService; null before that and after
	 * terminate.
	 */
	protected UamsService dataManager = null;

	/**
	 * @see mellano.uams.UamsModule#introduce()
	 */
	public UamsModuleDescriptor introduce()
	{
		return null;
	}

	/**
	 * @see mellano.uams.UamsModule#terminate()
	 */
	public void terminate() throws UamsOperationException
	{
		manager = null;
		m_objectFactory = null;
		obj_types = null;
		m_managers = null;
		dataManager = null;
	}

	/**
	 * @see mellano.uams.module.UamsAbstractModule#getService()
	 */
	public UamsService getService()
	{
		return dataManager;
	}

	/**
	 * Configuration property names for object manager module..
	 */

	public final static String PN_OBJECT_MANAGERS = "object.manager.services";
	public final static String PN_OBJECT_FACTORY_SERVICE = "object.factory.service";

	protected UamsObjectFactory m_objectFactory = null;
	/**
	 * Filled in init as parallel arrays: obj_types[i] is the type name and m_managers[i] the
	 * manager for it, in configuration order.
	 */
	protected String[] obj_types;
	protected UamsObjectManager[] m_managers;

	/**
	 * @see mellano.uams.module.UamsAbstractModule#init(UamsModuleManagmentContext,
	 *      UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		/*
		 * Field initializations
		 */
		m_objectFactory = (UamsObjectFactory)ctx.lookup(props.getString(PN_OBJECT_FACTORY_SERVICE,
				null));
		if (m_objectFactory == null) throw new UamsConfigurationException(
				"Failed to obtain object factory service.");

		// Each entry has the form typeName:serviceName; a missing property yields zero entries and
		// empty arrays, not an error.
		String[] obj_ctor = props.getStringArray(PN_OBJECT_MANAGERS, null);
		int count = (obj_ctor != null) ? obj_ctor.length : 0;
		obj_types = new String[count];
		m_managers = new UamsObjectManager[count];

		/*
		 * Obtain object construction parameters
		 */
		String objClassName;
		int i, j;
		for (i = 0; obj_ctor != null && i < obj_ctor.length; i++)
		{
			// The first colon splits the entry, so the service name may itself contain colons.
			// Example: " User : userSvc " gives type "User" and service "userSvc" after trimming.
			j = obj_ctor[i].indexOf(":");

			if (j == -1 || j >= obj_ctor[i].length()) { throw new UamsConfigurationException(
					"Invalid object manager configuration: " + obj_ctor[i]); }

			objClassName = obj_ctor[i].substring(0, j).trim();
			String temp = obj_ctor[i].substring(j + 1, obj_ctor[i].length()).trim();

			// The service name is resolved through the module context; an unresolvable name aborts
			// init with an error naming the type.
			UamsObjectManager uom = (UamsObjectManager)ctx.lookup(temp);
			if (uom == null)
				throw new UamsConfigurationException("Failed to obtain manager for object "
						+ objClassName);

			obj_types[i] = objClassName;
			m_managers[i] = uom;

		}
		/*
		 * Everything is initialized. Create service.
		 */
		dataManager = createService();
	}

	public UamsService createService()
	{
		return new MyDataManager();
	}

	/**
	 * Indexed by factory type id rather than configuration order; slots for types with no
	 * configured manager stay null, which each storage method turns into UamsOperationException.
	 */
	protected UamsObjectManager[] manager = null;

	public void activate() throws UamsOperationException
	{
		int i;
		try
		{
			// Sized from the factory, so type arguments run from 0 to getTypeCount() - 1.
			manager = new UamsObjectManager[m_objectFactory.getTypeCount()];
			i = 0;
		}
		catch(UamsException e)
		{
			throw new UamsOperationException(UamsException.getNestedMessage(e));
		}

		while(i < obj_types.length)
			try
			{
				// The array slot and its index are evaluated before the right-hand side, so i
				// advances only once getTypeId succeeds and the error below names the type that
				// failed. Two entries with the same type id leave the later manager in place.
				manager[m_objectFactory.getTypeId(obj_types[i])] = m_managers[i++];
			}
			catch(UamsException e)
			{
				throw new UamsConfigurationException(UamsException.getNestedMessage("Object type "
						+ obj_types[i] + " is not declared.", e));
			}
		super.activate();
	}

	// UamsService for DataManager
	protected class MyDataManager implements UamsDataManager
	{

		/**
		 * Creation and type queries go straight to the factory, with no activeCheck and no manager
		 * lookup.
		 */
		public UamsObject newObject(Object session, String className, int type)
				throws UamsIllegalArgumentException, UamsException
		{
			return m_objectFactory.newObject(session, className, type);

		}

		public UamsObject newObject(Object session, String className, UamsObjectSpec spec, int type)
				throws UamsIllegalArgumentException, UamsException
		{
			return m_objectFactory.newObject(session, className, spec, type);
		}

		public UamsObject newObject(Object session, String className, int type,
				UamsObjectView role) throws UamsIllegalArgumentException, UamsException
		{
			return m_objectFactory.newObject(session, className, type, role);
		}

		public UamsObject newObject(Object session, String className, UamsObjectSpec spec, int type,
				UamsObjectView role) throws UamsIllegalArgumentException, UamsException
		{
			return m_objectFactory.newObject(session, className, spec, type, role);
		}

		public int getTypeCount() throws UamsException
		{
			return m_objectFactory.getTypeCount();
		}

		public int getTypeId(String className) throws UamsNotFoundException, UamsException
		{
			return m_objectFactory.getTypeId(className);
		}

		public String[] getTypes() throws UamsException
		{
			return m_objectFactory.getTypes();
		}

		/**
		 * Each storage method runs activeCheck and then requires a manager for the type before
		 * doing any work.
		 */
		public void addObject(Object session, UamsObject object, int type)
				throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException,
				UamsException
		{
			activeCheck();

			if (manager[type] == null) { throw new UamsOperationException("Object manager for type "
					+ type + " is not defined."); }

			// A view is not stored as is: it is verified, a new object of the same name is created
			// through the factory (with the view's spec when it has one), and the view is set onto
			// it; the object returned by set is what gets added.
			if (object instanceof UamsObjectView)
			{
				UamsObjectView objectView = (UamsObjectView)object;
				objectView.verify();

				UamsObjectSpec objectSpec = objectView.getSpec();

				object = (objectSpec != null) ? newObject(session, object.getName(), objectSpec,
						type) : newObject(session, object.getName(), type);

				object = objectView.set(object);
			}

			manager[type].addObject(session, object);
		}

		public void removeObject(Object session, String objectName, int type)
				throws UamsNotFoundException, UamsNotActiveException, UamsException
		{
			activeCheck();

			if (manager[type] == null) { throw new UamsOperationException("Object manager for type "
					+ type + " is not defined."); }

			manager[type].removeObject(session, objectName);
		}

		public UamsObject getObject(Object session, String objectName, int type, UamsObjectView role)
				throws UamsNotFoundException, UamsNotActiveException, UamsException
		{
			activeCheck();

			if (manager[type] == null) { throw new UamsOperationException("Object manager for type "
					+ type + " is not defined."); }

			UamsObject obj = manager[type].getObject(session, objectName);

			// With a view, the stored object is wrapped by role.get instead of being returned
			// directly.
			return (role != null) ? role.get(obj) : obj;
		}

		public UamsObject getObject(Object session, String objectName, int type)
				throws UamsNotFoundException, UamsNotActiveException, UamsException
		{
			return getObject(session, objectName, type, null);
		}

		public void setObject(Object session, UamsObject object, int type)
				throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException,
				UamsException
		{
			activeCheck();

			if (manager[type] == null) { throw new UamsOperationException("Object manager for type "
					+ type + " is not defined."); }

			if (object instanceof UamsObjectView)
			{
				UamsObjectView objectView = (UamsObjectView)object;
				objectView.verify();

				// For updates the view is set onto the currently stored object of that name rather
				// than onto a new one, so the object must already be held by the manager.
				UamsObject targetObject = manager[type].getObject(session, object.getName());

				object = objectView.set(targetObject);
			}

			manager[type].setObject(session, object);
		}

		public UamsEnumeration getObjects(Object session, String handle, long pagingCount, int type,
				UamsObjectView role) throws UamsNotActiveException, UamsException
		{
			activeCheck();

			if (manager[type] == null) { throw new UamsOperationException("Object manager for type "
					+ type + " is not defined."); }

			// Without a view the manager's enumeration is returned as is; with one, the whole
			// result is read into a Vector, each element wrapped by its own clone of the view so
			// no two results share a view instance.
			UamsEnumeration objects = manager[type].getObjects(session, handle, pagingCount);

			if (role == null) return objects;

			Vector vec = new Vector();

			UamsObjectView cl;

			while(objects.hasMore())
			{
				try
				{
					cl = (UamsObjectView)role.clone();
				}
				catch(CloneNotSupportedException ex1)
				{
					cl = null;
				}

				vec.add(cl.get((UamsObject)objects.next()));
			}

			return new UamsVectorEnumeration(vec);
		}

		public UamsEnumeration getObjects(Object session, String handle, long pagingCount, int type)
				throws UamsNotActiveException, UamsException
		{
			return getObjects(session, handle, pagingCount, type, null);
		}

		/**
		 * Names come straight from the manager; no view applies.
		 */
		public UamsEnumeration getNames(Object session, String handle, long pagingCount, int type)
				throws UamsNotActiveException, UamsException
		{
			activeCheck();

			if (manager[type] == null) { throw new UamsOperationException("Object manager for type "
					+ type + " is not defined."); }

			return manager[type].getNames(session, handle, pagingCount);
		}

	}
}

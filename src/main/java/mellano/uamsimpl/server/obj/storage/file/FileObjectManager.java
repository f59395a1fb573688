package mellano.uamsimpl.server.obj.storage.file;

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
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.filter.FileFilterParser;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.SymbolTable;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;

import java.util.Vector;

/**
 * Base class for UAMS file object managers.
 */
abstract class FileObjectManager extends UamsAbstractModule {
	/**
	 * Property name of the path to the file with name translation table.
	 */
	protected final static String PN_TRANSLATION_TABLE = "file.manager.namemap";
	/** Default translation table file path. */
	protected final static String DEFAULT_TRANSLATION_TABLE = null;

	/** Objects storage. */
	protected FileObjectStorage m_objects = null;
	/** Symbol translation table. This is the table we use for filters processing. */
	protected SymbolTable m_symTable = null;
	/** Filter parser object. */
	protected FileFilterParser m_parser = null;
	/** Environment variables loader. */
	protected UamsEnvironmentLoader env = null;

	/**
	 * Initializes module.
	 * See the <code>UamsAbstractModule</code> documentation for details.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		super.init(ctx, props);
		// Look up the system properties loader object.
		env = (UamsEnvironmentLoader)ctx.lookup("system.properties");
		// Create symbol table programmatically
		m_symTable = new HashSymbolTable(props.getString(PN_TRANSLATION_TABLE, DEFAULT_TRANSLATION_TABLE));
	}
	
	/**
	 * Terminates module.
	 */
	public void terminate() throws UamsOperationException {
		super.terminate();
		m_parser = null;
		env = null;
	}

	/**
     * Creates and returns an instance of the object manager service for the <code>FileObjectManager</code>.
     *
     * @return
     *      A new instance of the object manager.
     */
	protected UamsService createService() throws UamsOperationException {
		// Each call returns a new service object, but all of them share this module's m_objects
		// and m_parser.
		return new MyObjectManager();
	}

	/**
	 * Class that implements the <code>UamsObjectManager</code> interface for <code>FileObjectManager</code>.
	 */
	protected class MyObjectManager implements UamsObjectManager {
		/**
		 * Adds a new object to the system.
		 */
		public void addObject(Object session, UamsObject obj)
			throws UamsDuplicationException, UamsVerificationException,
			UamsNotActiveException, UamsException
		{
			// Check if the manager is active.
			activeCheck();
			// Verify the object.
			obj.verify();
			// Add object to storage.
			synchronized (m_objects) {
				// The check and the put run under the same lock on m_objects, so two concurrent
				// adds of one name cannot both pass.
				if (m_objects.containsObject(obj.getName()))
					throw new UamsDuplicationException("Object "+
						obj.getName()+" alredy exists.");
				m_objects.putObject(obj);
			}
		}

		/**
		 * Removes the object with the specified name from the system.
		 */
		public void removeObject(Object session, String name)
			throws UamsNotFoundException, UamsNotActiveException, UamsException
		{
			// Check if the manager is active.
			activeCheck();
			// Delete the object.
			synchronized (m_objects) {
				if (!m_objects.containsObject(name))
					throw new UamsNotFoundException("Object "+name+" was not found.");
				m_objects.removeObject(name);
			}
		}

		/**
		 * Returns an object with the given name.
		 */
		public UamsObject getObject(Object session, String name)
			throws UamsNotFoundException, UamsNotActiveException, UamsException
		{
			// Check if the manager is active.
			activeCheck();
			// Get the object from storage.
			UamsObject obj;
			synchronized (m_objects) {
				// A storage result of null counts as not found. This includes a namespace whose
				// properties class cannot be loaded.
				if ((obj = m_objects.getObject(name)) == null)
					throw new UamsNotFoundException("Object "+name+" was not found.");
			}
			return obj;
		}

		/**
		 * Sets data of an existing object.
		 */
		public void setObject(Object session, UamsObject obj)
			throws UamsNotFoundException, UamsVerificationException,
				UamsNotActiveException, UamsException
		{
			// Check if the manager is active.
			activeCheck();
			// Verify the object.
			obj.verify();
			// Update object in storage.
			synchronized(m_objects) {
				String name = obj.getName();
				// Update requires an existing entry; putObject then replaces all of that object's
				// stored data.
				if (!m_objects.containsObject(name))
					throw new UamsNotFoundException("Object "+name+" was not found.");
				m_objects.putObject(obj);
			}
		}

		/**
		 * Returns an enumeration containing the full description of objects
		 * that matches the given filter string.
		 */
		public UamsEnumeration getObjects(Object session, String filter, long max )
			throws UamsNotActiveException, UamsException
		{
			// Check if the manager is active.
			activeCheck();
			// get the objects names.
			synchronized (m_objects) {
			Vector names = m_objects.getObjectsNames(filter, 0);
			// Get the objects according to the names and make filtering for attributes.
			Vector res = new Vector();
			// max counts matching objects, not names examined. The loop stops at max or when names
			// run out, and max <= 0 gives an empty result.
			int  entriesCount = 0;
			while(entriesCount < max && !names.isEmpty()) {
				String name = (String)names.firstElement();
				UamsObject obj = m_objects.getObject(name);
				// The filter is checked against each loaded object by the parser built in init.
				if (m_parser.convert(filter, obj)) {
					res.addElement(obj);
					entriesCount++;
				}
				// The head name is consumed whether or not it matched, so every name is visited at
				// most once.
				names.removeElementAt(0);
			}
			return new UamsVectorEnumeration(res);
			}
		}

		/**
		 * Returns an enumeration containing a list of object names.
		 */
		public UamsEnumeration getNames(Object session, String filter, long max)
			throws UamsNotActiveException, UamsException
		{
			// Check if the manager is active.
			activeCheck();
			// Names come straight from storage; unlike getObjects, no parser check is applied
			// here.
			return new UamsVectorEnumeration(m_objects.getObjectsNames(filter, max));
		}
	}
}

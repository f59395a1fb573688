package mellano.uamsimpl.server.obj.storage.hashtable;

import mellano.uams.UamsConfigurationException;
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
import mellano.uamsimpl.shared.filter.FileFilterParser;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.SymbolTable;
import mellano.uamsimpl.shared.filter.UamsObjectAccessAdapter;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements the storage module of UAMS using the
 * java.util.Hashtable for data storage/retrieval. <BR>
 * If needed to handle object search filters, the object adaptor must be
 * mentioned in the configuration (see the list of properties below).<BR>
 * 
 * This modules supports the following configuration properties: <BR>
 * name.map (string): passed to mellano.uamsimpl.shared.filter.HashSymbolTable,
 * which maps the names of object attributes used in search filter expressions
 * to the actual attribute names used in the storage-specific object
 * implementation. object.adaptor (string): the name of
 * mellano.uams.UamsService object, that implements
 * mellano.uamsimpl.shared.filter.UamsObjectAccessAdapter interface and provides
 * to the storage module the means of accessing storage-specific object fields
 * whose names are contained in search filter expressions. If not set, searches
 * with a filter fail with a UamsConfigurationException.
 */

public class HashtableStorageModule extends UamsAbstractModule {

	protected Hashtable hash;

	protected SymbolTable m_symTable = null;

	protected FileFilterParser parser = null;

	protected UamsObjectAccessAdapter adapter = null;

	protected UamsService service = null;

	public static final String PN_ADAPTOR_SERVICE = "object.adaptor";

	protected String DEFAULT_ADAPTOR = null;

	public static final String PN_NAMEMAP = "name.map";

	protected String DEFAULT_NAMEMAP = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsModule#init(mellano.uams.module.UamsModuleManagmentContext,
	 *      mellano.uams.module.UamsConfigProperties)
	 */
	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		m_symTable = new HashSymbolTable(props.getString(PN_NAMEMAP, DEFAULT_NAMEMAP));

		// create adaptor object...
		String adaptorName = props.getString(PN_ADAPTOR_SERVICE, this.DEFAULT_ADAPTOR);
		if (adaptorName != null) {
			adapter = (UamsObjectAccessAdapter) ctx.lookup(adaptorName);
			if (adapter == null) {
				throw new UamsOperationException("Object adaptor " + adaptorName + " was not found");
			}
			parser = new FileFilterParser(m_symTable, adapter);
		}

		hash = new Hashtable();
		service = createService();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsModule#introduce()
	 */
	@Override
	public UamsModuleDescriptor introduce() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsModule#terminate()
	 */
	@Override
	public void terminate() throws UamsOperationException {
		hash = null;
	}

	/**
	 * Creates the service that is returned by getService().
	 * 
	 * @return UamsService
	 */
	@Override
	protected UamsService createService() {
		return new HashtableStorageService();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see mellano.uams.module.UamsModule#getService()
	 */
	@Override
	public UamsService getService() {
		return service;
	}

	protected class HashtableStorageService implements UamsObjectManager {

		@Override
		public void addObject(Object session, UamsObject obj)
				throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException {
			if (!isActive()) {
				throw new UamsNotActiveException();
			}
			String name = obj.getName();
			synchronized (hash) {
				if (hash.containsKey(name)) {
					throw new UamsDuplicationException("Object " + name + " already exists in the storage");
				}
				hash.put(name, obj);
			}
		}

		@Override
		public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException,
				UamsException {
			if (!isActive()) {
				throw new UamsNotActiveException();
			}
			if (!hash.containsKey(name)) {
				throw new UamsNotFoundException("Object " + name + " was not found.");
			}
			hash.remove(name);
		}

		@Override
		public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException,
				UamsException {
			if (!isActive()) {
				throw new UamsNotActiveException();
			}
			if (name == null) {
				throw new UamsNotFoundException("Object " + name + " was not found.");
			} else {
				UamsObject uObj;
				uObj = (UamsObject) hash.get(name);
				if (uObj != null) {
					return uObj;
				} else {
					throw new UamsNotFoundException("Object " + name + " was not found.");
				}
			}
		}

		@Override
		public void setObject(Object session, UamsObject obj) throws UamsNotFoundException, UamsVerificationException,
				UamsNotActiveException, UamsException {
			if (!isActive()) {
				throw new UamsNotActiveException();
			}
			String name = obj.getName();
			if (!hash.containsKey(name)) {
				throw new UamsNotFoundException("Object " + name + " was not found.");
			}
			hash.put(name, obj);
		}

		@Override
		public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsNotActiveException,
				UamsException {
			if (!isActive()) {
				throw new UamsNotActiveException();
			}
			if (max <= 0)
				max = Long.MAX_VALUE; // infinity == Long.MAX_VALUE
			Iterator iter = hash.entrySet().iterator();
			Vector v = new Vector();
			while (iter.hasNext() && v.size() < max) {
				Map.Entry entry = (Map.Entry) iter.next();
				UamsObject obj = (UamsObject) entry.getValue();
				if (filter == null) {
					v.add(obj);
				} else {
					if (parser == null) {
						throw new UamsConfigurationException(
								"No object adaptor was configured to handle object search filters.");
					} else if (parser.convert(filter, obj)) {
						v.add(obj);
					}
				}
			}
			return new UamsSerializableEnumeration(v.elements());
		}

		@Override
		public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException,
				UamsException {
			if (!isActive()) {
				throw new UamsNotActiveException();
			}
			if (max <= 0)
				max = Long.MAX_VALUE; // infinity == Long.MAX_VALUE
			Iterator iter = hash.entrySet().iterator();
			Vector v = new Vector();
			while (iter.hasNext() && v.size() < max) {
				Map.Entry entry = (Map.Entry) iter.next();
				UamsObject obj = (UamsObject) entry.getValue();
				if (filter == null) {
					v.add(obj.getName());
				} else {
					if (parser == null) {
						throw new UamsConfigurationException(
								"No object adaptor was configured to handle object search filters.");
					} else if (parser.convert(filter, obj)) {
						v.add(obj.getName());
					}
				}
			}
			return new UamsVectorEnumeration(v);
		}
	}

}

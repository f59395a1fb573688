/*
 * Keeps namespaces in one properties-style file, which is loaded when the storage is built and
 * rewritten whole after every put or remove. init works out the file path from mellano.system.home
 * and then creates FileNamespaceStorage. That storage flattens each namespace into keys: name.nsid
 * marks that it exists, name.properties.class records the properties class, and
 * name.properties.data.<key> holds each property value, serialized and Base16-encoded. getObject
 * rebuilds a UamsNamespaceImpl by creating that class and decoding every matching data key.
 * FileObjectManager calls these storage methods inside blocks synchronized on the storage object.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsNamespace;
import mellano.uamsimpl.shared.filter.FileFilterParser;
import mellano.uamsimpl.shared.filter.UamsNamespaceAccessAdapter;
import mellano.uamsimpl.shared.obj.impl.UamsNamespaceImpl;
import mellano.uamsimpl.shared.utils.Base16;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Namespace manager that keeps all namespaces in one properties file named uams.namespaces, placed
 * under mellano.system.home when that is set.
 */
public class FileNamespaceManagerImpl extends FileObjectManager {

	protected static final String NAMESPACES_STORAGE_FILE = "uams.namespaces";

	protected String fullFileName = NAMESPACES_STORAGE_FILE;

	/** 
	 * Constructs FileNamespaceManager.
	 */
	public FileNamespaceManagerImpl() {
		super();
	}
	/**
	 * Initializes FileNamespaceManager module.
	 * See the <code>UamsAbstractModule</code> documentation for details.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		super.init(ctx, props);
		// The parser must be built after super.init, which is where m_symTable is created.
		m_parser = new FileFilterParser(m_symTable, new UamsNamespaceAccessAdapter());
		// Example: a mellano.system.home of "/opt/m" becomes "/opt/m/", which gives
		// "/opt/m/uams.namespaces". An empty value leaves the bare file name, resolved against the
		// working directory.
		String path = env.getProperty("mellano.system.home", "");
		if (!path.equals("") && !path.endsWith("/"))
			path+="/";
		fullFileName = path + fullFileName;
		m_objects = new FileNamespaceStorage(fullFileName);
		if (m_objects == null)
			throw new UamsOperationException("Failed to initialize storage.");
	}
	
	class FileNamespaceStorage extends FileObjectStorage {
		protected String m_fileName;
		FileNamespaceStorage(String fileName) {
		 	super();
		 	m_fileName = fileName;
		 	// Loading in the constructor makes the table match the file before any call; a missing
		 	// file leaves it empty.
		 	load();
		}
		public void putObject(UamsObject uamsNamespace) 
			throws UamsVerificationException, UamsException 
		{
			String name = uamsNamespace.getName();
			UamsNamespace n = null;
			try {
				n = (UamsNamespace) uamsNamespace;
			} catch (ClassCastException e) {
				throw new UamsIllegalArgumentException(UamsException.getNestedMessage(
					"Object "+name+" is not a UamsNamespace.", e));
			}
			// Removing first drops the data keys of properties that are no longer present, so
			// stale values do not survive an update. removeObject also saves, so the file is
			// written twice for each update.
			if (containsObject(name))
				removeObject(name);
			put(name+".nsid", name);
			String prefix = name+".properties.data.";
			UamsProperties prop = n.getProperties();
			Enumeration keys = null;
			if (prop != null) {
				String classname = prop.getClass().getName();
				super.put(name+".properties.class", classname);
				keys = prop.keys();
				while (keys.hasMoreElements()) {
					try {
						String key = (String)keys.nextElement();
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						ObjectOutputStream out = new ObjectOutputStream(bout);
						out.writeObject(prop.get(key));
						out.close();
						byte[] buf = bout.toByteArray();
						String sb = Base16.encode(buf);
						// Example: for namespace "ops" with property "tz", the value is stored
						// under "ops.properties.data.tz".
						super.put(prefix+key, sb);
					} catch (Exception e) {
						String msg = UamsException.getNestedMessage(e);
						System.out.println(msg);
						throw new UamsOperationException(-1, msg);
					}
				}
			}
			// The file is rewritten only after all keys are stored, so a failure partway leaves
			// the in-memory table partly updated and unsaved.
			save();
		}
		public UamsObject getObject(String name) 
			throws UamsNotFoundException, UamsException 
		{
			if (!containsObject(name))
				throw new UamsNotFoundException("Object "+name+" was not found.");
			UamsNamespace namespace = new UamsNamespaceImpl(name);
			Enumeration keys = FileNamespaceStorage.this.keys();
			String prefix = null;
			UamsProperties prop = null;
			String propClassName = (String)super.get(name+".properties.class");
			if (propClassName != null) {
				try {
				// The stored class needs an accessible no-argument constructor, because it is
				// created by reflection.
				prop = (UamsProperties) 
					Class.forName(propClassName).newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					// A properties class that cannot be instantiated is reported as an
					// operation failure.
					throw new UamsOperationException(-1, UamsException.getNestedMessage(e));
				}
				namespace.setProperties(prop);
				prefix = name+".properties.data.";
			}
			// Every key in the table is scanned, so reading one namespace takes time in proportion
			// to the whole file.
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				try {
					if(prop != null && key.startsWith(prefix)) {
						byte[] buf = Base16.decode((String)super.get(key));
					 	ByteArrayInputStream bin = new ByteArrayInputStream(buf);
						ObjectInputStream in = new ObjectInputStream(bin);
						Object obj = in.readObject();
						in.close();
						prop.put(key.substring(prefix.length()), obj);
					}
				} catch (Exception e) {
					String msg = UamsException.getNestedMessage(e);
					System.out.println(msg);
					throw new UamsOperationException(-1, msg);
				}
			}
			return namespace;
		}
		void removeObject(String name) 
			throws UamsNotFoundException, UamsException 
		{
			if (!containsObject(name))
				throw new UamsNotFoundException("Object "+name+" was not found.");
			Enumeration keys = FileNamespaceStorage.this.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				// Matching the name followed by a dot keeps keys of "opsx" out when removing
				// "ops"; keys for which ownedByLongerName returns true are also kept.
				if (key.startsWith(name+".") && !ownedByLongerName(name, key)) {
					remove(key);
				}
			}
			save();
		}
		Vector getObjectsNames(String filter, long max) {
			Enumeration keys = FileNamespaceStorage.this.propertyNames();
			Vector res = new Vector();
			String suffix=".nsid";
			while(keys.hasMoreElements()) {
				String name = (String)keys.nextElement();
				if (name.endsWith(suffix)) {
					// Example: the key "ops.nsid" gives the namespace name "ops".
					res.add(name.substring(0, name.length()-suffix.length()));
				}
			}
			return res;
		}
		boolean containsObject(String name) {
			return super.get(name+".nsid") != null;
		}		
		/**
		 * Write failures throw UamsOperationException; the in-memory table keeps the change either way.
		 */
		void save() throws UamsOperationException {
			try {
				FileOutputStream out = new FileOutputStream(m_fileName);
				try {
					FileNamespaceStorage.this.store(out, "Namespaces Data File");
				} finally {
					out.close();
				}
			} catch (Exception e) {
				throw new UamsOperationException(-1, UamsException.getNestedMessage(e));
			}
		}
		void load() {
			try {
				FileInputStream in = new FileInputStream(m_fileName);
				try {
					FileNamespaceStorage.this.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// Any failure, not only a missing file, ends up here and is reported as not found;
				// the storage then starts from whatever was read.
				System.out.println("<< UAMS Warning >> File "+m_fileName+" was not found.");
			}
		}
	}
}

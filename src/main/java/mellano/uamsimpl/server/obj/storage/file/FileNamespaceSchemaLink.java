/*
 * Maps a namespace to and from flat Hashtable entries, using the same key layout as the file
 * namespace storage: name.nsid, name.properties.class and name.properties.data.<key>. Unlike that
 * storage, it changes only the supplied table and never writes a file. It creates namespaces
 * through the inherited factory and converts each value with the inherited writeProperty and
 * readProperty.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.obj.UamsNamespace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FileNamespaceSchemaLink extends FileObjectSchemaLink {
	public final static String NAMESPACE_CLASS_NAME = "mellano.uams.obj.UamsNamespace";
	
	public UamsObject getObject(Hashtable hash, String name)
		throws UamsNotFoundException, UamsException
	{
		if (!containsObject(hash, name))
			throw new UamsNotFoundException("Object "+name+" was not found.");
		// The namespace is created before the properties class is looked up, so a name with no
		// class key comes back with no properties set.
		UamsNamespace namespace = (UamsNamespace) factory.newObject(session,
													name,
													getType(NAMESPACE_CLASS_NAME));
		Enumeration keys = hash.keys();
		String prefix = null;
		UamsProperties prop = null;
		String propClassName = (String)hash.get(name+".properties.class");
		if (propClassName!=null) {
			try {
				prop = (UamsProperties)
						Class.forName(propClassName).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				// A stored properties class that cannot be instantiated is reported as an
				// operation failure.
				throw new UamsOperationException(-1, UamsException.getNestedMessage(e));
			}
			namespace.setProperties(prop);
			// prefix stays null when there is no properties class; the loop below then skips every
			// key, because prop is null too.
			prefix = name+".properties.data.";
		}
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			try {
				if (prop != null && key.startsWith(prefix))
					prop.put(key.substring(prefix.length()),
							readProperty((String)hash.get(key)));
			} catch (Exception e) {
				String msg = UamsException.getNestedMessage(e);
				System.out.println(msg);
				throw new UamsOperationException(-1, msg);
			}
		}
		return namespace;
	}

	public void setObject(Hashtable hash, UamsObject object) 
		throws UamsException {
		String name = object.getName();
		UamsNamespace namespace = null;
		try {
			namespace = (UamsNamespace) object;
		} catch (ClassCastException e) {
			throw new UamsIllegalArgumentException(UamsException.getNestedMessage(
				"Object "+name+" is not a UamsNamespace.", e));
		}
		if (containsObject(hash, name))
			removeObject(hash, name);
		hash.put(name+".nsid", name);
		String prefix = name+".properties.data.";
		UamsProperties prop = namespace.getProperties();
		Enumeration keys = null;
		if (prop != null) {
			String classname = prop.getClass().getName();
			// The class name is stored so that getObject can recreate the same properties type by
			// reflection.
			hash.put(name+".properties.class", classname);
			keys = prop.keys();
			while (keys.hasMoreElements()) {
				try {
					String key = (String)keys.nextElement();
					hash.put(prefix+key, writeProperty(prop.get(key)));
				} catch (Exception e) {
					String msg = UamsException.getNestedMessage(e);
					System.out.println(msg);
					throw new UamsOperationException(-1, msg);
				}
			}
		}
	}


	public void removeObject(Hashtable hash, String name)
	 	throws UamsOperationException, UamsNotFoundException
	{
		if (!containsObject(hash, name))
			throw new UamsNotFoundException("User "+name+" was not found.");
		Enumeration keys = hash.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// The trailing dot stops "ops" from matching keys of "opsx"; keys for which
			// ownedByLongerName returns true are also left in place.
			if (key.startsWith(name+".") && !ownedByLongerName(hash, name, key)) {
				hash.remove(key);
			}
		}
	}


	public Enumeration getNames(Hashtable hash, String filter)
	 	throws UamsOperationException
	{
		Enumeration keys = hash.keys();
		Vector res = new Vector();
		String suffix=".nsid";
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			if (name.endsWith(suffix)) {
				// Example: the key "ops.nsid" gives "ops"; a table with no such keys yields an
				// empty enumeration.
				res.add(name.substring(0, name.length()-suffix.length()));
			}
		}
		return res.elements();
	}

	boolean containsObject(Hashtable hash, String name) {
		// Only the .nsid key marks a namespace as present, whatever data keys exist.
		return hash.get(name+".nsid") != null;
	}

}

/*
 * Shared base for hash-table schema links. init looks up the object factory named by
 * object.factory and reads the encoding flag. After that, property values are turned into text by
 * Java serialization followed by either NonRFCBase64 or Base16. getType and the property helpers
 * depend on the factory and flag that init sets.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.shared.utils.Base16;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Base of the schema links that build UAMS objects through the object factory and keep
 * property values as serialized, encoded strings.
 */
public abstract class FileObjectSchemaLink implements HashSchemaLink {
	public static final String PN_OBJECT_FACTORY = "object.factory";
	public static final String PN_USE_BASE64 = "use.base64";

	protected UamsObjectFactory factory = null;
	protected Object session = null;
	protected boolean useBase64 = false;

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		String name = props.getString(PN_OBJECT_FACTORY, null);
		factory = (UamsObjectFactory) ctx.lookup(name);
		// A null lookup result stops init here, instead of failing later in getType.
		if (factory == null)
			throw new UamsOperationException("Object factory not found: " + name);
		useBase64 = props.getBoolean(PN_USE_BASE64, false);
	}

	protected int getType(String className) throws UamsException {
		return factory.getTypeId(className);
	}

	abstract boolean containsObject(Hashtable hash, String name);

	/** Checks if key belongs to a stored object whose name starts with name + ".", e.g. "john.smith" for "john". */
	boolean ownedByLongerName(Hashtable hash, String name, String key) {
		// The search starts past the dot right after name, so each candidate has at least one more
		// segment. For name "john" and key "john.smith.pwd", only "john.smith" is tested; the next
		// indexOf gives -1 and ends the loop.
		for (int idx = key.indexOf('.', name.length() + 1); idx > 0; idx = key.indexOf('.', idx + 1))
			if (containsObject(hash, key.substring(0, idx)))
				return true;
		return false;
	}

	protected Object readProperty(String data) throws Exception {
		// A value can only be read back with the same useBase64 setting it was written with.
		byte[] buf = useBase64 ? NonRFCBase64.decode(data) : Base16.decode(data);
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf));
		Object obj = in.readObject();
		in.close();
		return obj;
	}

	protected String writeProperty(Object value) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(value);
		// Closing the object stream flushes it, so toByteArray below holds the complete serialized
		// form.
		out.close();
		byte[] buf = bout.toByteArray();
		return useBase64 ? NonRFCBase64.encode(buf) : Base16.encode(buf);
	}
}

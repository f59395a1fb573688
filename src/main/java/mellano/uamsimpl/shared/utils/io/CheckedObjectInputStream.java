package mellano.uamsimpl.shared.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object stream for data from the network: refuses classes other than primitives, java.* and mellano.*
 * (and arrays of them).
 */
public class CheckedObjectInputStream extends ObjectInputStream {
	public CheckedObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		Class<?> c = super.resolveClass(desc);
		if (!isAllowedClass(c))
			throw new InvalidClassException(desc.getName(), "class not allowed");
		return c;
	}

	/** True for primitives, java.* and mellano.* classes, and arrays of them. */
	public static boolean isAllowedClass(Class<?> c) {
		while (c.isArray())
			c = c.getComponentType();
		return c.isPrimitive() || c.getName().startsWith("java.") || c.getName().startsWith("mellano.");
	}
}

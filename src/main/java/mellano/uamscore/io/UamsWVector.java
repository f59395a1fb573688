/*
 * Marshals a Vector as the TC_VECTOR code followed by its elements written as one Object array. It
 * reads the Vector back by checking that code and copying the array into a new Vector in the same
 * order.
 */
package mellano.uamscore.io;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * This class implements externalizable version of java.util.Vector
 */

public class UamsWVector implements UamsExternalizableWrapper {
	protected Vector vector;

	public UamsWVector() {
		this.vector = null;
	}

	public UamsWVector(final Object vector) {
		this.vector = (Vector) vector;
	}

	/**
	 * @see mellano.uamscore.io.UamsExternalizableWrapper#writeExternal(UamsObjectOutput)
	 */
	public void writeExternal(final UamsObjectOutput out) throws IOException {
		out.writeCode(UamsObjectStreamConstans.TC_VECTOR);
		final Object[] obj = this.vector.toArray();
		out.writeArray(obj, null);
	}

	/**
	 * @see mellano.uamscore.io.UamsExternalizableWrapper#readExternal(UamsObjectInput)
	 */
	public Object readExternal(final UamsObjectInput in) throws IOException {
		Vector res = null;
		if (in.readCode() != UamsObjectStreamConstans.TC_VECTOR) {
			throw new EOFException("Expecting TC_VECTOR code");
		}
		// The result goes into a fresh Vector and is returned; the vector field is left unchanged.
		final Object[] obj = (Object[]) in.readArray();
		res = new Vector();
		for (int i = 0; i < obj.length; i++) {
			res.add(obj[i]);
		}
		return res;
	}

}

package mellano.uamsimpl.server.storage.rdbms;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Implements the UamsEnumeration for the objects being written to the RDBMS storage.
 */

class ObjectEnumeration implements UamsEnumeration, Serializable {

	/** Constructor */
	public ObjectEnumeration(Vector vector) {
		m_vector = vector;
	}
	/**
	 * Return true if there are more elements available in the
	 * enumeration.
	 * @return true if next elements are available.
	 */
	public boolean hasMore() {
		return m_vector.size() > 0;
	}

	/**
	 * Returns the next entry in the enumeration.
	 * @return next object in the enumeration, <code>null</code>
	 * 		   if the stored entry is null.
	 * @exception UamsOperationException an error during the
	 *         operation.
	 */
	public Object next() throws UamsException {
		Object obj = null;
		byte[] buf = (byte[]) m_vector.firstElement();
		m_vector.removeElementAt(0);
		if (buf != null) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(buf);
				ObjectInputStream in = new ObjectInputStream(bis);
				obj = in.readObject();
				in.close();
                        } //try
			catch (Exception e) {
				throw new UamsOperationException(e.getMessage());
		} //try
		} //if
		return obj;
	}
	/** Object Enumeration as print string */
	public String toString() {
		if (m_vector.size() == 0) {
			return "";
		}
		StringBuffer arrayToString = new StringBuffer();

		for (int i = 0; i < (m_vector.size() - 1); i++) {
			arrayToString.append(m_vector.elementAt(i)).append(", ");
		}

		arrayToString.append(m_vector.elementAt((m_vector.size() - 1)));

		return arrayToString.toString();
	}

	/** Vector of objects. The methods implement an enumerator over this vector. */
	protected Vector m_vector;
    
}

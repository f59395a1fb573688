/*
 * Adapts a plain enumeration of UamsUser objects to UamsEnumeration, casting each element as it is
 * returned.
 */
package mellano.uamsimpl.server.storage.file;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsUser;

import java.io.Serializable;
import java.util.Enumeration;

class UserEnum
	implements UamsEnumeration, Serializable {
		
	Enumeration m_enum = null;
	UserEnum(Enumeration e) {
		m_enum = e;
	}

	public boolean hasMore() {
		return m_enum.hasMoreElements();
	}

	public Object next() {
		return (UamsUser) m_enum.nextElement();
	}
}

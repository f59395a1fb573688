/*
 * Adapts an enumeration of role names to UamsEnumeration, wrapping each name in a new UamsRoleImpl
 * as it is read.
 */
package mellano.uamsimpl.server.storage.file;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsRoleImpl;

import java.io.Serializable;
import java.util.Enumeration;

class RoleEnum
	implements UamsEnumeration, Serializable {
	
	Enumeration m_enum = null;

	RoleEnum(Enumeration e) {
		m_enum =e;
	}

	public boolean hasMore() {
		return m_enum.hasMoreElements();
	}

	public Object next() {
		return new UamsRoleImpl((String)m_enum.nextElement());
	}
}

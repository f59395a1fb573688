package mellano.uamsimpl.server.storage.ldap.general;

import mellano.uams.UamsUser;
import mellano.uamsimpl.shared.filter.HashSymbolTable;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.directory.Attributes;

/**
 * Project specific mapping of user data to LDAP attributes, named by the
 * <code>ldap.manager.project</code> setting.
 */
public interface ProjectExtender {

	/** Symbol table mapping UAMS filter names to LDAP attribute names. */
	public HashSymbolTable getMapping();

	/** Names of the project attributes read with the user entry. */
	public String[] getSchemaAttrs();

	public void readProjectAttrs(Attributes attrs, UamsUser user);

	public void writeProjectAttrs(UamsUser user, Attributes attrs);

	/** Object classes added to the user entry. */
	public Enumeration buildObjectClassAttrs();

	public Enumeration defaultUserRoles();

	public Hashtable defaultUserProperties();

	public Hashtable buildUserProperties(String[] attrValues);
}

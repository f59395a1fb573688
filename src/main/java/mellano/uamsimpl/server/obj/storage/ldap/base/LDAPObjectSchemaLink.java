/*
 * Contract of a per-type LDAP mapping. init configures it from module properties, and each
 * operation receives the caller's session object along with an object or a name.
 */
package mellano.uamsimpl.server.obj.storage.ldap.base;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * Maps objects of one type to LDAP entries for LDAPObjectManagerModule.
 */
public interface LDAPObjectSchemaLink {

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException;

	public void addObject(Object session, UamsObject obj) throws UamsException;

	public void removeObject(Object session, String name) throws UamsException;

	public Object getObject(Object session, String name) throws UamsException;

	public void setObject(Object session, UamsObject obj) throws UamsException;

	/**
	 * enumObjects returns whole objects and getObjectsNames returns only names; both are limited
	 * by filter and max.
	 */
	public UamsEnumeration enumObjects(Object session, String filter, long max) throws UamsException;

	public UamsEnumeration getObjectsNames(Object session, String filter, long max) throws UamsException;
}

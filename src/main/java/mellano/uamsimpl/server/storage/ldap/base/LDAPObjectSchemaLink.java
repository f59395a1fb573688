/*
 * init gives the link either one connection pool or separate read and write pools; the other
 * methods add, read, replace and remove objects by name and enumerate them by filter up to a
 * count.
 */
package mellano.uamsimpl.server.storage.ldap.base;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;

/**
 * Maps objects of one kind to LDAP entries for LDAPManagerImpl.
 */
public interface LDAPObjectSchemaLink {

	public void init(LDAPConnectionPool pool);

	public void init(LDAPConnectionPool rpool, LDAPConnectionPool wpool);

	public void addObject(UamsObject obj) throws UamsException;

	public void removeObject(String name) throws UamsException;

	public Object getObject(String name) throws UamsException;

	public void setObject(UamsObject obj) throws UamsException;

	public UamsEnumeration enumObjects(String filter, long max) throws UamsException;
}

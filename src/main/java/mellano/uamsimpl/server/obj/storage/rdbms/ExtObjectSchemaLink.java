/*
 * Contract of a per-type relational mapping. init configures it from module properties, and each
 * data operation receives the session object and a JDBC Connection from the caller.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

import java.sql.Connection;
import java.util.Vector;

/**
 * Maps objects of one type to database tables for RdbmsObjectManagerModule.
 */
public interface ExtObjectSchemaLink {

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException;

	/**
	 * dupcode is passed through unchanged with each add.
	 */
	public void addObject(Object session, Connection con, UamsObject obj, int dupcode)
		throws UamsException;

	public Object getObject(Object session, Connection con, String name)
		throws UamsException;

	public void setObject(Object session, Connection con, UamsObject obj)
		throws UamsException;

	public void deleteObject(Object session, Connection con, String name)
		throws UamsException;

	/**
	 * enumObjects returns objects as a UamsEnumeration, while getObjectsNames returns names in a
	 * Vector; both take a filter and a max.
	 */
	public UamsEnumeration enumObjects(Object session, Connection con, String filter, long max)
		throws UamsException;

	public Vector getObjectsNames(Object session, Connection con, String filter, long max)
		throws UamsException;
}

/*
 * Stores objects of one kind in database tables with a connection that the caller supplies on
 * every call. Objects are added with a dupcode passed along for duplicates, read, replaced and
 * deleted by name, and enumerated by filter up to max.
 */
package mellano.uamsimpl.server.storage.rdbms;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;

import java.sql.Connection;

/**
 * Maps objects of one kind to database tables over a given connection.
 */
public interface ObjectSchemaLink {

	public void addObject(Connection con, UamsObject obj, int dupcode)
		throws UamsOperationException, UamsDuplicationException;

	public Object getObject(Connection con, String name)
		throws UamsOperationException, UamsNotFoundException;

	public void setObject(Connection con, UamsObject obj)
		throws UamsOperationException, UamsNotFoundException;

	public void deleteObject(Connection con, String name)
		throws UamsOperationException, UamsNotFoundException;

	public UamsEnumeration enumObjects(Connection con, String filter, long max)
		throws UamsOperationException;
}

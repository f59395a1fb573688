/*
 * Contract for storing UAMS objects as entries of a hash table, such as the file storage's
 * properties table. Each call is given the table to work on.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps UAMS objects to string entries of a hash table.
 */
public interface HashSchemaLink {
	public void setObject(Hashtable hash, UamsObject object) throws UamsException;

	public UamsObject getObject(Hashtable hash, String name) throws UamsNotFoundException, UamsException;

	public void removeObject(Hashtable hash, String name) throws UamsException;

	public Enumeration getNames(Hashtable hash, String filter) throws UamsException;
}

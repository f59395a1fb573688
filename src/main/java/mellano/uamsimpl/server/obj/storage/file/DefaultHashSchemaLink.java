/*
 * Stores each object in a caller-supplied Hashtable as one string under its name. setObject
 * serializes the object with Java serialization, gzips it and encodes it with NonRFCBase64, and
 * getObject undoes those steps in reverse order. removeObject and getNames work on the table's
 * keys directly, so the table holds one entry per object.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DefaultHashSchemaLink implements HashSchemaLink {
	public void setObject(Hashtable hash, UamsObject object)
		throws UamsOperationException
	{
		try {
	        String encoded = obj2str(object);
	        // An entry with the same name is replaced; any serialization or encoding failure
	        // prints its message and is rethrown as UamsOperationException.
	        hash.put(object.getName(), encoded);
		} catch (Exception ie) {
			String msg = UamsException.getNestedMessage(ie);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
    }

	public UamsObject getObject(Hashtable hash, String name)
		throws UamsNotFoundException, UamsOperationException
	{
		String data = (String)hash.get(name);
		if (data == null) {
			throw new UamsNotFoundException("name="+name);
		}
		try {
			return (UamsObject)str2obj(data);
        } catch (Exception e) {
			String msg = UamsException.getNestedMessage(e);
			System.out.println(msg);
			throw new UamsOperationException(msg);
        }
    }

	public void removeObject(Hashtable hash, String name)
	{
        hash.remove(name);
    }

	public Enumeration getNames(Hashtable hash, String filter)
	{
		return hash.keys();
    }

	protected String obj2str(Object obj) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipStream = new GZIPOutputStream(baos);
        ObjectOutputStream oos =  new ObjectOutputStream(gzipStream);
        oos.writeObject(obj);
        oos.flush();
        // finish writes the gzip trailer into baos; without it toByteArray would return a cut-off
        // stream that str2obj could not read back.
        gzipStream.finish();
        byte[] data = baos.toByteArray();
        return NonRFCBase64.encode(data);
    }

	protected Object str2obj(String str) throws Exception {
        // Only strings made by obj2str can be read here, because decoding, gunzip and
        // deserialization must mirror its encoding steps.
        byte[] data = NonRFCBase64.decode(str);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        GZIPInputStream gzipStream = new GZIPInputStream(bais);
        ObjectInputStream ois = new ObjectInputStream (gzipStream);
        return ois.readObject();
    }
}

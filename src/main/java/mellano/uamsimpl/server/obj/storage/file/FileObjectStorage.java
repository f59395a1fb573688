package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsVerificationException;

import java.util.Properties;
import java.util.Vector;

/**
 * File storage of UAMS objects: a properties table saved to and loaded from a file.
 */
abstract class FileObjectStorage extends Properties {

	public abstract void putObject(UamsObject obj) throws UamsVerificationException, UamsException;

	public abstract UamsObject getObject(String name) throws UamsNotFoundException, UamsException;

	abstract void removeObject(String name) throws UamsNotFoundException, UamsException;

	abstract Vector getObjectsNames(String filter, long max);

	abstract boolean containsObject(String name);

	/** Checks if key belongs to a stored object whose name starts with name + ".", e.g. "john.smith" for "john". */
	boolean ownedByLongerName(String name, String key) {
		for (int idx = key.indexOf('.', name.length() + 1); idx > 0; idx = key.indexOf('.', idx + 1))
			if (containsObject(key.substring(0, idx)))
				return true;
		return false;
	}

	abstract void save() throws UamsException;

	abstract void load();

	Vector getObjects(String filter, long max) {
		Vector names = getObjectsNames(filter, max);
		Vector res = new Vector();
		for (int i = 0; i < names.size(); i++) {
			try {
				UamsObject obj = getObject((String) names.elementAt(i));
				if (obj != null)
					res.add(obj);
			} catch (UamsException e) {
			}
		}
		return res;
	}
}

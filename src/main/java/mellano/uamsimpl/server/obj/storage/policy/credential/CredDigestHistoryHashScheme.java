/*
 * Stores credential histories as values of a hash; subclasses decide the keys through entryKey.
 */
package mellano.uamsimpl.server.obj.storage.policy.credential;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;

import java.util.Hashtable;

/**
 * Keeps a credential history in a hash (the user's properties) under the key entryKey gives.
 */
public abstract class CredDigestHistoryHashScheme {

    protected abstract String entryKey(UamsObject object);

    protected abstract String entryKey(String name);

    public void setObject(Hashtable hash, UamsObject object) {
        hash.put(entryKey(object), object);
    }

    /**
     * The key is used as given, not passed through entryKey. A missing entry and a value that is
     * not a UamsCredentialHistory both raise UamsNotFoundException.
     */
    public UamsObject getObject(Hashtable hash, String key)
        throws UamsNotFoundException {
        Object o = hash.get(key);
        if (!(o instanceof UamsCredentialHistory))
            throw new UamsNotFoundException("key=" + key);
        return (UamsObject) o;
    }

    /**
     * Unlike getObject, removal maps the name through entryKey.
     */
    public void removeObject(Hashtable hash, String name) {
        hash.remove(entryKey(name));
    }
}

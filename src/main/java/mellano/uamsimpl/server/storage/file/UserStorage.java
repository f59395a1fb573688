/*
 * Keeps user accounts in a flat properties file, one group of keys per user, each key starting
 * with the user name and a dot, such as "john.uid", "john.roles.0" or "john.credential.data". The
 * constructor resolves the file path and loads it. putUser first clears the user's old keys
 * through removeUser and then writes the new set, while getUser rebuilds a UamsUserImpl from those
 * keys. Credentials and property values are kept as Java-serialized bytes written as Base16 text.
 * Changes reach the file through save, which rewrites the whole table.
 */
package mellano.uamsimpl.server.storage.file;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsProperties;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uamsimpl.shared.utils.Base16;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Extends Properties, so the users' entries are the table itself and the inherited get, put, keys,
 * store and load act on them directly.
 */
class UserStorage
        extends Properties {

    /**
     * Full path of the backing file, set once by the constructor.
     */
    protected String m_fileName;

    UserStorage(String p_fileName) {
        String sysHome = System.getProperty("mellano.system.home", "");
        // An empty or unset mellano.system.home leaves p_fileName unchanged; otherwise a slash is
        // added if missing, so home "/opt/m" and "users.properties" give
        // "/opt/m/users.properties".
        if (!sysHome.equals("") && !sysHome.endsWith("/")) {
            sysHome = sysHome + "/";
        }
        m_fileName = sysHome + p_fileName;
        // Reads the stored entries before any user is read or written.
        load();
    }

    @SuppressWarnings("unchecked")
    public void putUser(UamsUser p_user)
            throws UamsOperationException {
        String classname = null;
        // Clearing first drops keys the new data no longer has, for example "john.roles.2" after
        // the user goes from three roles to two; removeUser also saves when the user existed.
        removeUser(p_user.getName());
        String prefix = p_user.getName();

        // STANDARD user attributtes
        put(prefix + ".uid", p_user.getName());
        put(prefix + ".last_login", Long.toString(p_user.getLoginDate(true)));
        put(prefix + ".last_bad_login", Long.toString(p_user.getLoginDate(false)));
        put(prefix + ".bad_login_count", Integer.toString(p_user.getBadLoginCount()));
        put(prefix + ".status", Long.toString(p_user.flagsToLong()));

        put(prefix + ".expiration", Long.toString(p_user.getExpiration()));

        // Roles are numbered from 0 in enumeration order, and each element must be a String.
        Enumeration items = p_user.getRoles();
        int i = 0;
        while (items.hasMoreElements()) {
            super.put(prefix + ".roles." + i, (String) items.nextElement());
            i++;
        }

        // store credentials
        UamsCredential cred = p_user.getCredentials();
        // getUser only tests that this class name is present; the credential itself is rebuilt by
        // deserialization.
        classname = cred.getClass().getName();
        super.put(prefix + ".credential.class", classname);
        try {
            // Java object serialization turns the credential into bytes, kept as Base16 text so
            // they fit in a string property.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(cred);
            out.close();
            byte buf[] = bout.toByteArray();
            String encoded = Base16.encode(buf);
            super.put(prefix + ".credential.data", encoded);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Entries put so far stay in memory, but the save at the end of the method is not
            // reached.
            throw new UamsOperationException(-1, e.getMessage());
        }

        // From here keys take the form "<name>.properties.class" and
        // "<name>.properties.data.<key>".
        prefix = prefix + ".properties.";

        UamsProperties prop = p_user.getProperties();
        if (prop != null) {
            classname = prop.getClass().getName();
            // Stored so getUser can create an empty properties object of the same class through
            // its no-argument constructor.
            super.put(prefix + "class", classname);

            items = prop.keys();
            while (items.hasMoreElements()) {
                try {
                    // Each value is serialized on its own, so one value that cannot be serialized
                    // stops the whole put with UamsOperationException.
                    String deepKey = (String) items.nextElement();
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bout);
                    out.writeObject(prop.get(deepKey));
                    out.close();
                    byte buf[] = bout.toByteArray();
                    String encoded = Base16.encode(buf);
                    super.put(prefix + "data." + deepKey, encoded);
                }
                catch (Exception e) {
                    UamsOperationException uex = new UamsOperationException(-1,
                            UamsException.getNestedMessage(e.getMessage(), e));
                    System.out.println("put failed: " + uex);
                    e.printStackTrace();
                    throw uex;
                }
            }
        }

        save();
    }

    /**
     * Returns null when there is no uid or credential.class entry; a failing step throws
     * UamsOperationException.
     */
    @SuppressWarnings("unchecked")
    public UamsUser getUser(String p_name)
            throws UamsOperationException {
        try {
            UamsUser user = new UamsUserImpl(p_name);
            String deepKey = null;
            String key;
            String prefix;
            String propClassName;
            String credClassName;
            Enumeration keys;
            UamsProperties prop = null;
            String credentialData;
            prefix = p_name + ".";

            // Only these two entries decide whether the user exists; the credential class name is
            // not used further.
            if ((super.get(prefix + "uid") == null) || (credClassName = (String) super.get(prefix + "credential.class")) == null) {
                return (null);
            }

            // STANDARD user attributtes
            user.setLoginDate(true, Long.parseLong((String) get(prefix + "last_login")));
            // A missing numeric entry makes parseLong or parseInt throw NumberFormatException,
            // which the outer catch turns into UamsOperationException.
            user.setLoginDate(false, Long.parseLong((String) get(prefix + "last_bad_login")));
            user.setBadLoginCount(Integer.parseInt((String) get(prefix + "bad_login_count")));
            user.setExpiration(Long.parseLong((String) get(prefix + "expiration")));
            user.setFlags(Long.parseLong((String) get(prefix + "status")));

            // retrieving credential data
            try {
                credentialData = super.getProperty(prefix + "credential.data");
                // Reverses putUser's encoding: Base16 text to bytes, then deserialization; a null
                // result leaves the user without credentials.
                byte buf[] = Base16.decode(credentialData);
                ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                ObjectInputStream in = new ObjectInputStream(bin);
                UamsCredential cred = (UamsCredential) in.readObject();
                in.close();
                if (cred != null) {
                    user.setCredentials(cred);
                }
            }
            catch (Exception e) {
                UamsOperationException uex = new UamsOperationException(-1,
                        UamsException.getNestedMessage(e.getMessage(), e));
                System.out.println("get failed: " + uex);
                e.printStackTrace();
                throw uex;
            }

            prefix += "properties.";
            propClassName = (String) super.get(prefix + "class");
            if (propClassName != null) {
                // The stored class needs an accessible no-argument constructor; the new instance
                // starts empty and is filled from the data keys below.
                prop = (UamsProperties) Class.forName(propClassName).newInstance();
                user.setProperties(prop);

                // Without a properties class the prefix stays "<name>.properties." and prop stays
                // null, so no data keys are read.
                prefix += "data.";
            }

            // One pass over every key collects roles and property values; roles arrive in the
            // table's enumeration order, not by their stored index.
            keys = keys();
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                if (key.startsWith(p_name + ".")) {
                    if (key.startsWith(p_name + ".roles.")) {
                        user.addRole(new UamsPrincipalImpl((String) super.get(key)));
                    }
                    try {
                        if ((prop != null) && key.startsWith(prefix)) {
                            byte buf[] = Base16.decode((String) super.get(key));
                            ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                            ObjectInputStream in = new ObjectInputStream(bin);
                            Object obj = in.readObject();
                            in.close();
                            // The property key is what follows the prefix, so
                            // "john.properties.data.lang" gives "lang".
                            prop.put(deepKey = key.substring(prefix.length()), obj);
                        }
                    }
                    catch (Exception e) {
                        UamsOperationException uex = new UamsOperationException(-1,
                                UamsException.getNestedMessage(e.getMessage(), e));
                        System.out.println("get failed: " + uex);
                        e.printStackTrace();
                        throw uex;
                    }
                }
            } // while

            return (user);
        }
        catch (UamsOperationException e) {
            // Rethrown as is, so exceptions already wrapped above are not wrapped twice.
            throw e;
        }
        catch (Exception e) {
            // Any other failure, such as a bad number or an unknown properties class, is wrapped
            // with code -1.
            UamsOperationException uex = new UamsOperationException(-1,
                    UamsException.getNestedMessage(e.getMessage(), e));
            System.out.println("get failed: " + uex);
            e.printStackTrace();
            throw uex;
        }
    }

    boolean removeUser(String p_name) throws UamsOperationException {
        // Returns false and writes nothing when the name has no uid entry.
        if (!containsUser(p_name)) {
            return (false);
        }
        String prefix = p_name + ".";
        String key;
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            // Keys of a stored user whose name extends this one, such as "john.smith" when
            // removing "john", share the prefix and are kept.
            if (key.startsWith(prefix) && !ownedByLongerName(p_name, key)) {
                remove(key);
            }
        }
        save();
        return (true);
    }

    // Checks if key belongs to a stored user whose name starts with p_name + ".", e.g. "john.smith" for "john".
    private boolean ownedByLongerName(String p_name, String key) {
        // Tests each dotted prefix of key that is longer than p_name: for "john" and
        // "john.smith.uid" the search starts at index 5, past the dot after "john", finds the dot
        // at 10 and checks "john.smith"; for "john.roles.0" it checks only "john.roles", then
        // indexOf returns -1 and the loop ends.
        for (int idx = key.indexOf('.', p_name.length() + 1); idx > 0; idx = key.indexOf('.', idx + 1))
            if (containsUser(key.substring(0, idx)))
                return (true);
        return (false);
    }

    boolean containsUser(String p_name) {
        // A user counts as stored exactly when its "<name>.uid" entry is present.
        return (super.get(p_name + ".uid") != null);
    }

    /**
     * Overwrites the whole file. Errors are printed and thrown as UamsOperationException.
     */
    void save() throws UamsOperationException {
        try {
            FileOutputStream out = new FileOutputStream(m_fileName);
            try {
                store(out, "User Information File");
            }
            finally {
                // Closing in finally releases the file handle even if store throws.
                out.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new UamsOperationException(-1, e.getMessage());
        }
    }

    void load() {
        try {
            FileInputStream in = new FileInputStream(m_fileName);
            try {
                // Calls the inherited Properties.load(InputStream), which adds the file's entries
                // to those already in the table.
                load(in);
            }
            finally {
                in.close();
            }
        }
        catch (Exception e) {
            // Errors, including a missing file, are only printed, so construction still succeeds
            // and the store starts empty.
            e.printStackTrace();
        }
    }
}

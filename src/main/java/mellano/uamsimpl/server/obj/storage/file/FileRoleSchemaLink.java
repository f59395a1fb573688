/*
 * Maps a role to and from flat string entries in a shared Hashtable, where every key starts with
 * the role name and a dot. setObject writes a marker entry name.rid, one numbered name.roles.N
 * entry per member role, the properties class under name.properties.class, and each property value
 * through writeProperty under name.properties.role.<key>. getObject reads the same keys back and
 * turns stored values into objects with readProperty. removeObject drops the role's keys, and
 * getNames lists roles by their .rid marker. Because of this, the .rid entry tested in
 * containsObject decides whether a role exists for every method here.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FileRoleSchemaLink extends FileObjectSchemaLink {

    public static final String ROLE_CLASS_NAME = "mellano.uams.UamsRole";

    /**
     * Builds a role from the hash in one pass over all keys. Both the member roles and the
     * property values are collected by prefix match, so the order of added roles follows the
     * Hashtable's key enumeration, not the stored index.
     */
    public UamsObject getObject(Hashtable hash, String name) throws UamsNotFoundException, UamsException {

        if (!containsObject(hash, name))
            throw new UamsNotFoundException("Object " + name + " was not found.");

        // The role starts empty with only its name. The inherited factory, session and getType
        // supply its concrete type, and the loop below fills it.
        UamsRole role = (UamsRole) factory.newObject(session, name, getType(UamsRole.class.getName()));

        // To get stored properties work separately

        Enumeration keys = hash.keys();
        String prefix = null;
        UamsProperties prop = null;

        // The stored class name decides whether property values are restored at all. Without it,
        // the role gets a fresh UamsProperties, and any name.properties.role.* entries are
        // ignored.
        String propClassName = (String) hash.get(name + ".properties.class");
        if (propClassName != null) {
            try {
                // Reflection needs a public no-argument constructor on the stored properties
                // class, or this step throws.
                prop = (UamsProperties) Class.forName(propClassName).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                // If the class cannot be instantiated, the caller gets an exception.
                throw new UamsOperationException(-1, UamsException.getNestedMessage(e));
            }
            role.setProperties(prop);
            prefix = name + ".properties.role.";
        } else {
            role.setProperties(new UamsProperties());
        }

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(name + ".roles.")) {
                role.addRole((String) hash.get(key));
            }
            // Restore properties
            try {
                // The prop test comes first so that startsWith is never called with the null
                // prefix left when no properties class was stored. Example: the key
                // "r1.properties.role.level" with prefix "r1.properties.role." restores property
                // "level".
                if (prop != null && key.startsWith(prefix)) {
                    prop.put(key.substring(prefix.length()), readProperty((String) hash.get(key)));
                }
            } catch (Exception e) { // conversion problem i.e.
                String msg = UamsException.getNestedMessage(e);
                System.out.println(msg);
                throw new UamsOperationException(-1, msg);
            }
        }
        return role;
    }

    /**
     * Rewrites the role's entries from scratch. A non-role object is rejected before anything in
     * the hash changes.
     */
    public void setObject(Hashtable hash, UamsObject object) throws UamsOperationException {

        String name = object.getName();
        UamsRole role = null;
        try {
            role = (UamsRole) object;
        } catch (ClassCastException e) {
            throw new UamsOperationException(UamsException.getNestedMessage("Object " + name + " is not a UamsRole.", e));
        }

        // Old entries are removed first so a shorter list leaves nothing behind. If a role had
        // three members and now has one, the stale keys name.roles.1 and name.roles.2 would
        // otherwise remain and be read back as members.
        try {
            if (containsObject(hash, name))
                removeObject(hash, name);
        } catch (UamsNotFoundException e) {
        }

        // Store the name of the role. The hash contains object only if there is
        // something to
        // store.
        // For role all the the name of the role IS the role, so we get object
        // only if the name was not
        // empty.
        hash.put(name + ".rid", name);
        Enumeration roles = role.getRoles();

        // The index only keeps the keys unique, as in name.roles.0 and name.roles.1; getObject
        // does not read it back.
        int i = 0;
        while (roles.hasMoreElements()) {
            hash.put(name + ".roles." + i, roles.nextElement());
            i++;
        }

        // The role can have properties explicitly associated with it.

        String prefix = name + ".properties.role.";

        UamsProperties prop = role.getProperties();
        if (prop != null) {

            // The runtime class is stored so getObject can create the same properties subtype
            // again.
            String classname = prop.getClass().getName();
            hash.put(name + ".properties.class", classname);

            roles = prop.keys();

            while (roles.hasMoreElements()) {
                try {
                    String key = (String) roles.nextElement();
                    hash.put(prefix + key, writeProperty(prop.get(key)));

                } catch (Exception e) {
                    String msg = UamsException.getNestedMessage(e);
                    System.out.println(msg);
                    throw new UamsOperationException(-1, msg);
                }
            }
        }
    }

    /**
     * Throws UamsNotFoundException when the role has no .rid marker. Otherwise it deletes every
     * key under name and a dot.
     */
    public void removeObject(Hashtable hash, String name) throws UamsOperationException, UamsNotFoundException {

        if (!containsObject(hash, name))
            throw new UamsNotFoundException("Role " + name + " was not found.");

        // Remove all key starting with that role

        Enumeration keys = hash.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Keys for which ownedByLongerName returns true are kept even though they share the
            // name and dot prefix.
            if (key.startsWith(name + ".") && !ownedByLongerName(hash, name, key)) {
                hash.remove(key);
            }
        }
    }

    public Enumeration getNames(Hashtable hash, String filter) throws UamsOperationException {
        Enumeration keys = hash.keys();
        Vector res = new Vector();
        String name, suffix = new String(".rid");

        while (keys.hasMoreElements()) {
            name = (String) keys.nextElement();
            // Each role is found only by its marker key. For example, "admin.rid" yields "admin",
            // while "admin.roles.0" matches nothing.
            if (name.endsWith(suffix)) {
                res.add(name.substring(0, name.length() - suffix.length()));
            }
        }

        return res.elements();
    }

    boolean containsObject(Hashtable hash, String name) {
        return hash.get(name + ".rid") != null;
    }

}

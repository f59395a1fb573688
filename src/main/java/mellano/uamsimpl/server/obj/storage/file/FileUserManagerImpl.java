/*
 * Keeps user accounts in one text file of string keys, each starting with the user name and a dot.
 * init builds the file path from the system home directory, opens a tracing FileUserStorage that
 * loads the file at once, and looks up the ticket helper service named in the configuration. The
 * service returned by createService answers lookups. It first resolves a ticket to its principal's
 * name, then reads the storage while holding the storage's lock. FileUserStorage writes login
 * data, status, expiration, roles, and Base16 text of Java-serialized credential and property
 * values, and rewrites the whole file after every change. The Trace subclasses wrap the inherited
 * calls with debug entry and exit logging and change nothing else.
 */
package mellano.uamsimpl.server.obj.storage.file;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsProperties;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.filter.FileFilterParser;
import mellano.uamsimpl.shared.filter.UamsUserAccessAdapter;
import mellano.uamsimpl.shared.utils.Base16;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * File based user manager. UamsUser objects are persisted as key/value pairs in a properties file.
 */

public class FileUserManagerImpl extends FileObjectManager {

    /**
     * Base file name. init puts the mellano.system.home directory in front of it.
     */
    protected static final String USERS_STORAGE_FILE = "uams.users";

    /**
     * Configuration key whose value is the name looked up in the management context to get the
     * ticket helper. If it is missing, init fails with UamsConfigurationException.
     */
    public static final String PN_TICKET_HELPER = "file.manager.ticket.helper";

    protected UamsTicketHelper m_ticketHelper = null;
    /**
     * Passed as the first argument to every ticket helper call in this class.
     */
    protected Object m_secret = null;
    /**
     * Starts as the bare base name, and init puts the home directory in front of it.
     */
    protected String fullFileName = USERS_STORAGE_FILE;

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {

        // Runs before the lines below, which use the inherited env and m_symTable.
        super.init(ctx, props);

        m_parser = new FileFilterParser(m_symTable, new UamsUserAccessAdapter());
        // Example: a home of "/opt/app" becomes "/opt/app/" and gives "/opt/app/uams.users". An
        // empty home leaves the plain base name, which resolves against the process's working
        // directory.
        String path = env.getProperty("mellano.system.home", "");
        if (!path.equals("") && !path.endsWith("/"))
            path = path + "/";
        fullFileName = path + fullFileName;
        // Building the storage loads the file right away, so every entry is in memory before the
        // ticket helper lookup.
        m_objects = new TraceFileUserStorage(fullFileName);

        if (m_objects == null)
            throw new UamsOperationException("Failed to initialize file storage.");

        // The null default marks a missing key, so the check below can fail init instead of
        // looking up a null name.
        String tHelper = props.getString(PN_TICKET_HELPER, null);
        if (tHelper == null)
            throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);
        m_ticketHelper = (UamsTicketHelper) ctx.lookup(tHelper);

        if (m_ticketHelper == null)
            throw new UamsOperationException("Service not found: " + tHelper);
    }

    /**
     * Hands out the tracing variant, so the service calls go through debug logging before they
     * reach MyObjectManager.
     */
    protected UamsService createService() throws UamsOperationException {
        return new TraceMyObjectManager();
    }

    private class MyObjectManager extends FileObjectManager.MyObjectManager implements UamsService {

        /**
         * Checks that the service is active, then resolves the name and reads the user. A null
         * from the storage is reported as UamsNotFoundException, so a stored user whose entries
         * cannot be rebuilt looks the same to callers as one that does not exist.
         */
        public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException,
                UamsException {
            // check if server active
            activeCheck();
            String principal = null;
            UamsObject obj = null;
            // Locking on the storage object keeps the ticket check and the read together, so one
            // caller's lookup does not interleave with another's while it runs.
            synchronized (m_objects) {
                // a ticket is resolved to the name of its principal
                if (m_ticketHelper.isTicket(m_secret, name)) {
                    principal = m_ticketHelper.getPrincipalName(m_secret, name);
                } else {
                    principal = name;
                }
                obj = m_objects.getObject(principal);
                if (obj == null) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, "Object " + name + " was not found");
                    throw new UamsNotFoundException();
                }
            }
            return obj;
        }
    }

    /**
     * Holds the users as in-memory entries that mirror the file named by m_fileName. Each
     * putObject or removeObject ends by saving, so the file follows every change.
     */
    class FileUserStorage extends FileObjectStorage {

        protected String m_fileName; // file name for storage

        /**
         * The file name must be set before load runs, because load opens that name.
         */
        FileUserStorage(String fileName) {
            m_fileName = fileName;
            load();
        }

        /**
         * Serializes the credential and each property value into a buffer that is thrown away. Any
         * value that cannot be serialized fails here with error code 800004. When prop is null,
         * only the credential is checked.
         */
        private void checkSerializable(UamsCredential cred, UamsProperties prop) throws UamsOperationException {
            try {
                ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
                out.writeObject(cred);
                Enumeration keys = (prop == null) ? null : prop.keys();
                while (keys != null && keys.hasMoreElements())
                    out.writeObject(prop.get((String) keys.nextElement()));
                out.close();
            } catch (Exception e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
                throw new UamsOperationException(800004, e);
            }
        }

        /**
         * Replaces a user's stored entries. The order matters: cast, verify, check
         * serializability, remove the old entries, write the new keys, then save. Every check that
         * can reject the user runs before the old entries are touched.
         */
        public void putObject(UamsObject uamsUser) throws UamsVerificationException, UamsException {

            String name = uamsUser.getName();
            UamsUser user = null;
            try {
                user = (UamsUser) uamsUser;
            } catch (ClassCastException e) // so if object not UamsUser
            {
                // A non-user object is rejected with code 800003 and its name as the message
                // argument, before anything is changed.
                throw new UamsIllegalArgumentException(800003, new String[] { name }, e);
            }

            user.verify(); // check for valid data
            // Credential and property values are serialized once up front, so a value that cannot
            // be written leaves the stored entry as it was.
            checkSerializable(user.getCredentials(), user.getProperties());

            String classname = null;

            if (containsObject(user.getName())) // if was present
            {
                // removeObject saves the file itself. So replacing an existing user writes the
                // file once after the old keys are gone and again at the end of this method.
                removeObject(user.getName()); // delete it
            }

            // Save login data and status
            super.put(name + ".uid", name);
            // getLoginDate(true) is the last good login and getLoginDate(false) the last failed
            // one. getObject restores them with the same flags.
            super.put(name + ".last_login", Long.toString(user.getLoginDate(true)));
            super.put(name + ".last_bad_login", Long.toString(user.getLoginDate(false)));
            super.put(name + ".bad_login_count", Integer.toString(user.getBadLoginCount()));
            // The user's flags are packed into one long and stored as decimal text. getObject
            // unpacks them with setFlags.
            super.put(name + ".status", Long.toString(user.flagsToLong()));
            super.put(name + ".expiration", Long.toString(user.getExpiration()));

            // Store roles
            Enumeration roles = user.getRoles();
            // The index only makes the role keys unique, as in name.roles.0 and name.roles.1;
            // getObject does not read it back.
            int i = 0;
            while (roles.hasMoreElements()) {
                super.put(name + ".roles." + i, roles.nextElement());
                i++;
            }

            // Get and save credentials
            UamsCredential cred = user.getCredentials();
            classname = cred.getClass().getName();
            super.put(name + ".credential.class", classname);
            try {
                // The credential is Java-serialized, and its bytes are turned into Base16 text so
                // they can be kept as a string value in the file.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(cred);
                out.close();

                byte[] buf = bout.toByteArray();
                String sb = Base16.encode(buf);

                super.put(name + ".credential.data", sb);
            } catch (Exception e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
                throw new UamsOperationException(800004, e);
            }
            // Save UamsUser properties
            UamsProperties prop = user.getProperties();
            if (prop != null) { // if there are some
                classname = prop.getClass().getName(); // this two step are needed
                super.put(name + ".properties.class", classname); // to create new property instance
                roles = prop.keys();
                while (roles.hasMoreElements()) {
                    try {
                        // Each value goes under its own key. For example, property "dept" of user
                        // u1 is stored as u1.properties.data.dept, holding Base16 text of the
                        // serialized value.
                        String key = (String) roles.nextElement();
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        ObjectOutputStream out = new ObjectOutputStream(bout);
                        out.writeObject(prop.get(key));
                        out.close();

                        byte[] buf = bout.toByteArray();
                        String sb = Base16.encode(buf);

                        super.put(name + ".properties.data." + key, sb);

                    } catch (Exception e) {
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
                        throw new UamsOperationException(800004, e);
                    }
                }
            }
            // The file is written once, after all keys are in place. A failed write throws
            // UamsOperationException 800004.
            save();
        }

        // Finds out and returns object as a whole if found

        public UamsObject getObject(String name) throws UamsNotFoundException, UamsException {
            // Only this not-found case throws. After it, any failure while rebuilding the user is
            // logged and ends in a null return.
            if (!containsObject(name)) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, "User " + name + " was not found");
                throw new UamsNotFoundException();
            }

            // Create empty user object.
            // Get date and time of the last login
            // set it on the user
            // the same for last bad login date
            // Get the count of bad logins and sett it.
            // Get and restore credentials
            // Get and restore UamsUser properties associated with this UamsUser
            // Get all roles and add them

            try {
                String prefix = null;
                Enumeration keys = null;
                UamsProperties prop = null;
                // The numeric fields are parsed from decimal text. A missing or malformed entry
                // makes parsing throw, and the outer catch turns that into null.
                UamsUser user = new UamsUserImpl(name);
                user.setLoginDate(true, Long.parseLong((String) get(name + ".last_login")));
                user.setLoginDate(false, Long.parseLong((String) get(name + ".last_bad_login")));
                user.setBadLoginCount(Integer.parseInt((String) get(name + ".bad_login_count")));
                user.setExpiration(Long.parseLong((String) get(name + ".expiration")));
                user.setFlags(Long.parseLong((String) get(name + ".status")));

                // Decodes the Base16 text back to bytes and deserializes the credential. Any
                // failure here becomes code 800005, which the outer catches also turn into null.
                try {
                    String str = super.getProperty(name + ".credential.data");
                    byte[] buf = Base16.decode(str);

                    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                    ObjectInputStream in = new ObjectInputStream(bin);
                    UamsCredential cred = (UamsCredential) in.readObject();
                    in.close();

                    // A stored null credential leaves the new user with whatever credential
                    // UamsUserImpl starts with.
                    if (cred != null)
                        user.setCredentials(cred);
                } catch (Exception e) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
                    throw new UamsOperationException(800005, e);
                }

                // To get stored properties work separately

                String propClassName = (String) super.get(name + ".properties.class");
                if (propClassName != null) {
                    // The properties subtype is rebuilt through its public no-argument
                    // constructor. Without a stored class name, prefix stays null and no property
                    // values are read.
                    prop = (UamsProperties) Class.forName(propClassName).newInstance();
                    user.setProperties(prop);
                    prefix = name + ".properties.data.";
                }

                keys = keys();

                // One pass over all keys restores both roles and property values. The order of
                // added roles follows key enumeration, not the stored index.
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    if (key.startsWith(name + ".roles.")) {
                        // Each stored role name is wrapped as a UamsPrincipalImpl before it is
                        // added.
                        user.addRole(new UamsPrincipalImpl((String) super.get(key)));
                    }
                    try {
                        // The prop test comes first, so startsWith never receives the null prefix.
                        // Example: with prefix "u1.properties.data.", the key
                        // "u1.properties.data.dept" restores property "dept".
                        if (prop != null && key.startsWith(prefix)) {
                            byte[] buf = Base16.decode((String) super.get(key));
                            ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                            ObjectInputStream in = new ObjectInputStream(bin);
                            Object obj = in.readObject();
                            in.close();
                            prop.put(key.substring(prefix.length()), obj);
                        }
                    } catch (Exception e) {
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
                        throw new UamsOperationException(800005, e);
                    }
                }
                return user;

            } catch (UamsException u) {
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "Return null due to UAMS error: " + u);
                return null;
            }
            catch (Exception e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
                return null;
            }
        }

        /**
         * Throws UamsNotFoundException if the user has no .uid marker. Otherwise it drops the
         * user's keys and rewrites the file.
         */
        void removeObject(String name) throws UamsNotFoundException, UamsException {
            if (!containsObject(name)) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, "User " + name + " was not found");
                throw new UamsNotFoundException();
            }
            // Remove all key starting with that name
            Enumeration keys = keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Keys for which ownedByLongerName returns true are kept even though they share
                // the name and dot prefix.
                if (key.startsWith(name + ".") && !ownedByLongerName(name, key)) {
                    remove(key);
                }
            }
            save();
        }

        /**
         * Collects user names by their marker key. For example, "u1.uid" yields "u1", while
         * "u1.status" matches nothing.
         */
        Vector getObjectsNames(String filter, long max) {
            Enumeration keys = propertyNames();
            Vector res = new Vector();
            String name, suffix = new String(".uid");

            while (keys.hasMoreElements()) {
                name = (String) keys.nextElement();
                if (name.endsWith(suffix)) {
                    res.add(name.substring(0, name.length() - suffix.length()));
                }
            }

            return res;
        }

        boolean containsObject(String name) {
            // Only the .uid marker counts. Other keys left under the same name do not make a user
            // present.
            return super.get(name + ".uid") != null;
        }

        // Stores persistent layer.

        void save() throws UamsOperationException {
            // Each save rewrites the whole file. On failure the error is logged and thrown, and memory
            // and file can differ afterwards.
            try (FileOutputStream out = new FileOutputStream(m_fileName)) {
                // Store the whole property in the file.

                store(out, "User Data File");
            } catch (Exception e) {
                // Failures are logged and raised as code 800004. The in-memory entries keep the
                // change even though the file was not written.
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
                throw new UamsOperationException(800004, e);
            }
        }

        /**
         * Called from the constructor. If the file is missing or unreadable, only a warning is
         * logged, and the storage holds no entries from it.
         */
        void load() { // loads in memory
            try (FileInputStream in = new FileInputStream(m_fileName)) {
                load(in);
            } catch (Exception e) {
                DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_USER_STORAGE, new Error("Failed to load the file: " + m_fileName, e));
            }
        }

    }

    /**
     * Each override logs its arguments at entry and its result at exit, and only when debug
     * logging is enabled for user storage. The real work is done by the inherited method.
     */
    private class TraceMyObjectManager extends FileUserManagerImpl.MyObjectManager {
        public UamsObject getObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException,
                UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                // Hashtable rejects null values, so a null argument is logged as the text "null".
                params.put("session", (session == null) ? "null" : session);
                params.put("name", (name == null) ? "null" : name);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            UamsObject returnObject = super.getObject(session, name);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
            return returnObject;
        }

        public UamsEnumeration getNames(Object session, String filter, long max) throws UamsNotActiveException,
                UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("session", (session == null) ? "null" : session);
                params.put("filter", (filter == null) ? "null" : filter);
                // max is boxed into a Long because Hashtable holds objects only.
                params.put("max", new Long(max));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            UamsEnumeration returnObject = super.getNames(session, filter, max);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
            return returnObject;
        }

        public void setObject(Object session, UamsObject obj) throws UamsNotFoundException,
                UamsVerificationException, UamsNotActiveException, UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("session", (session == null) ? "null" : session);
                params.put("obj", (obj == null) ? "null" : obj);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            // A void call has no result to log, so the exit entry carries an empty parameter
            // table.
            super.setObject(session, obj);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
        }

        public void removeObject(Object session, String name) throws UamsNotFoundException, UamsNotActiveException,
                UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("session", (session == null) ? "null" : session);
                params.put("name", (name == null) ? "null" : name);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            super.removeObject(session, name);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
        }

        public UamsEnumeration getObjects(Object session, String filter, long max) throws UamsNotActiveException,
                UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("session", (session == null) ? "null" : session);
                params.put("filter", (filter == null) ? "null" : filter);
                params.put("max", new Long(max));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            UamsEnumeration returnObject = super.getObjects(session, filter, max);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
            return returnObject;
        }

        public void addObject(Object session, UamsObject obj) throws UamsDuplicationException,
                UamsVerificationException, UamsNotActiveException, UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("session", (session == null) ? "null" : session);
                params.put("obj", (obj == null) ? "null" : obj);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            super.addObject(session, obj);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
        }
    }

    /**
     * Adds the same debug entry and exit logging to the storage methods. It changes no arguments
     * or results.
     */
    class TraceFileUserStorage extends FileUserStorage {
        public TraceFileUserStorage(String fileName) {
            // The parent constructor sets the file name and loads the file.
            super(fileName);
        }

        boolean containsObject(String name) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("name", (name == null) ? "null" : name);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            boolean returnObject = super.containsObject(name);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                // The boolean result is boxed before it goes into the Hashtable.
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
            return returnObject;
        }

        public UamsObject getObject(String name) throws UamsNotFoundException, UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("name", (name == null) ? "null" : name);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            UamsObject returnObject = super.getObject(name);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
            return returnObject;
        }

        Vector getObjectsNames(String filter, long max) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("filter", (filter == null) ? "null" : filter);
                params.put("max", new Long(max));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            Vector returnObject = super.getObjectsNames(filter, max);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
            return returnObject;
        }

        public void putObject(UamsObject uamsUser) throws UamsVerificationException, UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("uamsUser", (uamsUser == null) ? "null" : uamsUser);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            super.putObject(uamsUser);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
        }

        void removeObject(String name) throws UamsNotFoundException, UamsException {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("name", (name == null) ? "null" : name);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            super.removeObject(name);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
        }

        /**
         * getObjects is inherited from the storage superclass. Only the logging around it is added
         * here.
         */
        Vector getObjects(String filter, long max) {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("filter", (filter == null) ? "null" : filter);
                params.put("max", new Long(max));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method entry", params);
            }
            Vector returnObject = super.getObjects(filter, max);
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null) ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE, "method exit", params);
            }
            return returnObject;
        }
    }
}

package mellano.uamsimpl.shared.module;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is an extension of java.util.Properties implementation
 * for keeping and accessing uams module contexts inside a property stream
 * (for example the uams.modules file).
 *
 */
public class UamsMContextFileStorage extends Properties {
    //
    // fields
    //

    /**
     * The UamsModuleContext configuration data file uams.config.
     */
    public static final String UAMS_CONFIG_FILE_NAME = "uams.config";

    /**
     * The UamsModuleContext modules configuration file uams.modules.
     */
    public static final String UAMS_MODULES_FILE_NAME = "uams.modules";

    /**
     * The UamsModuleContext modules JVM properties file uams.properties.
     */
    public static final String UAMS_PROPERTIES_FILE_NAME = "uams.properties";

    /**
     * The name of the file where contents are stored.
     */
    private String m_fileName = null;

    /**
     * The input stream of contents to load.
     */
    private InputStream m_inStream = null;

    /**
     * The output stream where to store.
     */
    private OutputStream m_outStream = null;

    //
    // constructors
    //

    /**
     * Constructs an empty UamsMContextFileStorage with the default
     * mapping name is "uams.modules".
     */
    public UamsMContextFileStorage() {
        super();

        m_fileName = UAMS_MODULES_FILE_NAME;
    }

    /**
     * Constructs a new UamsMContextFileStorage with the default
     * mapping name is "uams.modules", with the specified properties.
     *
     * @param props the initial properties of the map
     */
    public UamsMContextFileStorage(Properties props) {
        super(props);
        // super(props) only makes props the defaults, which keys(), containsKey() and store()
        // ignore. Copying them into this table lets containsObject, getObjectsNames and store see
        // them.
        putAll(props);

        m_fileName = UAMS_MODULES_FILE_NAME;
    }

    /**
     * Constructs an empty UamsMContextFileStorage with the default
     * mapping name is "uams.modules" under the specified folder.
     *
     * @param folder the mapping folder for the default config file name
     */
    public UamsMContextFileStorage(String folder) {
        // A null name selects the default file under the folder.
        this(folder, null);
    }

    /**
     * Constructs an empty UamsMContextFileStorage with the specified
     * streams as input for contents to read and output to write.
     *
     * @param instream  the input stream of contents to load
     * @param outstream the output stream where to store
     */
    public UamsMContextFileStorage(InputStream instream, OutputStream outstream) {
        // This leaves the file name null, so store and load use only these streams. Whichever
        // stream is null makes its operation fail as not configured.
        super();

        m_inStream = instream;
        m_outStream = outstream;
    }

    /**
     * Constructs an empty UamsMContextFileStorage under the specified
     * mapping folder and name.
     *
     * @param folder the mapping folder
     * @param name   the mapping name
     */
    public UamsMContextFileStorage(String folder, String name) {
        super();

        if (folder == null) {
            // With a null or empty folder the file name has no folder part.
            folder = "";
        }

        if (!folder.equals("") && !folder.endsWith("/")) {
            // A trailing slash is added only when missing, so "conf" and "conf/" both give
            // "conf/uams.modules" with the default name.
            folder += "/";
        }

        // A blank or whitespace-only name falls back to uams.modules.
        if (name == null || name.trim().equals("")) {
            name = UAMS_MODULES_FILE_NAME;
        }

        m_fileName = folder + name;
    }

    //
    // methods
    //

    /**
     * Method to get the UamsMContextFileStorage file name.
     *
     * @return the UamsMContextFileStorage file name
     */
    public String getFileName() {
        return (m_fileName);
    }

    /**
     * Method to put a UamsModuleContext into the map and store it.
     *
     * @param obj the UamsModuleContext to put, it must contain a name.
     * @throws UamsException if failed to put
     */
    public void putObject(UamsObject obj) throws UamsException {
        // get its name
        String mcName = obj.getName();

        // convert
        UamsModuleContext moduleConfig = (UamsModuleContext) obj;

        // if exists remove to set new values
        if (containsObject(mcName)) {
            // Clearing every key of an existing module first keeps stale entries out, such as a
            // dependency.2 left behind when the new list is shorter. removeObject also calls
            // store(), so replacing a module writes the output twice.
            removeObject(mcName);
        }

        // put in map
        put(mcName + ".mcid", mcName);

        // put in map
        put(mcName + ".type", moduleConfig.getType());

        // put in map
        put(mcName + ".location", moduleConfig.getLocation());

        // put in map
        put(mcName + ".access", moduleConfig.getAccess());

        // put in map
        put(mcName + ".startup", moduleConfig.getStartup());

        // put in map
        String inheritProps = moduleConfig.getInheritPropertiesParent();
        if (inheritProps != null) {
            // Hashtable rejects null values, so the optional inheritprops and mbeanclass keys are
            // written only when set. The other put calls here throw NullPointerException on a null value.
            put(mcName + ".inheritprops", inheritProps);
        }

        // put in map
        put(mcName + ".class", moduleConfig.getClassName());
        
        // put in map
        if (moduleConfig.getMBeanClassName() != null)
            put(mcName + ".mbeanclass", moduleConfig.getMBeanClassName());

        // put dependencies
        Vector dependencies = moduleConfig.getDependencies();
        for (int i = 0; dependencies != null && (i < dependencies.size()); i++) {
            put(mcName + ".dependency." + i, dependencies.elementAt(i));
        }

        // put bind names
        Vector bindNames = moduleConfig.getBindNames();
        for (int i = 0; bindNames != null && (i < bindNames.size()); i++) {
            put(mcName + ".bindname." + i, bindNames.elementAt(i));
        }

        // put properties
        String mcProp = mcName + ".property" + ".";
        UamsProperties props = moduleConfig.getProperties();
        Enumeration keys = null;
        if (props != null) {
            for (keys = props.keys(); keys.hasMoreElements();) {
                try {
                    String key = (String) keys.nextElement();
                    // A null property value makes put throw, and that is reported as a
                    // UamsOperationException.
                    super.put(mcProp + key, props.get(key));
                } catch (Exception e) {
                    throw new UamsOperationException(-1, e.getMessage());
                }
            }
        }
        // Each put persists the whole map, not just this module.
        store();
    }

    /**
     * Method to get a UamsModuleContext from the map by identifier.
     *
     * @param name the UamsModuleContext's identifier
     * @return UamsModuleContext
     * @throws UamsNotFoundException if failed to get, the UamsModuleContext does
     *                               not exists
     * @throws UamsException if failed to get the UamsModuleContext
     */
    public UamsObject getObject(String name)
        throws UamsNotFoundException, UamsException {
        // check if exists
        if (!containsObject(name)) {
            throw new UamsNotFoundException("Module configuration " + name + " was not found.");
        }

        // get keys
        Enumeration keys = keys();

        // create UamsProperties
        UamsProperties props = new UamsProperties();
        Vector dependencies = new Vector();
        Vector bindNames = new Vector();

        // keys
        String mcClass = null;
        String mcMBeanClass = null;

        // These defaults apply when the key is absent. putObject never writes abslocation, so it
        // only comes from a loaded stream or file.
        String mcLocation = "N/A";
        String mcAbsLocation = "N/A";
        String mcType = "mandatory";
        String mcAccess = "private";

        String mcStartup = "enabled";

        String mcInheritProps = null;

        // goto keys
        while (keys.hasMoreElements()) {
            // get current key
            String keyword = (String) keys.nextElement();

            try {
                // scan
                if (keyword.startsWith(name)) {
                    if (keyword.startsWith(name + ".class")) {
                        mcClass = (String) get(keyword);
                    }

                    if (keyword.startsWith(name + ".location")) {
                        mcLocation = (String) get(keyword);
                    }


                    if (keyword.startsWith(name + ".abslocation")) {
                        mcAbsLocation = (String) get(keyword);
                    }

                    if (keyword.startsWith(name + ".mbeanclass")) {
                        mcMBeanClass = (String) get(keyword);
                    }

                    if (keyword.startsWith(name + ".type")) {
                        mcType = (String) get(keyword);
                    }

                    if (keyword.startsWith(name + ".access")) {
                        mcAccess = (String) get(keyword);
                    }

                    if (keyword.startsWith(name + ".startup")) {
                        mcStartup = (String) get(keyword);
                    }

                    // Keys arrive in hash order, so dependencies and bind names are put back in
                    // their stored index order after the scan.
                    if (keyword.startsWith(name + ".dependency")) {
                        dependencies.add(get(keyword));
                    }

                    if (keyword.startsWith(name + ".inheritprops")) {
                        mcInheritProps = (String) get(keyword);
                    }

                    if (keyword.startsWith(name + ".bindname")) {
                        bindNames.add(get(keyword));
                    }

                    if (keyword.startsWith(name + ".property")) {
                        String key = name + ".property";
                        // Strips the "<name>.property." prefix, so for module "m" the key
                        // "m.property.timeout" becomes "timeout".
                        key = keyword.substring(key.length() + 1, keyword.length());
                        props.put(key, get(keyword));
                    }
                }
            } catch (Exception e) {
                throw new UamsOperationException(-1, e.getMessage());
            }
        }

        dependencies = orderByIndex(name + ".dependency.", dependencies);
        bindNames = orderByIndex(name + ".bindname.", bindNames);

        // create new UamsModuleContext
        return (new UamsModuleContext(name, mcClass,mcMBeanClass, mcType, mcAccess, mcStartup, mcLocation, mcAbsLocation, dependencies, bindNames, props, mcInheritProps));
    }

    private Vector orderByIndex(String prefix, Vector found) {
        Vector ordered = new Vector();
        for (int i = 0; containsKey(prefix + i); i++) {
            ordered.add(get(prefix + i));
        }
        return (ordered.size() == found.size() ? ordered : found);
    }


    /**
     * Method to remove a UamsModuleContext from the map.
     *
     * @param name the identifier of the UamsModuleContext to remove
     * @throws UamsNotFoundException if failed to remove, the UamsModuleContext
     *                               does not exists
     * @throws UamsException if failed to remove the UamsModuleContext
     */
    public void removeObject(String name)
        throws UamsNotFoundException, UamsException {
        if (!containsObject(name)) {
            throw new UamsNotFoundException("Module configuration " + name + " was not found.");
        }

        // get keys
        Enumeration keys = keys();

        // goto keys
        while (keys.hasMoreElements()) {
            // get current key
            String keyword = (String) keys.nextElement();

            // scan
            if (keyword.startsWith(name + ".")) {
                // Removing while walking keys() works because a Hashtable enumeration is not
                // fail-fast and throws no ConcurrentModificationException.
                remove(keyword);
            }
        }
        store();
    }

    /**
     * Method to check if a UamsModuleContext exists in this map.
     *
     * @param name the identifier of the UamsModuleContext to check
     * @return <code>true</code> if a UamsModuleContext exists in this map,
     *         otherwise <code>false</code>
     */
    public boolean containsObject(String name) {
        // check for configuration name
        return (super.containsKey(name + ".mcid") && super.containsKey(name + ".class"));
    }

    /**
     * Method to get a list of all UamsModuleContext stored into this map.
     *
     * @param filter the filter expression
     * @param max    the maximum contents to return
     * @return a Vector containing all UamsModuleContext's names stored
     *         into this map
     */
    public Vector getObjectsNames(String filter, long max) {
        // result vector
        Vector res = new Vector();

        // get keys
        Enumeration keys = keys();

        // get max names
        if (max <= 0) {
            // Zero or a negative max means no limit.
            max = Integer.MAX_VALUE;
        }

        // At most max names are returned.
        for (int i = 0; keys.hasMoreElements() && res.size() < max; i++) {
            // get current key
            String keyword = (String) keys.nextElement();

            // assume not to be saved
            boolean toSave = false;

            // check for configuration name: both modulename.mcid and
            // modulename.class must be present
            toSave = (keyword.endsWith(".mcid") && keyword.equals(((String) get(keyword)) + ".mcid") && get(((String) get(keyword)) + ".class") != null);

            if (toSave) {
                // put key (name)
                res.add(get(keyword));
            }
        }
        return (res);
    }

    /**
     * Method to get all UamsModuleContext contained in this map.
     *
     * @param filter the filter expression
     * @param max    the maximum elements to return
     * @return a Vector of the UamsModuleContext contained in this map
     */
    public Vector getObjects(String filter, long max) {
        // obtain names
        Vector names = getObjectsNames(filter, max);

        // result vector
        Vector res = new Vector();

        // get items
        for (int i = 0; i < names.size(); i++) {
            // Contexts that fail to read are skipped, so the result can be shorter than the name
            // list.
            try {
                // add to results
                res.add(getObject((String) names.elementAt(i)));
            } catch (UamsException e) {
            }
        }

        // return module contexts
        return (res);
    }

    /**
     * Method to store the UamsMContextFileStorage contents.
     *
     * @throws UamsOperationException if failed to store the
     *                                UamsMContextFileStorage contents
     */
    void store() throws UamsOperationException {
        try {
            if (m_outStream != null) {
                // The stream is flushed but not closed, so each later store writes the whole map
                // again after what it already holds.
                store(m_outStream, "Modules Configuration Data File");
            } else {
                // if no file name fail
                if (m_fileName == null) {
                    throw new UamsOperationException("Storage Output not configured.");
                }

                // store
                try (FileOutputStream out = new FileOutputStream(m_fileName)) {
                    store(out, "Modules Configuration Data File");
                }
            }
        } catch (Exception e) {
            // This also wraps the "not configured" error thrown above, so callers get a single
            // message with the cause attached.
            throw new UamsOperationException(UamsException.getNestedMessage("Failed to store " + "configurations: ", e));
        }
    }

    /**
     * Method to load the UamsMContextFileStorage contents.
     *
     * @throws UamsOperationException if failed to load the
     *                                UamsMContextFileStorage contents
     */
    void load() throws UamsOperationException {
        try {
            if (m_inStream != null) {
                // load adds to or overwrites existing entries without clearing the map. The stream
                // stays open.
                load(m_inStream);
            } else {
                // if no file name fail
                if (m_fileName == null) {
                    throw new UamsOperationException("Storage Input not configured.");
                }

                // load
                try (FileInputStream in = new FileInputStream(m_fileName)) {
                    load(in);
                }
            }
        } catch (Exception e) {
            throw new UamsOperationException(UamsException.getNestedMessage("Failed to load configurations :", e));
        }
    }
}

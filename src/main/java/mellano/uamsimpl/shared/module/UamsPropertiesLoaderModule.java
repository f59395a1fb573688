/*
 * Loads uams.properties from the security root directory and then from the system home directory
 * into one Properties map. It serves lookups through an inner loader that asks the environment
 * loader service first and falls back to that map. init must run before use: it fetches the
 * environment and primary logger services from props, reads the two directory paths, loads both
 * files, and only then creates the loader that getService returns. The map, the logger and the
 * environment service are shared by the outer module and the inner loader.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.StringParseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class UamsPropertiesLoaderModule extends UamsAbstractModule {
    /**
     * Static flag set by the first constructor; any later construction in the same class loader
     * throws UamsSecurityException.
     */
    private static boolean isInstance = false;

    /* properties to keep from uams.properties */
    private Properties m_properties = null;

    public static final String UAMS_INI_FILE = "uams.properties";
    public static final String MODULE_NAME = "uams.properties.loader";

    private UamsEnvironmentLoader env = null;
    private UamsPrimaryLogger logger = null;
    
    private MyUamsEnvironmentLoader loader = null;
    
    /**
     * Both start empty, but init overwrites them with values that may be null; filePath and
     * secRootFilePath accept null and rewrite these fields to a trimmed, slash-terminated form.
     */
    private String sys_path = "";
    private String sec_path = "";

    public UamsPropertiesLoaderModule() throws UamsSecurityException {
        if (isInstance) {
            throw new UamsSecurityException();
        }

        m_name = MODULE_NAME;

        isInstance = true;
    }

    @Override
    public UamsModuleDescriptor introduce() {
        return null; // no need to introduce
    }

    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        
        // obtain needed services
        env = (UamsEnvironmentLoader) ((UamsModule) props.getObject("system.environment", null)).getService();
        if (env == null) {
            throw new UamsOperationException("Failed to obtain environment loader module.");
        }
        
        logger = (UamsPrimaryLogger) ((UamsModule) props.getObject("uams.primary.logger", null)).getService();
        if (logger == null) {
            throw new UamsOperationException("Failed to obtain primary logger module.");
        }
        
        sys_path = env.getProperty("mellano.system.home", null);
        sec_path = env.getProperty("mellano.security.root", null);
        
        
        // init properties files
        m_properties = new Properties();

        // Order matters because the second load is merged with putAll: with "timeout=5" in the
        // root file and "timeout=9" in the home file, the merged map holds 9.
        String filePath = secRootFilePath();
        initProperties(filePath);
        filePath = filePath();
        initProperties(filePath);
       
        loader = new MyUamsEnvironmentLoader();

        logger.log(MODULE_NAME, "Initiated.");
    }
    
    private void initProperties(String path) {
        // path is either a directory ending in "/" or empty; when empty, the bare name
        // uams.properties is opened relative to the working directory.
        String fullpath = path + UAMS_INI_FILE;

        InputStream in = null;
        logger.log(MODULE_NAME, "Initiation started");
        logger.log(MODULE_NAME, "Looking for file: " + fullpath);
        
        /*
         *  load properties
         */
        Properties localProperties = new Properties();
        try {
            in = new FileInputStream(fullpath);
            logger.log(MODULE_NAME, "File " + fullpath + " is found.");
        } catch (FileNotFoundException e) {
            /* assume defaults as is */
            in = null;
            // A missing file leaves in null, so the load block is skipped and the merged map keeps
            // whatever earlier loads put in it.
            logger.log(MODULE_NAME, "Failed to open " + UAMS_INI_FILE + " file. Using defaults.");
            logger.log(MODULE_NAME, e.getMessage());
        }

        if (in != null) {
            try {
                logger.log(MODULE_NAME, "Loading local properties...");
                localProperties.load(in);
                m_properties.putAll(localProperties);
                in.close();

                /* add properties to debug info, masking password values */
                Map.Entry entry;
                // The loop walks the whole merged map, so the second load also logs entries that
                // came from the first file.
                for (Iterator iter = m_properties.entrySet().iterator(); iter.hasNext();) {
                    entry = (Map.Entry) iter.next();
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    StringBuffer newValue = new StringBuffer(value);

                    // Only the key is lower-cased, so "DB_PWD" and "adminPass" both match; each
                    // character of the value becomes '*', so "secret" is logged as "******".
                    if (key.toLowerCase().endsWith(PASS_SUF1) || key.toLowerCase().endsWith(PASS_SUF2)) {
                        for (int i = 0; i < value.length(); i++) {
                            newValue.setCharAt(i, '*');
                        }
                        logger.log(MODULE_NAME, "Property:\t" + key + "=" + newValue);
                    } else {
                        logger.log(MODULE_NAME, "Property:\t" + entry.getKey() + "=" + entry.getValue());
                    }
                }

            } catch (IOException ioe) {
                logger.log(MODULE_NAME, "Couldn't load " + UAMS_INI_FILE + ". Using defaults.");
                logger.log(MODULE_NAME, ioe.getMessage());
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }        
    }

    protected String filePath() {
        // Returns the normalized home directory only when it is non-blank and contains
        // uams.properties, otherwise "". Example: "  /opt/m " becomes "/opt/m/" and is returned if
        // /opt/m/uams.properties exists.
        if (sys_path != null && !sys_path.trim().equals("")) {
            sys_path = sys_path.trim(); // always take the system home path
            
            if (!sys_path.endsWith("/")) sys_path += "/"; 
            File sys_file = new File(sys_path + UAMS_INI_FILE);
            if(sys_file.exists())
                return sys_path;
        }
        
        return "";
    }
    
    protected String secRootFilePath() {
        if (sec_path != null && !sec_path.trim().equals("")) {
            sec_path = sec_path.trim(); // take the security root path
            
            if (!sec_path.endsWith("/")) sec_path += "/"; 
            File sec_file = new File(sec_path + UAMS_INI_FILE);
            if(sec_file.exists())
                return sec_path;
        }
        
        return "";
    }

    @Override
    public void terminate() throws UamsOperationException {
        // The loader reads this map and env, both nulled here, so lookups through it are only
        // valid between init and terminate.
        m_properties.clear();
        m_properties = null;

        logger.log(MODULE_NAME, "Terminated.");
        
        logger = null;
        env = null;
    }
    
    public static final String PASS_SUF1 = "pwd";
    public static final String PASS_SUF2 = "pass";

    /**
     * Returns the environment loader service backed by the loaded properties.
     * 
     * @return <code>UamsService</code> which looks up properties in the system
     *    environment first and then in the loaded properties files.
     */
    @Override
    public UamsService getService() {
        return loader;
    }
    
    /**
     * Service for environment 
     */
    private class MyUamsEnvironmentLoader implements UamsEnvironmentLoader, UamsService {
        @Override
        public String getProperty(String key) throws UamsOperationException {
            // A value from the environment loader hides the same key in either file; only a null
            // answer sends the lookup to the merged map, and either result is trimmed.
            String val = env.getProperty(key);
            if (val == null) {
                val = m_properties.getProperty(key);
            }
            return StringParseHelper.safeTrim(val);
        }

        @Override
        public String getProperty(String key, String defaultValue) throws UamsOperationException {
            // The default is not passed to the environment loader; only the map lookup applies it,
            // so it is used when neither source has the key, and it is trimmed too.
            String val = env.getProperty(key, null);
            if (val == null) {
                val = m_properties.getProperty(key, defaultValue);
            }
            return StringParseHelper.safeTrim(val);
        }

        @Override
        public int getPropertyInt(String key, int defaultValue) throws UamsOperationException {
            // Goes through the two-argument getProperty, so both sources are searched; " 30 "
            // parses to 30, while "30s" is logged when a logger is set and the default is
            // returned.
            String val = StringParseHelper.safeTrim(getProperty(key, null));
            if (val != null) {
                try {
                    return Integer.parseInt(val);
                } catch (NumberFormatException e) {
                    if(logger != null) {
                        logger.log(MODULE_NAME, UamsException.getNestedMessage("Key: '" + key
                                + "' ERROR: Unable to parse integer value: '" + val
                                + "'.  Instead, using default value: " + defaultValue, e));
                    }
                }
            }
            return defaultValue;
        }

        @Override
        public boolean getPropertyBoolean(String key, boolean defaultValue) throws UamsOperationException {
            // A null value yields the default; otherwise the result is true only when the value
            // equals an entry of trueStringValues ignoring case, and any other text gives false.
            String val = StringParseHelper.safeTrim(getProperty(key, null));
            if (val == null)
                return defaultValue;
            for (int i = 0; i < trueStringValues.length; i++)
                if (trueStringValues[i].equalsIgnoreCase(val))
                    return true;
            return false;
        }
    }
}

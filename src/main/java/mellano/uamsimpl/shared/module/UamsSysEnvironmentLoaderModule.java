/*
 * Resolves the security home and root directories once from JVM system properties during init and
 * serves them, along with any other system property, through an inner loader returned by
 * getService. The home and root values are fixed at init, while every other key is read from
 * System.getProperty on each call.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.StringParseHelper;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.File;

public final class UamsSysEnvironmentLoaderModule extends UamsAbstractModule {
    public static final String MODULE_NAME = "system.environment";

    private MyUamsEnvironmentLoader service;
    
    private static boolean isInstance = false;
    private String uamsHome;
    String uamsRoot;

    public UamsSysEnvironmentLoaderModule() throws UamsSecurityException {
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
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // mellano.security.home takes precedence over mellano.system.home. If both are blank, the
        // absolute path of the working directory is used.
        this.uamsHome = System.getProperty("mellano.security.home");
        if (uamsHome == null || uamsHome.trim().equals(""))
            this.uamsHome = System.getProperty("mellano.system.home", "");

        // uamsHome is non-null by now, so only a blank value gets here; with both properties unset
        // or "  ", the working directory's absolute path, such as "/srv/app", is used.
        if (uamsHome.trim().equals(""))
            this.uamsHome = new File("").getAbsolutePath();

        this.uamsHome = UamsModuleManagmentServiceImpl.validatePropertiesFile(this.uamsHome,
            "mellano.system.home or mellano.security.home ");
        
        this.uamsRoot = System.getProperty("mellano.security.root");
        // The root is validated only when non-blank, so an unset property leaves uamsRoot null and
        // getProperty returns null for that key.
        if (this.uamsRoot != null && this.uamsRoot.trim().length() > 0) {
            this.uamsRoot = UamsModuleManagmentServiceImpl.validatePropertiesFile(this.uamsRoot,
                "mellano.security.root ");
        }

        service = new MyUamsEnvironmentLoader();
    }

    @Override
    public void terminate() throws UamsOperationException {
        // After terminate, getService returns null until init runs again.
        this.service = null;
    }

    @Override
    public UamsService getService() {
        return this.service;
    }

    private class MyUamsEnvironmentLoader implements UamsEnvironmentLoader, UamsService {
        @Override
        public String getProperty(String key) {
            // Both home keys return the same resolved value, so asking for mellano.system.home
            // yields mellano.security.home when that is set. Home and root values are returned
            // untrimmed.
            if (key.equals("mellano.security.home") || key.equals("mellano.system.home")) {
                return uamsHome;
            } else if (key.equals("mellano.security.root")) {
                return uamsRoot;
            } else {
                return StringParseHelper.safeTrim(System.getProperty(key));
            }
        }

        @Override
        public String getProperty(String key, String defaultValue) {
            if (key.equals("mellano.security.home") || key.equals("mellano.system.home")) {
                // For home and root the default is used only when the resolved value is null; for
                // other keys it is passed to System.getProperty and trimmed along with the result.
                return uamsHome != null ? uamsHome : defaultValue;
            } else if (key.equals("mellano.security.root")) {
                return uamsRoot != null ? uamsRoot : defaultValue;
            } else {
                return StringParseHelper.safeTrim(System.getProperty(key, defaultValue));
            }

        }

        @Override
        public int getPropertyInt(String key, int defaultValue) {
            // Reads the system property directly instead of through getProperty, so the home and
            // root keys give their raw property values rather than the resolved paths; " 8 " gives
            // 8, while "eight" is logged through DebugLog and the default is returned.
            String val = StringParseHelper.safeTrim(System.getProperty(key));
            if (val != null) {
                try {
                    return Integer.parseInt(val);
                } catch (NumberFormatException e) {
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, "Key: '"
                            + key + "' ERROR: Unable to parse to integer value: '" + val + "'"
                            + UamsException.getNestedMessage(e));
                }
            }
            return defaultValue;
        }

        @Override
        public boolean getPropertyBoolean(String key, boolean defaultValue) {
            // Same lookup as getPropertyInt: null gives the default, a case-insensitive match in
            // trueStringValues gives true, and anything else gives false.
            String val = StringParseHelper.safeTrim(System.getProperty(key));
            if (val == null)
                return defaultValue;
            for (int i = 0; i < trueStringValues.length; i++)
                if (trueStringValues[i].equalsIgnoreCase(val))
                    return true;
            return false;
        }
    }
}

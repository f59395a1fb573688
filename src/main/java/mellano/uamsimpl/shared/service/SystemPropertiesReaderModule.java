package mellano.uamsimpl.shared.service;

import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * Module providing <code>UamsSystemPropertiesReader</code> service.
 */
public class SystemPropertiesReaderModule extends UamsAbstractModule {
    /**
     * Properties that has been instantiated during module initialization.
     */
    protected UamsConfigProperties props = null;

    /**
     * Performs initialization and saves provided properties reference in
     * a member variable.
     */
    public void init(UamsModuleManagmentContext ctx,
            UamsConfigProperties props) throws UamsOperationException {
        // Base initialization runs first; if it throws, props keeps its previous value and the
        // readers see that.
        super.init(ctx, props);
        this.props = props;
    }

    /**
     * Clears reference to the properties.
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
        // Readers already handed out read this field through the enclosing module, so after this
        // they no longer see the old properties.
        props = null;
    }

    /**
     * Creates instance of <code>SystemPropertiesReader</code> object that
     * is to be provided as service implementation by a module.
     * @return newly created instance of <code>SystemPropertiesReader</code>.
     */
    protected UamsService createService() throws UamsOperationException {
        // The reader is an inner, non-static class. It holds no copy of the properties and reads
        // the module's props field on every call, so re-initialization takes effect for existing
        // readers.
        return new SystemPropertiesReader();
    }

    /**
     * Exemplar of this class a reader of system properties.
     */
    protected class SystemPropertiesReader implements UamsSystemPropertiesReader {
        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public String getString(Object sesssion, String name, String defaultValue) {
            // The session argument is never used. Only UamsOperationException is turned into the
            // default; any other exception reaches the caller.
            try {
                return props.getString(name, defaultValue);
            } catch (UamsOperationException e) {
                // The failure is logged through DebugLog before falling back, so a bad value is
                // silent to the caller.
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public int getInt(Object sesssion, String name, int defaultValue) {
            try {
                // The default goes to props as well, so it can come back from props itself or from
                // the catch below.
                return props.getInt(name, defaultValue);
            } catch (UamsOperationException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public float getFloat(Object sesssion, String name, float defaultValue) {
            // Same pattern as getString: only UamsOperationException falls back to the default
            // after logging.
            try {
                return props.getFloat(name, defaultValue);
            } catch (UamsOperationException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public boolean getBoolean(Object sesssion, String name, boolean defaultValue) {
            // A value props cannot read as a boolean falls back to defaultValue only if props
            // reports it as UamsOperationException.
            try {
                return props.getBoolean(name, defaultValue);
            } catch (UamsOperationException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public Object getObject(Object sesssion, String name, Object defaultValue) {
            try {
                // On failure the caller's default object is returned as the same reference, not a
                // copy.
                return props.getObject(name, defaultValue);
            } catch (UamsOperationException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public String[] getStringArray(Object sesssion, String name, String[] defaultValue) {
            try {
                // On failure the caller's default array is returned as the same reference, so
                // changes the caller makes to it also change its own default.
                return props.getStringArray(name, defaultValue);
            } catch (UamsOperationException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public int[] getIntArray(Object sesssion, String name, int[] defaultValue) {
            try {
                // As with getStringArray, the fallback int array is the caller's own instance.
                return props.getIntArray(name, defaultValue);
            } catch (UamsOperationException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public float[] getFloatArray(Object sesssion, String name, float[] defaultValue) {
            try {
                // As with getStringArray, the fallback float array is the caller's own instance.
                return props.getFloatArray(name, defaultValue);
            } catch (UamsOperationException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns default value of the
         * property cannot be read for any reason.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return default value of the property cannot be read or it's value
         * won't be acceptable by <code>SystemPropertiesReader</code>;
         * or actual value of the property.
         */
        public boolean[] getBooleanArray(Object sesssion, String name, boolean[] defaultValue) {
            try {
                // As with getStringArray, the fallback boolean array is the caller's own instance.
                return props.getBooleanArray(name, defaultValue);
            } catch (UamsOperationException e) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, e);
                return defaultValue;
            }
        }

        /**
         * Reads property with given name. Returns null if reading of
         * object arrays is not implemented.
         *
         * @param sesssion Session object that provide execution context and
         * credentials for method call.
         * @param name Name of the property to read.
         * @param defaultValue Default value of the property.
         * @return actual value of the property, or null if not implemented.
         */
        public Object[] getObjectArray(Object sesssion, String name, Object[] defaultValue) {
            // Unlike the other readers, this one returns null rather than defaultValue when the
            // call is not implemented, and it logs nothing.
            try {
                return props.getObjectArray(name, defaultValue);
            } catch (UamsNotImplementedException e) {
                return null;
            }
        }
    }
}

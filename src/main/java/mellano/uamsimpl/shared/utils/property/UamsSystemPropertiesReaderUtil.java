/*
 * Gives static access to the UamsSystemProperties service, resolving it once through
 * UamsSystem.getService. Each getter forwards its session, name and default to that reader. If the
 * lookup fails, the failure is logged and StubPropertiesReader takes its place, so all getters
 * then return their defaults.
 */
package mellano.uamsimpl.shared.utils.property;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public final class UamsSystemPropertiesReaderUtil {

	/**
	 * This field holds whichever reader was resolved first, real or stub, and is never reset.
	 */
	private static UamsSystemPropertiesReader propertiesReader = null;
	
	private static final UamsSystemPropertiesReader getUamsSystemPropertiesReader(){
		// After a failed lookup the stub is cached. Later calls return defaults without retrying
		// the service.
		if(propertiesReader == null){
			try {
				// A null session is passed, so the service is looked up system-wide rather than
				// per caller.
				propertiesReader = (UamsSystemPropertiesReader)UamsSystem.getService(null,"UamsSystemProperties");
			} catch (UamsException e) {
				String msg = UamsException.getNestedMessage("failed to get service: UamsSystemProperties", e);
				DebugLog.log("N/A", "UamsSystemPropertiesReaderUtil", "getUamsSystemPropertiesReader", msg);
				// Falling back keeps the getters usable. For example, getInt(s, "n", 5) then
				// returns 5.
				propertiesReader = new StubPropertiesReader();
			}
		}
		return propertiesReader;
	}
	
	/**
	 * The session argument is passed through to the reader for each lookup. The stub ignores it.
	 */
	public static final String getString(Object session, String property, String defaultValue){
		return getUamsSystemPropertiesReader().getString(session, property, defaultValue);
	}

	public static int getInt(Object sesssion, String name, int defaultValue) {
		return getUamsSystemPropertiesReader().getInt(sesssion, name, defaultValue);
	}

	public static float getFloat(Object sesssion, String name, float defaultValue) {
		return getUamsSystemPropertiesReader().getFloat(sesssion, name, defaultValue);
	}

	public static boolean getBoolean(Object sesssion, String name, boolean defaultValue) {
		return getUamsSystemPropertiesReader().getBoolean(sesssion, name, defaultValue);
	}

	public static Object getObject(Object sesssion, String name, Object defaultValue) {
		return getUamsSystemPropertiesReader().getObject(sesssion, name, defaultValue);
	}

	public static String[] getStringArray(Object sesssion, String name, String[] defaultValue) {
		return getUamsSystemPropertiesReader().getStringArray(sesssion, name, defaultValue);
	}

	public static int[] getIntArray(Object sesssion, String name, int[] defaultValue) {
		return getUamsSystemPropertiesReader().getIntArray(sesssion, name, defaultValue);
	}

	public static float[] getFloatArray(Object sesssion, String name, float[] defaultValue) {
		return getUamsSystemPropertiesReader().getFloatArray(sesssion, name, defaultValue);
	}

	public static boolean[] getBooleanArray(Object sesssion, String name, boolean[] defaultValue) {
		return getUamsSystemPropertiesReader().getBooleanArray(sesssion, name, defaultValue);
	}

	public static Object[] getObjectArray(Object sesssion, String name, Object[] defaultValue) {
		return getUamsSystemPropertiesReader().getObjectArray(sesssion, name, defaultValue);
	}

}

/*
 * Implements UamsSystemPropertiesReader with no property source, so each getter returns its
 * defaultValue argument unchanged and ignores the session and name. UamsSystemPropertiesReaderUtil
 * installs it when the real properties service cannot be obtained.
 */
package mellano.uamsimpl.shared.utils.property;

import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;

class StubPropertiesReader implements UamsSystemPropertiesReader {

	public StubPropertiesReader() {
	}
	
	@Override
	public boolean getBoolean(Object sesssion, String name, boolean defaultValue) {
		return defaultValue;
	}

	@Override
	public boolean[] getBooleanArray(Object sesssion, String name,
			boolean[] defaultValue) {
		return defaultValue;
	}

	@Override
	public float getFloat(Object sesssion, String name, float defaultValue) {
		return defaultValue;
	}

	@Override
	public float[] getFloatArray(Object sesssion, String name,
			float[] defaultValue) {
		return defaultValue;
	}

	@Override
	public int getInt(Object sesssion, String name, int defaultValue) {
		return defaultValue;
	}

	@Override
	public int[] getIntArray(Object sesssion, String name, int[] defaultValue) {
		return defaultValue;
	}

	@Override
	public Object getObject(Object sesssion, String name, Object defaultValue) {
		// Array and object defaults are returned as the same reference the caller passed in, not a
		// copy.
		return defaultValue;
	}

	@Override
	public Object[] getObjectArray(Object sesssion, String name,
			Object[] defaultValue) {
		return defaultValue;
	}

	@Override
	public String getString(Object sesssion, String name, String defaultValue) {
		return defaultValue;
	}

	@Override
	public String[] getStringArray(Object sesssion, String name,
			String[] defaultValue) {
		return defaultValue;
	}

}

/*
 * Service interface reading named system properties within a session, as scalars or as arrays;
 * each getter takes a default value of its own type, and none declares a checked exception.
 */
package mellano.uamsimpl.shared.service;

import mellano.uams.UamsService;

/**
 * Read access to the system properties served by a properties reader module.
 */
public interface UamsSystemPropertiesReader extends UamsService {
	public String getString(Object sesssion, String name, String defaultValue);

	public int getInt(Object sesssion, String name, int defaultValue);

	public float getFloat(Object sesssion, String name, float defaultValue);

	public boolean getBoolean(Object sesssion, String name, boolean defaultValue);

	public Object getObject(Object sesssion, String name, Object defaultValue);

	/**
	 * The array getters mirror the scalar ones, each taking a default array of the same element
	 * type.
	 */
	public String[] getStringArray(Object sesssion, String name, String[] defaultValue);

	public int[] getIntArray(Object sesssion, String name, int[] defaultValue);

	public float[] getFloatArray(Object sesssion, String name, float[] defaultValue);

	public boolean[] getBooleanArray(Object sesssion, String name, boolean[] defaultValue);

	public Object[] getObjectArray(Object sesssion, String name, Object[] defaultValue);
}

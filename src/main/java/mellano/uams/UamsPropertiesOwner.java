/*
 * Extends the read-only property interface with get and set of the whole UamsProperties set and
 * per-key set and remove, and adds a getProperty overload with a default value.
 */
package mellano.uams;

/** An object holding a UamsProperties set. */
public interface UamsPropertiesOwner extends UamsPropertiesReader {
	public UamsProperties getProperties();
	public void setProperties(UamsProperties props);
	public Object getProperty(String key);
	public Object getProperty(String key, Object defaultValue);
	public boolean setProperty(String key, Object val);
	public Object removeProperty(String key);
}

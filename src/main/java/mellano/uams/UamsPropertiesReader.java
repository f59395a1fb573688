package mellano.uams;

/** Read access to a set of properties. */
public interface UamsPropertiesReader {
	public Object getProperty(String key);
}

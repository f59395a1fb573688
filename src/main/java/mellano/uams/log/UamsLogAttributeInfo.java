package mellano.uams.log;

/**
 * This class is used to return information about log event attributes.
 */
public class UamsLogAttributeInfo {
	/**
	 * Display name of log event attribute
	 */
	public final String name;
	
	/**
	 * The type of log event attribute. Should be one of the UAMS system's
	 * primitive types
	 */
	public final byte type;
	
	/**
	 * The resource key to lookup the reference language string in the 
	 * UamsLocalizedMessageService. It can also be a literal English string to be 
	 * used for this attribute.
	 */
	public final String msg;

	/**
	 * Stores the arguments as given, without checks. The fields are final, so they cannot be
	 * reassigned after construction.
	 */
	public UamsLogAttributeInfo(String n, byte t, String m) {
		name = n;
		type = t;
		msg = m;
	}
}

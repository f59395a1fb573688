package mellano.uamsx.external;

import mellano.uamsx.external.io.SecuritySerializable;

/**
 * Exception which may be thrown when some activity is not supported by the represented entity.
 */
public final class ActivityNotSupportedException extends Exception implements SecuritySerializable {
	/**
	 * Default constructor.
	 */
	public ActivityNotSupportedException() {
	}

	/**
	 * Constructor.
	 * 
	 * @param a_message String description of the exception.
	 */
	public ActivityNotSupportedException(String a_message) {
		// The message becomes the detail returned by getMessage(). The no-argument constructor
		// leaves it null.
		super(a_message);
	}
}

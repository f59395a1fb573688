package mellano.uamsx.external;

import mellano.uamsx.external.io.SecuritySerializable;

/**
 * Exception which may be thrown if violation of security checks occurs during an operation.
 */
public final class SecurityViolationException extends Exception implements SecuritySerializable {
	/**
	 * Default constructor.
	 */
	public SecurityViolationException() {
	}

	/**
	 * Constructor.
	 * 
	 * @param a_message String description of the exception.
	 */
	public SecurityViolationException(String a_message) {
		// The message is kept as the detail message. The default constructor leaves it null.
		super(a_message);
	}
}

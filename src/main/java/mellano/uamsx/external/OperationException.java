package mellano.uamsx.external;

import mellano.uamsx.external.io.SecuritySerializable;

/**
 * Exception which may be thrown if attempt to perform a particular operation on the platform
 * failed.
 */
public final class OperationException extends Exception implements SecuritySerializable {
	/**
	 * Default constructor.
	 */
	public OperationException() {
	}

	/**
	 * Constructor.
	 * 
	 * @param a_message String description of the exception.
	 */
	public OperationException(String a_message) {
		// The message is returned by getMessage(). Without it, getMessage() returns null.
		super(a_message);
	}
}

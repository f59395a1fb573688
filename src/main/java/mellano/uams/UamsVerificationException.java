/*
 * Signals failed validity checks on UAMS objects; each constructor passes a message, an error
 * code, or a code with message parameters on to UamsException.
 */
package mellano.uams;

import java.io.Serializable;

/**
 * Exception used within validity checks of the UAMS objects
 * 
 */
public class UamsVerificationException extends mellano.uams.UamsException implements Serializable {

	public UamsVerificationException() {
		super();
	}

	public UamsVerificationException(String msg) {
		super(msg);
	}

	public UamsVerificationException(int errorCode) {
		super(errorCode);
	}

	public UamsVerificationException(int errorCode, String[] message_params) {
		super(errorCode, message_params);
	}

	public UamsVerificationException(int errorCode, String msg) {
		// Only the text goes to the superclass; the code is then stored in the inherited errorCode
		// field.
		super(msg);

		this.errorCode = errorCode;
	}
}

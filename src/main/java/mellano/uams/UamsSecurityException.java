package mellano.uams;

import java.io.Serializable;

/**
 * Signals that a UMR security contract is violated.
 */
public class UamsSecurityException extends UamsException implements Serializable {

    /**
     * Constructs an <code>UamsSecurityException</code> with no detail message.
     */
    public UamsSecurityException () {
    }

    /**
     * Constructs an <code>UamsSecurityException</code> with a detail message.
     * @param msg the detail message
     */
    public UamsSecurityException(String msg) {
	super(msg);
    }

    /**
     * Constructs an <code>UamsSecurityException</code> with an error code.
     */
    public UamsSecurityException(int errorCode) {
	// The error code is handed unchanged to UamsException.
	super(errorCode);
    }

    /**
     * Constructs an <code>UamsSecurityException</code> with an error code and message parameters.
     */
    public UamsSecurityException(int errorCode, String[] message_params) {
	// The code and message parameters are passed through unchanged to UamsException.
	super(errorCode, message_params);
    }
}

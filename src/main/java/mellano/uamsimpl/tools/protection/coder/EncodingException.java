/*
 * Checked exception for failed encoding or decoding, raised by EncodersManager for unregistered
 * entities. Each constructor passes its arguments straight to the matching UamsException
 * constructor, which holds the message, error code, message parameters and cause.
 */
package mellano.uamsimpl.tools.protection.coder;

import mellano.uams.UamsException;

/**
 * Exception that is thrown when the encoding or decoding process failed.
 * 
 */
public class EncodingException extends UamsException {

	private static final long serialVersionUID = 468906007636166506L;

	public EncodingException() {
        super();
    }

    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The error-code forms give no message text of their own; UamsException receives the code and,
     * where given, the parameters.
     */
    public EncodingException(int errorCode) {
        super(errorCode);
    }

    public EncodingException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public EncodingException(int errorCode, String[] message_params) {
        super(errorCode, message_params);
    }

    public EncodingException(int errorCode, String[] message_params, Throwable cause) {
        super(errorCode, message_params, cause);
    }

}

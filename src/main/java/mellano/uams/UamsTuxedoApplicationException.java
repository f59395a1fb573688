package mellano.uams;

/**
 * Operation exception thrown from UAMS for Tuxedo applications.
 */

public class UamsTuxedoApplicationException extends UamsOperationException {

    /**
     * Constructs an <code>UamsTuxedoApplicationException</code> with no detail message.
     */
    public UamsTuxedoApplicationException() {
    }

    /**
     * Constructs a <code>UamsTuxedoApplicationException</code> with a detail message.
     * @param s the detail message.
     */
    public UamsTuxedoApplicationException(String s) {
        // The message is passed unchanged to UamsOperationException.
        super(s);
    }

    /**
     * Constructs an <code>UamsTuxedoApplicationException</code> with an error code and message parameters.
     */
    public UamsTuxedoApplicationException(int errCode, String [] messgae_params) {
        // The error code and parameters go unchanged to UamsOperationException.
        super(errCode, messgae_params);
    }
}

package mellano.uamsimpl.server.login.external;

import mellano.uamsimpl.shared.login.RejectReason;

import java.util.Locale;

/**
 * This class extends <code>RejectReason</code> to reject UAMS login
 * requests due to invalid native token.
 */
public class InvalidNativeTokenReason extends RejectReason {
    /**
     * message key for the invalid token rejection reason
     */
    public static final String TOKEN_AUTH_MSG_KEY = "TOKENAUTH.message";

    /**
     * The default error message for the invalid token rejection reason
     */
    protected String DEFAULT_MSG = "Invalid security token";

    // --- Methods from RejectReason ---

    /**
     * @return the message associated with the invalid token reason in the
     *         instance default context locale
     */
    public String getMessage() {
        // A null locale leaves the locale choice to the inherited lookup; the fallback in
        // getMessage(Locale) still applies.
        return getMessage(null);
    }

    /**
     * @return the default message associated with the invalid token reason
     */
    public String getDefaultMessage() {
        return DEFAULT_MSG;
    }

    /**
     * @param locale
     *            the locale to use for the message
     * @return the message associated with the invalid token reason
     */
    public String getMessage(Locale locale) {
        // When the key has no text, DEFAULT_MSG is returned instead. It is a protected instance
        // field, so a subclass can change the fallback text by assigning it.
        String msg = getMessage(TOKEN_AUTH_MSG_KEY, null, locale);
        return (msg == null) ? getDefaultMessage() : msg;
    }

    /**
     * @return <code>false</code> - not a fatal error
     */
    public boolean isFatal() {
        return false;
    }
}

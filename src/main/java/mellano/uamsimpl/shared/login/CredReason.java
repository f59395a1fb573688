package mellano.uamsimpl.shared.login;

import mellano.uams.UamsIllegalArgumentException;

import java.text.MessageFormat;
import java.util.Locale;

/**
 *
 * Reason:
 * CREDENTIALS ARE NOT VALID.
 */

public class CredReason extends RejectReason {

    static final long serialVersionUID = -8209194278755900893L;

    public static final String DISABLED_KEY = "disabled";
    public static final String EXPIRED_KEY = "expired";
    public static final String INEFFECTIVE_KEY = "ineffective";
    public static final String UNKNOWN_STATUS_KEY = "unknown_status";

    // resource keys
    //
    public static final String MSG_FORMAT = "format";

    public static final String DEFAULT_MSG_FORMAT = "User credentials are {0}";

    public static final String CREDREASON_PREFIX = "CREDREASON.";

    protected long credStatus = 0;

    /**
     * Constructs an instance with given status.
     * @param credStatus	The credentials status.
     */
    public CredReason(long credStatus) {

        // Status bits read by getMostSignificantKey: 1 expired, 4 ineffective, 8 disabled.
        this.credStatus = credStatus;
    }

    @Override
    public String getMessage() {

        return getMessage(null);

    }

    public String getDefaultMessage() {

        String key = getMostSignificantKey();

        // Unmatched statuses read as "invalid"; for example, status 2 gives "User credentials are
        // invalid".
        if (UNKNOWN_STATUS_KEY.equals(key))
            key = "invalid";

        String msg = MessageFormat.format(DEFAULT_MSG_FORMAT, key);

        return msg;

    }

    @Override
    public String getMessage(Locale locale) {

        String format = getMessage(CREDREASON_PREFIX + MSG_FORMAT, DEFAULT_MSG_FORMAT, locale);

        String key = getMostSignificantKey();

        String credStatusDescr = getMessage(CREDREASON_PREFIX + key, null, locale);

        // A missing translation yields the raw key, or "invalid" for an unmatched status, as the
        // default message does.
        if (credStatusDescr == null)
            credStatusDescr = UNKNOWN_STATUS_KEY.equals(key) ? "invalid" : key;

        String msg = MessageFormat.format(format, credStatusDescr);

        return msg;

    }

    protected String getMostSignificantKey() {

        boolean isDisabled = (credStatus & 8L) != 0;
        boolean isExpired = (credStatus & 1L) != 0;
        boolean isIneffective = (credStatus & 4L) != 0;

        // Precedence: disabled, then ineffective, then expired. For example, 5 (expired and
        // ineffective) gives "ineffective", and 9 gives "disabled".
        return isDisabled ? DISABLED_KEY
            : isIneffective ? INEFFECTIVE_KEY
            : isExpired ? EXPIRED_KEY
            : UNKNOWN_STATUS_KEY;

    }

    /**
     * Only exactly 1 is non-fatal; 5 (expired and ineffective) and 0 are both fatal.
     */
    @Override
    public boolean isFatal() {

        // only a plain expiration is not fatal
        return credStatus != 1L;

    }

    protected static LocalizedResourceEntry[] getLocalizedResources() {

        try {

            /*
             * Every resource item should be described by LocalizedResourceEntry.
             * Those should be instantiated with resource key (the first parameter) and short description (the second
             * parameter).
             */
            return new LocalizedResourceEntry[] {
            //                        resource key        resource item description
            new LocalizedResourceEntry(DISABLED_KEY, "Credentails disabled status translation"), new LocalizedResourceEntry(INEFFECTIVE_KEY,
                "Credentails ineffective status translation"), new LocalizedResourceEntry(EXPIRED_KEY, "Credentails expired status translation"),
                new LocalizedResourceEntry(MSG_FORMAT, "Message format. 1 arg is used. Default: "
                    + DEFAULT_MSG_FORMAT)};

        } catch (UamsIllegalArgumentException isex) {
            // Constant keys make the checked exception unexpected, so it is rethrown as an Error.
            throw new Error("not expected");
        }
    }

}

package mellano.uamsimpl.server.login.external;

import mellano.uamsimpl.shared.login.RejectReason;
import mellano.uamsx.external.login.SecurityLoginContext;

import java.util.Hashtable;
import java.util.Locale;

/**
 * This class extends <code>RejectReason</code> and wraps the error
 * messages of a <code>SecurityLoginContext</code>
 */
public class WrapperRejectReason extends RejectReason {
    /**
     * The default error message
     */
    protected String m_errorMessage;

    /**
     * Hashtable of localized error message, where the key is the locale
     */
    protected Hashtable m_localizedErrorMessages;

    // --- construction

    /**
     * Constructs a <code>WrapperRejectReason</code> object from a
     * <code>SecurityLoginContext</code> object
     * 
     * @param ctx
     *            the <code>SecurityLoginContext</code> object
     */
    public WrapperRejectReason(SecurityLoginContext ctx) {
        // The unlocalized message is the fallback for every locale without its own entry in the
        // table.
        m_errorMessage = ctx.getErrorMessage();
        m_localizedErrorMessages = new Hashtable();
        // the "Locale" property may hold a single locale or a list of locales
        Object localeProperty = ctx.getProperties().get("Locale");
        // The Locale property may hold a single Locale or a Locale array. Each branch below
        // accepts one type and gets null for the other, so any other type, or no property, leaves
        // the table empty.
        Locale locale = localeProperty instanceof Locale ? (Locale) localeProperty : null;
        if (locale != null) {
            // Hashtable rejects null values, so only locales that have a message are stored.
            if (ctx.getErrorMessage(locale) != null) {
                m_localizedErrorMessages.put(locale, ctx
                        .getErrorMessage(locale));
            }
        }
        Locale[] localesList = localeProperty instanceof Locale[] ? (Locale[]) localeProperty
                : null;
        if (localesList != null) {
            // If an array lists the same locale twice, the later message overwrites the earlier
            // one.
            for (int i = 0; i < localesList.length; i++) {
                Locale tmpLocale = localesList[i];
                if (ctx.getErrorMessage(tmpLocale) != null) {
                    m_localizedErrorMessages.put(tmpLocale, ctx
                            .getErrorMessage(tmpLocale));
                }
            }
        }
    }
    // --- Methods from RejectReason ---

    /**
     * @return the rejection reason as contained in the wrapped
     *         <code>SecurityLoginContext</code> in the default locale
     */
    public String getMessage() {
        return m_errorMessage;
    }

    /**
     * @return the rejection reason as contained in the wrapped
     *         <code>SecurityLoginContext</code> in the supplied locale,
     *         or the default message if none is available for that locale
     */
    public String getMessage(Locale locale) {
        // Hashtable.get throws NullPointerException on a null key, so callers must pass a non-null
        // locale.
        String localizedMessage = (String) m_localizedErrorMessages.get(locale);
        if (localizedMessage != null) {
            return localizedMessage;
        } else {
            return getMessage();
        }
    }
}

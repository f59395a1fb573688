package mellano.uamsimpl.shared.login;

import mellano.uams.UamsIllegalArgumentException;

import java.text.MessageFormat;
import java.util.Locale;

/**
*<P>
*  This reject reason is returned for an invalid environment.
*</P>
*/
public class InvalidEnvReason extends RejectReason {

  static final long serialVersionUID = -5915756284129011637L;


  /**
  * key for the format message.
  */
  public static final String MSG_FORMAT = "format";

  /**
  * message format to be used when message for this reject reason is requested and not able to find specific one.
  * 1 parameter is used (environment).
  */
  public static final String DEFAULT_MSG_FORMAT = "Invalid environment : {0}";

  public static final String INVALIDENVREASON_PREFIX = "INVALIDENVREASON.";

  protected String m_env = null;

  /**
  *<P>
  *  Construct a InvalidEnvReason object for the given environment
  *</P>
  */
  public InvalidEnvReason(String env) {
    m_env = env;
  }

  /**
  * get localized message for this reason.
  *
  * @return  Java localized string message.
  *          null is acceptable response if no one found.
  */
  public String getMessage() {
    return getMessage(null);
  }

  /**
  * get default (non localized) message for this reason.
  *
  * @return  Java string message.
  *          to be used if getMessage does not find dedicated (fitting locale) message.
  */
  public String getDefaultMessage() {
    String msg = MessageFormat.format(DEFAULT_MSG_FORMAT, m_env);
    return msg;
  }

  /**
  * get localized message for this reason.
  *
  * @param  locale Locale for which message is needed.
  *
  * @return Java localized string message.
  *         null is acceptable response if no one found.
  */
  public String getMessage(Locale locale) {
    // The resource key is "INVALIDENVREASON.format". The built-in format is the fallback, so
    // msgFormat is never null here. An env of "prod" gives "Invalid environment : prod".
    String msgFormat = getMessage(INVALIDENVREASON_PREFIX+MSG_FORMAT, DEFAULT_MSG_FORMAT, locale);
    String msg = MessageFormat.format(msgFormat, m_env);
    return msg;
  }


  /**
   * This method is static, so it hides rather than overrides RejectReason.getLocalizedResources.
   * It must be called on this class by name.
   */
  protected static LocalizedResourceEntry[] getLocalizedResources() {
    try {
      return new LocalizedResourceEntry[] {
        new LocalizedResourceEntry(MSG_FORMAT, "Message format. 1 argument is used. Default: "+DEFAULT_MSG_FORMAT)
      };

    } catch (UamsIllegalArgumentException isex) {
      // The entry is built only from constants, so this exception is treated as impossible and
      // rethrown as an Error.
      throw new Error("not expected");
    }
  }
}

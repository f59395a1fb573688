package mellano.uamsimpl.shared.login;

import java.util.Locale;

/**
*<P>
*  This reject reason may be returned when specified impersonation attempt is blocked due to security reasons.
*</P>
*/
public class ImpersonationCheckReason extends RejectReason {

  /**
  * message key for the Impersonation check reject reason exception.
  */
  public final static String IMPERSON_CHK_MSG_KEY = "IMPERSONCHECKREASON.message";

  /**
  * message to be used when message for this reject reason is requested and not able to find specific one.
  */
  protected String DEFAULT_MSG = "Illegal impersonation attempt";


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
    return DEFAULT_MSG;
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
    // A null default is passed, so a missing resource falls back to getDefaultMessage, which
    // subclasses may override.
    String msg = getMessage(IMPERSON_CHK_MSG_KEY, null, locale);

    if (msg == null)
      msg = getDefaultMessage();

    return msg;
  }


  /**
   * Fatal, so callers reject the login outright instead of retrying after this reason.
   */
  public boolean isFatal() {
    return true;
  }

}

package mellano.uamsimpl.shared.login;

import mellano.uams.UamsException;

import java.text.MessageFormat;
import java.util.Locale;

/**
*<P>
*  This class is a servers side failure reason, built from an exception that occurred locally.
*</P>
*/
public class FailureReason extends RejectReason {

  /**
  * message key for the failure reason exception.
  */
  public final static String FAILURE_MSG_KEY = "FAILUREREASON";

  /**
  * message format to be used when message for this reject reason is requested and not able to find specific one.
  * 1 parameter is used (the nested message of the original exception).
  */
  protected String DEFAULT_MSG_FORMAT = "Server side failure reported: {0}";


  protected String exceptmsg = null;

  /**
  *<P>
  *  Construct a FailureReason object for the thrown exception
  *</P>
  */
  public FailureReason(Throwable thrown) {
    // Only the nested message text is kept, not the Throwable itself.
    exceptmsg = UamsException.getNestedMessage(thrown);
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
    // A nested message "timeout" gives "Server side failure reported: timeout". A null message is
    // formatted as "null".
    return MessageFormat.format(DEFAULT_MSG_FORMAT, exceptmsg);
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
    // A localized format from the resource takes the same single argument. MessageFormat treats
    // single quotes as quoting, so apostrophes in that format must be doubled.
    String msgFormat = getMessage(FAILURE_MSG_KEY, null, locale);

    if (msgFormat == null)
      return getDefaultMessage();
    else
      return MessageFormat.format(msgFormat, exceptmsg);
  }

}

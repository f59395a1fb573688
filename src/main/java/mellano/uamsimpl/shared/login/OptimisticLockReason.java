package mellano.uamsimpl.shared.login;

import java.util.Locale;

/**
*<P>
*  This reject reason return when some object cache detects a failure of Optimistic Lock conflict resolution algorithm
*</P>
*/
public class OptimisticLockReason extends RejectReason {

  /**
  * message key for the OptimisticLock reject reason exception.
  */
  public final static String OPT_LOCK_MSG_KEY = "OPTIMISTICLOCKREASON.message";

  /**
  * message to be used when message for this reject reason is requested and not able to find specific one.
  */
  protected String DEFAULT_MSG = "Simultaneous object updates collision. Try a few seconds later.";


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
    // A null default is passed, so a missing resource falls back to getDefaultMessage.
    String msg = getMessage(OPT_LOCK_MSG_KEY, null, locale);

    if (msg == null)
      msg = getDefaultMessage();

    return msg;
  }


  /**
   * Not fatal: the collision may clear later, so callers are allowed to try again.
   */
  public boolean isFatal() {
    return false;
  }

}

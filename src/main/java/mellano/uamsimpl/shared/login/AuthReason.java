/*
 * Builds the rejection message for a failed login from a long of user status flags.
 * getMostSignificantKey reduces the flags to one key, and getMessage fills a format found by
 * locale under the AUTHREASON. prefix with that key's translation. When a translation is missing,
 * it falls back to the built-in format or the raw key; getDefaultMessage uses only the built-ins.
 */
package mellano.uamsimpl.shared.login;

import mellano.uams.UamsIllegalArgumentException;

import java.text.MessageFormat;
import java.util.Locale;

/**
 *
 * This is an object that represents the reason for login authencitcation rejection.
 * It is serializable.
 */
public class AuthReason extends RejectReason {

  static final long serialVersionUID = 3338378028954846605L;

  public static final String LOCKED_KEY = "locked";
  public static final String DISABLED_KEY = "disabled";
  public static final String EXPIRED_KEY = "expired";
  public static final String INEFFECTIVE_KEY = "ineffective";
  public static final String UNKNOWN_STATUS_KEY = "unknown_status";
  public static final String USER_PWD_KEY = "user_pwd";

  public static final String DEFAULT_WRONG_USER_OR_PWD_MSG= " unknown or password is wrong";


  // resource keys
  //
  public static final String MSG_FORMAT = "format";

  public static final String DEFAULT_MSG_FORMAT = "User account is {0}";

  public static final String AUTHREASON_PREFIX = "AUTHREASON.";


  protected long uStatus = 0;


  public AuthReason(long userStatus){
      uStatus = userStatus; 
  }

  /** For the UAMS object stream, which fills uStatus. */
  public AuthReason(){
  }

  @Override
  public String getMessage() {

    return getMessage(null);

  }

  public String getDefaultMessage() {

    String key = getMostSignificantKey();

      // Only the wrong-user key is replaced by a phrase, and other keys appear as they are; for
      // example, status 1 gives "User account is disabled".
      String msgInput = USER_PWD_KEY.equals(key) ? DEFAULT_WRONG_USER_OR_PWD_MSG : key;

    String msg = MessageFormat.format(DEFAULT_MSG_FORMAT, msgInput);

    return msg;

  }

  @Override
  public String getMessage(Locale locale) {


    String format = getMessage(AUTHREASON_PREFIX + MSG_FORMAT, DEFAULT_MSG_FORMAT, locale);

    String key = getMostSignificantKey();

    // A key with no resource under AUTHREASON. yields null here, which the next step replaces with
    // the same text getDefaultMessage would use.
    String userStatusDescr = getMessage(AUTHREASON_PREFIX + key, null, locale);

    if (userStatusDescr == null)  {
      userStatusDescr = USER_PWD_KEY.equals(key) ? DEFAULT_WRONG_USER_OR_PWD_MSG : key;
    }

    String msg = MessageFormat.format(format, userStatusDescr);

    return msg;

  }


  protected String getMostSignificantKey() {

      boolean isLocked   = (uStatus & 2L) != 0;
      boolean isDisabled = (uStatus & 1L) != 0;
      boolean isExpired  = (uStatus & 4L) != 0;
      boolean isIneffective = (uStatus & 0x40L) != 0;
      boolean isWrongUserOrPwd = (uStatus == 0); // wrong user or password

      // Expired wins over disabled, then locked, then ineffective. For uStatus 6 (locked 2 plus
      // expired 4) the key is expired, and for 8 it is unknown_status.
      return isExpired ? EXPIRED_KEY
             : isDisabled ? DISABLED_KEY
             : isLocked ? LOCKED_KEY
             : isIneffective ? INEFFECTIVE_KEY
             : isWrongUserOrPwd ? USER_PWD_KEY
             : UNKNOWN_STATUS_KEY;

  }

  @Override
  public boolean isFatal() {

      // Only status 0 is not fatal, so any set flag, even an unrecognized one, makes the rejection
      // fatal.
      return uStatus != 0; // not a plain wrong user or password

  }

  protected static LocalizedResourceEntry[] getLocalizedResources() {

    try{

      /*
       * Every resource item should be described by LocalizedResourceEntry.
       * Those should be instantiated with resource key (the first parameter) and short description (the second
       * parameter).
       */
      return new LocalizedResourceEntry[]{
        //                        resource key        resource item description
        new LocalizedResourceEntry (LOCKED_KEY,     "Account Locked status translation"),
        new LocalizedResourceEntry (DISABLED_KEY,   "Account disabled status translation"),
        new LocalizedResourceEntry (INEFFECTIVE_KEY,"Account ineffective status translation"),
        new LocalizedResourceEntry (USER_PWD_KEY,"Wrong user/password"),
        new LocalizedResourceEntry (MSG_FORMAT,     "Message format. 1 arg is used. Default: " + DEFAULT_MSG_FORMAT)
      };

    }catch(UamsIllegalArgumentException isex){
      // The LocalizedResourceEntry constructor declares UamsIllegalArgumentException, and for
      // these fixed entries it is rethrown as an Error.
      throw new Error("not expected");
    }
  }


}

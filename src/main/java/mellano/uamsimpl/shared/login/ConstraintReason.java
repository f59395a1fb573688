package mellano.uamsimpl.shared.login;

import mellano.uams.UamsIllegalArgumentException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 *
 * This is an object that represents the reason for login constraint rejection.
 * It is serializable.
 */
public class ConstraintReason extends RejectReason {

  static final long serialVersionUID = -7766724045989803188L;


  protected String constraint;
  protected Object[] data;

  /**
   * Keyed by fully qualified constraint class name. It is filled once in the static initializer
   * and only read afterwards in this class.
   */
  protected static Map constraintsFormat = new HashMap();

  static{

    // These patterns have no placeholders, so data is ignored for these three constraints.
    constraintsFormat.put("mellano.uamsimpl.server.sessionctrl.constraint.LimitedSessionsNumberConstraint",
      "Maximal opened user sessions limit was reached"
      );
    constraintsFormat.put("mellano.uamsimpl.server.sessionctrl.constraint.LastLoginDateConstraint",
      "User last login date preceded the allowed date"
      );
    constraintsFormat.put("mellano.uamsimpl.server.sessionctrl.constraint.LoginTimeConstraint",
      "Login time restricted to working hours only"
      );
  }

  protected static String UNKNOWN_CONSRT_FORMAT = "Login constraint has been fired: {0}";


  // resource keys
  //
  public static final String CONSTRAINTREASON_PREFIX = "CONSTRAINTREASON.";


  public ConstraintReason(String constraint, Object[] relevantData){
    this.constraint = constraint;
    this.data = relevantData;
  }

  @Override
  public String getMessage() {

    return getMessage(null);

  }

  public String getDefaultMessage() {

    String msgFormat = (String)constraintsFormat.get(constraint);

    if (msgFormat == null){
      // An unmapped constraint gets the generic pattern with its name filled in as {0}.
      return MessageFormat.format(UNKNOWN_CONSRT_FORMAT, new Object[]{constraint});
    }

    // MessageFormat rules apply: a null data array leaves {0} as literal text, and single quotes
    // in a pattern must be doubled.
    String msg = MessageFormat.format(msgFormat, data);

    return msg;

  }

  @Override
  public String getMessage(Locale locale) {

    // The localized lookup key is the prefix plus the constraint class name; a null result falls
    // back to the built-in default.
    String msgFormat = getMessage(CONSTRAINTREASON_PREFIX + constraint, null, locale);

    if (msgFormat == null) {
      return getDefaultMessage();
    }

    String msg = MessageFormat.format(msgFormat, data);

    return msg;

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
        new LocalizedResourceEntry ("mellano.uamsimpl.server.sessionctrl.constraint.LimitedSessionsNumberConstraint",    "'Too many opened connections' message")
      };

    }catch(UamsIllegalArgumentException isex){
      throw new Error("not expected");
    }
  }

}

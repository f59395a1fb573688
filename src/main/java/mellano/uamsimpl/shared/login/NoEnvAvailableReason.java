/*
 * Reject reason with one localizable message, looked up through the inherited getMessage under the
 * key NOENVAVAILABLEREASON.message with DEFAULT_MSG as the default argument; getLocalizedResources
 * lists that key for the localizer.
 */
package mellano.uamsimpl.shared.login;

import mellano.uams.UamsIllegalArgumentException;

import java.util.Locale;

/**
*<P>
*  This reject reason is returned when the user has no environment to log in to.
*</P>
*/
public class NoEnvAvailableReason extends RejectReason {

  static final long serialVersionUID = 3318146028853602941L;

  public static final String MSG_KEY = "message";

  public static final String DEFAULT_MSG = "No environment is available for the user";

  public static final String NOENVAVAILABLEREASON_PREFIX = "NOENVAVAILABLEREASON.";

  public NoEnvAvailableReason() {
  }

  public String getMessage() {
    // A null locale is passed on, and the inherited lookup decides which locale that means.
    return getMessage(null);
  }

  public String getDefaultMessage() {
    return DEFAULT_MSG;
  }

  public String getMessage(Locale locale) {
    return getMessage(NOENVAVAILABLEREASON_PREFIX+MSG_KEY, DEFAULT_MSG, locale);
  }

  protected static LocalizedResourceEntry[] getLocalizedResources() {
    try {
      return new LocalizedResourceEntry[] {
        new LocalizedResourceEntry(MSG_KEY, "No environment message. Default: "+DEFAULT_MSG)
      };
    } catch (UamsIllegalArgumentException isex) {
      // The name is a non-null constant, so the constructor's null check cannot throw here.
      throw new Error("not expected");
    }
  }
}

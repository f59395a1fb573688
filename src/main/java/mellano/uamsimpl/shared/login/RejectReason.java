package mellano.uamsimpl.shared.login;

import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
*<P>
*  This class is the base for all reject reasons.
*</P>
*/
public abstract class RejectReason implements Serializable, UamsSerializable {
  static final long serialVersionUID = -6538325509560511894L;

  /**
  * package name to be used as prefix for classnames of Resource Classes.
  */
  protected static String RC_PKG = "i18n";

  /**
  * suffix to be used in classname generation of Resource Classes.
  */
   protected static String RC_SUFFIX = "RC";


  /**
  * get localized message for this reason.
  *
  * @return  Java localized string message.
  *          null is acceptable response if no one found.
  */
  public abstract String getMessage();

  /**
  * get localized message for this reason.
  *
  * @param  locale Locale for which message is needed.
  *
  * @return Java localized string message.
  *         null is acceptable response if no one found.
  */
  public String getMessage(Locale locale) {
    // This base version ignores the locale. Subclasses that support localized messages override
    // it.
    return getMessage();
  }


  /**
  * is the reason fatal - whether to exit re-trying immediately.
  *
  * @return  true if do not re-try as this would not help.
  */
  public boolean isFatal() {
    return true;
  }

  /**
   * Returns defaultMessage when the resource has no entry for the key, and defaultMessage may
   * itself be null.
   */
  protected String getMessage(String key, String defaultMessage, Locale locale) {
    String message = UamsLanguageResource.getString(key, locale);
    if (message == null)
      return defaultMessage;
    else
      return message;
  }

  protected ResourceBundle getResourceBundle(Locale locale) {
    // A null locale means the JVM default locale.
    locale = (locale == null) ? Locale.getDefault() : locale;
    String rcClName = getResourceClassname(getClass());

    // A missing bundle yields null instead of an exception, so callers must check for null.
    try {
      return ResourceBundle.getBundle(rcClName, locale);

    } catch (MissingResourceException mex) {
      return null;
    }
  }

  /**
   * "mellano.uamsimpl.shared.login.InvalidEnvReason" becomes
   * "mellano.uamsimpl.shared.login.i18n.InvalidEnvReasonRC". A class with no package becomes
   * "i18n.InvalidEnvReasonRC".
   */
  protected static String getResourceClassname(Class clazz) {
    String classname = clazz.getName();
    int inx = classname.lastIndexOf('.')+1;

    String rcClName = classname.substring(0, inx)+
      RC_PKG+'.'+
      classname.substring(inx)+RC_SUFFIX;

    return rcClName;
  }


  protected static LocalizedResourceEntry[] getLocalizedResources() {
    // no resources for the base class
    return null;
  }

  /**
  *<P>
  *  Return a string representation of this RejectReason.
  *</P>
  */
	public String toString() {
		// Uses the no-argument getMessage, which the subclasses here resolve with a null locale.
		return getClass().getName() + ": " + getMessage();
	}

}

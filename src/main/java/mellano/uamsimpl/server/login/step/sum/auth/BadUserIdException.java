package mellano.uamsimpl.server.login.step.sum.auth;

import mellano.uams.UamsException;

/**
 * The exception is thrown if SuM id is wrong.
 * <p>
 *
 */
public class BadUserIdException extends UamsException {
  
  /**
   * Creates an BadUserIdException.
   * 
   */
  public BadUserIdException() {
    super();
  }

  /**
   * Creates a BadUserIdException.
   * 
   * @param msg
   *            the message.
   */
 public BadUserIdException(String msg) {
	    super(msg);
	  }

  
  /**
   * Creates a BadUserIdException.
   * 
   * @param errorCode
   *            unique ID of the message.
   * @param message_params
   *            a vector of strings to be substituted into the message.
   */
  public BadUserIdException (int errorCode, String[] message_params) {  
    super(errorCode, message_params);
  }

  
}

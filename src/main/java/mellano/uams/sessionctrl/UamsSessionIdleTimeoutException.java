package mellano.uams.sessionctrl;

import mellano.uams.UamsVerificationException;

/**
 * UAMS exception: session idle timeout. 
 *
 */
public class UamsSessionIdleTimeoutException extends UamsVerificationException
{
  /** Construct new exception */
  public UamsSessionIdleTimeoutException()
  {
  }

  /** 
   * Construct new exception with message
   * @param msg the exception msg  
   */
  public UamsSessionIdleTimeoutException(String msg)
  {
    // The message is passed to UamsVerificationException.
    super(msg);
  }
}

package mellano.uams.sessionctrl;

import mellano.uams.UamsVerificationException;

/**
 * UAMS exception: session expired. 
 */
public class UamsSessionExpiredException extends UamsVerificationException
{
  /** Construct new exception */
  public UamsSessionExpiredException()
  {
  }

  /** 
   * Construct new exception with message
   * @param msg the exception message  
   */
  public UamsSessionExpiredException(String msg)
  {
    // The message is passed to UamsVerificationException.
    super(msg);
  }
}

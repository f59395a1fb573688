/*
 * Reports a login environment that does not exist, handing its name to the inherited environment
 * reason and offering a {0} message pattern.
 */
package mellano.uamsx.acm.shared.login;

import mellano.uamsimpl.shared.login.InvalidEnvReason;

/**
 * Not existing environment had been offered for login.
 */
public class InvalidLogicalEnvReason extends InvalidEnvReason
{
  static final long serialVersionUID = -3130634073828070883L;
  public static final String DEFAULT_MSG_FORMAT = "Invalid logical environment : {0}";
  
  public InvalidLogicalEnvReason( String env )  
  {
	super(env);
  }

}

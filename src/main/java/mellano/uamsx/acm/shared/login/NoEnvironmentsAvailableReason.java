package mellano.uamsx.acm.shared.login;

import mellano.uamsimpl.shared.login.NoEnvAvailableReason;

/**
 * The user has no logical environment to log in to.
 */
public class NoEnvironmentsAvailableReason extends NoEnvAvailableReason
{
  static final long serialVersionUID = 4519876501231187562L;

  public NoEnvironmentsAvailableReason()
  {
	super();
  }
}

/*
 * Produces a salt by drawing one random int from a new SecureRandom instance created on each call.
 */
package mellano.uamsimpl.server.cred.pwd;

import java.security.SecureRandom;

public class SecureSaltGenerator
{
	public SecureSaltGenerator()
	{
	}
	
	public int getSalt ()
	{
      SecureRandom secureRandom = new SecureRandom();
      return secureRandom.nextInt();
	}

}

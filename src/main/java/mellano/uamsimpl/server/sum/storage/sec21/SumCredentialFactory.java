package mellano.uamsimpl.server.sum.storage.sec21;

import mellano.uams.UamsCredential;

/**
 * Makes the credential objects of SUM users from their credential strings, and back.
 */
public abstract class SumCredentialFactory
{
  public abstract UamsCredential getInstance( String text, boolean credExpired );

  public abstract boolean isInstanceOf( UamsCredential cred );

  public abstract String getCredentialString( UamsCredential cred );
}

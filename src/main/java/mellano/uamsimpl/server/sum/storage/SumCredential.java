package mellano.uamsimpl.server.sum.storage;

import mellano.uams.UamsCredential;

/**
 * A credential that the SUM application reads as a string.
 */
public interface SumCredential extends UamsCredential
{
  public String getCredentialString();
}

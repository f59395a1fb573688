/*
 * A single call that swaps a user's credential, given the session, the user id, and the old and
 * new credentials.
 */
package mellano.uams.cred;

import mellano.uams.UamsCredential;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;

/** Replaces a user's credential. */
public interface UamsCredentialService extends UamsService
{
/**
 * Declares security, not-found, verification and operation exceptions.
 */
public void changeCredentials(Object session, String userid, UamsCredential oldCred, UamsCredential newCred)
  throws UamsSecurityException, UamsNotFoundException, UamsVerificationException, UamsOperationException;
}

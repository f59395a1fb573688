/*
 * Extends the credential-change service with creation and removal of a ClientTokenCredential for a
 * user named by string.
 */
package mellano.uams.cred;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;

/** Issues and removes self-signed client token credentials. */
public interface UamsClientTokenCredentialService extends UamsCredentialService
{
/**
 * Returns the concrete ClientTokenCredential type rather than UamsCredential.
 */
public ClientTokenCredential createClientTokenCredential(Object session, String user, long validPeriod)
  throws UamsSecurityException, UamsVerificationException, UamsOperationException;
/**
 * Removal is keyed by the user name alone, with no credential argument.
 */
public void removeClientTokenCredential(Object session, String user)
  throws UamsSecurityException, UamsVerificationException, UamsOperationException;
}

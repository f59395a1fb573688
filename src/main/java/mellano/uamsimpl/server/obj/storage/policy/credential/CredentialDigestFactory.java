package mellano.uamsimpl.server.obj.storage.policy.credential;

import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;

/**
 * Makes the history digest of one credential class (configured as "credentialClass:factoryClass").
 */
public interface CredentialDigestFactory {

    public UamsCredentialDigest createDigest(UamsCredential cred)
        throws UamsOperationException;
}

package mellano.uamsimpl.server.obj.storage.policy.credential;

import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uamsimpl.shared.utils.UamsInitializable;

/**
 * Credential history digests of password credentials: the password digested by the
 * digest service and resource the password digest policy uses
 * (UamsPasswordDigestPolicyImpl: service digest.service, resource
 * password.digest.resource, MD5 by default).
 */
public class UamsPasswordCredentialDigestFactory extends UamsPasswordDigestPolicyImpl
    implements CredentialDigestFactory, UamsInitializable {

    @Override
    public UamsCredentialDigest createDigest(UamsCredential cred)
        throws UamsOperationException {
        try {
            return new PasswordDigest(ues.encryptMsg(null, cryptoResourceName,
                ((UamsPasswordCredential) cred).getPassword().getBytes()));
        } catch (UamsOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new UamsOperationException("Problem during password digest", e);
        }
    }

    /**
     * The digest of one password.
     */
    public static class PasswordDigest implements UamsCredentialDigest {

        protected String digest;

        public PasswordDigest(String digest) {
            this.digest = digest;
        }

        @Override
        public boolean isEqual(UamsCredentialDigest other) {
            return other instanceof PasswordDigest
                && digest.equals(((PasswordDigest) other).digest);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}

package mellano.uamsimpl.server.obj.storage.policy.credential;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.UamsInitializable;

/**
 * Credential history digests of password credentials: the password digested by the
 * digest service and resource the password digest policy uses
 * (UamsPasswordDigestPolicyImpl: service digest.service, resource
 * password.digest.resource, MD5 by default).
 */
public class UamsPasswordCredentialDigestFactory
    implements CredentialDigestFactory, UamsInitializable {

    /**
     * Digest service.
     */
    protected UamsEncryptionService ues = null;

    /**
     * Crypto resource for digest algorithm.
     */
    protected String cryptoResourceName = null;

    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException {

        ues = (UamsEncryptionService)
            ctx.lookup(UamsPasswordDigestPolicyImpl.UAMS_DIGEST_SERVICE);

        if (ues == null)
            throw new UamsConfigurationException("Service "
                + UamsPasswordDigestPolicyImpl.UAMS_DIGEST_SERVICE
                + " was not found.");

        cryptoResourceName = props.getString(
            UamsPasswordDigestPolicyImpl.PN_DIGEST_RESOURCE, null);
        if (cryptoResourceName == null)
            cryptoResourceName = UamsSystem.getProperty(
                UamsPasswordDigestPolicyImpl.PN_DIGEST_RESOURCE,
                UamsPasswordDigestPolicyImpl.DEFAULT_DIGEST_RESOURCE);
    }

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

/*
 * Service interface encrypting bytes to a String and decrypting a String back to bytes for a named
 * resource, with parameters taken from a UamsCryptoSpec such as UamsPBECryptoSpec; isEncrypted
 * tests a String under that same spec.
 */
package mellano.uamsimpl.shared.service.crypto;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/**
 * Encryption service taking its parameters from a crypto spec.
 */
public interface UamsExtendedEncryptionService extends UamsService {
    public String encryptMsg(Object session, String resourceName, byte[] message, UamsCryptoSpec spec)
            throws UamsSecurityException, UamsOperationException;

    public byte[] decryptMsg(Object session, String resourceName, String message, UamsCryptoSpec spec)
            throws UamsSecurityException, UamsOperationException;

    public boolean isEncrypted(Object session, String resourceName, String message, UamsCryptoSpec spec)
            throws UamsSecurityException, UamsOperationException;
}

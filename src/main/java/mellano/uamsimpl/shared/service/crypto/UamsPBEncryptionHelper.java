/*
 * Static helpers that encrypt or decrypt a whole byte message with PBEWithMD5AndDES; both
 * directions go through doFinal, which builds a new key and cipher from the password, salt and
 * iteration count on each call.
 */
package mellano.uamsimpl.shared.service.crypto;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based encryption of byte messages (PBEWithMD5AndDES; the salt is 8 bytes).
 */
public class UamsPBEncryptionHelper {
    public static final String PBE_ALGORITHM = "PBEWithMD5AndDES";

    public static byte[] encryptMessage(byte[] message, char[] password, byte[] salt, int count)
            throws UamsOperationException {
        return doFinal(Cipher.ENCRYPT_MODE, message, password, salt, count);
    }

    public static byte[] decryptMessage(byte[] message, char[] password, byte[] salt, int count)
            throws UamsOperationException {
        return doFinal(Cipher.DECRYPT_MODE, message, password, salt, count);
    }

    private static byte[] doFinal(int mode, byte[] message, char[] password, byte[] salt, int count)
            throws UamsOperationException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
            // Decryption recovers the message only when the password, salt and count equal those
            // used for encryption, since all three feed the key and the cipher parameters.
            cipher.init(mode, factory.generateSecret(new PBEKeySpec(password)), new PBEParameterSpec(salt, count));
            return cipher.doFinal(message);
        } catch (Exception e) {
            // Every failure, from a missing algorithm to a wrong key or bad padding, is wrapped in
            // one UamsOperationException naming the direction.
            throw new UamsOperationException(UamsException.getNestedMessage("PBE "
                    + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed: ", e));
        }
    }
}

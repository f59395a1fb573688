/*
 * Encrypts bytes into a String and decrypts a String back into bytes, each under a crypto resource
 * named by string, and tests whether a string is encrypted for that resource.
 */
package mellano.uams.crypto;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

public interface UamsEncryptionService extends UamsService {
	String encryptMsg(Object session, String resourceName, byte[] message) throws UamsSecurityException, UamsOperationException;
	byte[] decryptMsg(Object session, String resourceName, String message) throws UamsSecurityException, UamsOperationException;
	boolean isEncrypted(Object session, String resourceName, String message) throws UamsSecurityException, UamsOperationException;
}

package mellano.uamsimpl.crypto;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

/**
 * Checks that a cipher fits the ticket encoding: a block cipher whose key length is allowed here.
 */
public class CipherFitter
{
	public static Cipher fit(Cipher cipher) throws NoSuchAlgorithmException
	{
		if (cipher.getBlockSize() <= 0)
			throw new NoSuchAlgorithmException(cipher.getAlgorithm() + " is not a block cipher");
		String alg = cipher.getAlgorithm();
		int slash = alg.indexOf('/');
		if (Cipher.getMaxAllowedKeyLength(slash < 0 ? alg : alg.substring(0, slash)) < 64)
			throw new NoSuchAlgorithmException(alg + ": key length restricted");
		return cipher;
	}
}

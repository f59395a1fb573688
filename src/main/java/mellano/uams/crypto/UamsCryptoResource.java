/*
 * Extends UamsResource with paired getters and setters for algorithm name, mode and padding,
 * message and key expiration, key length, key usage limit and key history length, plus the current
 * key id and a key history array.
 */
package mellano.uams.crypto;

import mellano.uams.obj.UamsResource;

// A resource holding the algorithm settings and key history of an encryption domain.
public interface UamsCryptoResource extends UamsResource {
	String getAlgorithmName();
	void setAlgorithmName(String algorithmName);
	String getAlgorithmMode();
	void setAlgorithmMode(String algorithmMode);
	String getAlgorithmPadding();
	void setAlgorithmPadding(String algorithmPadding);
	long getMessageExpiration();
	void setMessageExpiration(long messageExpiration);
	int getKeyLength();
	void setKeyLength(int keyLength);
	long getKeyExpiration();
	void setKeyExpiration(long keyExpiration);
	long getKeyUsageLimit();
	void setKeyUsageLimit(long keyUsageLimit);
	int getKeyHistoryLength();
	void setKeyHistoryLength(int keyHistoryLength);
	/**
	 * Has no setter; the history is only read, as a String array.
	 */
	String[] getKeyHistory();
	String getCurrentKeyId();
	void setCurrentKeyId(String currentKeyId);
	long getHeaderAttributes();
	void setHeaderAttributes(long headerAttributes);
	/**
	 * Header and trailer attributes are long values, each with its own set and clear call.
	 */
	void clearHeaderAttributes(long headerAttributes);
	long getTrailerAttributes();
	void setTrailerAttributes(long trailerAttributes);
	void clearTrailerAttributes(long trailerAttributes);
}

/*
 * A stored key object that exposes its formatted key bytes, algorithm settings, length, creation
 * date, expiration, a long bit set of flags and a usage counter.
 */
package mellano.uams.crypto;

import mellano.uams.UamsObject;

// A stored encryption key (object type "mellano.uams.crypto.UamsCryptoKey").
public interface UamsCryptoKey extends UamsObject {
	long getExpiration();
	void setExpiration(long expiration);
	void setFlags(long flags);
	void clearFlags(long flags);
	boolean getFlags(long flags);
	long getUsageCounter();
	/**
	 * Takes no argument; the counter is read back through getUsageCounter.
	 */
	void updateUsageCounter();
	byte[] getFormattedKey();
	String getCryptoAlgorithm();
	String getCryptoAlgorithmMode();
	String getCryptoAlgorithmPadding();
	String getCryptoFormat();
	boolean getUpdatedFlags(long flags);
	long getCreationDate();
	long flagsToLong();
	int getLength();
}

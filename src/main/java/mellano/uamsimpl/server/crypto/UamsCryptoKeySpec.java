/*
 * Describes a crypto key through getters only. The constructors chain, so the two shorter forms
 * leave format and formatted key null and set the dates, flags and usage counter to zero. The full
 * form stores every value exactly as given.
 */
package mellano.uamsimpl.server.crypto;

import mellano.uams.storage.UamsObjectSpec;

import java.io.Serializable;

/**
 * Spec of a crypto key. Without a formatted key the key factory generates one of the given
 * algorithm and length.
 */
public class UamsCryptoKeySpec implements UamsObjectSpec, Serializable {

	/**
	 * The explicit serialVersionUID keeps the serialized stream identity of this class fixed when
	 * it is recompiled.
	 */
	static final long serialVersionUID = -5286338744437215361L;

	private String algorithm;
	private String algorithmMode;
	private String algorithmPadding;
	private int length;
	private String format;
	private long creationDate;
	private long expirationDate;
	/**
	 * flags and usageCounter are carried as given; nothing in this class reads or interprets them.
	 */
	private long flags;
	private long usageCounter;
	private byte[] formattedKey;

	public UamsCryptoKeySpec(String algorithm, int length) {
		// Mode and padding stay null, so only the algorithm name and the key length are set.
		this(algorithm, null, null, length);
	}

	public UamsCryptoKeySpec(String algorithm, String algorithmMode, String algorithmPadding, int length) {
		// The zeros fill the creation date, expiration date, flags and usage counter in that
		// order. The null formatted key is the case in which the factory generates a key.
		this(algorithm, algorithmMode, algorithmPadding, length, null, 0, 0, 0, 0, null);
	}

	public UamsCryptoKeySpec(String algorithm, String algorithmMode, String algorithmPadding, int length,
			String format, long creationDate, long expirationDate, long flags, long usageCounter,
			byte[] formattedKey) {
		this.algorithm = algorithm;
		this.algorithmMode = algorithmMode;
		this.algorithmPadding = algorithmPadding;
		this.length = length;
		this.format = format;
		this.creationDate = creationDate;
		this.expirationDate = expirationDate;
		this.flags = flags;
		this.usageCounter = usageCounter;
		// The array reference is stored as passed, and getFormattedKey returns that same
		// reference.
		this.formattedKey = formattedKey;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getAlgorithmMode() {
		return algorithmMode;
	}

	public String getAlgorithmPadding() {
		return algorithmPadding;
	}

	public int getLength() {
		return length;
	}

	public String getFormat() {
		return format;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public long getFlags() {
		return flags;
	}

	public long getUsageCounter() {
		return usageCounter;
	}

	public byte[] getFormattedKey() {
		return formattedKey;
	}
}

package mellano.uams;

import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * This interface is the base of all credentials. By extending the
 * <code>UamsCredential</code> interface, developers can implement their own
 * credential object by extending the <code>UamsCredential</code> base class
 * and provide required behavior. The <code>UamsCredential</code> interface
 * was designed as a very generic credential container that can be applied to any
 * authentication paradigm that uses identifying text or codes. In cases where
 * new authentication methods are used, developers can extend the
 * <code>UamsCredential</code> interface to include new security entities with
 * different functionality requirements.
 * 
 */
public interface UamsCredential extends Serializable , Cloneable, UamsSerializable, UamsExpirable
{

	/** Credential must never expire. */
	public static final long NEVER_EXPIRED = 0L;

	/** User credential check on successful validation result. */
	public static final int CHECKED = 0;

	/** User credential check on expired password result. */
	public static final int EXPIRED = 1;

	/** User credential check on rejected password result. */
	public static final int REJECTED = 2;

	/** User credential check on not effective user credential (too late). */
	public static final int NOT_EFFECTIVE = 4;

	/** User credential check on disabled user account (too many bad attempts). */
	public static final int DISABLED = 8;

	/** not match between the authenticated user and credential */
	public static final int WRONG_CREDENTIAL_TYPE = 16;

	/**
	 * Check this credentials against the provided one
	 * 
	 * @param user_cred the user credential to check this credential against
	 * @return any of the CHECKED, EXPIRED, REJECTED, NOT_EFFECTIVE, DISABLED
	 *         constants values
	 */
	public int check(UamsCredential user_cred);

	/**
	 * Returns <code>true</code> and <code>this</code> credential has expired.
	 * 
	 * @return <code>true</code> if this credential has expired else
	 *         <code>false</code>
	 */
	public boolean isExpired();

	/**
	 * Returns <code>true</code> if it's time to warn end-user before
	 * credential expires.
	 * 
	 * @return <code>true</code> if it's time to warn end-user else
	 *         <code>false</code>
	 */
	public boolean isExpiring();

	/** Clones this object. */
	public Object clone() throws CloneNotSupportedException;

	/**
	 * Returns a representation that combines all data attributes of the object
	 * into a string that uniquely represents this object.
	 * 
	 * @return a unique string representing the object
	 */
	public String getDN();

	/** Verifies the equality of this Credential object to another. */
	public boolean equals(Object x);

	/** Returns the hash code value for this Credential object. */
	public int hashCode();

}

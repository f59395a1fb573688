package mellano.uams;

/**
 * This class represents a <code>UamsCredential</code> implementation containing
 * a spnego token.
 * 
 */
public class SpnegoCredential implements UamsCredential
{

	/**
	 * Fixed so that streams written with this value can still be read back; changing it makes
	 * existing serialized credentials unreadable.
	 */
	static final long serialVersionUID = 7794599303926338205L;

	protected String spnegoCred;

	/**
	 * Constrauctor
	 * 
	 * 
	 */
	public SpnegoCredential()
	{
	}

	/**
	 * Constrauctor with string spnego cred
	 * 
	 * @param spnegoCred
	 */
	public SpnegoCredential(String spnegoCred)
	{
		this.spnegoCred = spnegoCred;
	}

	/**
	 * Check this credential against the provided one
	 * 
	 * @param cred the user credential to check this credential against
	 * @return always <code>CHECKED</code>
	 */
	public int check(UamsCredential cred)
	{
		// The argument is ignored, so any credential, including null, passes as CHECKED.
		return UamsCredential.CHECKED;
	}

	/**
	 * Returns <code>true</code> and <code>this</code> credential has expired.
	 * 
	 * @return <code>true</code> if this credential has expired else
	 *         <code>false</code>
	 */
	public boolean isExpired()
	{
		return false;
	}

	/**
	 * Returns <code>true</code> if it's time to warn end-user before
	 * credential expires.
	 * 
	 * @return <code>true</code> if it's time to warn end-user else
	 *         <code>false</code>
	 */
	public boolean isExpiring()
	{
		return false;
	}

	/**
	 * Returns the spnego token.
	 * 
	 * @return the spnego token.
	 */
	public String getPassword()
	{
		// Returns the token exactly as given; it is null after the no-argument constructor.
		return spnegoCred;
	}

	/** Clones this object. */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// Not reached in practice, since UamsCredential extends Cloneable; the catch only
			// satisfies the checked exception.
			String msg = UamsException.getNestedMessage(e);
			throw new InternalError(msg);
		}
	}

	/**
	 * Returns a representation that combines all data attributes of the object
	 * into a string that uniquely represents this object.
	 * 
	 * @return a unique string representing the object
	 */
	public String getDN()
	{
		return null;
	}

	/** Verifies the equality of this Credential object to another. */
	public boolean equals(Object x)
	{
		try
		{
			SpnegoCredential cred = (SpnegoCredential) x;
			// A null or non-SpnegoCredential argument, or a null token, throws inside the try and
			// yields false. A credential without a token is therefore unequal even to itself.
			return spnegoCred.equals(cred.spnegoCred);
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/** Returns a hash code consistent with {@link #equals(Object)}. */
	public int hashCode()
	{
		return spnegoCred == null ? 0 : spnegoCred.hashCode();
	}

	/**
	 * This method is not implemented yet; it always returns 0.
	 * 
	 * @return the expiration value of this credential
	 */
	public long getExpiration()
	{
		System.out.println("This method not implemented yet");
		return 0;
	}

	/**
	 * This method is not implemented yet sets the expiration time of
	 * <code>this</code> credential
	 * 
	 * @param expiration the new expiration time
	 */
	public void setExpiration(long expiration)
	{
		System.out.println("This method not implemented yet");
	}

}

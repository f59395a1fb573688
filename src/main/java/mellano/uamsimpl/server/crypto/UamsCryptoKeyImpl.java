package mellano.uamsimpl.server.crypto;

import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsVerificationException;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * <p>
 * The encryption key implementation is a principal representation.
 * The extension includes information on the encryption attributes of the 
 * key object, and functionality for changing and retrieving information.
 * 
 *  
 */
public class UamsCryptoKeyImpl 
extends UamsPrincipalImpl
implements UamsCryptoKey, Serializable, Cloneable, UamsSerializable
{
	/**
	 * Changing this value makes previously serialized keys fail to deserialize.
	 */
	static final long serialVersionUID = -5635262663286104545L;
	
	private byte[] m_formattedKey = null;
	private String m_algorithm = null;
	private String m_algorithmMode = null;
	private String m_algorithmPadding = null;
	private String m_format = null;
	private long m_creationDate = 0l;
	private long m_expiration = 0l;
	private long m_flags = 0l;	
	private int m_length = 0;
	
	private long m_usageCounter = 0l;
	
	/**
	 * Once set by setReadOnly, the field setters return without changing anything; setExpiration,
	 * the flag methods and updateUsageCounter are not guarded by it.
	 */
	private boolean readOnly = false;
	
	/**
	 * Defines a new encryption key.
	 */
	public UamsCryptoKeyImpl()
	{
	}

	/**
	 * Defines a new encryption key.
	 * 
	 * @param name  the name of the key.
	 */
	public UamsCryptoKeyImpl(String name)
	{
		super(name);
	}

	/**
	 * <p>
	 * Verifies the principal object is valid.
	 * 
	 * @throws UamsVerificationException on verification error.
	 */
	public void verify() throws UamsVerificationException
	{
		if ((m_name == null) || (m_name.equals("")))
	        throw new UamsVerificationException("The key is not defined");
	}

	/**
	 * <p>
	 * Gets the expiration date of the key. The expiration date is a long value
	 * representing the number of milliseconds past 1970/01/01, 00:00:00 GMT.  
	 * 
	 * @return long the date value.
	 */
	public long getExpiration()
	{
		return m_expiration;
	}
	
	/**
	 * <p>
	 * Sets the expiration date of the key. The expiration date is a long value
	 * representing the number of milliseconds past 1970/01/01, 00:00:00 GMT. 
	 * 
	 * @param expiration long the date value.
	 */
	public void setExpiration(long expiration)
	{
		m_expiration = expiration;
	}

	/**
	 * Checks whether the key has expired; an expiration of 0 means it never expires.
	 * 
	 * @param current the current time in milliseconds.
	 * @return true if the expiration date is before the given time.
	 */
	private boolean isExpired(long current)
	{
		// An expiration of 0 never expires, and a key whose expiration equals the current time is
		// not yet expired.
		if (m_expiration == 0)
			return false;
			
		if (m_expiration < current)
			return true;
		
		return false;
	}
	
    /**
     * <p>
     * Sets the flags of the key.
     *
     * @param flags the key flags.
     */
    public void setFlags(long flags)
    {
        // This only adds bits; clearFlags is the way to remove them.
        m_flags = m_flags|flags;
    }

    /**
     * <p>
     * Clears the flags of the key.
     *
     * @param flags the key flags.
     */
    public void clearFlags(long flags)
    {
        m_flags = m_flags&(~flags);
    }

    /**
     * <p>
     * Checks whether all the given flags are set on the key.
     *
     * @param flags the key flags.
     */
    public boolean getFlags(long flags)
    {
        // True when every bit of flags is set, and always true for 0. With m_flags 22 (10110),
        // flags 6 (00110) gives true and flags 8 (01000) gives false.
        return (flags&(~m_flags))==0;
    }

	/**
	 * <p>
	 * Gets the usage counter of the key. The counter is a long value 
	 * representing the number of encryption usage on that key.
	 * 
	 * @return long the usage counter.
	 */
	public long getUsageCounter()
	{
		return m_usageCounter;
	}
	
	/**
	 * <p>
	 * Increases the usage counter of the key.
	 */
	public void updateUsageCounter()
	{
		// The counter wraps: from Long.MAX_VALUE-1 it resets to 0 and then becomes 1, so after any
		// increment it is never 0 or Long.MAX_VALUE.
		if (m_usageCounter == Long.MAX_VALUE-1l)
			m_usageCounter = 0;
		m_usageCounter++;
	}
	
	/**
	 * <p>
	 * Gets the key content, formatted as a byte stream in the given format 
	 * and for the given algorithm . 
	 * 
	 * @return byte[] the keys content in byte form.
	 */
	public byte[] getFormattedKey()
	{
		return m_formattedKey;
	}
	
	/**
	 * <p>
	 * Gets the algorithm for which the key was created. 
	 * 
	 * @return String the encryption algorithm.
	 */
	public String getCryptoAlgorithm()
	{
		return m_algorithm;
	}
	
	/**
	 * <p>
	 * Gets the encryption algorithm mode for which the key was created. 
	 * 
	 * @return String the encryption algorithm mode.
	 */
	public String getCryptoAlgorithmMode()
	{
		return m_algorithmMode;
	}
	
	/**
	 * <p>
	 * Gets the encryption algorithm padding scheme for which the key was created. 
	 * 
	 * @return String the encryption algorithm padding scheme.
	 */
	public String getCryptoAlgorithmPadding()
	{
		return m_algorithmPadding;
	}
	
	/**
	 * <p>
	 * Gets the format in which the key was create to correspond to the encryption algorithm.
	 * 
	 * @return String the key format.
	 */
	public String getCryptoFormat()
	{
		return m_format;
	}
	
	/**
	 * <p>
	 * Gets the flags of the key updated according to relevant dynamic flags that may be added 
	 * prior to return.
	 * (the caller must be synchronized)
	 *
	 * @param flags the key flags.
	 */
	public boolean getUpdatedFlags(long flags)
	{
		// Bit 16 is recomputed from the clock first, so the result can change between calls with
		// no setter in between.
		updateDynamicFlags();
		return getFlags(flags);
	}

    /**
     * <p>
     * Gets the creation time of this key.
     * 
     * @return long
     */
    public long getCreationDate()
    {
        return m_creationDate;
    }

	/**
     * <p>
     * Gets the flags of the key as a long value, updated according to relevant dynamic 
     * flags that may be added prior to return.
     * (the caller must be synchronized)
     *
     * @return long the key flags.
	 */
	public long flagsToLong ()
	{
		updateDynamicFlags();
		return m_flags;
	}

	/**
	 * <p>
	 * Returns the effective key data length, if known. 
	 * 
	 * @return the key length in bytes
	 */
	public int getLength()
	{
		return m_length;
	}

    /**
     * <p>
     * Updates the dynamic flags (sets or clears the expired flag).
     */
    private void updateDynamicFlags ()
    {
    	long current = System.currentTimeMillis();
    	// Bit 16 is set or cleared on every update, so changing it through setFlags or clearFlags
    	// lasts only until the next getUpdatedFlags or flagsToLong.
    	if (isExpired(current))
    		setFlags(16L);
    	else
    		clearFlags(16L);
	
    }

    
	public void setName(String name)
	{
		if(this.readOnly) return;
		m_name = trimName(name);
	}
	
	
	public void setAlgorithm(String algorithm)
	{
		if(this.readOnly) return;
		m_algorithm = algorithm;
	}

	public void setAlgorithmMode(String algorithmMode)
	{
		if(this.readOnly) return;
		m_algorithmMode = algorithmMode;
	}

	public void setAlgorithmPadding(String algorithmPadding)
	{
		if(this.readOnly) return;
		m_algorithmPadding = algorithmPadding;
	}

	public void setFormat(String format)
	{
		if(this.readOnly) return;
		m_format = format;
	}
	
	public void setLength(int length)
	{
		if(this.readOnly) return;
		m_length = length;
	}

	public void setFormattedKey(byte[] m_formattedKey)
	{
		if(this.readOnly) return;
		// The array is stored by reference, and getFormattedKey returns that same array, so later
		// changes to it show through.
		this.m_formattedKey = m_formattedKey;
	}
	
	public void setCreationDate(long m_creationDate)
	{
		if(this.readOnly) return;
		this.m_creationDate = m_creationDate;
	}
	
	public void setUsageCounter(long m_usageCounter)
	{
		if(this.readOnly) return;
		this.m_usageCounter = m_usageCounter;
	}

	/**
	 * There is no way to clear this flag again.
	 */
	public void setReadOnly() 
	{
		this.readOnly = true;
	}


}

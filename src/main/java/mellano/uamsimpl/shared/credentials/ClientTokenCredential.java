package mellano.uamsimpl.shared.credentials;

import mellano.uams.UamsCredential;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.cred.UamsExtendedCredential;
import mellano.uams.crypto.UamsSignedData;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Arrays;

/**
 * This class holds information about self-signed credentials.
 */
public class ClientTokenCredential implements UamsExtendedCredential,
                                              UamsSignedData
{
    static final long serialVersionUID = 1168136757125526453L;

    /**
     * Times are milliseconds compared with System.currentTimeMillis. 0 means not set, so an
     * expiration of 0 never expires and an effectiveDate of 0 is effective at once.
     */
    private long expiration = 0;
    private long effectiveDate = 0;
    private long creationDate = 0;
    private String credOwner = null;
    private String cryptoResourceName = null;
    private String signature = null;

    /**
     * Constructs an empty credential.
     */
    public ClientTokenCredential()
    {
        super();
    }

    /**
     * Constructs a implementation specific class.
     *
     * @param credOwner The credential's owner.
     * @param creationDate The creation date.
     */
    public ClientTokenCredential( String credOwner, long creationDate )
    {
        super();
        this.credOwner = credOwner;
        this.creationDate = creationDate;
    }

    /**
     * Constructs a implementation specific class.
     *
     * @param credOwner The credential's owner.
     * @param creationDate The creation date.
     * @param expiration The expiration date.
     * @param effectiveDate The effective date.
     * @param cryptoResourceName The crypto resource name.
     * @param signature The crypto signature.
     */
    public ClientTokenCredential( String credOwner,
                                  long creationDate,
                                  long expiration,
                                  long effectiveDate,
                                  String cryptoResourceName,
                                  String signature )
    {
        super();
        this.expiration = expiration;
        this.effectiveDate = effectiveDate;
        this.creationDate = creationDate;
        this.credOwner = credOwner;
        this.cryptoResourceName = cryptoResourceName;
        this.signature = signature;
    }

    /**
     *
     * @see mellano.uams.cred.UamsExtendedCredential#getExpiration()
     */
    @Override
    public long getExpiration()
    {
        return this.expiration;
    }

    /**
     *
     * @see mellano.uams.cred.UamsExtendedCredential#setExpiration(long)
     */
    @Override
    public void setExpiration(long expiration)
    {
        this.expiration = expiration;
    }

    /**
     *
     * @see mellano.uams.cred.UamsExtendedCredential#getEffectiveDate()
     */
    @Override
    public long getEffectiveDate()
    {
        return this.effectiveDate;
    }

    /**
     *
     * @see mellano.uams.cred.UamsExtendedCredential#setEffectiveDate(long)
     */
    @Override
    public void setEffectiveDate(long effectiveDate)
    {
        this.effectiveDate = effectiveDate;
    }

    /**
     *
     * @see mellano.uams.cred.UamsExtendedCredential#getCreationDate()
     */
    @Override
    public long getCreationDate()
    {
        return this.creationDate;
    }

    /**
     *
     * @return true if the credentials is expired, false otherwise.
     */
    @Override
    public boolean isExpired()
    {
        /*
         * If the expiration time is not set, it's not expired.
         */
        return (expiration == 0) ? false
                                 : expiration <= System.currentTimeMillis();
    }

    /**
     *
     * @see mellano.uams.UamsCredential#isExpiring()
     */
    @Override
    public boolean isExpiring()
    {
        return false;
    }


    /**
     *
     * @return true if the credentials is becomes effective, false otherwise.
     */
    public boolean isEffective()
    {
        // A credential is effective from the exact effectiveDate onward: with effectiveDate 1000,
        // it is effective once the clock reads 1000 or more.
        return (effectiveDate == 0) ? true
                                 : effectiveDate <= System.currentTimeMillis();
    }

    /**
     * Compare the signature and signed data with the argument, then check the
     * validity period. Returns 2 if inconsistent, 1 if expired, 4 if not yet
     * effective and 0 if valid.
     *
     * @see mellano.uams.UamsCredential#check(mellano.uams.UamsCredential)
     */
    @Override
    public int check(UamsCredential cred)
    {
        // Checks run in this order, so a mismatch outranks validity, and an expired credential
        // reports 1 even if it is also not yet effective.
        if (!(cred instanceof ClientTokenCredential))
        {
            /*
             * This is incorrect client token credential object.
             */
            return 2;
        }

        ClientTokenCredential other = (ClientTokenCredential)cred;
        // getSignature returns null for text that does not decode, and Arrays.equals treats two
        // nulls as equal.
        if (!Arrays.equals(getSignature(), other.getSignature()))
        {
            return 2;
        }

        // The crypto resource name is not part of the signed data, so two credentials differing
        // only in it compare equal here.
        if (!Arrays.equals(getSignedData(), other.getSignedData()))
        {
            return 2;
        }

        if (isExpired())
        {
            return 1;
        }

        if (!isEffective())
        {
            return 4;
        }

        return 0;
    }

    /**
     *
     * @see mellano.uams.cred.UamsExtendedCredential#getDN()
     */
    @Override
    public String getDN()
    {
        return credOwner;
    }

    /**
     * Create cloned instance of <code>this</code>.
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // This is a shallow copy. Every field is a primitive or a String, so the copy shares
        // nothing mutable.
        return super.clone();
    }

    /**
     *
     * @see mellano.uams.crypto.UamsSignedData#getCryptoResourceName()
     */
    @Override
    public String getCryptoResourceName()
    {
        return cryptoResourceName;
    }

    /**
     * Get the Base64 encoded signature value
     *
     * @return The Base64 signature value
     */
    public String getSignatureString()
    {
        return signature;
    }

    /**
     * Get the raw signature value. This converts the signature value from Base64
     * encoding to raw binary.
     *
     * @return The signature value
     * @see mellano.uams.crypto.UamsSignedData#getSignature()
     */
    @Override
    public byte[] getSignature()
    {
        try
        {
            // Invalid Base64 text is logged and yields null instead of an exception.
            return NonRFCBase64.decode(this.signature);
        }
        catch (UamsIllegalArgumentException e)
        {
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, e);
            return null;
        }
    }

    /**
     * This method is not a UamsSignedData interface specified method. It's
     * used to set the signature and crypto resource name after the data
     * has been signed.
     *
     * @param cryptoResourceName The crypto resource name.
     * @param signature The raw signature.
     */
    public void signData(String cryptoResourceName, byte[] signature)
    {
        this.cryptoResourceName = cryptoResourceName;
        // The signature is kept in encoded form. getSignatureString returns this text, which is
        // what CTCFileHelper stores.
        this.signature = NonRFCBase64.encode(signature);
    }

    /**
     *
     * @see mellano.uams.crypto.UamsSignedData#getSignedData()
     */
    @Override
    public byte[] getSignedData()
    {
        StringBuffer sb = new StringBuffer();

        // Fields are concatenated without separators: owner "ab", creation 12, expiration 0 and
        // effective 5 give "ab1205". A null owner appends "null".
        sb.append(this.credOwner);
        sb.append(this.creationDate);
        sb.append(this.expiration);
        sb.append(this.effectiveDate);

        // getBytes uses the platform default charset, so signer and checker need the same charset
        // for a non-ASCII owner.
        return sb.toString().getBytes();
    }

    /**
     * Determines whether the argument is equal to this object.
     *
     * @return true if this ClientTokenCredential object has the same signature value
     * and signed data as the argument; false otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        // This is the same comparison as check, without the validity period. A credential equals
        // another with the same signature and signed data even if one has expired.
        if (!(obj instanceof ClientTokenCredential)) return false;
        ClientTokenCredential other = (ClientTokenCredential)obj;
        if (!Arrays.equals(this.getSignature(), other.getSignature()))
            return false;
        if (!Arrays.equals(this.getSignedData(), other.getSignedData()))
            return false;
        return true;
    }

    /** Returns a hash code consistent with {@link #equals(Object)}. */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(getSignedData());
    }
}

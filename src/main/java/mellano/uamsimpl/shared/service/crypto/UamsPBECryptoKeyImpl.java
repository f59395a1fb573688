package mellano.uamsimpl.shared.service.crypto;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * <code>UamsPBECryptoKeyImpl</code> class implements
 * <code>UamsCryptoKey</code> interface, using 
 * password based encryption derived from <code>UamsCryptoKey</code>.
 *
 * @see UamsCryptoKey
 */

public class UamsPBECryptoKeyImpl implements UamsCryptoKey {

    /**
     * Every member except getFormattedKey and clone forwards to this wrapped key. Flag, counter,
     * name and expiration changes therefore land on the wrapped object and are seen by anyone else
     * holding it.
     */
    private UamsCryptoKey cryptoKey = null;

    private UamsPBECryptoSpec cryptoSpec = null;

    /**
     * Constructs <code>UamsPBECryptoKeyImpl</code> object
     * with specified arguments.
     * 
     * @param cryptoKey specified <code>UamsCryptoKey</code>.
     * @param cryptoSpec specified <code>UamsPBECryptoSpec</code>.
     */ 
    public UamsPBECryptoKeyImpl(UamsCryptoKey cryptoKey, UamsPBECryptoSpec cryptoSpec) {

        // Neither argument is checked for null. A null key fails on first use, and a null spec
        // fails only in getFormattedKey.
        this.cryptoKey = cryptoKey;
        this.cryptoSpec = cryptoSpec;
    }

    /**
     * Return <code>UamsCryptoKey</code> object
     * that has been used for construction.
     *
     * @return <code>UamsCryptoKey</code> object.
     */
    public  UamsCryptoKey getUamsCryptoKey() {

        return this.cryptoKey;
    }
    
    /**
      * Return decrypted formatted key of the wrapped key. If decryption
      * fails, the key is returned as stored.
      *
      * @return formatted key.
      */
    public byte[] getFormattedKey() {

        // The wrapped key holds the encrypted form. It is decrypted on every call with the spec's
        // password, salt and iteration count, and nothing is cached.
        byte[] keyF = cryptoKey.getFormattedKey();

        try {

            keyF = UamsPBEncryptionHelper.decryptMessage(keyF, 
                                                         cryptoSpec.getPassword(),
                                                         cryptoSpec.getSalt(),
                                                         cryptoSpec.getCount());
        } catch (UamsOperationException e) {
            
            // On failure the still-encrypted bytes are returned instead of an exception, so
            // callers cannot tell from the result alone whether decryption worked.
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, 
                                "Failed to decrypt formated key " + cryptoKey.getName());
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
        }

        return keyF;
    }

    /**
     * Return key name.
     *
     * @return key name.
     */
    public String getName() {

        return cryptoKey.getName();
    }

    /**
     * Verifies that key is valid and usage of this <code>UamsCryptoKey</code>
     * allowed.
     *
     * @exception UamsVerificationException may be thrown if this
     *              <code>UamsCryptoKey</code> is invalid.
     */
    public void verify() throws UamsVerificationException {

        cryptoKey.verify();
    }

    /**
     * Return key expiration date.
     *
     * @return key expiration date.
     */
    public long getExpiration() {

        return cryptoKey.getExpiration();
    }

    /**
     * Sets key expiration date.
     *
     * @param date   new expiration date.
     */
    public void setExpiration(long date) {

        cryptoKey.setExpiration(date);
    }

    /**
     * Sets specified flags.
     *
     * @param flag specified flags.
     */
    public void setFlags(long flag) {

        cryptoKey.setFlags(flag);
    }

    /**
     * Clears specified flags.
     *
     * @param flag specified flags.
     */
    public void clearFlags(long flag) {

        cryptoKey.clearFlags(flag);
    }

    /**
     * Tests specified flags are set.
     *
     * @param flag specified flags.
     * @return true if flags are set at least one of the flag bits contains
     *         in flags.
     */
     public boolean getFlags(long flag) {

        return cryptoKey.getFlags(flag);
    }

    /**
     * Return key usage counter.
     *
     * @return usage counter.
     */
     public long getUsageCounter() {

        return cryptoKey.getUsageCounter();
    }

    /**
     * Increase key usage counter by one and update
     * last usage date to current time.
     */
     public void updateUsageCounter() {

        cryptoKey.updateUsageCounter();
    }

    /**
     * Return cryptographic algorithm.
     *
     * @return cryprographic algorithm.
     */
     public String getCryptoAlgorithm() {

        return cryptoKey.getCryptoAlgorithm();
    }

    /**
     * Return key format.
     *
     * @return key format.
     */
     public String getCryptoFormat() {

        return cryptoKey.getCryptoFormat();
    }

    /**
     * Return key algorithm mode.
     *
     * @return algorithm mode.
     */
     public String getCryptoAlgorithmMode() {

        return cryptoKey.getCryptoAlgorithmMode();
    }

    /**
     * Return algorithm padding.
     *
     * @return algorithm padding.
     */
     public String getCryptoAlgorithmPadding() {

        return cryptoKey.getCryptoAlgorithmPadding();
    }

    /**
     * Test if flags of specified to this instance have changed.
     *
     * @param oldFlags old flags value
     * @return <code>true</code> value if flags have changed.
     */
     public boolean getUpdatedFlags(long oldFlags) {

        return cryptoKey.getUpdatedFlags(oldFlags);
    }

    /**
     * Return key creation date.
     *
     * @return key creation date.
     */
     public long getCreationDate() {

        return cryptoKey.getCreationDate();
    }

    /**
     * Return all the flags in numeric value.
     *
     * @return key flags.
     */
     public long flagsToLong() {

        return cryptoKey.flagsToLong();
    }

    /**
     * Return number of bytes required by the key .
     *
     * @return key length.
     */
    public int getLength() {

        // Taken from the wrapped key, not measured from getFormattedKey().
        return cryptoKey.getLength();
    }

    /**
     * Change name of the crypto key.
     * @param name crypto key name.
     */
    public void setName(String name) {

        cryptoKey.setName(name);
    }

    /**
     * Cloning is not supported in this implementation.
     *
     * @return Throws <code>CloneNotSupportedException</code> always.
     * @exception CloneNotSupportedException Cloning is not supported
     *              in this implementation
     */
    public Object clone() throws CloneNotSupportedException {
        // Always throws, whatever the state of the wrapped key.
        throw new CloneNotSupportedException();
    }
}

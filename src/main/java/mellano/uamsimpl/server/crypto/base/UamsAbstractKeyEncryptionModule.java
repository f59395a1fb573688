package mellano.uamsimpl.server.crypto.base;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.crypto.UamsCryptoKeySpec;
import mellano.uamsimpl.server.crypto.UamsPBECryptoKeySpec;
import mellano.uamsimpl.shared.service.crypto.UamsPBECryptoKeyImpl;
import mellano.uamsimpl.shared.service.crypto.UamsPBECryptoSpec;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

/**
 * Implements the abstract class for all UAMS encryption/decryption modules which perform encryption/decrytpion
 * using a cryptographic key. This class defines a set of abstract methods which have to be implemented by
 * concrete classes.
 */
public abstract class UamsAbstractKeyEncryptionModule extends UamsAbstractEncryptionModule {
    
    
    
    /**
     * The upper bound (exclusive) of key indexes used when naming new crypto keys of a crypto resource.
     */
    public static final long MAX_CRYPTO_RES_KEYS = 10000;
    
    
    /**
     * The cryptographic key parameter name carrying the key ID.
     */
    public static final String KEY_KEY_ID = "K";
    
    /**
     * The property name used for UAMS configuration to obtain the name of the service providing access to
     * storage control service for cryptographic crypto keys.
     */
    public static final String PN_KEY_STORAGE_CONTROL = "key.manager";
    
    /**
     * The property name used for UAMS configuration to obtain the name of the service providing access to
     * object factory service for creating cryptographic keys.
     */
    public static final String PN_KEY_OBJECT_FACTORY = "key.factory";
    
    
    /**
     * object manager service for accessing cryptographic keys for UAMS modules.
     */
    protected UamsObjectManager keyObjectMan = null;    

    /**
     * object factory service for creating cryptographic keys for UAMS modules.
     */
    protected UamsObjectFactory keyObjectFactory = null;    
    
    /**
     * The property name used for UAMS configuration to notify the module that the crypto keys are 
     * wrapped with PBE params. 
     */
    public static final String PN_USE_KEY_PBE = "use.key.pbe";
    
    /**
     * The default value for whether crypto keys are wrapped with PBE params.
     */
    public static final boolean DEFAULT_USE_KEY_PBE = false;
    
    /**
     * The property name used for UAMS configuration to obtain the salt value for the PBE wrapping.
     */
    public static final String PN_KEY_PBE_SALT = "key.pbe.salt";
    
    /**
     * The default value for key PBE salt.
     */
    public static final byte[] DEFAULT_KEY_PBE_SALT = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    /**
     * The property name used for UAMS configuration to obtain the number of iterations for the PBE wrapping.
     */
    public static final String PN_KEY_PBE_COUNT = "key.pbe.count";
    
    /**
     * The default value for the number of iterations in the PBE wrapping.
     */
    public static final int DEFAULT_KEY_PBE_COUNT = 20;
    
    /**
     * The property name used for UAMS configuration to obtain the password for the PBE wrapping.
     */
    public static final String PN_KEY_PBE_PASSWORD = "key.pbe.password";
    
    /**
     * Holds a value indicating whether crypto keys are wrapped with PBE params.
     */
    private boolean useKeyPBE = DEFAULT_USE_KEY_PBE;
    
    /**
     * Holds the salt value for the PBE wrapping.
     */
    private byte[] pbeSalt = null;
    
    /**
     * Holds the number of iterations for the PBE wrapping.
     */
    private int pbeCount = DEFAULT_KEY_PBE_COUNT;
    
    /**
     * Holds the password for the PBE wrapping.
     */
    private char[] pbePassword = null;
    

    /**
     *  Standard module initialization.
     */
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {   
        // The key storage manager and key factory are both mandatory. A missing property name, or
        // a name the context cannot resolve, fails initialization with a configuration exception.
        super.init(ctx, props);
        
        String temp;
        temp = props.getString(PN_KEY_STORAGE_CONTROL, null);
        if(temp == null)
            throw new UamsConfigurationException("KeyStorage control service key.manager not configured."); 
        keyObjectMan = (UamsObjectManager)ctx.lookup(temp);
        if(keyObjectMan == null)
            throw new UamsConfigurationException("KeyStorage control service " + temp + " was not found."); 
        
        temp = props.getString(PN_KEY_OBJECT_FACTORY, null);
        if(temp == null)
            throw new UamsConfigurationException("KeyStorage object factory key.factory not configured."); 
        keyObjectFactory = (UamsObjectFactory)ctx.lookup(temp);
        if(keyObjectFactory == null)
            throw new UamsConfigurationException("KeyStorage object factory " + temp + " was not found."); 
        
        useKeyPBE = props.getBoolean(PN_USE_KEY_PBE, DEFAULT_USE_KEY_PBE);
        temp = props.getString(PN_KEY_PBE_SALT, null);
        // copy, so that a configured salt does not overwrite the shared default
        pbeSalt = DEFAULT_KEY_PBE_SALT.clone();
        if (temp != null)
        {
            // Only the first 8 bytes of the configured salt are used, in the platform default
            // charset. A shorter value, such as "abc", replaces only the first 3 bytes, and the
            // remaining bytes keep the default.
            byte[] t = temp.getBytes();
            for (int i = 0; i < t.length && i < DEFAULT_KEY_PBE_SALT.length; i++)
            {
                pbeSalt[i] = t[i];
            }
        }
        pbeCount = props.getInt(PN_KEY_PBE_COUNT, DEFAULT_KEY_PBE_COUNT);
        temp = props.getString(PN_KEY_PBE_PASSWORD, null);
        // A blank or whitespace-only password is ignored and leaves pbePassword unset. With
        // use.key.pbe true, every encryption and decryption then fails in checkPBE.
        if (temp != null && temp.trim().length() != 0)
        {
            pbePassword = temp.toCharArray();
        }
    }
    
    @Override
    public void terminate() throws UamsOperationException
    {
        super.terminate();
        
        // Releases the storage services looked up in init.
        keyObjectMan = null;
        keyObjectFactory = null;
    }

    /**
     * Sets whether crypto keys are wrapped with PBE params and, if so, the password for the PBE wrapping.
     * @param usePBE   whether crypto keys are wrapped with PBE params
     * @param password the PBE password, used only when <code>usePBE</code> is <code>true</code>
     */
    public  void setKeyPBEPassword(boolean usePBE, char[] password)
    {
        useKeyPBE = usePBE;
        // Turning PBE off keeps the previous password, but it is unused while PBE is off.
        if (usePBE)
        {
            pbePassword = password;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // CLASS UamsKeyAbstractEncryptionImpl
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Implements the abstract encryption/decryption logic common to all UAMS keyed encryption/decryption modules.
     * This logic is extracted to an abstract class where various extension points are defined and the concrete  
     * classes define the necessary logic to implement these extension points.
     * 
     * @see UamsAbstractKeyEncryptionModule.UamsKeyAbstractEncryptionImpl#encryptMessageWithKey(Object, UamsCryptoResource, byte[], UamsProperties, UamsCryptoKey)
     * @see UamsAbstractKeyEncryptionModule.UamsKeyAbstractEncryptionImpl#decryptMessageWithKey(Object, UamsCryptoResource, byte[], UamsProperties, UamsCryptoKey)
     * @see UamsAbstractKeyEncryptionModule.UamsKeyAbstractEncryptionImpl#updateCryptoResource(Object, UamsCryptoResource)
     */
    protected abstract class UamsKeyAbstractEncryptionImpl extends UamsAbstractEncryptionModule.UamsAbstractEncryptionImpl {
        
        /**
         * This method encrypts a message for given security session and cryptographic resource.
         * 
         * @param session              The security session for which the content is encrypted (can be <code>null</code>).
         * @param resource             The cryptographic resource for which the content is encrypted (mandatory parameter).
         * @param forEncryption        A byte array containing the content for encryption (mandatory parameter).
         * @param cryptoContext        A properties object where modules can add cryptographic properties for the content 
         *                             (mandatory parameter).     
         *
         * @return A <code>byte[]</code> containing the encrypted form of the input content.
         *
         * @throws UamsOperationException If a runtime failure occurs.
         */
        @Override
        protected byte[] encryptMessage(Object session, UamsCryptoResource resource, byte[] forEncryption, UamsProperties cryptoContext) throws UamsOperationException
        {
            // The order matters. The key is chosen and its ID put into cryptoContext, then wrapped
            // only for the encryption call. It is unwrapped before the usage update so that the
            // stored key, not the PBE wrapper, is what gets counted.
            UamsCryptoKey uamsCryptoKey = getEncryptionKey(session, resource, cryptoContext);
            uamsCryptoKey = wrapCryptoKey(session, resource, uamsCryptoKey);
            byte[] encrypted = encryptMessageWithKey(session, resource, forEncryption, cryptoContext, uamsCryptoKey);
            uamsCryptoKey = unwrapCryptoKey(session, resource, uamsCryptoKey);
            updateEncryptionKey(session, resource, uamsCryptoKey);
            return encrypted;
        }

        /**
         * This method decrypts a message for given security session and cryptographic resource.
         * 
         * @param session              The security session for which the content is decrypted (can be <code>null</code>).
         * @param resource             The cryptographic resource for which the content is decrypted (mandatory parameter).
         * @param forDecryption        A byte array containing the content for decryption (mandatory parameter).
         * @param contentFromSend      A properties object containing the cryptographic properties resulting from encryption 
         *                             (mandatory parameter).
         * @param cryptoContext        A properties object where modules can add cryptographic properties for the content 
         *                             (mandatory parameter).     
         *
         * @return A <code>byte[]</code> containing the decrypted form of the input content.
         *
         * @throws UamsOperationException If a runtime failure occurs.
         */
        @Override
        protected byte[] decryptMessage(Object session, UamsCryptoResource resource, byte[] forDecryption, UamsProperties contentFromSend, UamsProperties cryptoContext)  throws UamsOperationException
        {
            // Mirrors encryptMessage: the key is wrapped only around decryptMessageWithKey and
            // unwrapped before updateDecryptionKey.
            UamsCryptoKey uamsCryptoKey = getDecryptionKey(session, resource, contentFromSend, cryptoContext);
            uamsCryptoKey = wrapCryptoKey(session, resource, uamsCryptoKey);
            byte[] decrypted = decryptMessageWithKey(session, resource, forDecryption, cryptoContext, uamsCryptoKey);
            uamsCryptoKey = unwrapCryptoKey(session, resource, uamsCryptoKey);
            updateDecryptionKey(session, resource, uamsCryptoKey);
            return decrypted;
        }

        /*
         *  Override in order to add the currently used crypto key.
         */
        @Override
        protected void updateSendContent(Object session, UamsCryptoResource resource, UamsProperties contentToSend, UamsProperties cryptoContext)  throws UamsOperationException
        {
            // getEncryptionKey put the key ID into cryptoContext. Copying it into the sent content
            // is what lets getDecryptionKey find the same key later.
            String keyId = (String)cryptoContext.get(KEY_KEY_ID);
            contentToSend.put(KEY_KEY_ID, keyId);
            super.updateSendContent(session, resource, contentToSend, cryptoContext);
        }

        /*
         * Concatenate the formatted key to the encrypted message, and calculate the digest for the concatenation.
         */
        @Override
        protected byte[] getDigest(Object session, UamsCryptoResource resource, byte[] encryptedMessage, UamsProperties props) throws UamsOperationException
        {
            // The key ID must already be in props, or the key lookup below fails and a 1600009
            // error is thrown.
            String keyId = (String)props.get(KEY_KEY_ID);
            UamsCryptoKey key = null;
            try
            {
                key = getCryptoKey(session, resource, keyId);
            }
            catch (UamsNotFoundException e)
            {
                UamsOperationException uoe = new UamsOperationException(1600009, new String[] {keyId, session + "", resource.getName() }, e);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                throw uoe;
            }
            byte[] keyF = key.getFormattedKey();
            
            // The digest covers the formatted key followed by the encrypted message. This ties the
            // digest to the key used. With a 16-byte formatted key and a 100-byte message, the
            // buffer is 116 bytes, with the message starting at offset 16.
            byte[] forDigest = new byte[keyF.length + encryptedMessage.length];
            System.arraycopy(keyF, 0, forDigest, 0, keyF.length);
            System.arraycopy(encryptedMessage, 0, forDigest, keyF.length, encryptedMessage.length);
            
            return super.getDigest(session, resource, forDigest, props);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Extension points for crypto implementation based on keys.
        //
        ////////////////////////////////////////////////////////////////////////////////////////////
        
        /**
         * This method is called to perform the encryption of the message, using a specified crypto key.
         * Extra properties needed for decryption should be stored in the <code>cryptoContext</code> object
         * passed as a parameter.
         * 
         * @param session              The security session for which the content is encrypted (can be <code>null</code>).
         * @param resource             The cryptographic resource for which the content is encrypted (mandatory parameter).
         * @param forEncryption        A byte array containing the content for encryption (mandatory parameter).
         * @param cryptoContext        A properties object where modules can add cryptographic properties for the content 
         *                             (mandatory parameter).     
         * @param uamsCryptoKey        The full crypto key as fetched from the system's key storage.
         *
         * @return A <code>byte[]</code> containing the encrypted form of the <code>forEncryption</code> parameter.
         *
         * @throws UamsOperationException If a runtime failure occurs.
         */
        protected abstract byte[] encryptMessageWithKey(Object session, UamsCryptoResource resource, byte[] forEncryption, UamsProperties cryptoContext, UamsCryptoKey uamsCryptoKey) throws UamsOperationException;

        /**
         * This method is called to decrypt a message for a given cryptographic resource.
         * <p><b>NOTE: This method has to be implemented by concrete classes that extend this one.</b>
         * 
         * @param session             The security session for which the content is decrypted (can be <code>null</code>).
         * @param resource            The cryptographic resource for which the content is decrypted (mandatory parameter).
         * @param forDecryption       A byte array containing the content for decryption (mandatory parameter).
         * @param cryptoContext       A properties object where modules can add cryptographic properties for the content 
         *                            (mandatory parameter).     
         * @param uamsCryptoKey        The full crypto key as fetched from the system's key storage.
         *
         * @return A <code>byte[]</code> containing the decrypted form of the <code>forDecryption</code> parameter.
         *
         * @throws UamsOperationException If a runtime failure occurs.
         */
        protected abstract byte[] decryptMessageWithKey(Object session, UamsCryptoResource resource, byte[] forDecryption, UamsProperties cryptoContext, UamsCryptoKey uamsCryptoKey) throws UamsOperationException;


        /**
         * This method is called to update the <code>UamsCryptoResource</code> object.
         * <p><b>NOTE: This method has to be implemented by concrete classes that extend this one.</b>
         * 
         * @param session             The security session for which the content is encrypted (can be <code>null</code>).
         * @param resource            The cryptographic resource to be updated (mandatory parameter).
         *          
         * @throws UamsOperationException If the update operation fails.
         */
        protected abstract void updateCryptoResource(Object session, UamsCryptoResource resource) throws UamsOperationException;
        
        ////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Base implementations for certain steps of message encryption and decryption.
        //
        ////////////////////////////////////////////////////////////////////////////////////////////
        
        ///////////////////////////////////////////
        //
        //   Encryption
        //
        ///////////////////////////////////////////
        
        private UamsCryptoKey getEncryptionKey(Object session, UamsCryptoResource resource, UamsProperties cryptoContext) throws UamsOperationException
        {
            UamsCryptoKey uamsCryptoKey = null;
            String keyId = resource.getCurrentKeyId();
            
            // A resource with no current key gets a new one on first encryption. A current key
            // that fails currentKeyIsValid is replaced the same way.
            if(keyId == null)
            {
                uamsCryptoKey = createEncryptionKey(session, resource, cryptoContext);
                keyId = uamsCryptoKey.getName();
            }
            else 
            {
                try 
                {
                    uamsCryptoKey = getCryptoKey(session, resource, keyId);
                }
                catch (UamsNotFoundException unfe)
                {
                    UamsOperationException uoe = new UamsOperationException(1600009, new String[] {keyId, session + "", resource.getName() }, unfe);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                    throw uoe;
                }
                if (!currentKeyIsValid(session, resource, uamsCryptoKey))
                {
                    uamsCryptoKey = createEncryptionKey(session, resource, cryptoContext);
                    keyId = uamsCryptoKey.getName();
                }
            }
            // The chosen key's ID is recorded here so updateSendContent can send it with the
            // encrypted content.
            cryptoContext.put(KEY_KEY_ID, keyId);
            return uamsCryptoKey;
        }
        
        ///////////////////////////////////////////
        //
        //   Decryption
        //
        ///////////////////////////////////////////
        
        private UamsCryptoKey getDecryptionKey(Object session, UamsCryptoResource resource, UamsProperties contentFromSend, UamsProperties cryptoContext) throws UamsOperationException
        {
            UamsCryptoKey uamsCryptoKey = null;
            
            // Decryption uses only the key ID sent with the content, never the resource's current
            // key. A missing ID fails with 1600012.
            String keyId = (String) contentFromSend.get(KEY_KEY_ID);
            if (keyId == null)
            {
                UamsOperationException e = new UamsOperationException(1600012, new String[] { session + "", resource.getName() });
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
                throw e;
            }
            try 
            {
                uamsCryptoKey = getCryptoKey(session, resource, keyId);
            }
            catch (UamsNotFoundException unfe)
            {
                // Unlike the other messages, which would render a null session as "null", this
                // path reports it as "N/A".
                String sessionName = null;
                if (session == null)
                {
                    sessionName = "N/A";
                }
                else 
                {
                    sessionName = session.toString();
                }
                UamsOperationException uoe = new UamsOperationException(1600009, new String[] {keyId, sessionName, resource.getName() }, unfe);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                throw uoe;
            }
            // A key decrypts only when keyIsValid returns 4, meaning none of flags 16, 1, 8 or 32
            // is set. It must also still be listed in the resource's key history.
            long keyFlag = keyIsValid(session, resource, uamsCryptoKey);
            if (keyFlag != 4L)
            {
                UamsOperationException uoe = new UamsOperationException(1600013, new String[] {keyId, String.valueOf(keyFlag), session + "", resource.getName() });
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                throw uoe;
            }
            if (!keyIsInHistory(session, resource, keyId))
            {
                UamsOperationException uoe = new UamsOperationException(1600032, new String[] {keyId, resource.getName(), session + "" });
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                throw uoe;
            }
            cryptoContext.put(KEY_KEY_ID, keyId);
            return uamsCryptoKey;
        }
        
        
        protected long keyIsValid(Object session, UamsCryptoResource resource, UamsCryptoKey key)
        {
            // The order of these checks sets priority: 16, then 1, 8, 32, and only then 4. So 4 is
            // returned only when none of the other four flags is set, and 0 when none of the five
            // is set.
            if (key.getUpdatedFlags(16L))
            {
                return 16L;
            }
            else if (key.getUpdatedFlags(1L))
            {
                return 1L;
            }
            else if (key.getUpdatedFlags(8L))
            {
                return 8L;
            }
            else if (key.getUpdatedFlags(32L))
            {
                return 32L;
            }
            else if (key.getUpdatedFlags(4L))
            {
                return 4L;
            }
            return 0;
        }
        
        protected boolean keyIsInHistory(Object session, UamsCryptoResource resource, String keyId)
        {
            String[] history = resource.getKeyHistory();

            // Null entries in the history are skipped. keyId is non-null here because
            // getDecryptionKey rejects a missing ID first.
            for (int i = 0; i < history.length; i++)
            {
                if (history[i] != null && keyId.equals(history[i]))
                {
                    return true;
                }
            }
            return false;
        }
        
        private boolean currentKeyIsValid(Object session, UamsCryptoResource resource, UamsCryptoKey key)
        {
            // A current key must pass keyIsValid with 4 and stay under the usage limit. It must
            // also match the resource's algorithm, mode, padding and key length. Otherwise
            // encryption creates a new key.
            boolean valid = (keyIsValid(session, resource, key) == 4L);
            if (!valid)
                return false;
            valid = key.getUpdatedFlags(2L);
            
            long keyUsageLimit = resource.getKeyUsageLimit();
            // A usage limit of 0 means unlimited. With a limit of 1000, a key whose counter
            // reached 1000 is replaced.
            if (keyUsageLimit != 0 && key.getUsageCounter() >= keyUsageLimit)
                return false;
            
            if (!key.getCryptoAlgorithm().equals(resource.getAlgorithmName()))
                return false;

            String mode = key.getCryptoAlgorithmMode();
            // A null mode and "DEFAULT" are treated alike on both the key and the resource side.
            // The padding checks below follow the same rule.
            String temp = resource.getAlgorithmMode();
            if (mode != null && !mode.equals("DEFAULT"))
            {
                if (!mode.equals(temp))
                    return false;
            }
            else if (temp != null && !temp.equals("DEFAULT"))
            {
                return false;
            }
            
            String padding = key.getCryptoAlgorithmPadding();
            String temp1 = resource.getAlgorithmPadding();
            if (padding != null && !padding.equals("DEFAULT"))
            {
                if (!padding.equals(temp1))
                    return false;
            }
            else if (temp1 != null && !temp1.equals("DEFAULT"))
            {
                return false;
            }
            
            if (key.getLength() != resource.getKeyLength())
            {
                return false;
            }
            return valid;
        }
        
        protected UamsCryptoKey getCryptoKey(Object session, UamsCryptoResource resource, String keyId) throws UamsOperationException, UamsNotFoundException
        {
            UamsCryptoKey key = null;
            try
            {
                key = (UamsCryptoKey)keyObjectMan.getObject(session, keyId);
            }
            catch(UamsNotFoundException e)
            {
                throw e;
            }
            catch (UamsOperationException oe)
            {
                throw oe;
            }
            catch (UamsException ue)
            {
                throw new UamsOperationException(1600011, 
                        new String[] { ue.getMessage(), session + "", resource.getName() }, ue);                
            }
            return key;
        }
        
        protected UamsCryptoKey createEncryptionKey(Object session, UamsCryptoResource resource, UamsProperties cryptoContext) throws UamsOperationException
        {
            UamsCryptoKey uamsCryptoKey = createCryptoKey(session, resource);
            String keyId = uamsCryptoKey.getName();
            // The new key is made current, which also disables old history keys and saves the
            // resource, before it is used for encryption.
            setCurrentEncryptionKey(session, resource, keyId);
            return uamsCryptoKey;
        }
        
        /**
         * This method is called to create a new <code>UamsCryptoKey</code> object.
         * 
         * <p><b>NOTE: For the new crypto key to be used in the future for a particular crypto resource, the key ID for the new key 
         * must be set with a call to <code>setCurrentKeyId()</code> from the <code>UamsCryptoResource</code>.</b>
         * 
         * <p><b>NOTE: The set of cryptographic primitives used by this key should be the same as the primitives 
         * specified in the given cryptographic resource.</b>
         * 
         * @param session             The security session for which the content is encrypted (can be <code>null</code>).
         * @param resource            The cryptographic resource for which the crypto key is created (mandatory parameter).
         *
         * @return A newly created <code>UamsCryptoKey</code> object.
         *
         * @throws UamsOperationException If the creation of the <code>UamsCryptoKey</code> object fails.
         */
        private UamsCryptoKey createCryptoKey(Object session, UamsCryptoResource resource) throws UamsOperationException
        {
            UamsCryptoKey key = null;
            String keyName = createCryptoKeyName(session, resource);
            UamsCryptoKeySpec keySpec = null;
            // With PBE enabled, the new key spec also carries the salt, iteration count and
            // password. checkPBE throws when PBE is enabled but no password is set.
            if(checkPBE(session, resource))        
            {
                keySpec = new UamsPBECryptoKeySpec(
                        resource.getAlgorithmName(),
                        resource.getAlgorithmMode(),
                        resource.getAlgorithmPadding(),
                        resource.getKeyLength(),
                        pbeSalt,
                        pbeCount,
                        pbePassword); 
            }
            else
            {
                keySpec = new UamsCryptoKeySpec(
                        resource.getAlgorithmName(), 
                        resource.getAlgorithmMode(),
                        resource.getAlgorithmPadding(),
                        resource.getKeyLength());
            }
            try 
            {
                // The key type ID is resolved from the UamsCryptoKey class name on every creation.
                int cryptoKeyType = keyObjectFactory.getTypeId(UamsCryptoKey.class.getName());
                key = (UamsCryptoKey)keyObjectFactory.newObject(session, keyName, keySpec, cryptoKeyType);
            }
            catch (UamsOperationException oe)
            {
                throw oe;
            }
            catch (UamsException ue)
            {
                UamsOperationException e = new UamsOperationException(1600010, 
                        new String[] { ue.getMessage(), session + "", resource.getName() }, ue);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
                throw e;
            }
            try 
            { 
                // A new key is stored with flag 1 set. It gets flags 2 and 4, and loses flag 1,
                // only when setCurrentCryptoKey makes it current.
                key.setFlags(1L);
                long expiration = 0;
                // A key expiration of 0 stores 0 as the expiration. Otherwise days are converted
                // to milliseconds in long arithmetic: 30 days adds 30 * 86,400,000 = 2,592,000,000
                // ms to the current time.
                if (resource.getKeyExpiration() == 0)
                    expiration = 0;
                else
                    expiration = System.currentTimeMillis() + (resource.getKeyExpiration() * 24L * 60L * 60L * 1000L);
                key.setExpiration(expiration);
                
                keyObjectMan.addObject(session, key);
            }
            catch (UamsOperationException oe)
            {
                throw oe;
            }
            catch (UamsException ue)
            {
                UamsOperationException e = new UamsOperationException(1600011, 
                        new String[] { ue.getMessage(), session + "", resource.getName() }, ue);                
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
                throw e;
            }
            return key;
        }
                
        protected String createCryptoKeyName(Object session, UamsCryptoResource resource) throws UamsOperationException {

            String resName = resource.getName();
            StringBuffer name = new StringBuffer("<key>");
            // A "<crypto>" name prefix is replaced by "<key>". Any other name becomes
            // "<key>.name". The trailing dot added below separates the name from the index.
            if (resName.startsWith("<crypto>"))
            {
                name.append(resName.substring("<crypto>".length(), resName.length()));
            }
            else
            {
                name.append('.').append(resName);
            }
            
            name.append('.');
            long index = -1;
            String current = resource.getCurrentKeyId();
            if (current != null)
            {
                // The index is the text after the last dot of the current key ID. An unparseable
                // suffix is only logged, so index stays -1 and the search starts from 0.
                int j = current.lastIndexOf('.');
                String temp = current.substring(j + 1, current.length());
                try
                {
                    index = Long.parseLong(temp);
                }
                catch(NumberFormatException e)
                {
                    UamsOperationException uoe = new UamsOperationException(1600033, new String[] {current, resource.getName(), e.getMessage() }, e);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                }
            }
            
            String start = name.toString();
            String keyId = null;
            // look for the first unused key index, up to MAX_CRYPTO_RES_KEYS
            for(long i = index + 1 ; i < MAX_CRYPTO_RES_KEYS ; i++)
            {
                // Candidate names are the prefix plus a decimal index. For example, resource
                // "<crypto>pay" with current key "<key>pay.7" tries "<key>pay.8", then
                // "<key>pay.9", and so on. The first name the object manager reports as not found
                // is kept.
                keyId = start + i; 
                try
                {
                    keyObjectMan.getObject(session, keyId);
                }
                catch(UamsNotFoundException e)
                {
                    break;
                }
                catch(UamsException ue)
                {
                    // Another lookup error drops this candidate and moves on to the next index.
                    // keyId is null after the loop only when the last lookup failed this way, or
                    // when no index was tried because the current index is already 9999 or more.
                    keyId = null;
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, ue);
                }
            }
            
            if(keyId == null)
            {
                UamsOperationException uoe = new UamsOperationException(1600037, new String[] {resource.getName()} );
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                throw uoe;
            }
            return keyId;
        }
        
        
        protected void setCurrentEncryptionKey(Object session, UamsCryptoResource resource, String newCurrentKeyId) throws UamsOperationException
        {
            String oldCurrentKeyId = resource.getCurrentKeyId();
            String[] oldKeyHistory = resource.getKeyHistory();
            
            // The old current ID and history are read before this call, because the disabling loop
            // and setCurrentCryptoKey need the values from before the change.
            resource.setCurrentKeyId(newCurrentKeyId);

            String[] newKeyHistory =  resource.getKeyHistory();
            int length = (newKeyHistory.length - 1);
            length = (length > oldKeyHistory.length) ? oldKeyHistory.length : length;
            // Old history entries at indexes from min(new length - 1, old length) to the end are
            // disabled. For example, with an old and a new history of 5 entries each, the bound is
            // 4, so only oldKeyHistory[4] is disabled. If the history grew from 3 to 4 entries,
            // the bound is 3 and nothing is disabled.
            for (int i = length; i < oldKeyHistory.length; i++)
            {
                disableCryptoKey(session, resource, oldKeyHistory[i]);
            }
            setCurrentCryptoKey(session, resource, oldCurrentKeyId, newCurrentKeyId);
            updateCryptoResource(session, resource);
        }
        
        private void setCurrentCryptoKey(Object session, UamsCryptoResource resource, String oldCurrentKeyId,
                String newCurrentKeyId) throws UamsOperationException
        {
            try
            {
                UamsCryptoKey key = null;
                
                // The old current key loses flag 2 before the new key gets flags 2 and 4 and loses
                // flag 1. On the first key of a resource there is no old key to clear.
                if (oldCurrentKeyId != null)
                {
                    
                    try  
                    {
                        key = (UamsCryptoKey) keyObjectMan.getObject(session, oldCurrentKeyId);
                    }
                    catch (UamsNotFoundException e)
                    {
                        UamsOperationException uoe = new UamsOperationException(1600009, new String[] {oldCurrentKeyId, session + "", resource.getName() }, e);
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                        throw uoe;
                    }
                    
                    key.clearFlags(2L);
                    keyObjectMan.setObject(session, key);
                }
                try  
                {   
                    key = (UamsCryptoKey) keyObjectMan.getObject(session, newCurrentKeyId);
                }
                catch (UamsNotFoundException e)
                {
                    UamsOperationException uoe = new UamsOperationException(1600009, new String[] {newCurrentKeyId, session + "", resource.getName() }, e);
                    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                    throw uoe;
                }
                key.setFlags(6L);
                key.clearFlags(1L);
                keyObjectMan.setObject(session, key);
            }
            catch(UamsOperationException oe) 
            {
                throw oe;
            }
            catch(UamsException ue) 
            {
                throw new UamsOperationException(1600011, 
                        new String[] { ue.getMessage(), session + "", resource.getName() }, ue);                
            }
        }
        
        private void disableCryptoKey(Object session, UamsCryptoResource resource, String keyId) throws UamsOperationException
        {
            // History arrays may hold null entries, and those are skipped.
            if (keyId == null)
                return;
            
            try
            {
                UamsCryptoKey key = (UamsCryptoKey) keyObjectMan.getObject(session, keyId);
                
                // A disabled key loses flag 4 and gains flag 8, so keyIsValid no longer returns 4
                // and the key can no longer decrypt.
                key.clearFlags(4L);
                key.setFlags(8L);
                keyObjectMan.setObject(session, key);
            }     
            catch(UamsNotFoundException ue)
            {
                UamsOperationException uoe = new UamsOperationException(1600009, new String[] {keyId, session + "", resource.getName() }, ue);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                throw uoe;
            }
            catch(UamsOperationException oe) 
            {
                throw oe;
            }
            catch(UamsException ue) 
            {
                throw new UamsOperationException(1600011, 
                        new String[] { ue.getMessage(), session + "", resource.getName() }, ue);                
            }
        }
        
        protected void updateEncryptionKey(Object session, UamsCryptoResource resource, UamsCryptoKey uamsCryptoKey) throws UamsOperationException
        {
            // With no usage limit, no usage counter is kept, so nothing is written to storage per
            // message.
            if (resource.getKeyUsageLimit() == 0)
            {
                return;
            }
            try 
            {
                // The key is re-read from storage by name, and the counter is incremented on that
                // stored copy before writing it back.
                UamsCryptoKey key = (UamsCryptoKey) keyObjectMan.getObject(session, uamsCryptoKey.getName());
                key.updateUsageCounter();
                keyObjectMan.setObject(session, key);
            }     
            catch(UamsNotFoundException ue)
            {
                UamsOperationException uoe = new UamsOperationException(1600009, new String[] {uamsCryptoKey.getName(), session + "", resource.getName() }, ue);
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
                throw uoe;
            }
            catch(UamsOperationException oe) 
            {
                throw oe;
            }
            catch(UamsException ue) 
            {
                throw new UamsOperationException(1600011, 
                        new String[] { ue.getMessage(), session + "", resource.getName() }, ue);                
            }
        }
        
        /**
         * Decryption does not count key usage. This hook exists for subclasses to override.
         */
        protected void updateDecryptionKey(Object session, UamsCryptoResource resource, UamsCryptoKey uamsCryptoKey) throws UamsOperationException
        {
        }

        ///////////////////////////////////////////
        //
        //   UamsCryptoKey wrapping / unwrapping.
        //   (only in case use of key PBE is configured)
        //
        ///////////////////////////////////////////
        
        private UamsCryptoKey wrapCryptoKey(Object session, UamsCryptoResource resource, UamsCryptoKey uamsCryptoKey) throws UamsOperationException
        {            
            // Without PBE the same key object passes straight through, and unwrapCryptoKey returns
            // it unchanged.
            if (!checkPBE(session, resource))
            {
                return uamsCryptoKey;
            }            
            
            UamsPBECryptoSpec spec = null;
            try
            {
                spec = new UamsPBECryptoSpec(pbePassword, pbeSalt, pbeCount);
            }
            catch (UamsIllegalArgumentException e)
            {
                throw new UamsOperationException(e.getMessage(), e);
            }

            return new UamsPBECryptoKeyImpl(uamsCryptoKey, spec);
        }
            
        private UamsCryptoKey unwrapCryptoKey(Object session, UamsCryptoResource resource, UamsCryptoKey uamsCryptoKey) throws UamsOperationException
        {
            if (!checkPBE(session, resource))
            {
                return uamsCryptoKey;
            }
            // Only a key wrapped by wrapCryptoKey can be unwrapped. Any other type while PBE is on
            // fails with 1600026.
            if (!(uamsCryptoKey instanceof UamsPBECryptoKeyImpl))
            {
                UamsOperationException e = new UamsOperationException(1600026,
                        new String[] { session + "", resource.getName() });
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
                throw e;
            }
            UamsPBECryptoKeyImpl key = (UamsPBECryptoKeyImpl) uamsCryptoKey;
            return key.getUamsCryptoKey();
        }
        
        /**
         * Tells whether crypto keys are wrapped with PBE params.
         *
         * @throws UamsOperationException If PBE wrapping is enabled but no password is set.
         */
        private boolean checkPBE(Object session, UamsCryptoResource resource) throws UamsOperationException
        {
            if (!useKeyPBE)
            {
                return false;
            }
            if (pbePassword == null)
            {
                UamsOperationException e = new UamsOperationException(1600025,
                        new String[] { session + "", resource.getName() });
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
                throw e;
            }
            return true;
        }

    }

}

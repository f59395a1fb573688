package mellano.uamsimpl.server.crypto.base;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.crypto.UamsCryptoResourceImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class encrypts and decrypts using service.
 * 
 * <pre>
 * 
 *         This crypto service uses algorithms available for the underlying
 *         provider.
 * 
 *         A crypto resource is built for each resource name. Its algorithm,
 *         key length, key expiration, header and trailer attributes are read
 *         from the module configuration using the resource specific property
 *         names (e.g. "crypto.algorithm." + resource name). If a resource
 *         specific value is not configured, the module default is used.
 * 
 * </pre>
 * 
 */
public class UamsBaseEncryptionModule extends UamsAbstractKeyEncryptionModule {

    /** Property name - default encryption algorithm */
    public static final String PN_DEFAULT_ENCRYPT_ALGORITHM = "default.algorithm";

    /** default encryption algorithm */
    public static final String DEFAULT_ENCRYPT_ALGORITHM = "DESede";

    /** Property name - default encryption key size */
    public static final String PN_DEFAULT_CRYPTO_KEY_LENGTH = "default.key.length";

    /** default size of encryption keys */
    public static final int DEFAULT_CRYPTO_KEY_LENGTH = 112;

    /** Property name - default expiration */
    public static final String PN_DEFAULT_CRYPTO_KEY_EXPIRATION = "default.key.expiration";

    /** default encryption Key expiration */
    public static final long DEFAULT_CRYPTO_KEY_EXPIRATION = 0;

    /** Property name - default header attributes */
    public static final String PN_DEFAULT_CRYPTO_HEADER_ATTRS = "default.header.attrs";

    /** default attributes in header for encrypted message */
    public static final long DEFAULT_CRYPTO_HEADER_ATTRS = 0; 

    /** Property name - default trailer attributes */
    public static final String PN_DEFAULT_CRYPTO_TRAILER_ATTRS = "default.trailer.attrs";

    /** default attributes in trailer for encrypted message */
    public static final long DEFAULT_CRYPTO_TRAILER_ATTRS = 0;

    /** Property name - cryptographic service resource input header: algorithm */
    public static final String PN_RESOURCE_ENCRYPT_ALGORITHM_HEADER = "crypto.algorithm.";

    /** Property name - cryptographic service resource input header: key size */
    public static final String PN_RESOURCE_CRYPTO_KEY_LENGTH_HEADER = "crypto.key.length.";

    /** Property name - cryptographic service resource input header: expiration */
    public static final String PN_RESOURCE_CRYPTO_KEY_EXPIRATION_HEADER = "crypto.key.expiration.";

    /** Property name - cryptographic service resource input header: header attributes */
    public static final String PN_RESOURCE_CRYPTO_HEADER_ATTRS_HEADER = "crypto.header.attrs.";

    /** Property name - cryptographic service resource input header: trailer attributes */
    public static final String PN_RESOURCE_CRYPTO_TRAILER_ATTRS_HEADER = "crypto.trailer.attrs.";

    /** default (server) encryption algorithm name */
    protected String defaultAlgorithm = null;

    /** default (server) encryption crypto key length */
    protected int defaultCryptoKeyLength = 0;

    /** default (server) encryption crypto key expiration */
    protected long defaultCryptoKeyExpiration = 0;

    /** default (server) encryption crypto header attributes */
    protected long defaultCryptoHeaderAttrs = 0;

    /** default (server) encryption crypto trailer attributes */
    protected long defaultCryptoTrailerAttrs = 0;

    /** encrypt expiration timeout in milliseconds */
    protected long encryptExpiration = 0;

    /** the module's configuration properties */
    protected UamsConfigProperties config = null;

    /**
     * Returns the name of the uams module.
     * 
     * @return the name of the uams module
     */
    public String getName() {
        return "base.crypto.provider";
    }

    /**
     * Initializes the <code>UamsCryptoService</code>.
     * 
     * @param uamsContext
     *            module management context
     * 
     * @param props
     *            module configuration properties
     * 
     * @throws UamsOperationException
     *             if anything goes wrong during initialization.
     */
    public void init(UamsModuleManagmentContext uamsContext, UamsConfigProperties props) 
    	throws UamsOperationException {
        
        super.init(uamsContext, props);

        config = props;
        
        // initialize default crypto service properties (based on properties)
        defaultAlgorithm = 
        	props.getString(
        		PN_DEFAULT_ENCRYPT_ALGORITHM, 
        		DEFAULT_ENCRYPT_ALGORITHM);
        
        defaultCryptoKeyLength = 
        	props.getInt(
        		PN_DEFAULT_CRYPTO_KEY_LENGTH,
        		DEFAULT_CRYPTO_KEY_LENGTH);
        
        defaultCryptoKeyExpiration = 
        	props.getLong(
        		PN_DEFAULT_CRYPTO_KEY_EXPIRATION,
        		DEFAULT_CRYPTO_KEY_EXPIRATION);
        
        defaultCryptoHeaderAttrs = 
        	props.getLong(
        			PN_DEFAULT_CRYPTO_HEADER_ATTRS,
        			DEFAULT_CRYPTO_HEADER_ATTRS);
        
        defaultCryptoTrailerAttrs = 
        	props.getLong(
        			PN_DEFAULT_CRYPTO_TRAILER_ATTRS,
        			DEFAULT_CRYPTO_TRAILER_ATTRS);
    }
    
    /**
     * Deregister this module and release its configuration.
     * 
     * @throws UamsOperationException
     *             if anything goes wrong
     */
    public void terminate() throws UamsOperationException {
        super.terminate();
    	config = null;
    }

    /**
     * Returns an instance of a component implementing the
     * {@link UamsCryptoService} interface.
     * 
     * @return a component implementing the <code>UamsCryptoService</code>
     *         interface.
     */
    public UamsService createService() {
    	
        return
        	new UamsBaseEncryptionImpl();
    }

    /**
     * The component implementing the {@link UamsCryptoService} interface.
     * 
     */
    protected class UamsBaseEncryptionImpl
    	extends UamsKeyAbstractEncryptionImpl {

    	/**
    	 * Default constructor. 
    	 */
    	protected UamsBaseEncryptionImpl() {
    		super();
    	}
    	
    	/*
    	 * Builds a new crypto resource for the given name, initialized with the
    	 * configured (or default) values of the module. While a key with the next
    	 * key name exists, it is set as the current key of the resource.
    	 */
        protected UamsCryptoResource getUamsCryptoResource(Object session, 
        												String resourceName,
        												UamsProperties cryptoContext)
        	throws UamsSecurityException, UamsOperationException {

        	// create Crypto Resource Impl  
            UamsCryptoResourceImpl cryptoResource = 
            	new UamsCryptoResourceImpl(resourceName, "<crypto>");

            // initializing attributes of crypto resource
            cryptoResource.setAlgorithmName(getCryptoAlgorithm(resourceName));
            cryptoResource.setKeyLength(getCryptoKeyLength(resourceName));
            cryptoResource.setKeyExpiration(getCryptoKeyExpiration(resourceName));
            cryptoResource.setHeaderAttributes(getCryptoHeaderAttrs(resourceName));
            cryptoResource.setTrailerAttributes(getCryptoTrailerAttrs(resourceName));

            // initialize attributes for crypto resource
            String keyId = createCryptoKeyName(session, cryptoResource);
            UamsCryptoKey key = null;
            
            // while the next key exists, set it as crypto resource current key, so the resource
            // ends at the latest key with the earlier ones in its key history
            while (true) {
            try {
            	key = getCryptoKey(session, cryptoResource, keyId);
            }
            catch(UamsNotFoundException ex) {
            	// no such key: the resource keeps the current key found so far
            	break;
            }
        		
            	cryptoResource.setCurrentKeyId(key.getName());
            	keyId = createCryptoKeyName(session, cryptoResource);
            }
            
            return cryptoResource;
        }

        /*
         * Creates a name for a key based on a UamsCryptoResource. 
         * To create this name considers the name of the crypto resource and the
         * current key version number. 
         * If the crypto resource has no current key, then the key name is 
         * - <key>.<resName>.0 
         * If there is a current key then the key name is <key>.<resName>.<keyversion>+1 
         * example: the current key version is 4, then the keyname will be <key>.<resName>.5
         * A resource name starting with <crypto> has that prefix replaced by <key>.
         */
        protected String createCryptoKeyName(Object session,
        							  	  UamsCryptoResource resource) 
            throws UamsOperationException {

        	String resName = resource.getName();
        	StringBuffer name = 
        		new StringBuffer("<key>");
            if (resName.startsWith("<crypto>")) {
              name.append(resName.substring("<crypto>".length(), resName.length()));
            }
            else {
            	name.append('.').append(resName);
            }

            String current = resource.getCurrentKeyId();
            if (current == null) {
            	name.append('.').append("0");
            	return name.toString();
            }

            int dotIndex = current.lastIndexOf('.');
            String sequenceText = current.substring(dotIndex + 1, current.length());
            long sequence = 0;
            try {
            	sequence = Long.parseLong(sequenceText);
            }
            catch (NumberFormatException e) {
              UamsOperationException uoe = 
              	new UamsOperationException(1600033,
              							   new String[] { current, 
              			   						      resource.getName(),
              			   						      e.getMessage() },
              			   						     e);
              DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
            }
            
            name.append('.').append(sequence + 1);
            return name.toString();
          }

          /**
           * Encrypts the content using the provided {@link UamsCryptoKey crypto key}
           * and algorithm defined in the {@link UamsCryptoResource crypto resource}.
           * 
           * @return the encrypted contents
           * 
           * @throws UamsOperationException
           * 			 if anything goes wrong during encryption
           */
        protected byte[] encryptMessageWithKey(Object session, 
        									   UamsCryptoResource resource, 
        									   byte[] forEncryption, 
        									   UamsProperties cryptoContext, 
        									   UamsCryptoKey uamsCryptoKey) 
        	throws UamsOperationException {

            return doEncryption(forEncryption,
            					resource.getAlgorithmName(),
            					uamsCryptoKey.getFormattedKey());
        }

        /*
         * Decrypts the content using the provided crypto key and the algorithm
         * defined in the crypto resource.
         */
        protected byte[] decryptMessageWithKey(Object session, 
        									  UamsCryptoResource resource, 
        									  byte[] forDecryption, 
        									  UamsProperties cryptoContext, 
        									  UamsCryptoKey uamsCryptoKey) 
        	throws UamsOperationException {

        	// decrypt with key    
        	return doDecryption(forDecryption,
								resource.getAlgorithmName(),
								uamsCryptoKey.getFormattedKey());
        }

        /*
         * Does nothing: updating crypto resources is disabled by this override.
         */
        protected void updateCryptoResource(Object session, 
        									UamsCryptoResource resource)
        	throws UamsOperationException {
        }

    	/**
    	 * Gets the encryption algorithm type for a resource. If not configured
    	 * the default will be used
    	 * @param resourceName the crypto resource name
    	 * @return the algorithm name
    	 * @throws UamsOperationException if the configuration can not be read
    	 */
    	private String getCryptoAlgorithm(String resourceName)
    		throws UamsOperationException {
    		return 
    			config.getString(
    				PN_RESOURCE_ENCRYPT_ALGORITHM_HEADER + resourceName, 
    				defaultAlgorithm);
    	}

    	/**
    	 * Gets the Crypto Key length of a Resource. If not configured
    	 * the default will be used
    	 * @param resourceName the crypto resource name
    	 * @return the key length
    	 * @throws UamsOperationException if the configuration can not be read
    	 */
    	private int getCryptoKeyLength(String resourceName)
    		throws UamsOperationException {

    		return config.getInt(
    				PN_RESOURCE_CRYPTO_KEY_LENGTH_HEADER + resourceName, 
    				defaultCryptoKeyLength);
    	}

    	/**
    	 * Gets the key expiration value of the resource. If not configured
    	 * the default will be used
    	 * @param resourceName the crypto resource name
    	 * @return the key expiration
    	 * @throws UamsOperationException if the configuration can not be read
    	 */
    	private long getCryptoKeyExpiration(String resourceName)
    		throws UamsOperationException {

    		return config.getLong(
    				PN_RESOURCE_CRYPTO_KEY_EXPIRATION_HEADER + resourceName, 
    				defaultCryptoKeyExpiration);
    	}

    	/**
    	 * Gets the trailer attributes to decide if the encrypted
    	 * message has a trailer or not. If not configured
    	 * the default will be used
    	 * @param resourceName the crypto resource name
    	 * @return the trailer attributes
    	 * @throws UamsOperationException if the configuration can not be read
    	 */
    	private long getCryptoTrailerAttrs(String resourceName)
    		throws UamsOperationException {

    		return config.getLong(
    				PN_RESOURCE_CRYPTO_TRAILER_ATTRS_HEADER + resourceName, 
    				defaultCryptoTrailerAttrs);
    	}

    	/**
    	 * Gets the header attributes to decide if the encrypted
    	 * message has a header or not. If not configured
    	 * the default will be used
    	 * @param resourceName the crypto resource name
    	 * @return the header attributes
    	 * @throws UamsOperationException if the configuration can not be read
    	 */
    	private long getCryptoHeaderAttrs(String resourceName)
    		throws UamsOperationException {

    		return config.getLong(
    				PN_RESOURCE_CRYPTO_HEADER_ATTRS_HEADER + resourceName, 
    				defaultCryptoHeaderAttrs);
    	}
    	
    	/**
    	 * Returns the results of an encryption using the specified
    	 * algorithm
    	 * 
    	 * @param forEncryption the unencrypted object        
    	 * @param algorithm     encryption algorithm    
    	 * @param keyBytes      the encoded encryption key
    	 *                             
    	 * @return byte[]      the encrypted object
    	 *          
    	 * @throws UamsOperationException if anything goes wrong
    	 */
    	protected byte[] doEncryption(byte[] forEncryption,
    								  String algorithm,
    								  byte[] keyBytes)
    		throws UamsOperationException {
    		byte[] result = null;

    		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);

    		Cipher cipher = null;

    		try {
    			cipher = Cipher.getInstance(algorithm);
    			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
    			result = cipher.doFinal(forEncryption);
    		}
    		catch (Exception e) {
    			throw new UamsOperationException("UamsEncryptImpl:Encryption algorithm Exception: " + e);
    		}

    		return result;
    	}
    	
    	/**
    	 * Returns the results of an decryption using the specified
    	 * algorithm
    	 * 
    	 * @param forDecryption the encrypted object        
    	 * @param algorithm     encryption algorithm    
    	 * @param keyBytes      the encoded encryption key
    	 *                             
    	 * @return byte[]      the decrypted object
    	 *          
    	 * @throws UamsOperationException if anything goes wrong
    	 */
    	protected byte[] doDecryption(byte[] forDecryption,
    								  String algorithm,
    								  byte[] keyBytes)
    		throws UamsOperationException {
    		byte[] result = null;

    		try {
    			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);

    			if (keySpec == null) {
    				String msg = "UamsEncryptImpl: error when getting secure key";
    				UamsOperationException e =
    					new UamsOperationException(msg);
    				DebugLog.log("N/A", e);
    				throw e; // config error
    			}

    			Cipher cipher = Cipher.getInstance(algorithm);
    			cipher.init(Cipher.DECRYPT_MODE, keySpec);
    			result = cipher.doFinal(forDecryption);
    		}
    		catch (Exception e) {
    			throw new UamsOperationException("UamsEncryptImpl:Decryption algorithm Exception: " + e);
    		}
    		
    		return result;
    	}
    }
}

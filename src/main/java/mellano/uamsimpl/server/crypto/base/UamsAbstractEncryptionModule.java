package mellano.uamsimpl.server.crypto.base;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.service.text.StringMarkerService;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.text.PropertiesFormatter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 
 * this is our abstract impl part that holds all the common and base line of any
 * encryption. This is how messages are encrypted: the returned string is the
 * marked, formatted header properties { C : create date, E : expire date,
 * D : base64 digest of the encrypted bytes, M : base64 of the encrypted bytes }.
 * The encrypted bytes hold { bytes[0..3] : message length, the message,
 * the formatted trailer properties { C : create date, E : expire date,
 * R : protection role ( if any ) } }
 * 
 */
public class UamsAbstractEncryptionModule extends UamsAbstractModule {

	/**
	 * To local - transient keys that will marshal the properties
	 */
	public static final String KEY_MSG = "M";
	public static final String KEY_CREATE_DATE = "C";
	public static final String KEY_EXPIRE_DATE = "E";
	public static final String KEY_DIGEST = "D";
	public static final String KEY_LENGTH = "L";
	public static final String KEY_USER = "U";
	public static final String KEY_ROLE = "R";

	/**
	 * the string marker service name
	 */
	public static final String PN_CRYPTO_MARKER = "crypto.marker";

	/**
	 * A digester for this algo
	 */
	protected MessageDigest mDigest = null;
	
	/**
	 * A secret key to use
	 */
	protected Object m_secret = null;
	
	/**
	 * Our marker service
	 */
	protected StringMarkerService marker = null;

	/**
	 * We are initializing the message digester
	 * 
	 * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext,
	 *      mellano.uams.module.UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext context, UamsConfigProperties properties) 
	throws UamsOperationException {
		String name = properties.getString(PN_CRYPTO_MARKER, null);
		if (name == null) {
			throw new UamsConfigurationException(
					"Service " + PN_CRYPTO_MARKER + " was not configured.");
		}
		// Get the service from the context
		marker = (StringMarkerService) context.lookup(name);
		if (marker == null) {
			throw new UamsConfigurationException("Service " + name + " was not found.");
		}
		
		/*
		 * Baseline message digester
		 */
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			String msg = "UamsAbstractEncryptImpl: No digest algorithm MD5 found.";

			UamsOperationException ue = new UamsOperationException(msg);
			throw ue;
		}

		super.init(context, properties);
	}

	public void terminate() throws UamsOperationException {
		super.terminate();
		mDigest = null;
		marker = null;
	}

	/**
	 * Common implementation for Uams encryption This Implementation is encrypted
	 * this way: Create a new UamsProperties contentToSend Using the resource,
	 * read all the values from the header attributes. For each value set the
	 * value to the contentToSend set Fetch the message integrity digest from
	 * the message. The rest of it is implemented by the different sub-classes.
	 * See more in the subclasses implementations.
	 */
	protected abstract class UamsAbstractEncryptionImpl 
	implements UamsEncryptionService {

		/**
		 * Encrypt encrypt this way: Get the resource, and
		 * checks if the current user has permissions to sue it. We create a
		 * trailer properties object (according to the resource trailer
		 * attributes). Create a new array that is composed of:
		 * bytes[0..3]=message length
		 * bytes[4..Length+3]=message bytes[message.length+4..message.length+4+trailerSize]=trailer.
		 * Encrypt the constructed message. Create a new properties holder -
		 * according to resource allowed content. Hash the encrypted content,
		 * set it in the properties. Format the properties as a string. Add a marker
		 * to the string (StringMarkerService)
		 * 
		 * 
		 * @throws UamsSecurityException
		 * 
		 * @throws UamsOperationException
		 * @see mellano.uams.crypto.UamsEncryptionService#encryptMsg(java.lang.Object,
		 *      java.lang.String, byte[])
		 */
		public String encryptMsg(Object session, String resourceName,
				byte[] message) throws UamsSecurityException,
				UamsOperationException {
			UamsProperties cryptoContext = new UamsProperties();

			// get the resource - this has different logic in different
			// subclasses
			UamsCryptoResource resource = getUamsCryptoResource(session, 
					resourceName, cryptoContext);

			// check that current input message is good
			checkInputMessage(session, resource, message);

			// check that we can access encrypt method
			checkEncryptPermissions(session, resource, cryptoContext);

			// Prepare encryption trailer
			byte[] trailer = getMessageTrailer(session, resource, message, cryptoContext);
			
			// prepare the message bytes to get encrypted
			byte[] forEncryption = getMessageToEncrypt(message, trailer, cryptoContext);
			
			// Encrypt the message bytes
			byte[] encryptedMessage = encryptMessage(session, resource, forEncryption, cryptoContext);
			
			// this will be readable format
			// build the header and return it as string
			UamsProperties contentToSend = getContentToSend(session, 
					resource, encryptedMessage, cryptoContext);

			// update the content to send - according to task at hand
			updateSendContent(session, resource, contentToSend, cryptoContext);
			
			// format it using a marshaller
			// convert it to string
			String formattedContent = formatSendContent(contentToSend, cryptoContext);
			
			// mark the string - for future usage of automation
			String finalMessage = markEncryptedMessage(session, resource, formattedContent, cryptoContext);
			
			// return to caller
			return finalMessage;
		}

		/**
		 * This is how things work: Get the resource. Check if the
		 * message is encrypted. Unmark the message, unmarshal the header out of
		 * the message. Check permissions, verify the digest, decrypt and split
		 * the message from its trailer.
		 */
		public byte[] decryptMsg(Object session, String resourceName,
				String message) throws UamsSecurityException,
				UamsOperationException {
			UamsProperties cryptoContext = new UamsProperties();
			
			// get the resource
			UamsCryptoResource resource = getUamsCryptoResource(session,
					resourceName, cryptoContext);
			
			// Check if encrypted
			checkIfEncrypted(session, resource, message, cryptoContext);
			
			// unmark encrypted marker, if marked
			String formattedMsg = unmarkEncryptedContent(session, resource, message, cryptoContext);
			
			// unformat string
			UamsProperties contentFromSend = unformatEncryptedMessage(session, resource, formattedMsg, cryptoContext);
			
			// check permissions to decrypt
			checkPreDecryptPermissions(session, resource, contentFromSend, cryptoContext);
			
			// fetch encrypted bytes
			byte[] encryptedBytes = getEncryptedBytes(session, resource, contentFromSend, cryptoContext);
			
			// check digest matches
			checkDigest(session, resource, encryptedBytes,contentFromSend, cryptoContext);
			
			// decrypt content
			byte[] decryptedMsg = decryptMessage(session, resource, encryptedBytes, contentFromSend, cryptoContext);
			
			// get decrypted message length
			int msgLength = getEncryptedMsgLength(decryptedMsg);
			
			// get decrypted message content
			byte[] decryptedBytes = extractDecryptedMessage(msgLength, decryptedMsg, resource, contentFromSend, cryptoContext);
			
			// get decrypted message trailer
			byte[] decryptedTrailer = extractDecryptedTrailer(msgLength, decryptedMsg, resource, contentFromSend, cryptoContext);
			
			// check that we can access decrypted information (it's now all in clear text)
			checkPostDecryptPermissions(session, resource, decryptedBytes, decryptedTrailer, contentFromSend, cryptoContext);
			
			return decryptedBytes;
		}
		
		/**
		 * This implementation checks if the message is marked
		 */
		public boolean isEncrypted(Object session, String resourceName,
				String message) throws UamsSecurityException,
				UamsOperationException {
			return UamsAbstractEncryptionModule.this.marker.isMarked(message);
		}

		/**
		 * fetch the resource by name from the underline resources impl this is
		 * a pure abstract operation
		 * 
		 * @param resourceName
		 * @return
		 */
		protected abstract UamsCryptoResource getUamsCryptoResource(Object session, 
				String resourceName, UamsProperties cryptoContext)
		throws UamsSecurityException, UamsOperationException;

		/**
		 * build the trailerBytes - the trailer attributes will hold this is how we do
		 * it, we build each attribute and test to see if we have it turn one in
		 * our resource attributes (that are resource based) for each
		 * creationTime: we add the creation time for each entry expired: we
		 * calculate the expire(message) time and add it to each entry
		 * 
		 * @throws UamsOperationException
		 */
		protected byte[] getMessageTrailer(Object session, UamsCryptoResource resource,
				byte[] message, UamsProperties cryptoContext)
		throws UamsOperationException {
			long trailerAttrs = resource.getTrailerAttributes();
			UamsProperties props = new UamsProperties();
			long current = System.currentTimeMillis();
			long expiration = resource.getMessageExpiration() == 0L ? 0L
					: current + resource.getMessageExpiration() * 24L * 60L * 60L
							* 1000L;
			if ((trailerAttrs & 8L) != 0) {
				props.put(KEY_CREATE_DATE, new Long(current));
			}

			if ((trailerAttrs & 4L) != 0) {
				props.put(KEY_EXPIRE_DATE, new Long(expiration));
			}

			if ((trailerAttrs & 2L) != 0) {
				String role = getProtectingRole(session, resource);
				if (role != null) {
					props.put(KEY_ROLE, role);
				}
			}

			return PropertiesFormatter.formatProperties(props).getBytes(); 
		}
		
		/**
		 * Return the protecting role for this resource
		 * @param session so can be same thing..
		 * @param resource what can I do with..
		 * @return null or a string - likely a defined role name
		 */
		protected String getProtectingRole(Object session, UamsCryptoResource resource) {
			return null;
		}

		/**
		 * Format the encrypted message to be { byte[0..3] = local message bytes
		 * length.. byte[4..message.length+3] = the local message bytes
		 * byte[message.length+4...trailerEnd] = local message trailer bytes ( may
		 * be of zero length ) }
		 * 
		 * @param message
		 *            the raw message to encrypt from the caller
		 * @param trailer
		 *            the trailer to attach to the message
		 * @param cryptoContext
		 * @return
		 * @throws UamsOperationException
		 */
		protected byte[] getMessageToEncrypt(byte[] message, byte[] trailer, UamsProperties cryptoContext)
		throws UamsOperationException {
			
			// init a new array, large enogth to contain the local message and entire trailer
			// including the stored message length
			byte[] formattedMsg = new byte[message.length + trailer.length + 4];
			
			// convert int to stub of bytes
			byte[] messageLength = intToBytes(message.length);

			// combine all parts into single message ready.
			try {
				System.arraycopy(messageLength, 0, formattedMsg, 0,
						messageLength.length);
				System.arraycopy(message, 0, formattedMsg, 4, message.length);
				System
						.arraycopy(trailer, 0, formattedMsg,
								message.length + 4, trailer.length);
			} catch (Exception e) {
				String msg = "UamsEncryptionImpl error: formatting encrypted string error "
						+ e;
				UamsOperationException ue = new UamsOperationException(msg);
				DebugLog.log("N/A", ue);
				throw ue;
			}

			return formattedMsg;

		}

		/**
		 * This is a pure abstract function - to process the encryption of the
		 * given bytes
		 * 
		 * @throws UamsOperationException
		 * 
		 * @param forEncryption
		 * @return
		 */
		protected abstract byte[] encryptMessage(Object session, UamsCryptoResource resource,
				byte[] forEncryption, 
				UamsProperties cryptoContext) throws UamsOperationException;
		
		/**
		 * Build a properties instance to host the message header information and
		 * the encrypted message
		 * 
		 * @param resource
		 * @param encryptedMessage
		 * @param cryptoContext
		 */
		protected UamsProperties getContentToSend(Object session, UamsCryptoResource resource,
				byte[] encryptedMessage, UamsProperties cryptoContext) throws UamsOperationException {
			// get the header attributes
			long headerAttrs = resource.getHeaderAttributes();
			UamsProperties props = new UamsProperties();
			long current = System.currentTimeMillis();
			long expiration = resource.getMessageExpiration() == 0L ? 0L
					: current + resource.getMessageExpiration() * 24L * 60L * 60L
							* 1000L;
			if ((headerAttrs & 8L) != 0) {
				props.put(KEY_CREATE_DATE, new Long(current));
			}
			if ((headerAttrs & 4L) != 0) {
				props.put(KEY_EXPIRE_DATE, new Long(expiration));
			}
			if ((headerAttrs & 2L) != 0) {
				byte[] digest = getDigest(session, resource, encryptedMessage, 
						cryptoContext);
				if (digest != null) {
					String digestDisplayble = NonRFCBase64.encode(digest);
					props.put(KEY_DIGEST, digestDisplayble);
				}
			}

			String msg = NonRFCBase64.encode(encryptedMessage);
			props.put(KEY_MSG, msg);
			return props;
		}

		/**
		 * @param resource
		 * @param encryptedMessage
		 * @return
		 * @throws UamsOperationException
		 */
		protected byte[] getDigest(Object session, UamsCryptoResource resource, 
				byte[] encryptedMessage, UamsProperties cryptoContext) throws UamsOperationException {
			byte[] digest = null;
			synchronized (mDigest) {
				mDigest.reset();
				mDigest.update(encryptedMessage);
				digest = mDigest.digest();
			}
			return digest;
		}

		/**
		 * check that caller can access the encrypt method for a resource
		 * 
		 * @throws UamsSecurityException
		 * 
		 * @throws UamsOperationException
		 * 
		 */
		protected void checkEncryptPermissions(Object session, UamsCryptoResource resource,
				UamsProperties cryptoContext) 
				throws UamsSecurityException, UamsOperationException {
			
		}
		
		/**
		 * Update the sending content
		 * @param resource
		 * @param contentToSend
		 * @param cryptoContext
		 */
		protected void updateSendContent(Object session, UamsCryptoResource resource, UamsProperties contentToSend, UamsProperties cryptoContext)
		throws UamsOperationException {
			// nothing to do
			
		}

		/**
		 * format the sending content
		 * @param contentToSend
		 * @param cryptoContext
		 */
		protected String formatSendContent(UamsProperties contentToSend, UamsProperties cryptoContext)
		throws UamsOperationException {
			return PropertiesFormatter.formatProperties(contentToSend);
		}
		/**
		 * mark the string to return as encrypted. The concrete class may
		 * override and redirect this marking to another service
		 * @param resource
		 * @param formattedContent
		 * @param cryptoContext
		 * @return
		 * @throws UamsOperationException
		 */
		protected String markEncryptedMessage(Object session, UamsCryptoResource resource,
				String formattedContent, UamsProperties cryptoContext) 
				throws UamsOperationException {
			return marker.mark(formattedContent);
		}
		
		/**
		 * @param resource
		 * @param contentFromSend
		 * @param cryptoContext
		 * @throws UamsOperationException
		 * @throws UamsSecurityException
		 */
		protected void checkPreDecryptPermissions(Object session, UamsCryptoResource resource,
				UamsProperties contentFromSend, UamsProperties cryptoContext)
				throws UamsSecurityException, UamsOperationException {
			
		}
		
		/**
		 * @param resource
		 * @param decryptedBytes
		 * @param decryptedTrailer
		 * @param contentFromSend
		 * @param cryptoContext
		 * @throws UamsOperationException
		 * @throws UamsSecurityException
		 */
		protected void checkPostDecryptPermissions(Object session, UamsCryptoResource resource, byte[] decryptedBytes,
				byte[] decryptedTrailer, UamsProperties contentFromSend, UamsProperties cryptoContext)
				throws UamsSecurityException, UamsOperationException {
			// Nothing is done
			
		}

		/**
		 * return the decrypted data length without the trailer
		 * @param trailer
		 * @param decryptedData
		 * @param cryptoContext
		 * @return
		 */
		protected int getDecryptedLength(String trailer, byte[] decryptedData, UamsProperties cryptoContext) {
			return decryptedData.length - trailer.length();
		}

		/**
		 * @param resource
		 * @param message
		 * @throws UamsOperationException
		 * @throws UamsSecurityException 
		 */
		protected void checkInputMessage(Object session, UamsCryptoResource resource, byte[] message)
		throws UamsOperationException, UamsSecurityException {
			if (message == null || message.length == 0) {
				UamsOperationException uoe = new UamsOperationException(1600038, 
						new String[] {session + "" , resource.getName()});
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);

				throw uoe;
			}
		}
		
		/**
		 * @param session
		 * @param resource
		 * @param message
		 * @param cryptoContext
		 * @throws UamsOperationException
		 * @throws UamsSecurityException 
		 */
		protected void checkIfEncrypted(Object session, UamsCryptoResource resource, String message, UamsProperties cryptoContext)
		throws UamsOperationException, UamsSecurityException {
			if (!isEncrypted(session, resource.getName(), message)) {
				UamsOperationException uoe = new UamsOperationException(1600001, 
						new String[] {session + "" , resource.getName()});
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);

				throw uoe;
			}
		}
		
		/**
		 * @param session
		 * @param resource
		 * @param message
		 * @param cryptoContext
		 * @return
		 * @throws UamsOperationException
		 */
		protected String unmarkEncryptedContent(Object session, UamsCryptoResource resource,
				String message, UamsProperties cryptoContext) throws UamsOperationException {
			String formattedMsg = UamsAbstractEncryptionModule.this.marker.unmark(message);
			if (formattedMsg.length() <= 0) {
				UamsOperationException uoe = new UamsOperationException(1600004, 
						new String[] {session + "" , resource.getName()});
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);

				throw uoe;
			}
			return formattedMsg;
		}
		
		/**
		 * @param session
		 * @param resource
		 * @param formattedMsg
		 * @param cryptoContext
		 * @return
		 * @throws UamsOperationException
		 * @throws UamsSecurityException 
		 */
		protected UamsProperties unformatEncryptedMessage(Object session, UamsCryptoResource resource,
				String formattedMsg, UamsProperties cryptoContext) 
				throws UamsOperationException, UamsSecurityException {
			UamsProperties props = null;
			// Fetch the header
			props = PropertiesFormatter.unformatProperties(formattedMsg);
			return props;
		}
		
		
		/**
		 * @param session
		 * @param resource
		 * @param contentFromSend
		 * @param cryptoContext
		 * @return
		 * @throws UamsOperationException
		 */
		protected byte[] getEncryptedBytes(Object session, UamsCryptoResource resource,
				UamsProperties contentFromSend, UamsProperties cryptoContext) 
		throws UamsOperationException {
			String encrypted = (String) contentFromSend.get(KEY_MSG);
			byte[] encryptedBytes = new byte[] {};
			try {
				encryptedBytes = NonRFCBase64.decode(encrypted);
			} catch (UamsIllegalArgumentException ue) {
				UamsOperationException uoe = new UamsOperationException(1600005, 
						new String[] {session + "" , resource.getName()});
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);

				throw uoe;
			}
			
			return encryptedBytes;
		}
		
		/**
		 * Verify the encrypted message digest with the one in the header
		 * @param resource
		 * @param encryptedBytes
		 * @param contentFromSend 
		 * @param cryptoContext
		 * @throws UamsOperationException
		 * @throws UamsSecurityException
		 */
		protected void checkDigest(Object session, UamsCryptoResource resource, byte[] encryptedBytes,
				UamsProperties contentFromSend, UamsProperties cryptoContext) 
		throws UamsOperationException, UamsSecurityException {
			// No digest, no check
			long headerAttr = resource.getHeaderAttributes();
			if (( headerAttr & 2L) == 0) {
				return;
			}

			// build digest filed for comparison
			String digestH = (String) contentFromSend.get(KEY_DIGEST);
			if (digestH == null) {
				UamsOperationException uoe = new UamsOperationException(1600034, 
						new String[] {resource.getName(), session + "" } );
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);

				throw uoe;
			}
			byte[] digestBytesH = new byte[] {};
			// Raw Base64
			try {
				digestBytesH = NonRFCBase64.decode(digestH);
			} catch (UamsIllegalArgumentException ue) {
				UamsOperationException uoe = new UamsOperationException(1600002, 
						new String[] {session + "" , resource.getName()});
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);

				throw uoe;
			}
			
			byte[] digestM = getDigest(session, resource, encryptedBytes, contentFromSend);
			if (!Arrays.equals(digestM, digestBytesH)) {
				UamsOperationException uoe = new UamsOperationException(1600003, 
						new String[] {session + "" , resource.getName()});
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);

				throw uoe;
			}
			
		}

		/**
		 * @param session
		 * @param resource
		 * @param encryptedBytes
		 * @param contentFromSend 
		 * @param cryptoContext
		 * @return
		 * @throws UamsOperationException
		 */
		protected abstract byte[] decryptMessage(Object session, UamsCryptoResource resource,
				byte[] encryptedBytes, UamsProperties contentFromSend, UamsProperties cryptoContext) 
		throws UamsOperationException;


		/**
		 * Method to extract the decrypted message
		 * @param decryptedLength
		 * @param decryptedMsg
		 * @param resource
		 * @param contentFromSend
		 * @param cryptoContext
		 * @return
		 * @throws UamsOperationException
		 */
		protected byte[] extractDecryptedMessage(
				int decryptedLength,
				byte[] decryptedMsg, UamsCryptoResource resource, UamsProperties contentFromSend, UamsProperties cryptoContext) throws UamsOperationException {

		       // extract the actual decrypted message
			if (decryptedLength < 0 || decryptedLength > decryptedMsg.length - 4) {
				UamsOperationException uoe = new UamsOperationException(
						"UamsEncryptionImpl error: invalid decrypted message length " + decryptedLength);
				DebugLog.log("N/A", uoe);
				throw uoe;
			}
	        byte[] decrypted = new byte[decryptedLength];
	        for (int i = 0; i < decryptedLength; i++) {
				decrypted[i] = decryptedMsg[i + 4];
			}
	        
	        return decrypted;
		}
		/**
		 * @param msgLength
		 * @param decryptedMsg
		 * @param resource
		 * @param contentFromSend
		 * @param cryptoContext
		 * @return
		 */
		protected byte[] extractDecryptedTrailer(
				int msgLength,
				byte[] decryptedMsg, UamsCryptoResource resource, UamsProperties contentFromSend, UamsProperties cryptoContext) {
			int msgL = msgLength + 4;
			int trailerLength = decryptedMsg.length - msgL;
			byte[] trailerBytes = new byte[trailerLength];
			for (int i = 0; i < trailerLength; i++) {
				trailerBytes[i] = decryptedMsg[i + msgL];
			}
			return trailerBytes;
		}
		
		/**
		 * Method to read the message length
		 * @param decryptedMsg
		 * @return
		 */
		protected int getEncryptedMsgLength(byte[] decryptedMsg) {
			// now extract the 4 bytes
			byte[] byteLength = new byte[4];
			for (int i = 0; i < 4; i++) {
				byteLength[i] = decryptedMsg[i];
			}
			return bytesToInt(byteLength);// message length
		}

		
		/**
		 * Given a as byte array, it will return it as int, using the
		 * following algorithm <pre>
		 *   byte[] a;
		 *  -------
		 *   b = a[0] ;
		 *   b |= a[1] <<8;
		 *   b |= a[2]<<16;
		 *   b |= a[3]<<24;
		 *  </pre>
		 *  returns with the operation result as int built from the
		 *  first 4 bytes.
		 */
		protected int bytesToInt(byte[] bytes) {
			int result = 0;
			for (int i = 0; i < 4; i++) {
				int b = new Integer(bytes[i]);
				if (b < 0) {
					b = 256 + b;
				}
				b <<= (8 * i);
				result |= b;
			}
	
			return result;
		}
		/**
		 * Given a as int it will return a as 4 bytes, using the
		 * following algorithm <pre>
		 *   byte[] b;
		 *  -------
		 *   b[0] = a ;
		 *   b[1] = a>>8;
		 *   b[2] = a>>16;
		 *   b[3] = a>>24;
		 *  </pre>
		 *  returns with the operation result as byte[] of
		 *  length 4.
		 * @param intForBytes
		 * @return
		 */
		protected byte[] intToBytes(int intForBytes) {
			byte[] result = new byte[4];
			int lastByteMask = 255;
			for (int i = 0; i < 4; i++) {
				result[i] = new Integer(lastByteMask & intForBytes).byteValue();
				intForBytes >>= 8;
			}
			return result;
		}

	}
	
}

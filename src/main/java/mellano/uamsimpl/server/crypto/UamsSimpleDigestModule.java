package mellano.uamsimpl.server.crypto;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class UamsSimpleDigestModule extends UamsAbstractModule {

	// The hash/digest algorythm for which to instanciate the service.
	public static final String PN_DIGEST_ALGO = "digest.algo";
	public static final String DEFAULT_DIGEST_ALGO = "MD5";

	// (optional) The Provider describing the digest algorythm for the service.
	public static final String PN_DIGEST_PROVIDER = "digest.provider";

	/**
	 * We are initializing the message digester
	 * 
	 * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext,
	 *      mellano.uams.module.UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext context, UamsConfigProperties properties) 
	throws UamsOperationException {

		String digestAlgo = properties.getString(PN_DIGEST_ALGO, DEFAULT_DIGEST_ALGO);
		if (digestAlgo == null || digestAlgo.trim().equals("")) {
			throw new UamsConfigurationException("Digest algorythm was not configured.");
		}
		String digestProvider = properties.getString(PN_DIGEST_PROVIDER, null);
		try {
			if (digestProvider == null) {
				m_messageDigest = MessageDigest.getInstance(digestAlgo);
			} else {
				m_messageDigest = MessageDigest.getInstance(digestAlgo, digestProvider);
			}
		} catch (Exception e) {
			throw new UamsOperationException(
					"Unable to instantiate MessageDigest. Algorythm : " + digestAlgo + "/" + digestProvider + " " + e);
		}
		super.init(context, properties);
	}

	public void terminate() throws UamsOperationException {
		super.terminate();
	}

	/**
	 * @see mellano.uams.module.UamsAbstractModule#createService()
	 */
	protected UamsService createService() throws UamsOperationException {
		return new UamsDigestServiceImpl();
	}

	protected MessageDigest m_messageDigest = null;

	protected class UamsDigestServiceImpl implements UamsEncryptionService {

		/**
		 * @see mellano.uams.crypto.UamsEncryptionService#encryptMsg(java.lang.Object,
		 *      java.lang.String, byte[])
		 */
		public String encryptMsg(Object session, String resourceName, byte[] message)
		throws UamsSecurityException, UamsOperationException {

			/*
			 * Either we simply use the module conf to get the digest
			 * instantiated.
			 */
			if (resourceName == null) {
				synchronized (m_messageDigest) {
					return NonRFCBase64.encode(m_messageDigest.digest(message));
				}
			}

			/*
			 * Either we use a very advanced resource name to specify what we
			 * should execute
			 */
			try {
				String[] resourceParts = resourceName.split("\\.");
				if (resourceParts.length == 1) {
					// If the resource name is like "MD5" or "SHA1"
					return NonRFCBase64.encode(MessageDigest.getInstance(resourceParts[0]).digest(message));
				} else if (resourceParts.length == 2) {
					// Elese try nameing resource using provider.hashalgo notation
					return NonRFCBase64.encode(
							MessageDigest.getInstance(resourceParts[1], resourceParts[0]).digest(message));
				} else {
					throw new UamsOperationException("Invalid digest crypto resouce name: " + resourceName);
				}
			} catch (NoSuchAlgorithmException e) {
				throw new UamsOperationException("No such Digest Algorithm", e);
			} catch (NoSuchProviderException e) {
				throw new UamsOperationException("No such Digest Provider", e);
			}

		}

		// The digest service isn't supposed to decryptMsg.
		public byte[] decryptMsg(Object session, String resourceName, String message)
		throws UamsSecurityException, UamsOperationException {
			throw new UamsOperationException(
			"Method decryptMsg not implemented in UamsSimpleDigestModule");
		}

		// The digest service doesn't really decryptMsg, so it has no encrypted state.
		public boolean isEncrypted(Object session, String resourceName, String message)
		throws UamsSecurityException, UamsOperationException {
			throw new UamsOperationException(
			"Method isEncrypted not implemented in UamsSimpleDigestModule");
		}
	}

}

package mellano.uamsimpl.server.crypto;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * This module overriding the main encryption service implementation
 * - computing a MAC instead of encrypting, and rejecting decryption.
 * 
 *
 */
public class UamsMacEncryptionModule extends UamsEncryptionModule {

	/**
	 * Overriding this service implementation
	 */
	public UamsService createService() {
		return new UamsMacEncryptionImpl();
	}

	/**
	 * 
	 * Our mac service implementation. 
	 * The MAC algorithm is taken from our resource entry.
	 * No decrypted is allowed 
	 *
	 */
	protected class UamsMacEncryptionImpl extends UamsEncryptionImpl {

		protected UamsMacEncryptionImpl() {
		}

		/**
		 * Computes the MAC of the given bytes with the resource algorithm
		 */
		protected byte[] encryptMessageWithKey(Object session, UamsCryptoResource resource, byte[] forEncryption, 
				UamsProperties cryptoContext, UamsCryptoKey uamsCryptoKey) throws UamsOperationException {

			byte[] encrypted = null;


			SecretKeySpec sks = getSecretKey(uamsCryptoKey);
			try {
				Mac mac = Mac.getInstance(resource.getAlgorithmName());
				mac.init(sks);
				encrypted = mac.doFinal(forEncryption);
			} catch (Exception e) {
				UamsOperationException uoe = new UamsOperationException(1600018, 
						new String[] {session + "" , resource.getName()}, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);

				throw uoe;
			}

			return encrypted;
		}

		public byte[] decryptMsg(Object session, String resourceName,
				String message) throws UamsSecurityException,
				UamsOperationException {
			// We do NOT allow this
			UamsOperationException oe = new UamsOperationException(1600029
					, new String[] {session + "", resourceName});
			
			throw oe;
			
		}
		

	}
}

package mellano.uamsimpl.server.crypto;

import mellano.uams.UamsService;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uamsimpl.server.crypto.base.UamsBaseEncryptionModule;

import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the encryption modules that change how the base service checks or transforms a
 * message; keys and resources are handled as in the base module.
 */
public class UamsEncryptionModule extends UamsBaseEncryptionModule {

	public UamsService createService() {
		return new UamsEncryptionImpl();
	}

	protected class UamsEncryptionImpl extends UamsBaseEncryptionImpl {

		protected UamsEncryptionImpl() {
			super();
		}

		/**
		 * The secret key held by a crypto key, for its own algorithm.
		 */
		protected SecretKeySpec getSecretKey(UamsCryptoKey key) {
			return new SecretKeySpec(key.getFormattedKey(), key.getCryptoAlgorithm());
		}
	}
}

/*
 * Creates crypto key objects either from a typed key spec or from a generic hashtable spec handed
 * to a key updator. For a typed spec, a missing algorithm, mode or padding falls back to fixed
 * defaults. When no formatted key is supplied, a fresh secret key is generated with the JCE
 * KeyGenerator and, if PBE was enabled in init and the spec carries PBE parameters, encrypted with
 * them before being stored. The typed key is then marked read-only, and a spec of neither kind
 * yields null.
 */
package mellano.uamsimpl.server.obj.factory;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.server.crypto.UamsCryptoKeyImpl;
import mellano.uamsimpl.server.crypto.UamsCryptoKeySpec;
import mellano.uamsimpl.server.crypto.UamsPBECryptoKeySpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.impl.UamsDefCryptoKeyUpdator;
import mellano.uamsimpl.shared.service.crypto.UamsPBEncryptionHelper;
import mellano.uamsimpl.shared.utils.UamsInitializable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class UamsDefCryptoKeyConstructor implements UamsObjectConstructor, UamsInitializable {

	// Default properties
	public static final String defaultAlgorithm = "DESede";

	public static final String defaultAlgorithmMode = "DEFAULT";

	public static final String defaultAlgorithmPadding = "DEFAULT";

	// properties keys

	public static final String PN_USE_KEY_PBE = "use.key.pbe";

	// defaults 

	public static final boolean DEFAULT_USE_KEY_PBE = false;
	
	/**
	 * Set only by init; until init runs, generated keys are stored without PBE encryption.
	 */
	private boolean useKeyPBE = false;


	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException {
		useKeyPBE = props.getBoolean(PN_USE_KEY_PBE, 
											DEFAULT_USE_KEY_PBE);
	}

	public UamsObject newObject(String name, UamsObjectSpec spec) throws UamsIllegalArgumentException, UamsException {

		UamsCryptoKeyImpl key = null;

		// A null name is rejected before any spec is examined, hashtable specs included.
		if (name == null) {
			// gotta name
			throw new UamsIllegalArgumentException(1600014);
		}

		if (spec instanceof UamsCryptoKeySpec) {

			UamsCryptoKeySpec key_spec = (UamsCryptoKeySpec) spec;

			key = new UamsCryptoKeyImpl(name);

			String alg = key_spec.getAlgorithm();
			
            
			// set/take algorithm
			if (alg == null) {
				// no algorithm... so assign default
				DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_ENCRYPTION_SERVICE, "The default algorithm is set for crypto key " + name);
				alg = defaultAlgorithm;
			}
				
			key.setAlgorithm(alg);
            
			// set length
			int len = key_spec.getLength();
			key.setLength(len);

			// set/take mode
			String mode = key_spec.getAlgorithmMode();
			if (mode == null) {
				mode = defaultAlgorithmMode;
			}
			key.setAlgorithmMode(mode);

			// set/take padding
			String padd = key_spec.getAlgorithmPadding();
			if (padd == null) {
				padd = defaultAlgorithmPadding;
			}
			key.setAlgorithmPadding(padd);

			// set the key
			byte[] keyF = key_spec.getFormattedKey();
			// Only a generated key goes through PBE; a key supplied in the spec is stored as
			// given, together with the spec's own format.
			if (keyF == null) {
				SecretKeySpec sks = createFormatted(alg, len);
				// SecretKeySpec reports its format as RAW, so every generated key is recorded with
				// that format.
				key.setFormat(sks.getFormat());
				keyF = sks.getEncoded();
                if ( useKeyPBE &&
                      spec instanceof UamsPBECryptoKeySpec ) {
                    UamsPBECryptoKeySpec keyPbeSpec = ( UamsPBECryptoKeySpec ) spec;
                    keyF = UamsPBEncryptionHelper.encryptMessage( keyF,
                                                                  keyPbeSpec.getPbePassword(),
                                                                  keyPbeSpec.getPbeSalt(),
                                                                  keyPbeSpec.getPbeCount() );
                }
			}
			else {
				key.setFormat(key_spec.getFormat());
			}
			key.setFormattedKey(keyF);

			// set other properties
			key.setCreationDate(key_spec.getCreationDate()!=0 ? key_spec.getCreationDate():System.currentTimeMillis());
			key.setExpiration(key_spec.getExpirationDate());
			key.setUsageCounter(key_spec.getUsageCounter());
			key.setFlags(key_spec.getFlags());
			// okay, set to readbale only
			key.setReadOnly();
		}
		// Checked after the typed branch, so a spec matching both types ends up with a fresh key
		// filled only by the updator.
		if (spec instanceof UamsObjectHashtableSpec) {
			key = new UamsCryptoKeyImpl(name);
			UamsDefCryptoKeyUpdator updator = new UamsDefCryptoKeyUpdator();
			updator.update(key,spec);
		}

		return key;
	}

	/**
	 * Generates a random secret key for the named algorithm and wraps its encoded bytes. A length
	 * of 0 leaves the generator at its provider default size, and any failure, such as an unknown
	 * algorithm or an unsupported size, is logged and rethrown as an operation exception carrying
	 * the algorithm, the length and the cause message.
	 */
	private SecretKeySpec createFormatted(String alg, int len) throws UamsOperationException {
		SecretKeySpec sks = null;
		UamsOperationException e;
		if (alg == null) {
			// no algorithm... throw exception
			e = new UamsOperationException(1600028);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
			throw e;
		}
		try {
			KeyGenerator vgen = KeyGenerator.getInstance(alg);

			if (len != 0)
				vgen.init(len);

			SecretKey mykey = vgen.generateKey();

			sks = new SecretKeySpec(mykey.getEncoded(), alg);

		}
		catch (Exception ne) {
			// something has gone wrong
			e =
				new UamsOperationException(
					1600027,
					new String[] { alg, Integer.toString(len), ne.getMessage()},
					ne);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
			throw e;
		}
		if (sks == null) {
			// could not create secret key spec... throw exception
			e =
				new UamsOperationException(
					1600027,
					new String[] { alg, Integer.toString(len), "The SecretKeySpec is null" });
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, e);
			throw e;
		}
		return sks;
	}

}

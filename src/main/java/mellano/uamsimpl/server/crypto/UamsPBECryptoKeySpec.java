package mellano.uamsimpl.server.crypto;

/**
 * 
 * 
 * Extending the generic spec - we add 
 * 
 * pbeSalt - byte[] 
 * pbeCount
 * password
 * 
 */
public class UamsPBECryptoKeySpec extends UamsCryptoKeySpec {

	/**
	 * Our salt to use
	 */
	private byte[] pbeSalt = null;
	/**
	 * Our iterations count to use
	 */
	private int pbeCount = 20;
	
	/**
	 * Our passwrod to use
	 */
	private char[] password = null;

	/**
	 * A constructor
	 * 
	 * @param algorithm
	 *            String
	 * @param length
	 *            int
	 */
	public UamsPBECryptoKeySpec(String algorithm, int length, byte[] pbeSalt, int pbeCount, char[] password) {
		super(algorithm, length);
		this.pbeSalt = pbeSalt;
		this.pbeCount = pbeCount;
		this.password = password;
	}

	/**
	 * A constructor
	 * 
	 * @param algorithm
	 *            String
	 * @param length
	 *            int
	 */
	public UamsPBECryptoKeySpec(String algorithm, String algorithmMode, String algorithmPadding, 
			int length, byte[] pbeSalt, int pbeCount, char[] password) {
		super(algorithm, algorithmMode, algorithmPadding, length);
		this.pbeSalt = pbeSalt;
		this.pbeCount = pbeCount;
		this.password = password;
	}

	/**
	 * @return the pbeSalt
	 */
	public byte[] getPbeSalt() {
		return pbeSalt;
	}

	/**
	 * @return the pbeCount
	 */
	public int getPbeCount() {
		return pbeCount;
	}

	
	/**
	 * @return the password
	 */
	public char[] getPbePassword() {
		return password;
	}
}

/*
 * Holds password based encryption parameters, checked once in the constructor; the arrays are kept
 * by reference and returned as they are, so changes made by either side are shared.
 */
package mellano.uamsimpl.shared.service.crypto;

import mellano.uams.UamsIllegalArgumentException;

/**
 * Password based encryption parameters: password, salt and iteration count.
 */
public class UamsPBECryptoSpec implements UamsCryptoSpec {
    private char[] password;
    private byte[] salt;
    private int count;

    public UamsPBECryptoSpec(char[] password, byte[] salt, int count) throws UamsIllegalArgumentException {
        // An empty password or salt still passes; only null and a count of zero or less are
        // refused.
        if (password == null || salt == null || count <= 0)
            throw new UamsIllegalArgumentException("PBE password, salt and a positive count are required.");
        this.password = password;
        this.salt = salt;
        this.count = count;
    }

    public char[] getPassword() {
        return password;
    }

    public byte[] getSalt() {
        return salt;
    }

    public int getCount() {
        return count;
    }
}

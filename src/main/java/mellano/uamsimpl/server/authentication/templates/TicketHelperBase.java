/*
 * Turns ticket payload bytes into a string ticket and back. wrap XOR-scrambles a header, a
 * two-byte length and the payload with a stepping key byte, pads the result to the cipher block
 * size, encrypts it with a class-wide key and Base64-encodes it behind a signature and a type id;
 * unwrap undoes each step and checks the header and the length. Static initializers read the
 * cipher settings and load or create the key once, and each instance keeps its own pools of
 * encrypt and decrypt ciphers. isValid and getPrincipalName go through getTicketInfo, which caches
 * the subclass's createTicketInfo result in an LRU table shared by all subclasses.
 */
package mellano.uamsimpl.server.authentication.templates;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.crypto.CipherFitter;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.SimpleResourcePoolBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * This class produces/validates and retrieves additional information from a ticket.
 */
public abstract class TicketHelperBase implements UamsTicketHelper {
    /**
     * Property name: CACAHE SIZE
     */
    public static final String PN_TICKET_INFO_CACHE_SIZE = "authentication.tickethelper.cachesize";
    /**
     * Number of entries the ticket-info cache holds when the cache-size property is absent.
     */
    protected static final int DEFAULT_TICKET_INFO_CACHE_SIZE = 20;
    /** cache of TicketInfoBase */
    protected static LRUTable m_ticketInfoCache = null;

    /**
     * Property name: key file name it is stored in ${mellano.system.home} directory
     */
    public static final String PN_KEY_FILE_NAME = "authentication.tickethelper.keyfile";
    protected static String DEFAULT_KEY_FILE_NAME = "key.tmp";

    /**
     * These bytes go both into the clear-text prefix (Base64 form) and into the encrypted body;
     * unwrap compares the decrypted copy through checkCryptHeader to detect a key mismatch.
     */
    protected static byte[] TICKET_SIGNATURE_BYTES = new byte[] { 0x10, 0 };
    /**
     * Base64 form of the signature bytes, set per instance in the constructor; isTicket and unwrap
     * match and strip it at the start of every ticket.
     */
    protected String TICKET_SIGNATURE;
    protected int TICKET_SIGNATURE_LENGTH;

    /**
     * Sentinel from checkCryptHeader; real header lengths are never negative, so it cannot collide
     * with them.
     */
    protected static final int INVALID_HEADER = -1;

    /**
     * Placed right after the signature in wrap and skipped in unwrap; with the empty default,
     * isTicket checks the signature alone.
     */
    protected String m_ticketTypeId = "";// must be provided by extending class

    /**
     * Static, so every instance of every subclass encrypts and decrypts with the same key loaded
     * by getKey.
     */
    protected static Key m_des_key = null;

    public static final String PN_CIPHER_PROVIDER_NAME = "authentication.tickethelper.cipher.provider";
    // null means use default provider
    protected static String DEFAULT_CIPHER_PROVIDER_NAME = null;
    public static final String PN_CIPHER_ALGORITHM_NAME = "authentication.tickethelper.cipher.algorithm";
    // default algorithm
    protected static String DEFAULT_CIPHER_ALGORITHM_NAME = "TripleDES";

    /**
     * provider and algorithm must be set before getKey runs, because key generation uses them.
     */
    protected static String provider = null;
    protected static String algorithm = null;

    protected Random randomGen = null;
    // Property name: rate on changeing bytes of xor' ing
    public static final String PN_XORKEY_ENCREASE = "authentication.tickethelper.xorkey.encrease";
    // Default value on changeing bytes of xor' ing
    protected static int DEFAULT_XORKEY_ENCREASE = 39;

    /**
     * Added to the XOR byte at each position; nextXORvalue uses it in both wrap and unwrap, so
     * both sides must read the same value.
     */
    protected int xorIncrease = 0;

    /**
     * Each pool hands out Ciphers already initialized for one mode; every getResource must be
     * matched by releaseResource.
     */
    protected SimpleResourcePoolBase encodersPool = null;
    protected SimpleResourcePoolBase decodersPool = null;

    static {
        // Loading the class by name runs its static setup; any failure here becomes an Error, so
        // this class cannot load without a working key.
        try {
            // let's make sure we have a crypto system initialized
            Class.forName("mellano.uamsimpl.crypto.CryptoSystem");
            provider = UamsSystem.getProperty(PN_CIPHER_PROVIDER_NAME, DEFAULT_CIPHER_PROVIDER_NAME);
            algorithm = UamsSystem.getProperty(PN_CIPHER_ALGORITHM_NAME, DEFAULT_CIPHER_ALGORITHM_NAME);
            m_des_key = getKey();
        } catch (Exception e) {
            String msg = UamsException.getNestedMessage("crypto initialization, "
                + "could not initialize crypto system. ", e);
            System.out.println(msg);
            throw new Error(msg);
        }
    }
    static {
        // Static initializers run in source order, so the cache is built after the key block has
        // succeeded.
        int m_ticketInfoCacheSize = UamsSystem.getPropertyInt(PN_TICKET_INFO_CACHE_SIZE, DEFAULT_TICKET_INFO_CACHE_SIZE);
        m_ticketInfoCache = new LRUTable(m_ticketInfoCacheSize);
    }

    public TicketHelperBase() {
        xorIncrease = UamsSystem.getPropertyInt(PN_XORKEY_ENCREASE, DEFAULT_XORKEY_ENCREASE);
        // Zero is rejected because the value divides the random seed below and would otherwise
        // leave every XOR byte equal.
        if (xorIncrease == 0) {
            System.out.println("********* " + PN_XORKEY_ENCREASE + " property can't be zero");
            throw new RuntimeException(PN_XORKEY_ENCREASE + " property cant' be zero");
        }
        // The seed comes from the clock divided by the step; it only varies the first XOR byte of
        // each ticket.
        randomGen = new Random(System.currentTimeMillis() / (xorIncrease));
        // inicialize ticket signature
        try {
            TICKET_SIGNATURE = bytesToString(TICKET_SIGNATURE_BYTES);
            TICKET_SIGNATURE_LENGTH = TICKET_SIGNATURE.length();
        } catch (Exception e) {
            String msg = UamsException.getNestedMessage("TicketHelperBase: failed to init TICKET SIGN: ", e);
            System.out.println(msg);
            throw new Error(msg);
        }

        // Encoders pool
        encodersPool = new SimpleResourcePoolBase() {
            // A pooled encrypt Cipher is built for the configured provider (or the default),
            // adjusted by CipherFitter, then bound to the shared key; failures surface as
            // UamsOperationException.
            protected Object createResource() throws UamsException {
                try {
                    Cipher enccipher = (provider == null) ? Cipher.getInstance(algorithm) : Cipher.getInstance(
                        algorithm, provider);
                    CipherFitter.fit(enccipher);
                    enccipher.init(Cipher.ENCRYPT_MODE, m_des_key);
                    return enccipher;
                } catch (Exception e) {
                    String msg = UamsException.getNestedMessage("Failed to get Cipher: ", e);
                    System.out.println(msg);
                    throw new UamsOperationException(msg);
                }
            }
        };

        // Decoders pool
        decodersPool = new SimpleResourcePoolBase() {
            protected Object createResource() throws UamsException {
                try {
                    Cipher deccipher = (provider == null) ? Cipher.getInstance(algorithm) : Cipher.getInstance(
                        algorithm, provider);
                    CipherFitter.fit(deccipher);
                    deccipher.init(Cipher.DECRYPT_MODE, m_des_key);
                    return deccipher;
                } catch (Exception e) {
                    String msg = UamsException.getNestedMessage("Failed to get Cipher: ", e);
                    System.out.println(msg);
                    throw new UamsOperationException(msg);
                }
            }
        };
    }

    /**
     * A ticket must start with the signature and then the type id; null yields false, and nothing
     * is decrypted here.
     */
    public boolean isTicket(Object secret, String ticket) {
        return ((ticket == null) ? false
            : (ticket.regionMatches(0, TICKET_SIGNATURE, 0, TICKET_SIGNATURE_LENGTH)
                && ticket.regionMatches(TICKET_SIGNATURE_LENGTH, m_ticketTypeId, 0, m_ticketTypeId.length())));
    }

    /**
     * False for non-tickets, for tickets that fail to unwrap, and for ticket infos that report
     * themselves invalid.
     */
    public boolean isValid(Object secret, String ticket) {
        if (!isTicket(secret, ticket)) {
            return false;
        }
        TicketInfoBase ti = getTicketInfo(secret, ticket);
        return ti != null && ti.isValid();
    }

    public final String getPrincipalName(Object secret, String ticket) {
        TicketInfoBase ti = getTicketInfo(secret, ticket);
        return (ti == null) ? null : ti.getPrincipalName();
    }

    public void resetIdleTime(Object secret, String ticket) throws UamsSecurityException, UamsOperationException {
    }

    /**
     * Buffer layout: clear XOR seed, header, length high and low bytes, payload, then, only if
     * padding exists, a pad-count byte and zeros. Example with block size 8, header 2, payload 10:
     * 10+2+1+2=15, 15%8=7, toadd=(8-7)%8=1, so the buffer is 16 bytes. Any exception is printed
     * and null is returned.
     */
    public String wrap(Object secret, byte[] ticketbytes) {
        try {
            // Get cipher from factory
            Cipher enccipher = (Cipher) encodersPool.getResource();
            // Get cipher block size
            int blockSize = enccipher.getBlockSize();
            byte[] headerBytes = prepareCryptHeader(ticketbytes);

            // Compute size of buffer, aligned to
            // cipered block size to pump. Byte added for xor security.
            // two bytes are added to side inforamtion about real ticket size
            int toadd = ((blockSize - (ticketbytes.length + headerBytes.length + 1 + 2) % blockSize) % blockSize);

            // Create buffer to pump to cipher
            // one byte added for xor security, two bytes are added
            // to side inforamtion about real ticket size
            byte[] bytes = new byte[headerBytes.length + 1 + 2 + ticketbytes.length + toadd];
            int currInx = 0;

            // The seed byte stays un-XORed so unwrap can rebuild the same key sequence from it.
            byte xorByte = createXORbyte();
            bytes[currInx++] = xorByte;

            for (int i = 0; i < headerBytes.length; i++) {
                xorByte = nextXORvalue(xorByte);
                bytes[currInx++] = (byte) (headerBytes[i] ^ xorByte);
            }

            // Fill information about additional size
            short ticketLen = (short) ticketbytes.length;
            xorByte = nextXORvalue(xorByte);
            bytes[currInx++] = (byte) (((ticketLen >> 8) & 0xFF) ^ xorByte);
            xorByte = nextXORvalue(xorByte);
            bytes[currInx++] = (byte) ((ticketLen & 0xFF) ^ xorByte);

            // Fill in all real buffer's bytes, xor modification is also applied
            for (int j = 0; j < ticketLen; j++) {
                xorByte = nextXORvalue(xorByte);
                bytes[currInx++] = (byte) (ticketbytes[j] ^ xorByte);
            }

            // Fill in extra size byte, xor modification is also applied
            if (currInx < bytes.length) {
                xorByte = nextXORvalue(xorByte);
                bytes[currInx++] = (byte) (toadd ^ xorByte);
            }

            // fill in rest of bytes, tailing zeros
            while (currInx < bytes.length) {
                // The trailing zeros are not XORed; unwrap still XORs them, which the length check
                // tolerates because it reads only the pad-count byte.
                bytes[currInx++] = 0;
            }
            // The buffer length is a multiple of the block size, so the whole buffer goes through
            // a single doFinal.
            byte[] encryptedTicketBytes = enccipher.doFinal(bytes);
            // release cipher
            encodersPool.releaseResource(enccipher);

            // Return ticket with prefix and signature
            String t = bytesToString(encryptedTicketBytes);
            // Prefixing signature and type id lets isTicket recognize a ticket without decrypting
            // it.
            return TICKET_SIGNATURE + m_ticketTypeId + t;

        } catch (Exception e) {
            String msg = UamsException.getNestedMessage("Failed to wrap: ", e);
            System.out.println(msg);
            return null;
        }
    }

    /**
     * Returns null for non-tickets, Base64 that fails to decode, and any failure during decryption
     * or the header and length checks.
     */
    public byte[] unwrap(Object secret, String ticket) {
        // first, check ticket correctness
        if (!isTicket(secret, ticket)) {
            return null;
        }

        try {
            // get info bytes
            String dataS = ticket.substring(TICKET_SIGNATURE_LENGTH + m_ticketTypeId.length());
            byte[] bytes;
            try {
                // stringToBytes signals failure with an Error, so it is caught here separately.
                bytes = stringToBytes(dataS);
            } catch (Error err) {
                return null;
            }

            // Get cipher from factory
            Cipher deccipher = (Cipher) decodersPool.getResource();
            byte[] ticketBytes;
            // The finally block returns the cipher to the pool even when doFinal throws.
            try {
                // uncrypt data
                ticketBytes = deccipher.doFinal(bytes);
            } finally {
                // release cipher
                decodersPool.releaseResource(deccipher);
            }

            int currInx = 0;
            // Byte 0 is the clear seed; every later byte, padding included, is XORed with the same
            // sequence wrap used.
            byte xorByte = ticketBytes[currInx++];
            // decode xored bytes
            for (int i = currInx; i < ticketBytes.length; i++) {
                xorByte = nextXORvalue(xorByte);
                ticketBytes[i] ^= xorByte;
            }

            // check header
            int headerLen = checkCryptHeader(ticketBytes, currInx);

            if (headerLen == INVALID_HEADER) {
                throw new UamsOperationException("Inconsistent ticket encryption/decription keys.");
            }
            
            // Position on data start row
            currInx += headerLen;
            // Get ticket data length 
            short dataLen = (short) ((ticketBytes[currInx++] << 8) + (ticketBytes[currInx++] & 0xFF));

            // check data length
            if ((dataLen + currInx != ticketBytes.length)
                // or may be, another entry have problem?
                && ((dataLen + currInx > ticketBytes.length)
                || (dataLen + currInx < ticketBytes.length && dataLen + currInx + ticketBytes[dataLen + currInx] != ticketBytes.length))) {

                throw new UamsOperationException("Inconsistent ticket data length: " + dataLen + " <-> "
                    + (ticketBytes.length - currInx));
            }

            // Only the payload is copied out; the header, length and padding are dropped.
            byte[] data = new byte[dataLen];
            System.arraycopy(ticketBytes, currInx, data, 0, dataLen);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected byte createXORbyte() {
        // The low clock byte plus a random int, truncated to one byte.
        return (byte) ((System.currentTimeMillis() & 0xFF) + randomGen.nextInt());
    }

    protected byte nextXORvalue(byte currVal) {
        // The byte cast makes the sum wrap modulo 256.
        return (byte) (currVal + xorIncrease);
    }

    protected byte[] prepareCryptHeader(byte[] ticketbytes) {
        // Subclasses may override this together with checkCryptHeader, since unwrap skips exactly
        // the length checkCryptHeader returns.
        return TICKET_SIGNATURE_BYTES;
    }

    protected int checkCryptHeader(byte[] ticketbytes) {
        return checkCryptHeader(ticketbytes, 0);
    }

    /**
     * Compares the signature bytes starting at shift and returns their count on a match.
     */
    protected int checkCryptHeader(byte[] ticketbytes, int shift) {
        for (int i = 0; i < TICKET_SIGNATURE_BYTES.length; i++) {
            if (ticketbytes[i + shift] != TICKET_SIGNATURE_BYTES[i]) {
                return INVALID_HEADER;
            }
        }
        return TICKET_SIGNATURE_BYTES.length;
    }

    /**
     * Cached by the full ticket string in the shared static table; a failed unwrap is not cached,
     * so it is retried on every call.
     */
    protected TicketInfoBase getTicketInfo(Object secret, String ticket) {
        TicketInfoBase ti = null;
        CacheResult cr = m_ticketInfoCache.get(ticket);
        if (cr == null) {
            byte[] bytes = unwrap(secret, ticket);
            if (bytes == null) {
                return null;
            }
            ti = createTicketInfo(bytes);
            m_ticketInfoCache.put(ticket, ti);
        } else {
            ti = (TicketInfoBase) cr.getObject();
        }
        return ti;
    }

    /**
     * Used for both the signature and the ciphertext; stringToBytes must decode what this encodes.
     */
    protected String bytesToString(byte[] bytes) {
        return NonRFCBase64.encode(bytes);
    }

    /**
     * throws Error if decoding fails
     */
    protected byte[] stringToBytes(String data) {
        try {
            return NonRFCBase64.decode(data);
        } catch (Exception ioe) {
            String msg = UamsException.getNestedMessage("Decode failed: ", ioe);
            System.out.println(msg);
            throw new Error(msg);
        }
    }

    protected abstract TicketInfoBase createTicketInfo(byte[] bytes);

    /**
     * Looks for the key file under the mellano.system.home system property, adding a separator if
     * missing; an unset home resolves relative to the working directory. An existing file is read
     * as a serialized Key; otherwise a new key is generated and saved, so later starts reuse it
     * and earlier tickets still decrypt. Exceptions reach the static block and become an Error.
     */
    private static Key getKey() throws Exception {
        Key des_key = null;
        String keyFileName = UamsSystem.getProperty(PN_KEY_FILE_NAME, DEFAULT_KEY_FILE_NAME);
        String path = System.getProperty("mellano.system.home", "");

        if (!path.equals("") && !path.endsWith("/") && !path.endsWith("\\")) {
            path = path + "/";
        }
        File kf = new File(path + keyFileName);
        if (kf.exists()) {
            FileInputStream fis = new FileInputStream(kf);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object obj = ois.readObject();
            ois.close();
            fis.close();
            des_key = (Key) obj;
        } else {
            // Create key
            KeyGenerator key_gen = (provider == null) ? KeyGenerator.getInstance(algorithm) : KeyGenerator.getInstance(
                algorithm, provider);

            key_gen.init(new SecureRandom());
            des_key = key_gen.generateKey();

            FileOutputStream fos = new FileOutputStream(path + keyFileName);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(des_key);
            oos.flush();
            oos.close();
            fos.close();
        }
        return des_key;
    }
}

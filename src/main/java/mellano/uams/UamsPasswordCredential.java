package mellano.uams;

import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * UAMS password credential is expiring credential of writable type.
 *
 * UamsPasswordCredential is comprised of the password and expiration time.
 * The implementation is UAMS specific.
 *
 * The expiration time is set to 
 * <br>
 * System.currentTimeMillis() + expiration_time, by default for UamsPasswordCredential.<br>
 * Can be set to other date and time wherever it is allowed by the caller.
 * 
 * expiration time holds for your own time. Therefore the following formula is valid:
 * <br> <code> File file = new File("data.txt");
 * <br> Date date = new Date(cred.getExpiration());
 * <br> file.setLastModified(cred.getExpiration());</code>
 * <br> With the last statement the last modification time of the file data.txt shall be set to your password expiration time.
 *
 */
public class UamsPasswordCredential implements UamsExpirableCredential,UamsExternalizable {

	static final long serialVersionUID = -7177957889152618447L;

	public static final String PN_EXPIRATION_TIME = "policy.password.expiration.time";
	public static final String PN_EXPIRING_TIME = "policy.password.expiring.time";
   
	public static final int DEFAULT_EXPIRATION_TIME = 90;
	public static final int DEFAULT_EXPIRING_TIME = 14;
	/**
	 * Constant indicating that credential never expires (valid value for password expiration).
	 */  
	public static final long NEVER_EXPIRED = 0L;
	/**
	 * Constant indicating that (one time use) credential is expired.
	 */  
    public static final long ONE_TIME = 1L;

	protected static long m_expiration_time;
	protected static long m_expiring_time;
	
	static {
		int val = UamsSystem.getPropertyInt(PN_EXPIRATION_TIME, DEFAULT_EXPIRATION_TIME);
		m_expiration_time = val * 24L * 3600L * 1000L;
		val = UamsSystem.getPropertyInt(PN_EXPIRING_TIME, DEFAULT_EXPIRING_TIME);
		m_expiring_time = val * 24L * 3600L * 1000L;
    }
	
	protected long m_expiration = m_expiration_time == 0L ? 0 : System.currentTimeMillis() + m_expiration_time;
	protected String m_password;
   
	/**
	 * Creates new UamsPasswordCredential.
	 */
	public UamsPasswordCredential(){
    
	}

	/**
	* Creates new UamsPasswordCredential by setting expiration time depending on 
	* the policy.password.expiration.time property, given in days.
	* To imitate the never expiration of password, set that property to zero.
	*
	* @param password - the real password. 
	* 
	*/  
	public UamsPasswordCredential(String password) {
		m_password = password;
		m_expiration = m_expiration_time == 0L ? 0 : System.currentTimeMillis() + m_expiration_time;
	}

	/** 
	* Creates new UamsPasswordCredential by setting expiration time depending on 
	* Date expiration.
	* 
	* @param password    the real password 
	* @param expiration  the expiration date to be set
	* 
	*/
	public UamsPasswordCredential(String password, Date expiration) {
		m_password = password;
		m_expiration = expiration.getTime();
	}

	/** 
	* Created new UamsPasswordCredential by setting expiration time depending on long expiration.
	*
	* @param password the real password 
	* @param expiration 
	* 
	*/
	public UamsPasswordCredential(String password, long expiration) {
		m_password = password;
		m_expiration = expiration;
	}

	/**
	 * The method compares the password of this credential with the password
	 * of the specified credential and checks the expiration of this credential.
	 *  
	 * @param cred - the 'new' credential to check this credential 
	 *               ('existing' one) against.
	 * 
	 * @return 0 - new equals existing,
	 *         1 - new equals existing but existing is expired, 
	 *         2 - new is different from existing.
	 */
	public int check(UamsCredential cred) {
		if (!(cred instanceof UamsPasswordCredential))
			return REJECTED;
		return m_password.equals(((UamsPasswordCredential) cred).m_password) ?
				isExpired() ? EXPIRED : CHECKED : REJECTED;
	}

	/**
	 * The method checks if current UamsPasswordCredential is expired.
	 * Finds if the credential expiration time is in the past. If it is - UamsPasswordCredential has expired.
	 * @return boolean - indicator of expiration
	 * 
	 */
	public boolean isExpired() {
		return m_expiration != 0L && m_expiration < System.currentTimeMillis();
	}

	/**
	 * The method checks if current UamsPasswordCredential is going to be expired.
	 * The  returns true if:   m_expiration >= current && m_expiration < current + m_expiring_time
	 * This formula is valid if you use getPasswordExpiringTime(). The value for this time comes
	 * from the property "policy.password.expiring.time" with default=14 days! 
	 * @return boolean - indicator of expiration
	 * 
	 */
	public boolean isExpiring(){
		long current = System.currentTimeMillis(); 
		return m_expiration != 0L && m_expiration >= current && 
				m_expiration < current + m_expiring_time;
	}
	/**
	 * The method retrieves the password contained in the UamsPasswordCredential.
	 * 
	 * 
	 * @return String  the String representation of password.
	 */  
	public String getPassword() {
		return m_password;
	}

	/**
	 * The method retrieves the expiration value of the UamsPasswordCredential.
	 * The expiration value is represented as System.getCurrentTimeInMillis.
	 * 
	 * 
	 * @return long  the long representation of expiration time.
	 */  
	public long getExpiration() {
		return m_expiration;
	}

	/**
	 * The method sets expiration to UamsPasswordCredential.
	 * The expiration value is represented as System.getCurrentTimeInMillis.
	 * 
	 *  
	 * @return void.
	 */  
	public void setExpiration(long expiration) {
		m_expiration = expiration;
	}

	/**
	 * An override of Object.clone().
	 * Creates and returns copy of this object.
	 * The precise meaning of "copy" may depend on the class of the object. 
	 * The general intent is that, for any oject x, then the expression:
	 * x.clone() != x will be "true". Also: x.clone().getCLass() == x.getClass()
	 * will be "true". By convention, the returned object should be obtained by:
	 * super.clone(). 
	 * 
	 * @return Object  the copy of this UamsPasswordCredential.
	 */  
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
                        String msg = UamsException.getNestedMessage(e);
			throw new InternalError(msg);
		}
	}

	/**
	 * The method doesn't relevant to this class.
	 *
	 * @return String distinguished name - null.
	 */  
	public String getDN() {
		return null;
	}
  
	/** 
	 * Compares password and expiration with another UamsPasswordCredential.
	 * 	 
	 * @param x - the UamsPasswordCredential to be compared to current
	 *            UamsPasswordCredential.
	 *          
	 * @return true - if equal.
	 */  
	public boolean equals(Object x) {
		try {
			UamsPasswordCredential cred = (UamsPasswordCredential) x;
			return m_password.equals(cred.m_password) && m_expiration == cred.m_expiration;
		} catch(Exception e) {
			return false;
		}
	}

	/** 
	 * An override of Object.hashCode().
	 * Returns a hash code value of the object. This method is supported for 
	 * the benefit of hashtables such as those provided by java.util.
	 * This method must bound by: 
	 * Given the same object, the hashCode must return the same int.
	 * Calling x.equals(y) must return the same ressult each time it executes, 
	 * provided neither x's nor y's hashCode() values changed.
	 * The opposite is not: mandatory thing : if the x.equals(y) returns "true",
	 * then x.hashCode() must be equal to y.hashCode(). On the other hand it 
	 * is not neccessery that if x.equals(y) returns "false", then 
	 * x.hashCode() and y.hashCode() must be different. However, you are 
	 * encouraged to make sure the above property for better hashtable 
	 * performance. 
	 * 
	 * @return int hashcode of password and expiration.
	 */  
	public int hashCode() {
		return (m_password != null ? m_password.hashCode() : 0) ^
				(int) m_expiration ^ (int) (m_expiration >> 16);
   }

	private void writeObject(ObjectOutputStream stream) throws IOException {
		byte[] dat = initData();
		short len = (short) dat.length;
		stream.writeShort(len);
		stream.write(dat);
	}

	private void readObject(ObjectInputStream stream) throws IOException {
		short len = stream.readShort();
		byte[] dat = new byte[len];
		stream.readFully(dat);
		init(dat);
	}

	public void writeExternal(UamsObjectOutput out) throws IOException {
		byte[] dat = initData();
		out.writeArray(dat, null);
	}

	public Object readExternal(UamsObjectInput in) throws IOException {
		byte[] dat = (byte[]) in.readArray();
		init(dat);
		return this;
	}

	/**
	 * Encodes the expiration as 8 big-endian bytes followed by the password
	 * chars, XORed with those expiration bytes.
	 */
        protected byte[] initData() {

		byte expB[] = new byte[8];
		for(int i = 0; i < 8; i++)
			expB[i] = (byte) (m_expiration >> 8 * (7 - i) & 0xffL);
		int pwdlen = m_password == null ? 0 : m_password.length();
		char pwdChars[] = new char[pwdlen];
		if (m_password != null)
			m_password.getChars(0, pwdlen, pwdChars, 0);
		int pwdBytesLen = pwdlen * 2;
		byte pwdBytes[] = new byte[pwdBytesLen];
		for(int i = 0; i < pwdlen; i++) {
			pwdBytes[i * 2] = (byte) (pwdChars[i] >> 8 & 255);
			pwdBytes[i * 2 + 1] = (byte) (pwdChars[i] & 255);
		}

		byte dat[] = new byte[pwdBytesLen + 8];
		System.arraycopy(expB, 0, dat, 0, 8);
		for(int j = 0; j < pwdBytesLen; j++)
			dat[j + 8] = (byte) (pwdBytes[j] ^ expB[j % 8]);

		return dat;
	}
	
	protected void init(byte[] dat) throws EOFException, IOException{
		int len = dat == null ? 0 : dat.length;
		if (dat != null && dat.length >= 8) {
			m_expiration = 0L;
			for(int i = 0; i < 8; i++)
				m_expiration = m_expiration << 8 | (long) (dat[i] & 255);

			int pwdBytesLen = len - 8;
			byte pwdBytes[] = new byte[pwdBytesLen];
			for(int j = 0; j < pwdBytesLen; j++)
				pwdBytes[j] = (byte) (dat[j + 8] ^ dat[j % 8]);

			int pwdCharsLen = pwdBytesLen / 2;
			char pwdChars[] = new char[pwdCharsLen];
			for(int charIndex = 0; charIndex < pwdCharsLen; charIndex++)
				pwdChars[charIndex] = (char) ((pwdBytes[charIndex * 2] & 255) << 8 |
						pwdBytes[charIndex * 2 + 1] & 255);

			m_password = new String(pwdChars);
		} else {
			throw new EOFException("invalid indata length: " + len);
		}
	}
  
	/**
	 * @return Expiring time in milliseconds.
	 */
	public static final long getPasswordExpiringTime(){
              return m_expiring_time;
	}
  
	/**
	 * @return Default password expiration time in milliseconds.
	 */
	public static final long getPasswordDefaultExpiration(){
              return m_expiration_time;
	}
  
	public static String readPromptPassword(String prompt) throws IOException{
		String password = "";
		System.out.println(prompt);
		BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(System.in));
		password = bufferedreader.readLine();
		return password;
	}
}

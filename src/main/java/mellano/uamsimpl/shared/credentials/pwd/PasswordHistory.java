package mellano.uamsimpl.shared.credentials.pwd;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsVerificationException;
import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.credentials.DigestCredential;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class maintains an ordered history of user password digests. 
 * A number of last passwords are maintained in a fixed size buffer; a new password
 * equal to any of them is rejected. The oldest password is dropped when the buffer is full.
 * A time based history (password digest to the time it was set) is maintained as well.
 * It also includes removePassword method that allows to drop out very recently set password. 
 */
public class PasswordHistory implements UamsSerializable, Serializable
{
	/**
	 * PasswordHistory: serialVersionUID
	 */
	static final long serialVersionUID = 668627620327814147L;
	
	// default history size
	public static final int DAFAULT_SIZE = 12;
	
	/**
	 * protected instance data
	 */
	protected Object[] m_data = null;
	protected int m_free = 0;
	
	/**
	 * constant strings for exception messages
	 */
	protected static final String PASSWORDHISTORY_pwd_already_exists =
		"PASSWORDHISTORY.pwd_already_exists";

	protected static final String PASSWORDHISTORYDAY_pwd_already_exists =
			"PASSWORDHISTORYDAY.pwd_already_exists";	
	/**
	 * Maps the encoded password digest to the UTC time (millis) it was set.
	 */
	protected Map<String, Long> m_passwordDateMap = null;

	/**
	 * A constructor with the default size of history buffer
	 */
	public PasswordHistory()
	{
		this(DAFAULT_SIZE);
	}
	/**
	 * A constructor with specified maximal size of history buffer
	 * @param int size, the maximal size of the password history buffer
	 */
	public PasswordHistory(int size)
	{
		m_data = new Object[size];
		for (int i = 0; i < size; i++)
			m_data[i] = null;
		m_passwordDateMap = new HashMap();
	}
	/**
	 * Method to get current size of history buffer
	 * @returns int size of password history buffer
	 */
	public int getSize()
	{
		return m_data.length;
	}
	/**
	 * Updating for new size, keeping information of last
	 * @param newSize
	 */
	public void updateSize(int newSize)
	{
		Object newData[] = new Object[newSize];
		int last = m_free-1;
		if (newSize <= last)
		{
			for (int i = newSize-1; i >=0 ; i--)
				newData[i] = m_data[last--];
			m_free = newSize;
		}
		else if (newSize > last)
			for (int i = 0; i < newSize; i++) {
				if ( i <= last )
					newData[i] = m_data[i];
				else
					newData[i] = null;
			}
		m_data = newData;
	}
	/**
	 * Add new password to history 
	 * @param pwd the plain password
	 * @param salt the salt used for the digest
	 * @throws UamsOperationException
	 */
	public void addPassword(UamsPasswordCredential pwd, int salt) throws UamsOperationException
	{
		addPassword(new DigestCredential(pwd, salt));
	}
	
	public void addPasswordToTimeHistoryMap(UamsPasswordCredential pwd, int salt) throws UamsOperationException 
	{
		DigestCredential digestCredential = new DigestCredential(pwd, salt);
		byte [] hashedPassword = digestCredential.getHashedPassword().clone();
		String encodePassword = NonRFCBase64.encode(hashedPassword);

		Calendar currentDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		m_passwordDateMap.put(encodePassword, currentDateTime.getTimeInMillis());
	}
	
	public void addPassword(DigestCredential digest) throws UamsOperationException
	{
		if (m_free < m_data.length)
			m_data[m_free++] = digest.getHashedPassword().clone();
		else 
		{
			m_free--;
			for (int i = 0; i < m_free; i++)
				m_data[i] = m_data[i+1];
			m_data[m_free] = digest.getHashedPassword().clone();
			m_free++;
		}
	}
	/**
	 * Checking a new password against the history before accepting it
	 * @param pwd
	 * @param salt
	 * @throws UamsVerificationException
	 * @throws UamsOperationException
	 */
	public void checkPassword(UamsPasswordCredential pwd, int salt)
		throws UamsVerificationException, UamsOperationException
	{
		checkPassword(new DigestCredential(pwd, salt));
	}
	/**
	 * Checking a new password before accepting it
	 * @param digest new pwd digest
	 * @throws UamsVerificationException when the password already exists in history
	 */
	public void checkPassword(DigestCredential digest) throws UamsVerificationException
	{
		byte[] hash = digest.getHashedPassword();
		boolean exist = false;
		for (int i = 0; i < m_free; i++)
			if (Arrays.equals(
				(byte[])m_data[i], hash))
				exist = true;
		if (exist)
			throw new UamsVerificationException(
				UamsLanguageResource.getString(PASSWORDHISTORY_pwd_already_exists, UamsLanguageResource.getLocale()));
	}
	
	/**
	 * Checking a new password against the passwords set in the last passwordHistoryDays days
	 * @param pwd
	 * @param salt
	 * @param passwordHistoryDays
	 * @throws UamsVerificationException
	 * @throws UamsOperationException
	 */
	public void checkPasswordforDateTimeHistory(UamsPasswordCredential pwd, int salt,int passwordHistoryDays)
		throws UamsVerificationException, UamsOperationException
	{
		
		DigestCredential digestCredential = new DigestCredential(pwd, salt);
		
		byte [] hashedPassword = digestCredential.getHashedPassword().clone();
		String encodePassword = NonRFCBase64.encode(hashedPassword);
		
		if (m_passwordDateMap == null) {
			m_passwordDateMap = new HashMap();
		}

		clearHistoryMapAsConfiguredDay(encodePassword,passwordHistoryDays);
		boolean wasUsed = m_passwordDateMap.containsKey(encodePassword);
		
		if (wasUsed){
			String msg = MessageFormat.format(UamsLanguageResource.getString(PASSWORDHISTORYDAY_pwd_already_exists, UamsLanguageResource.getLocale()), 
			  new Object[]{Integer.valueOf(passwordHistoryDays)}); 
			throw new UamsVerificationException(msg);
		}
	}
	
	private void clearHistoryMapAsConfiguredDay(String encodedPassword,int passwordHistoryDays){
		
		long millisDuration = passwordHistoryDays * 60 * 60 * 24 * 1000L;
		long currentDateTimeMillis = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

		Iterator<Map.Entry<String, Long>> iteratorHashMap = m_passwordDateMap.entrySet().iterator();
		
		while (iteratorHashMap.hasNext()) 
		{
			Map.Entry<String, Long> entry = iteratorHashMap.next();
			long diffMillis = currentDateTimeMillis - entry.getValue().longValue();
			
			if (diffMillis > millisDuration) 
			{
				iteratorHashMap.remove();
			}
		}
	}
	/**
	 * Get current password
	 * @return byte array of current password digest representation.
	 */
	public Object getCurrentPassword()
	{
		int currPwdIx = m_free - 1;
		if (currPwdIx < 0)
			currPwdIx = 0;
		return m_data[currPwdIx];
	}
	/**
	 * Remove the last password from the history. 
	 * @return byte array of the dropped password digest representation.
	 * @throws UamsOperationException On specific operation error.
	 */
	public Object removePassword() throws UamsOperationException
	{
		Object lastPass = null;
		m_free--;
		if (m_free < 0)
			m_free = 0;
		lastPass = m_data[m_free];
		m_data[m_free] = null;
		return lastPass;
	}
}

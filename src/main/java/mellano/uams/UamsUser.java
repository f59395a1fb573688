/*
 * Combines the user-related interfaces and adds a credential, a long bit set of status flags,
 * login dates and a bad-login counter.
 */
package mellano.uams;

import java.security.Principal;

/** A UAMS user account: roles, credentials, properties, status flags and login data. */
public interface UamsUser extends Principal, UamsObject, UamsRolePlayer, UamsPropertiesOwner, UamsExpirable, EffectiveDateOwner {
	public void setCredentials(UamsCredential cred);
	public UamsCredential getCredentials();
	public boolean checkCredentials(UamsCredential cred);
	/**
	 * Flags are long bit values that can be ORed together; for example,
	 * UamsUserInfo.ACCOUNT_DISABLED | ACCOUNT_LOCKED is 1 | 2 = 3.
	 */
	public void setFlags(long flags);
	public void clearFlags(long flags);
	public boolean getFlags(long flags);
	public boolean getUpdatedFlags(long flags);
	public long flagsToLong();
	public long getLoginDate(boolean success);
	public void setLoginDate(boolean success);
	public void setLoginDate(boolean success, long val);
	public int getBadLoginCount();
	public void setBadLoginCount(int count);
	/**
	 * Pairs with setEffectiveDate, which is inherited from EffectiveDateOwner.
	 */
	public long getEffectiveDate();
}

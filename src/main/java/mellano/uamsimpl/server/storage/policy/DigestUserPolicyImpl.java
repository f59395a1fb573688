package mellano.uamsimpl.server.storage.policy;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsObjectPolicy;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;

/**
 * Default policy that checks mainly the validity of the password
 * 
 * 
 * @see PolicyManagerImpl
 */

public class DigestUserPolicyImpl implements UamsObjectPolicy {

	/**
	 * Policy events handled (add and modify)
	 */
	public int getPolicyEvents() {
		return 6;
	}

	/** Validate the object */
	public UamsObject verify(Object session, UamsObject newObject, UamsObject oldObject, int event)
			throws UamsVerificationException, UamsOperationException {
		UamsUser user = (UamsUser) newObject; //may lead to class cast exception
		user.getCredentials(); //may lead to null pointer exception
		try {
			UamsPasswordCredential pwdCred = (UamsPasswordCredential) user.getCredentials(); //may lead to class cast exception
			if (pwdCred == null) {
				throw new UamsVerificationException("Credential is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new UamsVerificationException(UamsException.getNestedMessage(
					"Incompatible credential type (possible configuration problem): " + e.getMessage(), e));
		}
		checkPasswordPolicy(user);

		return user;
	}

	/** Check the password against the policy */
	protected void checkPasswordPolicy(UamsUser user) throws UamsVerificationException {
		UamsPasswordCredential pwdCred = (UamsPasswordCredential) user.getCredentials();
		String pwd = pwdCred.getPassword();
		if (pwd.length() < 4) {
			throw new UamsVerificationException("Password should contain at least 4 characters.");
		} //if
	}
	
}

// Stand-in for WebSphere's com.ibm.websphere.security.PasswordCheckFailedException (custom user registry API).
package com.ibm.websphere.security;

public class PasswordCheckFailedException extends WSSecurityException {
	public PasswordCheckFailedException(String msg) {
		super(msg);
	}
}

// Stand-in for WebSphere's com.ibm.websphere.security.WSSecurityException (base of the registry exceptions).
package com.ibm.websphere.security;

public class WSSecurityException extends Exception {
	public WSSecurityException() {
	}

	public WSSecurityException(String msg) {
		super(msg);
	}

	public WSSecurityException(String msg, Throwable cause) {
		super(msg, cause);
	}
}

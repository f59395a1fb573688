// Stand-in for WebSphere's com.ibm.websphere.security.NotImplementedException (custom user registry API).
package com.ibm.websphere.security;

public class NotImplementedException extends WSSecurityException {
	public NotImplementedException() {
	}

	public NotImplementedException(String msg) {
		super(msg);
	}
}

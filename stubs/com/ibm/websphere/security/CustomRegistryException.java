// Stand-in for WebSphere's com.ibm.websphere.security.CustomRegistryException (custom user registry API).
package com.ibm.websphere.security;

public class CustomRegistryException extends WSSecurityException {
	public CustomRegistryException(String msg) {
		super(msg);
	}

	public CustomRegistryException(String msg, Throwable cause) {
		super(msg, cause);
	}
}

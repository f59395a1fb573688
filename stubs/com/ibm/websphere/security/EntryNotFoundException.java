// Stand-in for WebSphere's com.ibm.websphere.security.EntryNotFoundException (custom user registry API).
package com.ibm.websphere.security;

public class EntryNotFoundException extends WSSecurityException {
	public EntryNotFoundException(String msg) {
		super(msg);
	}
}

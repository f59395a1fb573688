// Stand-in for WebSphere's com.ibm.websphere.security.CertificateMapFailedException (custom user registry API).
package com.ibm.websphere.security;

public class CertificateMapFailedException extends WSSecurityException {
	public CertificateMapFailedException(String msg) {
		super(msg);
	}
}

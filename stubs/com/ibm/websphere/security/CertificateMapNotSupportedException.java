// Stand-in for WebSphere's com.ibm.websphere.security.CertificateMapNotSupportedException (custom user registry API).
package com.ibm.websphere.security;

public class CertificateMapNotSupportedException extends WSSecurityException {
	public CertificateMapNotSupportedException(String msg) {
		super(msg);
	}

	public CertificateMapNotSupportedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}

// Stand-in for WebSphere's com.ibm.websphere.security.cred.WSCredential (the credential a registry may create).
package com.ibm.websphere.security.cred;

public interface WSCredential {
}

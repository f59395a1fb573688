// Stand-in for WebSphere's com.ibm.websphere.security.auth.WSSubject: runs an action as a Subject and
// gives the caller's Subject, here through the JDK's own JAAS access-control context.
package com.ibm.websphere.security.auth;

import com.ibm.websphere.security.WSSecurityException;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

public class WSSubject {
	public static Subject getCallerSubject() throws WSSecurityException {
		return Subject.getSubject(AccessController.getContext());
	}

	public static Object doAs(Subject subject, PrivilegedAction action) {
		return Subject.doAs(subject, action);
	}
}

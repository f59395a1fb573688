// Stand-in for WebLogic's weblogic.security.Security: runs an action as a Subject, here through the
// JDK's own JAAS Subject.doAs.
package weblogic.security;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

public class Security {
	public static Object runAs(Subject subject, PrivilegedAction action) {
		return Subject.doAs(subject, action);
	}
}

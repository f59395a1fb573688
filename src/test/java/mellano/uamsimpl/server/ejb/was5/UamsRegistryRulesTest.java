/*
 * Checks that the WebSphere custom registry refuses bad logins and dead tickets. It boots a test
 * home with the appserver modules, then expects PasswordCheckFailedException for each bad
 * user/password pair. A ticket issued to root and then logged out through the UamsLoginSP service
 * must make getUniqueGroupIds throw CustomRegistryException.
 */
package mellano.uamsimpl.server.ejb.was5;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginSP;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.UserRegistry;

/** Rules of the WebSphere registry: wrong passwords (users and the system user) and tickets no longer valid are refused. */
public class UamsRegistryRulesTest {
	@Test
	public void wrongPasswordsAndDeadTicketsAreRefused() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/appserver/uams.modules");
		UserRegistry r = new UamsRegistry();
		r.initialize(new Properties());
		// Covers a wrong user password, the system user given another account's password, and an
		// unknown user; reaching fail names the user that was wrongly accepted.
		for (String[] up : new String[][] {{"root", "bad"}, {"system", "root"}, {"nobody", "x"}}) {
			try {
				r.checkPassword(up[0], up[1]);
				fail(up[0]);
			} catch (PasswordCheckFailedException e) {
			}
		}
		String ticket = r.checkPassword("root", "root");
		((UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP")).logout(ticket);
		// The logout has to come first, so that the registry is asked about a ticket that worked
		// moments ago and has now ended.
		try {
			r.getUniqueGroupIds(ticket);
			fail();
		} catch (CustomRegistryException e) {
		}
	}
}

/*
 * Tests interactive login in two ways: UamsLogin reads its answers from standard input, and two
 * added modules take theirs from fixed settings. boot registers the quiet modules, replaces
 * System.in with scripted answers, and requests UamsLogin once before any test runs.
 */
package mellano.uamsimpl.client.login.interactive;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Interactive login with the console prompt of conf/ (UamsLogin) and with quiet collectors. */
public class InteractiveLoginTest {

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// Pairs of module name and password: quiet.ok gets the right password root and quiet.bad a
		// wrong one, which is why the loop steps by two.
		String[] q = { "quiet.ok", "root", "quiet.bad", "wrong" };
		// Each pair adds a collector named after it plus .col, and a login module bound under the
		// pair's name that uses that collector and login.sp.
		for (int i = 0; i < q.length; i += 2)
			UamsTestHome.append(new File(home, "uams.modules"),
				q[i] + ".col.mcid=" + q[i] + ".col", q[i] + ".col.class=mellano.uamsimpl.client.login.interactive.QuietDataCollectorModule",
				q[i] + ".col.property.user=root", q[i] + ".col.property.password=" + q[i + 1],
				q[i] + ".mcid=" + q[i], q[i] + ".class=mellano.uamsimpl.client.login.interactive.InteractiveLoginModule",
				q[i] + ".access=public", q[i] + ".bindname.0=" + q[i], q[i] + ".dependency.0=" + q[i] + ".col", q[i] + ".dependency.1=login.sp",
				q[i] + ".property.login.datacollector.interactive.service=" + q[i] + ".col", q[i] + ".property.loginsp.service=login.sp");
		// the console answers: user name, password, empty target
		System.setIn(new ByteArrayInputStream("root\nroot\n\n".getBytes()));
		// Requested only after System.setIn, so the scripted answers are already in place when the
		// service is first created.
		UamsSystem.getService(null, "UamsLogin");
	}

	@Test
	public void promptLoginWithTypedAnswers() throws Exception {
		InteractiveLoginService s = (InteractiveLoginService) UamsSystem.getService(null, "UamsLogin");
		// The answers come from the scripted standard input set up in boot.
		UamsLoginContext ctx = s.login();
		assertEquals(1, ctx.getStatus());
		assertTrue(s.isValidTicket(ctx.getTicket()));
		assertTrue(s.logout(ctx.getTicket()));
	}

	@Test
	public void quietLoginFromSettings() throws Exception {
		assertEquals(1, ((InteractiveLoginService) UamsSystem.getService(null, "quiet.ok")).login().getStatus());
		// The collector's wrong password makes the login return status 4.
		assertEquals(4, ((InteractiveLoginService) UamsSystem.getService(null, "quiet.bad")).login().getStatus());
	}
}

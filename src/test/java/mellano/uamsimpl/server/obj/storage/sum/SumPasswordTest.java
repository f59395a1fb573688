/*
 * Drives SUM password changes against the in-process SUM application that JoltLoginTest boots,
 * first directly through two password services and then through expired-password logins on
 * UamsLoginSP. All tests share that one application and its user table, so a changed password
 * stays changed for later tests. Each test works on its own user (alice, carol, root), so the
 * order in which they run does not matter.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.server.login.step.sum.JoltLoginTest;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.login.sum.SumCngPwdReason;

import org.junit.BeforeClass;
import org.junit.Test;

/** SUM password change through JoltChangePwdModule, SumChangePwdModule and the Jolt auth step. */
public class SumPasswordTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Boots the system once for the class; the tests then read JoltLoginTest.app directly to
		// inspect stored users and sessions.
		JoltLoginTest.start();
	}

	@Test
	public void passwordServicesChangeTheSumPassword() throws Exception {
		String[] services = {"UamsSumPasswordService", "UamsSumPoolPasswordService"};
		for (int i = 0; i < services.length; i++) {
			// Both services are looked up by bind name and driven the same way, so each one must
			// reject a bad old password and store the new one.
			UamsPasswordCredentialService ps = (UamsPasswordCredentialService)UamsSystem.getService(null, services[i]);
			try {
				// A wrong old password must raise UamsVerificationException; fail() catches a
				// service that silently accepts it.
				ps.changePassword(null, "alice", "wrong", "new-pw" + i);
				fail();
			} catch (UamsVerificationException e) {
			}
			// The old passwords chain: the first pass changes alice-pw to new-pw0, so the second
			// service must be given new-pw0 to reach new-pw1. Reordering the services array breaks
			// this.
			ps.changePassword(null, "alice", i == 0 ? "alice-pw" : "new-pw0", "new-pw" + i);
			// Checks the record in the SUM application's user table, not just that the call
			// returned.
			assertEquals("new-pw" + i, ((tuxedo.sum.SumApplication.User)JoltLoginTest.app.users.get("alice")).password);
		}
		// A fresh login with new-pw1 gives status 1, showing that the last change is the password
		// that now authenticates.
		assertEquals(1, JoltLoginTest.login("UamsLoginSP", null, "alice", "new-pw1", 0L, JoltLoginTest.env("PROD"), "h").getLoginCtx().getStatus());
	}

	@Test
	public void expiredPasswordIsChangedDuringLogin() throws Exception {
		// carol's first login stops at status 2 and carries CredExpiredRespAdditionalData instead
		// of completing.
		UamsLoginSPResponse r = JoltLoginTest.login("UamsLoginSP", null, "carol", "carol-pw", 0L, JoltLoginTest.env("PROD"), "h");
		assertEquals(2, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof CredExpiredRespAdditionalData);
		Hashtable in = JoltLoginTest.env("PROD");
		// The continued call offers the current password as the new credential; the response then
		// carries SumCngPwdReason rather than a completed login.
		in.put("new_credential", new UamsPasswordCredential("carol-pw"));
		r = JoltLoginTest.login("UamsLoginSP", null, "carol", "carol-pw", 1L, in, "h");
		assertTrue(r.getInteractionData() instanceof SumCngPwdReason);
		in.put("new_credential", new UamsPasswordCredential("carol-new"));
		// With a different new credential the same continued call reaches status 1, and the next
		// line proves carol-new now logs in from scratch.
		assertEquals(1, JoltLoginTest.login("UamsLoginSP", null, "carol", "carol-pw", 1L, in, "h").getLoginCtx().getStatus());
		assertEquals(1, JoltLoginTest.login("UamsLoginSP", null, "carol", "carol-new", 0L, JoltLoginTest.env("PROD"), "h").getLoginCtx().getStatus());
	}

	/** The console's way: the new password comes in the continued login, which resumes at the Jolt auth step. */
	@Test
	public void expiredPasswordIsChangedInTheContinuedLogin() throws Exception {
		((tuxedo.sum.SumApplication.User)JoltLoginTest.app.users.get("root")).flags = "X";
		// Setting root's flags to "X" makes root's login stop at status 2. "abc" is refused, so
		// the next pass still starts from the password "root"; "root-new1" is then accepted.
		String[] tries = {"abc", "root-new1"};
		for (int i = 0; i < tries.length; i++) {
			UamsLoginSPResponse r = JoltLoginTest.login("UamsLoginSP", null, "root", "root", 0L, JoltLoginTest.env("PROD"), "h");
			assertEquals(2, r.getLoginCtx().getStatus());
			Hashtable in = JoltLoginTest.env("PROD");
			in.put("new_credential", new UamsPasswordCredential(tries[i]));
			// Unlike the carol test, the context from the first response is passed back, so the
			// login resumes from it.
			r = JoltLoginTest.login("UamsLoginSP", r.getLoginCtx(), "root", "root", 1L, in, "h");
			// The message argument shows the interaction data if the status differs: 4 is expected
			// for "abc" and 1 for "root-new1".
			assertEquals(String.valueOf(r.getInteractionData()), i == 0 ? 4 : 1, r.getLoginCtx().getStatus());
			if (i == 0)
				assertTrue(((SumCngPwdReason)r.getInteractionData()).getMessage().endsWith("Password too short"));
		}
		// A fresh login proves root-new1 is stored and the refused "abc" was never applied.
		assertEquals(1, JoltLoginTest.login("UamsLoginSP", null, "root", "root-new1", 0L, JoltLoginTest.env("PROD"), "h").getLoginCtx().getStatus());
	}
}

/*
 * Tests session-name tickets from UamsLoginSP logins, checked by the UamsTicketHelper service and
 * by a RefreshTicketHelperModule bound as TestRefreshTicketHelper over the same helper and session
 * storage. Boot sets the session idle timeout to 2, and the sleeps in the idle test are sized
 * against that value. A ticket validates and yields its principal, cannot be unwrapped, and stops
 * validating once left idle unless resetIdleTime refreshes it.
 */
package mellano.uamsimpl.server.authentication.login;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.UamsLoginSP;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session-name tickets (TicketHelperModule as UamsTicketHelper, RefreshTicketHelperModule over it). */
public class SessionTicketsTest {
	static File home;
	static UamsLoginSP sp;
	static UamsTicketHelper helper, refresh;

	@BeforeClass
	public static void boot() throws Exception {
		home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		UamsTestHome.append(new File(home, "uams.modules"), "sess.factory.property.session.idle.timeout=2",
			"test.refresh.mcid=test.refresh", "test.refresh.class=mellano.uamsimpl.server.authentication.login.RefreshTicketHelperModule",
			"test.refresh.access=public", "test.refresh.bindname.0=TestRefreshTicketHelper",
			"test.refresh.dependency.0=login.ticket.helper", "test.refresh.dependency.1=sess.storage",
			"test.refresh.property.ticket.helper=login.ticket.helper", "test.refresh.property.sess.storage=sess.storage");
		sp = (UamsLoginSP)UamsSystem.getService(null, "UamsLoginSP");
		helper = (UamsTicketHelper)UamsSystem.getService(null, "UamsTicketHelper");
		refresh = (UamsTicketHelper)UamsSystem.getService(null, "TestRefreshTicketHelper");
	}

	/**
	 * Logs root in with flag 0 and an empty Hashtable and returns the ticket from the login
	 * context.
	 */
	static String login() {
		return sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getTicket();
	}

	@Test
	public void sessionTicketChecks() throws Exception {
		String t = login();
		assertTrue(helper.isTicket(null, t));
		assertFalse(helper.isTicket(null, "plain"));
		assertTrue(helper.isValid(null, t));
		assertEquals("root", helper.getPrincipalName(null, t));
		try {
			// Unwrapping a session-name ticket throws UamsNotImplementedException.
			helper.unwrap(null, t);
			fail();
		} catch (UamsNotImplementedException e) {
		}
		assertTrue(refresh.isValid(null, t));
	}

	@Test
	public void idleTicketIsRefusedUnlessRefreshed() throws Exception {
		String t = login();
		Thread.sleep(1300);
		// Worked timing: the reset comes at about 1.3 s, so the check at about 2.6 s is only about
		// 1.3 s after it and passes, while 2.5 s more of idling makes the next check fail.
		refresh.resetIdleTime(null, t);
		Thread.sleep(1300);
		assertTrue(helper.isValid(null, t));
		Thread.sleep(2500);
		assertFalse(helper.isValid(null, t));
		// The expected log entry runs the user name straight into the ticket, with no separator
		// between them.
		String log = UamsTestHome.read(new File(UamsTestHome.root(home), "uams_text0.log"));
		// the refusal is reported as a ticket event (user, ticket) in the UamsLog text log
		assertTrue(log, log.contains("|UAMS_TICKET_SERVICE|UAMS\n |AUDIT_HIGH| root" + t));
	}
}

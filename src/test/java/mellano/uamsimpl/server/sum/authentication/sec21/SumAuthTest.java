/*
 * Starts the Jolt login fixture once for the class, then authenticates a SUM user with a password
 * in the PROD environment. The returned ticket is checked through the ticket helper for its
 * principal, environment and validity. Its unwrapped bytes are round-tripped through wrap and
 * unwrap. A wrong password and a login by ticket are then checked for their statuses.
 */
package mellano.uamsimpl.server.sum.authentication.sec21;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.server.login.step.sum.JoltLoginTest;
import mellano.uamsimpl.server.sum.storage.ticket.SumTicketHelperImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/** sec21 SUM authentication (UamsSumAuthentication) and SUM tickets (UamsSumTicketHelper) of conf/sum. */
public class SumAuthTest {
	@BeforeClass
	public static void boot() throws Exception {
		JoltLoginTest.start();
	}

	@Test
	public void sumUserIsAuthenticatedAndTicketWrapsAndUnwraps() throws Exception {
		UamsAuthenticationService auth = (UamsAuthenticationService)UamsSystem.getService(null, "UamsSumAuthentication");
		// The input table carries the environment, which later comes back out of the ticket.
		Hashtable in = new Hashtable();
		in.put("environment", "PROD");
		UamsAuthenticationContext c = auth.authenticate(null, "alice", new UamsPasswordCredential("alice-pw"), null, 0L, 0L, in);
		// Status 1 is the success case here, and the context's out data is shown as the message
		// when it is not.
		assertEquals(String.valueOf(c.getOutData()), 1, c.getStatus());
		UamsTicketHelper th = (UamsTicketHelper)UamsSystem.getService(null, "UamsSumTicketHelper");
		assertTrue(th.isTicket(null, c.getTicket()));
		assertTrue(th.isValid(null, c.getTicket()));
		assertEquals("alice", th.getPrincipalName(null, c.getTicket()));
		// The environment is read through the concrete helper's singleton, because the service
		// interface is used only for the generic checks.
		assertEquals("PROD", SumTicketHelperImpl.getInstance().getEnvironment(null, c.getTicket()));
		byte[] info = th.unwrap(null, c.getTicket());
		// Wrapping the unwrapped bytes and unwrapping again must give the same bytes back.
		assertArrayEquals(info, th.unwrap(null, th.wrap(null, info)));
		// A wrong password gives status 4 rather than an exception.
		assertEquals(4, auth.authenticate(null, "alice", new UamsPasswordCredential("bad"), null, 0L, 0L, in).getStatus());
		// The ticket itself, given in place of the user name with no credential, authenticates
		// again with status 1.
		assertEquals(1, auth.authenticate(null, c.getTicket(), null, null, 8L, 0L, null).getStatus());
	}
}

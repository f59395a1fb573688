/*
 * Prepares ACM with quiet-collector properties for user ann in LE_Prod. It seeds ann with the role
 * LE_Prod&PB:APP1:Clerk and MultiSession=true, then logs in through the direct wrapper, the
 * ext-ticket service and the interactive service. Status 1 marks an accepted login.
 */
package mellano.uamsx.acm.client.login;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uamsx.acm.client.login.direct.DirectLoginServiceWraper;
import mellano.uamsx.acm.server.storage.AcmSetup;

import org.junit.BeforeClass;
import org.junit.Test;

/** ACM client login (conf/acm): the direct wrapper with environment and appId, the ext-ticket login, the quiet collector. */
public class ACMClientLoginTest {
	@BeforeClass
	public static void boot() throws Exception {
		AcmSetup.prepare("acm.quiet.collector.property.user=ann", "acm.quiet.collector.property.password=ann-pw",
			"acm.quiet.collector.property.environment=LE_Prod");
		AcmSetup.seed("MultiSession=true", "ann", "LE_Prod&PB:APP1:Clerk");
	}

	@Test
	public void directWrapperWithEnvironmentAndApplication() throws Exception {
		DirectLoginServiceWraper w = (DirectLoginServiceWraper) UamsSystem.getService(null, "ACMDirectLogin");
		UamsLoginContext c = w.login("ann", "ann-pw", "LE_Prod", "APP1");
		assertEquals(1, c.getStatus());
		// The environment LE_Prod shows up in the profile as Env "Prod".
		assertEquals("Prod", c.getProfile().get("Env"));
		assertTrue(w.isValidTicket(c.getTicket()));
		// LE_None is not one of ann's environments, so this login gets status 4.
		assertEquals(4, w.login("ann", "ann-pw", "LE_None", "APP1").getStatus());
	}

	@Test
	public void extTicketCarriesTheApplication() throws Exception {
		DirectLoginService d = (DirectLoginService) UamsSystem.getService(null, "ACMExtTicketDirectLogin");
		Hashtable in = new Hashtable();
		in.put("appId", "APP1");
		in.put("environment", "LE_Prod");
		// Application and environment travel in the Hashtable rather than as arguments; the
		// returned ticket begins with "EXT".
		UamsLoginContext c = d.login(null, "ann", new UamsPasswordCredential("ann-pw"), null, 0L, "c", "a", in);
		assertEquals(1, c.getStatus());
		assertTrue(c.getTicket(), c.getTicket().startsWith("EXT"));
	}

	@Test
	public void quietCollectorChoosesTheConfiguredEnvironment() throws Exception {
		// The no-argument login takes user, password and environment from the collector properties
		// set in boot.
		UamsLoginContext c = ((InteractiveLoginService) UamsSystem.getService(null, "ACMLogin")).login();
		assertEquals(1, c.getStatus());
		assertEquals("APP1", c.getProfile().get("appId"));
	}

	@Test
	public void refusedEnvironmentChoiceClosesTheFirstRequestsSession() throws Exception {
		// Counts ann's sessions before and after a login in which the system property
		// "environment" picks LE_None. That choice ends with status 3, and the equal count shows
		// the session opened by the first request was closed. The property is cleared in finally
		// so later logins do not see it.
		int before = AcmSetup.sessions("ann");
		System.setProperty("environment", "LE_None");
		try {
			assertEquals(3, ((InteractiveLoginService) UamsSystem.getService(null, "ACMLogin")).login().getStatus());
		} finally {
			System.clearProperty("environment");
		}
		assertEquals(before, AcmSetup.sessions("ann"));
	}
}

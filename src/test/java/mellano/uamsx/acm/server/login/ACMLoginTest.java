/*
 * Drives the login provider bound as UamsLoginSP through a two-step ACM login for user ann, who is
 * seeded with one role in the logical environment LE_Prod. The first request carries only the
 * application id and answers with the environments she may choose. A second request reuses the
 * returned login context, names an environment, finishes the login and fills the profile. All
 * tests share one provider and one seeded database set up once in boot, so sessions opened by one
 * test can still be open when the next runs.
 */
package mellano.uamsx.acm.server.login;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsx.acm.server.storage.AcmSetup;
import mellano.uamsx.acm.shared.login.EnvironmentsAdditionalData;
import mellano.uamsx.acm.shared.login.InvalidLogicalEnvReason;

import org.junit.BeforeClass;
import org.junit.Test;

/** ACMLoginSPModule (conf/acm, bound UamsLoginSP): continue with the logical environments, complete on the choice. */
public class ACMLoginTest {
	/**
	 * Looked up once in boot and shared by every test.
	 */
	static UamsLoginSP sp;

	@BeforeClass
	public static void boot() throws Exception {
		// The tables and the configuration home are rebuilt first; seed then stores its objects
		// through the data manager of that home.
		AcmSetup.prepare();
		// MultiSession=false is what makes the last assertion of the first test refuse a second
		// session in LE_Prod.
		AcmSetup.seed("TimeRestricted=false,MultiSession=false", "ann", "LE_Prod&PB:APP1:Clerk");
		sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
	}

	/**
	 * Sends ann with password ann-pw for application APP1. A null ctx starts a new login, and a
	 * context from an earlier response continues that login. A null env leaves the
	 * selected-environment key unset.
	 */
	static UamsLoginSPResponse login(UamsLoginContext ctx, String env) {
		Hashtable in = new Hashtable();
		in.put("appId", "APP1");
		if (env != null)
			in.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY, env);
		return sp.login(ctx, new LoginInputData("ann", new UamsPasswordCredential("ann-pw"), null, 0L, "c", "a", in));
	}

	@Test
	public void continueWithEnvironmentsThenCompleteOnChoice() throws Exception {
		UamsLoginSPResponse r = login(null, null);
		// The first step answers with status 2 and the one environment ann holds a role in.
		assertEquals(2, r.getLoginCtx().getStatus());
		assertEquals("[LE_Prod]", java.util.Arrays.asList(((EnvironmentsAdditionalData) r.getInteractionData()).getEnvironments()).toString());
		String ticket = r.getLoginCtx().getTicket();
		// The ticket already exists after the first step but only validates once the environment
		// is chosen.
		assertFalse(sp.isValidTicket(ticket));
		// Passing the first response's context continues the same login, so the same ticket turns
		// valid.
		UamsLoginContext c = login(r.getLoginCtx(), "LE_Prod").getLoginCtx();
		assertEquals(1, c.getStatus());
		assertTrue(sp.isValidTicket(ticket));
		Hashtable p = c.getProfile();
		// The stored role LE_Prod&PB:APP1:Clerk appears here without its LE_Prod& part.
		assertEquals("[PB:APP1:Clerk]", java.util.Arrays.asList((Object[]) p.get("userRoles")).toString());
		// the ACM profile handlers
		assertEquals("[db1]", ((Hashtable) p.get("ENV_ITEMS")).keySet().toString());
		assertEquals("[LE_Prod]", ((Hashtable) p.get("LE_LIST")).keySet().toString());
		// Env and BE come from the fields of LE_Prod: environment Prod and business entity Sales.
		assertEquals("Prod", p.get("Env"));
		assertEquals("Sales", p.get("BE"));
		assertEquals("APP1", p.get("appId"));
		// The seed stored maxAmount as the single string "100", but it reads back as the first
		// element of an array.
		assertEquals("100", ((Object[]) ((Hashtable) p.get("SECURITY_ITEMS")).get("maxAmount"))[0]);
		// one session per environment: a second session in LE_Prod is rejected
		assertEquals(4, login(null, "LE_Prod").getLoginCtx().getStatus());
	}

	@Test
	public void unknownLogicalEnvironmentIsRejected() throws Exception {
		UamsLoginSPResponse r = login(null, null);
		String ticket = r.getLoginCtx().getTicket();
		// Continues the login with an environment ann has no role in.
		r = login(r.getLoginCtx(), "LE_None");
		assertEquals(4, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof InvalidLogicalEnvReason);
		// the refused login's session is closed
		try {
			// getSession must throw UamsNotFoundException; reaching fail means the session
			// outlived the refusal.
			mellano.uams.sessionctrl.UamsSessionCtrl.getSessionCtrlService().getSession(null, ticket);
			fail();
		} catch (mellano.uams.UamsNotFoundException e) {
		}
		// the ACM log event (LOGIC_ENV_SET_FAILURE: user, environment, ticket) reaches the text log
		String log = mellano.uamstest.UamsTestHome.read(new java.io.File(System.getProperty("mellano.security.root"), "uams_text0.log"));
		// The failure message prints the whole log.
		assertTrue(log, log.contains("|ann\n |TRACE| LE_None"));
	}

	@Test
	public void refusedFirstRequestWithTheEnvironmentLeavesNoSession() throws Exception {
		// Other tests may have left sessions open, so the count is taken relative to its value
		// before the call.
		int before = AcmSetup.sessions("ann");
		assertEquals(4, login(null, "LE_None").getLoginCtx().getStatus());
		assertEquals(before, AcmSetup.sessions("ann"));
	}

	@Test
	public void acmStepsVerifyTheChosenLogicalEnvironment() throws Exception {
		// This provider gets the environment in its very first request and no appId. It refuses
		// LE_None with 4 and completes LE_Prod with 1, and its profile reports BE as "$", not the
		// Sales of the UamsLoginSP path.
		UamsLoginSP step = (UamsLoginSP) UamsSystem.getService(null, "ACMStepLoginSP");
		Hashtable in = new Hashtable();
		in.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY, "LE_None");
		assertEquals(4, step.login(null, new LoginInputData("ann", new UamsPasswordCredential("ann-pw"), null, 0L, "c", "a", in)).getLoginCtx().getStatus());
		in.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY, "LE_Prod");
		UamsLoginContext c = step.login(null, new LoginInputData("ann", new UamsPasswordCredential("ann-pw"), null, 0L, "c", "a", in)).getLoginCtx();
		assertEquals(1, c.getStatus());
		assertEquals("$", c.getProfile().get("BE"));
	}
}

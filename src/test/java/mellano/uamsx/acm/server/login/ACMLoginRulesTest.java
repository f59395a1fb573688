/*
 * Builds a second ACM login SP without the constraints line, seeds ann with TimeRestricted=true
 * and adds nora with no role. The tests call the SPs directly with LoginInputData. A rejection
 * comes back as status 4, with interaction data naming the reason, while the plain SP accepts
 * ann's same request with status 1.
 */
package mellano.uamsx.acm.server.login;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsx.acm.server.storage.AcmSetup;
import mellano.uamsx.acm.shared.login.ACMConstraintReason;
import mellano.uamsx.acm.shared.login.EnvironmentsAdditionalData;
import mellano.uamsx.acm.shared.login.NoEnvironmentsAvailableReason;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the ACM login: a time-restricted environment needs working hours; a user without logical environments is rejected. */
public class ACMLoginRulesTest {
	static UamsLoginSP sp;

	@BeforeClass
	public static void boot() throws Exception {
		// a second ACM login SP, bound ACMPlainLoginSP, without the optional constraints service
		String plain = "";
		// Each "acm.login.sp." line not mentioning constraints is copied with its key prefix
		// renamed, for example "acm.login.sp.class" to "acm.login.sp2.class", and its
		// "=UamsLoginSP" binding changed to "=ACMPlainLoginSP". The \b keeps the rename to the
		// exact key prefix.
		for (String l : mellano.uamstest.UamsTestHome.read(new java.io.File("conf/acm/uams.modules")).split("\n"))
			if (l.startsWith("acm.login.sp.") && !l.contains("constraints"))
				plain += l.replaceAll("acm\\.login\\.sp\\b", "acm.login.sp2").replace("=UamsLoginSP", "=ACMPlainLoginSP") + "\n";
		AcmSetup.prepare(plain);
		AcmSetup.seed("TimeRestricted=true", "ann", "LE_Prod&PB:APP1:Clerk");
		// nora gets no role, so she has no logical environment.
		AcmSetup.addUser("nora");
		sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
	}

	/**
	 * The password is always user + "-pw". The environment key is put only when env is non-null,
	 * so nora's request selects none.
	 */
	static UamsLoginSPResponse login(String user, String env) {
		Hashtable in = new Hashtable();
		if (env != null)
			in.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY, env);
		return sp.login(null, new LoginInputData(user, new UamsPasswordCredential(user + "-pw"), null, 0L, "c", "a", in));
	}

	@Test
	public void timeRestrictedEnvironmentWithoutWorkingHoursIsRejected() throws Exception {
		// ann's LE_Prod role is time-restricted by the seed, and the login is refused with
		// ACMConstraintReason.
		UamsLoginSPResponse r = login("ann", "LE_Prod");
		assertEquals(4, r.getLoginCtx().getStatus());
		assertTrue(String.valueOf(r.getInteractionData()), r.getInteractionData() instanceof ACMConstraintReason);
	}

	@Test
	public void userWithoutLogicalEnvironmentsIsRejected() throws Exception {
		UamsLoginSPResponse r = login("nora", null);
		assertEquals(4, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof NoEnvironmentsAvailableReason);
	}

	@Test
	public void loginWithoutConstraintsServiceCompletes() throws Exception {
		Hashtable in = new Hashtable();
		in.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY, "LE_Prod");
		UamsLoginSP plain = (UamsLoginSP) UamsSystem.getService(null, "ACMPlainLoginSP");
		// The same request that the default SP refuses is accepted by the SP built without the
		// constraints service.
		assertEquals(1, plain.login(null, new LoginInputData("ann", new UamsPasswordCredential("ann-pw"), null, 0L, "c", "a", in)).getLoginCtx().getStatus());
	}
}

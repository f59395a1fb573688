/*
 * Registers three RecordingStepModule instances, rec.a to rec.c, after the shipped InitStepModule,
 * and adds a ticket helper. A StepLoginSpModule bound as RecStepLoginSP runs them with login steps
 * rec.init,rec.a,rec.b,rec.c and logout steps rec.c,rec.a. Each test drives that SP and compares
 * the static CALLS list with the sequence the runner must produce. The checks cover ordered logins
 * then ordered commits, reverse rollback from the failing step, resumption at the stopped step,
 * and logout of only the listed steps. A step's status is injected through an indata key
 * "status.<module>" built by data().
 */
package mellano.uamsimpl.server.login.step;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamstest.UamsTestHome;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the step runner (StepLoginSpModule): order, commit, reverse rollback, resume after 'continue'. */
public class StepLoginRulesTest {
	/**
	 * Looked up once in boot() and shared by every test.
	 */
	static UamsLoginSP sp;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// Set before the first getService so UamsSystem boots from the scratch home.
		System.setProperty("mellano.system.home", home.getPath());
		String[] b = new String[] {"rec.a", "rec.b", "rec.c"};
		// The recording steps need only mcid and class: their behaviour comes from indata, not
		// module properties.
		for (int i = 0; i < b.length; i++)
			UamsTestHome.append(new File(home, "uams.modules"), b[i] + ".mcid=" + b[i],
				b[i] + ".class=" + RecordingStepModule.class.getName());
		// rec.init is an InitStepModule, not a recording step, so it never appears in CALLS even
		// though it runs first.
		UamsTestHome.append(new File(home, "uams.modules"),
			"rec.init.mcid=rec.init", "rec.init.class=mellano.uamsimpl.server.login.step.init.InitStepModule",
			"rec.tkt.mcid=rec.tkt", "rec.tkt.class=mellano.uamsimpl.server.authentication.templates.TicketHelperModule",
			"rec.tkt.property.ticket.helper.class=mellano.uamsimpl.server.authentication.cred.CredTicketHelperImpl",
			"rec.sp.mcid=rec.sp", "rec.sp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule", "rec.sp.access=public",
			"rec.sp.bindname.0=RecStepLoginSP", "rec.sp.property.login.steps=rec.init,rec.a,rec.b,rec.c",
			"rec.sp.property.logout.steps=rec.c,rec.a", "rec.sp.property.ticket.helper=rec.tkt",
			"rec.sp.dependency.0=rec.init", "rec.sp.dependency.1=rec.a", "rec.sp.dependency.2=rec.b", "rec.sp.dependency.3=rec.c", "rec.sp.dependency.4=rec.tkt");
		sp = (UamsLoginSP)UamsSystem.getService(null, "RecStepLoginSP");
	}

	@Before
	public void clear() {
		// CALLS is static, so without this each test would also see the calls of earlier tests.
		RecordingStepModule.CALLS.clear();
	}

	/**
	 * Takes alternating key and value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key. For example, data("status.rec.b", "4") makes
	 * rec.b return status 4.
	 */
	static LoginInputData data(String... kv) {
		Hashtable in = new Hashtable();
		for (int i = 0; i < kv.length; i += 2)
			in.put(kv[i], kv[i + 1]);
		return new LoginInputData("joe", new UamsPasswordCredential("pw"), null, 0L, "client", "access", in);
	}

	@Test
	public void successCommitsAllInOrder() {
		// With no status keys each step returns 1. All logins come before any commit, and commits
		// follow the login order.
		assertEquals(1, sp.login(null, data()).getLoginCtx().getStatus());
		assertEquals(Arrays.asList("login rec.a", "login rec.b", "login rec.c", "commit rec.a", "commit rec.b", "commit rec.c"),
			RecordingStepModule.CALLS);
	}

	@Test
	public void failureRollsBackInReverseFromFailedStep() {
		// rec.b returns 4, so rec.c never runs. Rollback starts with the failed rec.b itself and
		// then goes back to rec.a.
		assertEquals(4, sp.login(null, data("status.rec.b", "4")).getLoginCtx().getStatus());
		assertEquals(Arrays.asList("login rec.a", "login rec.b", "rollback rec.b", "rollback rec.a"), RecordingStepModule.CALLS);
	}

	@Test
	public void continueResumesAtTheStoppedStep() {
		// Status 2 from rec.b stops the chain with neither commit nor rollback.
		UamsLoginSPResponse r = sp.login(null, data("status.rec.b", "2"));
		assertEquals(2, r.getLoginCtx().getStatus());
		assertEquals(Arrays.asList("login rec.a", "login rec.b"), RecordingStepModule.CALLS);
		RecordingStepModule.CALLS.clear();
		// Passing the earlier context back resumes at rec.b, which now finds no key and returns 1.
		// rec.a is not run again but is still committed.
		assertEquals(1, sp.login(r.getLoginCtx(), data()).getLoginCtx().getStatus());
		assertEquals(Arrays.asList("login rec.b", "login rec.c", "commit rec.a", "commit rec.b", "commit rec.c"),
			RecordingStepModule.CALLS);
	}

	@Test
	public void logoutRunsLogoutSteps() {
		// The ticket value is arbitrary: only the configured logout steps run, in their listed
		// order, and rec.b is skipped.
		assertTrue(sp.logout("t"));
		assertEquals(Arrays.asList("logout rec.c", "logout rec.a"), RecordingStepModule.CALLS);
	}

	/** Test step: records its calls; returns the status found in indata under "status.&lt;module&gt;" (default 1). */
	public static class RecordingStepModule extends AbstractStepModule {
		/**
		 * One list shared by all three recording instances, so it captures the order across
		 * modules.
		 */
		public static final List<String> CALLS = new ArrayList<String>();

		protected UamsService createService() {
			return new AbstractStep() {
				public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
					CALLS.add("login " + getName());
					// remove, not get, so a status applies once per indata table. A non-String
					// value fails the cast, and non-numeric text fails parseInt.
					Object st = data.getIndata().remove("status." + getName());
					return new SPResponse(setStatus(ctx, st == null ? 1 : Integer.parseInt((String)st)), null);
				}
				public boolean commit(StepLoginContext ctx) {
					// List.add always returns true here, so commit, rollback and logout all report
					// success while recording.
					return CALLS.add("commit " + getName());
				}
				public boolean rollback(StepLoginContext ctx) {
					return CALLS.add("rollback " + getName());
				}
				public boolean logout(String ticket, Map state) {
					return CALLS.add("logout " + getName());
				}
			};
		}
	}
}

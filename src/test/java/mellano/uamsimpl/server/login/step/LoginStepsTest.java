/*
 * Boots a system whose modules file is extended with several step login SPs, then drives them
 * through two login helpers. Each SP runs the modules named in its login.steps, in that order, on
 * one login context. When a chain needs client input it returns status 2 with interaction data,
 * and the test repeats the login on the same context with the answers added to the input table,
 * until it gets status 1 or a refusal with status 4. Each test then checks the resulting session,
 * profile, ticket or stored user.
 */
package mellano.uamsimpl.server.login.step;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.login.ConstraintReason;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.login.ImpersonationCheckReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.UamsAdditionalLoginData;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * More steps on one context: parse login name and user-name init, impersonation by a role (ImpersonationAuthStepModule
 * in place of the auth step), environment choice and additional parameters, each answered after its 'continue';
 * ext-ticket (ticket attributes from the shared state); trusted input and trusted account (users created at login);
 * the memory session, constraint, environment and profile steps.
 */
public class LoginStepsTest {
	/** Test step standing for an environment source: env/role pairs e1/r1, e2/r2. */
	public static class EnvSourceModule extends AbstractStepModule {
		/**
		 * The step writes an env/role table into the shared state under login.envrole.arr, and the
		 * environment step later in each chain offers from it. Row 0 holds environments and row 1
		 * the role at the same index, so e1 goes with r1 and e2 with r2.
		 */
		protected UamsService createService() {
			return new AbstractStep() {
				public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
					// This pairing is why choosing e2 in continuesForEnvironmentAndAdditionalData
					// puts role r2 in the session.
					getSharedState(ctx).put("login.envrole.arr", new String[][] {{"e1", "e2"}, {"r1", "r2"}});
					// No interaction data: the step asks the client nothing and the chain moves
					// on.
					return new SPResponse(ctx, null);
				}
			};
		}
	}

	/**
	 * sp runs the TestStepSP chain and sp2 the ext-ticket chain; the other SPs are looked up by
	 * bind name on each call.
	 */
	static UamsLoginSP sp, sp2;

	@BeforeClass
	public static void boot() throws Exception {
		// The scratch copy becomes the system home, and the property is set before the first
		// getService call so the system boots from it.
		File home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		// Each module is defined by mcid, class, dependency.N and property.* keys. A
		// StepLoginSpModule binds under bindname.0, runs login.steps in the listed order and runs
		// logout.steps on logout. The login.* modules are the ones already in the prepared modules
		// file. TestStepSP puts test.imp where the other chains have login.step.auth, and places
		// test.env and test.add after session creation.
		UamsTestHome.append(new File(home, "uams.modules"),
			"test.parse.mcid=test.parse", "test.parse.class=mellano.uamsimpl.server.login.step.utils.ParseLoginNameStepModule",
			"test.parse.property.user.name.delimiter=\\\\",
			"test.uinit.mcid=test.uinit", "test.uinit.class=mellano.uamsimpl.server.login.step.init.UsernameInitStepModule",
			"test.uinit.dependency.0=obj.name.helper", "test.uinit.property.object.name.helper=obj.name.helper",
			"test.imp.mcid=test.imp", "test.imp.class=mellano.uamsimpl.server.login.step.auth.ImpersonationAuthStepModule",
			"test.imp.dependency.0=login.step.auth", "test.imp.dependency.1=role.hier", "test.imp.dependency.2=crypto.mac",
			"test.imp.property.users.manager.read=users.storage", "test.imp.property.ticket.helper=login.ticket.helper",
			"test.imp.property.mac.crypto.service=crypto.mac", "test.imp.property.role.hierarchy=role.hier",
			"test.imp.property.authn.su.rolename=admin", "test.imp.property.rejectDelay=0",
			"test.envsrc.mcid=test.envsrc", "test.envsrc.class=" + EnvSourceModule.class.getName(),
			"test.env.mcid=test.env", "test.env.class=mellano.uamsimpl.server.login.step.env.EnvStepModule",
			"test.env.dependency.0=sess.storage", "test.env.property.session.manager=sess.storage", "test.env.property.use.default=false", "test.env.property.clean.roles=false",
			"test.add.mcid=test.add", "test.add.class=mellano.uamsimpl.server.login.step.misc.AdditionalStepModule",
			"test.add.property.additional.parameters=otp",
			"test.sp.mcid=test.sp", "test.sp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule",
			"test.sp.access=public", "test.sp.bindname.0=TestStepSP", "test.sp.dependency.0=login.sp",
			"test.sp.dependency.1=test.parse", "test.sp.dependency.2=test.imp", "test.sp.dependency.3=test.envsrc",
			"test.sp.dependency.4=test.env", "test.sp.dependency.5=test.add", "test.sp.dependency.6=test.uinit",
			"test.sp.property.login.steps=login.step.init,test.parse,test.uinit,login.step.update,test.imp,login.step.account,"
				+ "login.step.props,login.step.session,test.envsrc,test.env,test.add,login.step.profile",
			"test.sp.property.logout.steps=login.step.session", "test.sp.property.ticket.helper=login.ticket.helper",
			// ext-ticket chain: sessions kept under the initial ticket (ExtTicketSessionStorageModule)
			"test.xstore.mcid=test.xstore", "test.xstore.class=mellano.uamsimpl.server.sessionctrl.storage.ExtTicketSessionStorageModule",
			"test.xstore.dependency.0=sess.storage", "test.xstore.dependency.1=login.ticket.attr",
			"test.xstore.property.delegate.session.storage=sess.storage", "test.xstore.property.ticket.attr.helper=login.ticket.attr",
			"test.xctrl.mcid=test.xctrl", "test.xctrl.class=mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModule",
			"test.xctrl.dependency.0=test.xstore", "test.xctrl.dependency.1=sess.factory",
			"test.xctrl.property.storage.service.name=test.xstore", "test.xctrl.property.session.factory.service=sess.factory",
			"test.xctrl.dependency.2=sess.provider.manager", "test.xctrl.property.session.provider.manager=sess.provider.manager",
			"test.xsess.mcid=test.xsess", "test.xsess.class=mellano.uamsimpl.server.login.step.session.SessionStepModule",
			"test.xsess.dependency.0=test.xctrl", "test.xsess.dependency.1=users.storage", "test.xsess.property.session.ctrl.service=test.xctrl",
			"test.xsess.property.session.factory.service=sess.factory", "test.xsess.property.user.manager=users.storage",
			"test.ext.mcid=test.ext", "test.ext.class=mellano.uamsimpl.server.login.step.extticket.ExtTicketStepModule",
			"test.ext.dependency.0=login.ticket.attr", "test.ext.property.tkt.attr.service=login.ticket.attr",
			"test.ext.property.attr.names=appId,login.client.host",
			"test.sp2.mcid=test.sp2", "test.sp2.class=mellano.uamsimpl.server.login.step.StepLoginSpModule",
			"test.sp2.access=public", "test.sp2.bindname.0=TestExtTicketSP", "test.sp2.dependency.0=login.sp",
			"test.sp2.dependency.1=test.xsess", "test.sp2.dependency.2=test.ext",
			"test.sp2.property.login.steps=login.step.init,login.step.update,login.step.auth,login.step.account,"
				+ "login.step.props,test.xsess,test.ext,login.step.profile",
			"test.sp2.property.logout.steps=test.xsess", "test.sp2.property.ticket.helper=login.ticket.attr",
			// trusted input (user created with a generated password; session user from the shared state) and trusted account
			"test.tin.mcid=test.tin", "test.tin.class=mellano.uamsimpl.server.login.step.auth.TrustedInputExtenderModule",
			"test.tin.dependency.0=users.storage", "test.tin.property.business.entity=BE1",
			"test.tin.property.object.factory=obj.factory", "test.tin.property.user.manager=users.storage",
			"test.tsess.mcid=test.tsess", "test.tsess.class=mellano.uamsimpl.server.login.step.session.SessionStepModule",
			"test.tsess.dependency.0=sess.ctrl", "test.tsess.dependency.1=sess.factory", "test.tsess.property.session.ctrl.service=sess.ctrl",
			"test.tsess.property.session.factory.service=sess.factory", "test.tsess.property.mayuse.context.user=true",
			"test.tacc.mcid=test.tacc", "test.tacc.class=mellano.uamsimpl.server.login.step.auth.TrustedAccountStepModule",
			"test.tacc.dependency.0=users.storage", "test.tacc.dependency.1=pwd.policy", "test.tacc.property.users.manager.read=users.storage",
			"test.tacc.property.object.factory=obj.factory", "test.tacc.property.pwd.generator=pwd.policy", "test.tacc.property.default.role=guest",
			"test.tsp.mcid=test.tsp", "test.tsp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule",
			"test.tsp.access=public", "test.tsp.bindname.0=TestTrustedSP", "test.tsp.dependency.0=login.sp",
			"test.tsp.dependency.1=test.tin", "test.tsp.dependency.2=test.tsess", "test.tsp.dependency.3=test.tacc",
			"test.tsp.property.login.steps=login.step.init,test.tin,test.tsess", "test.tsp.property.logout.steps=test.tsess",
			"test.tsp.property.ticket.helper=login.ticket.helper",
			"test.asp.mcid=test.asp", "test.asp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule",
			"test.asp.access=public", "test.asp.bindname.0=TestTrustedAccountSP", "test.asp.dependency.0=test.tsp",
			"test.asp.property.login.steps=login.step.init,test.tacc,login.step.props,login.step.session,login.step.profile",
			"test.asp.property.logout.steps=login.step.session", "test.asp.property.ticket.helper=login.ticket.helper",
			// memory variants: the session stays in the login context until commit (written at the environment 'continue')
			"test.msess.mcid=test.msess", "test.msess.class=mellano.uamsimpl.server.login.step.session.MemorySessionStepModule",
			"test.msess.dependency.0=login.sp", "test.msess.property.session.ctrl.service=sess.ctrl",
			"test.msess.property.session.factory.service=sess.factory", "test.msess.property.user.manager=users.storage",
			"test.msess.property.session.manager=sess.storage",
			"test.mcon.mcid=test.mcon", "test.mcon.class=mellano.uamsimpl.server.login.step.constraint.MemorySessionConstraintStepModule",
			"test.mcon.dependency.0=sess.storage", "test.mcon.property.session.manager=sess.storage",
			"test.mcon.property.constraints=mellano.uamsimpl.server.sessionctrl.constraint.LimitedSessionsNumberConstraint",
			"test.mcon.property.storage.service.name=sess.storage",
			"test.menv.mcid=test.menv", "test.menv.class=mellano.uamsimpl.server.login.step.env.MemoryEnvStepModule",
			"test.menv.dependency.0=sess.storage", "test.menv.property.session.manager=sess.storage",
			"test.menv.property.use.default=false", "test.menv.property.clean.roles=false",
			"test.mprof.mcid=test.mprof", "test.mprof.class=mellano.uamsimpl.server.login.step.profile.MemoryProfileStepModule",
			"test.mprof.dependency.0=login.profile", "test.mprof.property.profile.service=login.profile",
			"test.mprof.property.session.ctrl.service=sess.ctrl",
			"test.msp.mcid=test.msp", "test.msp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule",
			"test.msp.access=public", "test.msp.bindname.0=TestMemorySP", "test.msp.dependency.0=test.msess",
			"test.msp.dependency.1=test.mcon", "test.msp.dependency.2=test.menv", "test.msp.dependency.3=test.mprof",
			"test.msp.dependency.4=test.envsrc",
			"test.msp.property.login.steps=login.step.init,login.step.update,login.step.auth,login.step.account,login.step.props,"
				+ "test.msess,test.mcon,test.envsrc,test.menv,test.mprof",
			"test.msp.property.logout.steps=test.msess", "test.msp.property.ticket.helper=login.ticket.helper",
			// a user name delimiter of two characters
			"test.parse2.mcid=test.parse2", "test.parse2.class=mellano.uamsimpl.server.login.step.utils.ParseLoginNameStepModule",
			"test.parse2.property.user.name.delimiter=::",
			"test.psp.mcid=test.psp", "test.psp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule",
			"test.psp.access=public", "test.psp.bindname.0=TestParseSP", "test.psp.dependency.0=login.sp",
			"test.psp.dependency.1=test.parse2", "test.psp.dependency.2=test.uinit",
			"test.psp.property.login.steps=login.step.init,test.parse2,test.uinit,login.step.update,login.step.auth,login.step.account,"
				+ "login.step.props,login.step.session,login.step.profile",
			"test.psp.property.logout.steps=login.step.session", "test.psp.property.ticket.helper=login.ticket.helper",
			// the default environment set to the none-sentinel, no failure on a missing environment
			"test.envd.mcid=test.envd", "test.envd.class=mellano.uamsimpl.server.login.step.env.EnvStepModule",
			"test.envd.dependency.0=sess.storage", "test.envd.property.session.manager=sess.storage", "test.envd.property.use.default=true",
			"test.envd.property.default.env=NOTDEFINED", "test.envd.property.failon.noenv=false", "test.envd.property.clean.roles=false",
			"test.esp.mcid=test.esp", "test.esp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule",
			"test.esp.access=public", "test.esp.bindname.0=TestEnvDefaultSP", "test.esp.dependency.0=login.sp",
			"test.esp.dependency.1=test.envsrc", "test.esp.dependency.2=test.envd",
			"test.esp.property.login.steps=login.step.init,login.step.update,login.step.auth,login.step.account,"
				+ "login.step.props,login.step.session,test.envsrc,test.envd,login.step.profile",
			"test.esp.property.logout.steps=login.step.session", "test.esp.property.ticket.helper=login.ticket.helper");
		// Looked up only after the append, so these bind names exist.
		sp = (UamsLoginSP)UamsSystem.getService(null, "TestStepSP");
		sp2 = (UamsLoginSP)UamsSystem.getService(null, "TestExtTicketSP");
		UamsDataManager dm = (UamsDataManager)UamsSystem.getService(null, "UamsDataManager");
		int t = dm.getTypeId("mellano.uams.UamsUser");
		// joe and amy get the password name + "-pw", which is the one the by-name login helper
		// always sends.
		for (String n : new String[] {"joe", "amy"}) {
			UamsUser u = (UamsUser)dm.newObject(null, n, t);
			u.setCredentials(new UamsPasswordCredential(n + "-pw"));
			dm.addObject(null, u, t);
		}
	}

	/**
	 * Logs in through the SP bound under spName with the password name + "-pw". kv alternates
	 * input keys and values, so it needs an even length; an odd one makes kv[i + 1] read past its
	 * end. Passing the previous response's context continues that login.
	 */
	static UamsLoginSPResponse login(String spName, UamsLoginContext ctx, String name, String... kv) throws Exception {
		Hashtable in = new Hashtable();
		for (int i = 0; i < kv.length; i += 2)
			in.put(kv[i], kv[i + 1]);
		return ((UamsLoginSP)UamsSystem.getService(null, spName)).login(ctx,
			new LoginInputData(name, new UamsPasswordCredential(name + "-pw"), null, 0L, "c", "a", in));
	}

	/**
	 * Pairs kv the same way, but always uses sp (TestStepSP) with the caller's credential and
	 * login flags.
	 */
	static UamsLoginSPResponse login(UamsLoginContext ctx, String name, UamsCredential c, long flags, String... kv) {
		Hashtable in = new Hashtable();
		for (int i = 0; i < kv.length; i += 2)
			in.put(kv[i], kv[i + 1]);
		return sp.login(ctx, new LoginInputData(name, c, null, flags, "c", "a", in));
	}

	@Test
	public void continuesForEnvironmentAndAdditionalData() throws Exception {
		// test.parse splits CORP\root at the backslash. The first pass stops at test.env with
		// status 2 and offers e1 and e2 from EnvSourceModule.
		UamsLoginSPResponse r = login(null, "CORP\\root", new UamsPasswordCredential("root"), 0L);
		assertEquals(2, r.getLoginCtx().getStatus());
		assertArrayEquals(new String[] {"e1", "e2"}, ((EnvironmentAdditionalData)r.getInteractionData()).getEnvironments());
		// The same context comes back with environment e2, and the chain now stops at test.add,
		// which asks for the otp parameter.
		r = login(r.getLoginCtx(), "CORP\\root", new UamsPasswordCredential("root"), 0L, "environment", "e2");
		assertEquals(2, r.getLoginCtx().getStatus());
		assertEquals("otp", ((UamsAdditionalLoginData)r.getInteractionData()).getParameters()[0].getName());
		// Each call resends the earlier answers along with the new otp value; with all inputs
		// present the login completes with status 1.
		r = login(r.getLoginCtx(), "CORP\\root", new UamsPasswordCredential("root"), 0L, "environment", "e2", "otp", "123");
		assertEquals(1, r.getLoginCtx().getStatus());
		UamsSession s = UamsSessionCtrl.getSessionCtrlService().getSession(null, r.getLoginCtx().getTicket());
		// Only root is left as the session user, and the chosen environment is stored as the
		// session property Env.
		assertEquals("root", s.getUserName());
		assertEquals("e2", s.getProperty("Env"));
		assertTrue(s.isInRole("r2") && s.isInRole("admin"));
		assertEquals("root", r.getLoginCtx().getProfile().get("UamsUsername"));
	}

	@Test
	public void impersonationNeedsTheSuperRole() throws Exception {
		// With environment and otp given up front, the chain issues a ticket in one call without
		// any status-2 round.
		String rootTicket = login(null, "root", new UamsPasswordCredential("root"), 0L, "environment", "e1", "otp", "1").getLoginCtx().getTicket();
		assertNotNull(rootTicket);
		// root's ticket is the credential for joe, with login flag value 4, and test.imp checks it
		// in place of password authentication. root's session holds admin, the role set as
		// authn.su.rolename, and the result is a session for joe. The interaction data serves as
		// the failure message.
		UamsLoginSPResponse r = login(null, "joe", new UamsTicketCredential(rootTicket), 4L, "environment", "e1", "otp", "1");
		assertEquals(String.valueOf(r.getInteractionData()), 1, r.getLoginCtx().getStatus());
		assertEquals("joe", UamsSessionCtrl.getSessionCtrlService().getSession(null, r.getLoginCtx().getTicket()).getUserName());
		String joeTicket = r.getLoginCtx().getTicket();
		// The reverse, root through joe's ticket, is refused with status 4 and an
		// ImpersonationCheckReason.
		r = login(null, "root", new UamsTicketCredential(joeTicket), 4L, "environment", "e1", "otp", "1");
		assertEquals(4, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof ImpersonationCheckReason);
	}

	@Test
	public void extTicketCarriesSharedStateAttributes() throws Exception {
		// ws1 is the client host. test.ext copies the attributes named in attr.names, among them
		// login.client.host, from the shared state into the ticket, which must start with EXT< and
		// hold login.client.host=ws1 between semicolons.
		UamsLoginSPResponse r = sp2.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, "ws1", "a", new Hashtable()));
		UamsLoginContext c = r.getLoginCtx();
		assertEquals(String.valueOf(r.getInteractionData()), 1, c.getStatus());
		assertTrue(c.getTicket(), c.getTicket().startsWith("EXT<") && c.getTicket().contains(";login.client.host=ws1;"));
		// Validation and logout go through test.xsess, the chain's logout step, whose sessions
		// test.xstore keeps.
		assertTrue(sp2.isValidTicket(c.getTicket()));
		assertEquals(c.getProfile().get("UamsTicket") + "", "root", c.getProfile().get("UamsUsername"));
		assertTrue(sp2.logout(c.getTicket()));
		assertFalse(sp2.isValidTicket(c.getTicket()));
	}

	@Test
	public void trustedInputCreatesUserWithGeneratedPassword() throws Exception {
		// guest is not one of the users created in boot. test.tin, configured with business entity
		// BE1, creates it at login, and test.tsess may take the session user from the login
		// context; Env and role come straight from the input table.
		UamsLoginSPResponse r = login("TestTrustedSP", null, "guest", "Env", "e1", "role", "r1");
		assertEquals(String.valueOf(r.getInteractionData()), 1, r.getLoginCtx().getStatus());
		UamsSession s = UamsSessionCtrl.getSessionCtrlService().getSession(null, r.getLoginCtx().getTicket());
		assertEquals("guest", s.getUserName());
		// ImpersonatedLogin is stored as Boolean.FALSE, not as a string.
		assertEquals(Boolean.FALSE, s.getProperty("ImpersonatedLogin"));
		UamsDataManager dm = (UamsDataManager)UamsSystem.getService(null, "UamsDataManager");
		UamsUser u = (UamsUser)dm.getObject(null, "guest", dm.getTypeId("mellano.uams.UamsUser"));
		assertTrue(u.getCredentials() instanceof UamsPasswordCredential);
		// The helper sent guest-pw, yet the stored password does not match it, so the password did
		// not come from the input.
		assertFalse(u.checkCredentials(new UamsPasswordCredential("guest-pw")));
	}

	@Test
	public void trustedAccountCreatesUnknownUserWithoutPasswordLogin() throws Exception {
		// newbie does not exist before this call; test.tacc creates it, and the session gets
		// guest, the configured default role.
		UamsLoginSPResponse r = login("TestTrustedAccountSP", null, "newbie");
		assertEquals(String.valueOf(r.getInteractionData()), 1, r.getLoginCtx().getStatus());
		assertEquals("newbie", r.getLoginCtx().getProfile().get("UamsUsername"));
		assertTrue(UamsSessionCtrl.getSessionCtrlService().getSession(null, r.getLoginCtx().getTicket()).isInRole("guest"));
		// The plain UamsLoginSP refuses newbie with status 4: the created account does not accept
		// the password the helper sends.
		assertEquals(4, login("UamsLoginSP", null, "newbie").getLoginCtx().getStatus());
	}

	@Test
	public void memoryStepsKeepSessionUntilCommitAndLimitSessions() throws Exception {
		// amy has no session yet. The memory chain stops at test.menv with status 2 while the
		// session stays in the login context.
		UamsLoginSPResponse r = login("TestMemorySP", null, "amy");
		assertEquals(2, r.getLoginCtx().getStatus());
		// After this answer on the same context, the session control service finds the session by
		// its ticket.
		r = login("TestMemorySP", r.getLoginCtx(), "amy", "environment", "e1");
		assertEquals(String.valueOf(r.getInteractionData()), 1, r.getLoginCtx().getStatus());
		assertEquals("amy", r.getLoginCtx().getProfile().get("UamsUsername"));
		UamsSession s = UamsSessionCtrl.getSessionCtrlService().getSession(null, r.getLoginCtx().getTicket());
		assertEquals("e1", s.getProperty("Env"));
		assertFalse(s.getFlags(4L));
		// sessions_limit defaults to 1: a second login of amy is refused by the constraint step
		r = login("TestMemorySP", null, "amy");
		assertEquals(4, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof ConstraintReason);
	}

	@Test
	public void longDelimiterLeavesOnlyTheUserName() throws Exception {
		// CORP::joe leaves joe as the profile user name, so the whole two-character delimiter is
		// removed.
		UamsLoginSPResponse r = ((UamsLoginSP)UamsSystem.getService(null, "TestParseSP")).login(null,
			new LoginInputData("CORP::joe", new UamsPasswordCredential("joe-pw"), null, 0L, "c", "a", new Hashtable()));
		assertEquals(String.valueOf(r.getInteractionData()), 1, r.getLoginCtx().getStatus());
		assertEquals("joe", r.getLoginCtx().getProfile().get("UamsUsername"));
	}

	@Test
	public void noneSentinelDefaultOffersTheEnvironments() throws Exception {
		// test.envd uses the default env NOTDEFINED with failon.noenv=false, yet the login still
		// stops with status 2 and offers e1 and e2, as test.env does with use.default off.
		UamsLoginSPResponse r = login("TestEnvDefaultSP", null, "joe");
		assertEquals(2, r.getLoginCtx().getStatus());
		assertArrayEquals(new String[] {"e1", "e2"}, ((EnvironmentAdditionalData)r.getInteractionData()).getEnvironments());
	}
}

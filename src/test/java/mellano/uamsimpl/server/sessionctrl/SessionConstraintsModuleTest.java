/*
 * Tests the constraints that run when a session opens: last login date, session count and login
 * hours on the default control, and a single-session rule on a second control bound as
 * TestSingleSessionControl. A step-based login service, TestConstraintStepSP, ends with a session
 * count step over a control that has no constraints of its own. The constraints read users from
 * hashtable storage bound as TestUsers, which stored() fills. Each test uses its own user name, so
 * sessions from one test do not count against another.
 */
package mellano.uamsimpl.server.sessionctrl;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest.*;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.login.ConstraintReason;

import java.util.Calendar;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The constraints run on open (last login, session count, login hours, single session). */
public class SessionConstraintsModuleTest {
	/**
	 * ctrl is the default control with the constraint list; single runs only
	 * SingleSessionConstraint. Both use sess.storage, so either one can list the other's sessions.
	 */
	static UamsSessionCtrlService ctrl, single;
	static UamsObjectManager users;

	@BeforeClass
	public static void boot() throws Exception {
		// The inactive.timeout=30 and sessions_limit=2 values are the bounds the tests probe:
		// 40-day and 1-day last logins, and a third session.
		prepare(null, "test.users.mcid=test.users", "test.users.class=mellano.uamsimpl.server.obj.storage.hashtable.HashtableStorageModule",
			"test.users.access=public", "test.users.bindname.0=TestUsers",
			"sess.constraints.dependency.1=test.users",
			"sess.constraints.property.constraints.list=mellano.uamsimpl.server.sessionctrl.constraint.LastLoginDateConstraint,"
				+ "mellano.uamsimpl.server.sessionctrl.constraint.LimitedSessionsNumberConstraint,"
				+ "mellano.uamsimpl.server.sessionctrl.constraint.LoginTimeConstraint",
			"sess.constraints.property.user.manager=test.users", "sess.constraints.property.inactive.timeout=30",
			"sess.constraints.property.sessions_limit=2", "sess.constraints.property.storage.service.name=sess.storage",
			"single.constraints.mcid=single.constraints", "single.constraints.class=mellano.uamsimpl.server.sessionctrl.SessionConstraintsModule",
			"single.constraints.property.constraints.list=mellano.uamsimpl.server.sessionctrl.constraint.SingleSessionConstraint",
			"single.ctrl.mcid=single.ctrl", "single.ctrl.class=mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModule",
			"single.ctrl.access=public", "single.ctrl.bindname.0=TestSingleSessionControl", "single.ctrl.dependency.0=sess.ctrl",
			"single.ctrl.dependency.1=single.constraints", "single.ctrl.property.storage.service.name=sess.storage",
			"single.ctrl.property.session.factory.service=sess.factory",
			"single.ctrl.property.session.constraints.service=single.constraints",
			"single.ctrl.property.session.provider.manager=sess.provider.manager",
			// the login's constraint step over a session control without constraints of its own
			"plain.ctrl.mcid=plain.ctrl", "plain.ctrl.class=mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModule",
			"plain.ctrl.dependency.0=sess.ctrl", "plain.ctrl.property.storage.service.name=sess.storage",
			"plain.ctrl.property.session.factory.service=sess.factory", "plain.ctrl.property.session.provider.manager=sess.provider.manager",
			"step.sess.mcid=step.sess", "step.sess.class=mellano.uamsimpl.server.login.step.session.SessionStepModule",
			"step.sess.dependency.0=plain.ctrl", "step.sess.property.session.ctrl.service=plain.ctrl",
			"step.sess.property.session.factory.service=sess.factory", "step.sess.property.user.manager=users.storage",
			"step.con.mcid=step.con", "step.con.class=mellano.uamsimpl.server.login.step.constraint.SessionConstraintStepModule",
			"step.con.dependency.0=sess.storage", "step.con.property.session.manager=sess.storage",
			"step.con.property.constraints=mellano.uamsimpl.server.sessionctrl.constraint.LimitedSessionsNumberConstraint",
			"step.con.property.storage.service.name=sess.storage",
			"step.sp.mcid=step.sp", "step.sp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule", "step.sp.access=public",
			"step.sp.bindname.0=TestConstraintStepSP", "step.sp.dependency.0=login.sp", "step.sp.dependency.1=step.sess",
			"step.sp.dependency.2=step.con", "step.sp.property.logout.steps=step.sess", "step.sp.property.ticket.helper=login.ticket.helper",
			"step.sp.property.login.steps=login.step.init,login.step.update,login.step.auth,login.step.account,login.step.props,step.sess,step.con");
		ctrl = UamsSessionCtrl.getSessionCtrlService();
		single = (UamsSessionCtrlService) UamsSystem.getService(null, "TestSingleSessionControl");
		users = (UamsObjectManager) UamsSystem.getService(null, "TestUsers");
	}

	/**
	 * Builds the user, sets its flags and last login date, and stores it in TestUsers so the
	 * constraints find it through user.manager.
	 */
	static UamsUserImpl stored(String name, long lastLogin, String... props) throws Exception {
		UamsUserImpl u = user(name, props);
		u.setFlags(0x20L);
		u.setLoginDate(true, lastLogin);
		users.addObject(null, u);
		return u;
	}

	@Test
	public void inactiveUserRefusedAndFlagged() throws Exception {
		// 40 * 86400000L is forty days in milliseconds.
		UamsUserImpl old = stored("old", System.currentTimeMillis() - 40 * 86400000L);
		try {
			ctrl.openSession(null, "c1", old, null);
			fail();
		} catch (SessionConstraintViolationException e) {
		}
		// The refusal also sets flag 4096 on the copy read back from TestUsers.
		assertTrue(((UamsUserImpl) users.getObject(null, "old")).getFlags(4096L));
		// The refused open must leave no session with ticket c1.
		assertNotFound("c1");
		UamsUserImpl recent = stored("recent", System.currentTimeMillis() - 86400000L);
		ctrl.openSession(null, "c2", recent, null);
	}

	@Test
	public void sessionCountLimited() throws Exception {
		UamsUserImpl lim = stored("lim", System.currentTimeMillis());
		ctrl.openSession(null, "l1", lim, null);
		ctrl.openSession(null, "l2", lim, null);
		try {
			// The third open passes sessions_limit=2 and is refused.
			ctrl.openSession(null, "l3", lim, null);
			fail();
		} catch (SessionConstraintViolationException e) {
		}
		UamsUserImpl many = stored("many", System.currentTimeMillis());
		// MaxSessions 0 on the user passed to openSession lets three sessions open despite the
		// limit of 2.
		many.setProperty("MaxSessions", new Integer(0));
		for (int i = 0; i < 3; i++)
			ctrl.openSession(null, "m" + i, many, null);
	}

	@Test
	public void directLoginRefusesSessionPastLimit() throws Exception {
		// kim is stored twice: in TestUsers for the constraints, and through UamsDataManager with
		// a credential so direct login can authenticate.
		stored("kim", System.currentTimeMillis());
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		int t = dm.getTypeId(UamsUser.class.getName());
		UamsObjectHashtableSpec spec = new UamsObjectHashtableSpec(new Hashtable());
		spec.put("credentials", "kimPwd1");
		dm.addObject(null, dm.newObject(null, "kim", spec, t), t);
		DirectLoginService direct = (DirectLoginService) UamsSystem.getService(null, "UamsDirectLogin");
		for (int i = 0; i < 2; i++)
			assertEquals(1, direct.login(null, "kim", new UamsPasswordCredential("kimPwd1"), null, 0, "h", "h", new Hashtable()).getStatus());
		// The third direct login is refused with status 3 and no ticket, and the session count
		// stays at two.
		UamsDirectLoginContext third = direct.login(null, "kim", new UamsPasswordCredential("kimPwd1"), null, 0, "h", "h", new Hashtable());
		assertEquals(3, third.getStatus());
		assertNull(third.getTicket());
		// split counts the comma-separated entries of the sorted list string; "[x, y]" gives 2.
		assertEquals(2, list(ctrl.getNames(null, "(uid = kim)", 10)).split(",").length);
	}

	@Test
	public void loginHoursEnforced() throws Exception {
		// The window starts two hours ahead, wrapping at 24: at 23:10, h is 1, so the window
		// 1:00-1:30 excludes the current time.
		int h = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
		UamsUserImpl night = stored("night", System.currentTimeMillis(), "WorkingHours", "(*)" + h + ":00-" + h + ":30");
		try {
			ctrl.openSession(null, "n1", night, null);
			fail();
		} catch (SessionConstraintViolationException e) {
		}
		// The window 0:00-23:59 covers the current time, so the open succeeds.
		ctrl.openSession(null, "d1", stored("day", System.currentTimeMillis(), "WorkingHours", "(*)0:00-23:59"), null);
	}

	@Test
	public void singleSessionClosesOthers() throws Exception {
		UamsUserImpl solo = stored("solo", System.currentTimeMillis());
		single.openSession(null, "s1", solo, null);
		single.openSession(null, "s2", solo, null);
		// Opening s2 through the single-session control closes s1, and the default control lists
		// what is left.
		assertEquals("[s2]", list(ctrl.getNames(null, "(uid = solo)", 10)));
	}

	@Test
	public void loginStepLimitsSessionsToOneByDefault() throws Exception {
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "TestConstraintStepSP");
		// step.con sets no session limit, yet a second login of root ends at status 4 with a
		// ConstraintReason and leaves one session.
		assertEquals(1, sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		UamsLoginSPResponse r = sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, "c", "a", new Hashtable()));
		assertEquals(4, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof ConstraintReason);
		assertEquals(1, list(ctrl.getNames(null, "(uid = root)", 10)).split(",").length);
	}

	static void assertNotFound(String ticket) throws Exception {
		// Lists by session id; an empty sorted list prints as "[]".
		assertEquals("[]", list(ctrl.getNames(null, "(sid = " + ticket + ")", 10)));
	}
}

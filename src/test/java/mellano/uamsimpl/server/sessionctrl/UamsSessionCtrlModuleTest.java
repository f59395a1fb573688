/*
 * Tests the default session control: open, get, set, list, idle reset and close, plus refusal of
 * expired and idle sessions and a ticket-based control that resolves extended tickets from a
 * ticket attribute helper. The static prepare, user and list helpers are imported by the other
 * session tests. prepare builds a scratch home from conf/ plus extra module lines, user builds an
 * in-memory user with properties, and list gives a sorted string of an enumeration.
 */
package mellano.uamsimpl.server.sessionctrl;

import static org.junit.Assert.*;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUserImpl;
import mellano.uams.sessionctrl.UamsExtendedSession;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionControlService;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.sessionctrl.UamsSessionExpiredException;
import mellano.uams.sessionctrl.UamsSessionIdleTimeoutException;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uams.ticket.UamsTicketAttribute;

import mellano.uamstest.UamsTestHome;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session service of the shipped setup (in-memory storage), its wrapper and the ticket variant.
 * Its static helpers boot the other session tests from a scratch copy of conf/ plus a variant's modules.
 */
public class UamsSessionCtrlModuleTest {
	static UamsSessionCtrlService ctrl;

	@BeforeClass
	public static void boot() throws Exception {
		// Adds the ticket attribute helper and a ticket control that delegates to sess.ctrl.
		prepare(null, "tkt.helper.mcid=tkt.helper", "tkt.helper.class=mellano.uamsimpl.shared.ticket.TicketAttrHelperImpl",
			"tkt.helper.access=public", "tkt.helper.bindname.0=TestTicketAttrHelper", "tkt.helper.property.ticket.helper.ignore=true",
			"sess.tkt.mcid=sess.tkt", "sess.tkt.class=mellano.uamsimpl.server.sessionctrl.ticket.UamsTicketSessionCtrlModule",
			"sess.tkt.access=public", "sess.tkt.bindname.0=UamsTicketSessionControl", "sess.tkt.dependency.0=sess.ctrl",
			"sess.tkt.dependency.1=tkt.helper", "sess.tkt.property.delegate.service=sess.ctrl",
			"sess.tkt.property.ticket.attribute.helper=tkt.helper");
		ctrl = UamsSessionCtrl.getSessionCtrlService();
	}

	@Test
	public void openGetSetListResetClose() throws Exception {
		UamsUserImpl bob = user("bob", "SessionIdleTime", "60");
		bob.addRole("clerk");
		UamsSession s = ctrl.openSession(null, "t1", bob, null);
		// With no SessionExpirationTime the lifetime is 7200 s; SessionIdleTime "60" becomes an
		// idle timeout of 60000 ms.
		assertEquals(7200 * 1000L, s.getExpiration() - s.getStartTime());
		assertEquals(60 * 1000L, s.getIdleTimeout());
		assertTrue(s.isInRole("clerk"));
		ctrl.openSession(null, "t2", user("ann"), null);

		// A change made to a fetched session is seen by the next getSession only after setSession
		// stores it.
		s = ctrl.getSession(null, "t1");
		s.setProperty("clientHost", "h1");
		ctrl.setSession(null, s);
		assertEquals("h1", ctrl.getSession(null, "t1").getProperty("clientHost"));
		assertEquals("[t1]", list(ctrl.getNames(null, "(uid = bob)", 10)));
		assertEquals("t2", ((UamsSession) ctrl.getSessions(null, "(username = ann)", 10).next()).getName());

		((UamsExtendedSession) s).setLastTouchTime(System.currentTimeMillis() - 3600 * 1000L);
		// The last touch is stored as an hour ago; resetIdleTime must bring the idle time back
		// under 60 s.
		ctrl.setSession(null, s);
		ctrl.resetIdleTime(null, "t1");
		assertTrue(ctrl.getSession(null, "t1").getIdleTime() < 60 * 1000L);

		// The wrapper bound under another name closes sessions held by the same control.
		UamsSessionControlService wrapper = (UamsSessionControlService) UamsSystem.getService(null, "UamsSessionControlService");
		wrapper.closeSession(null, "t2");
		try {
			ctrl.getSession(null, "t2");
			fail();
		} catch (UamsNotFoundException e) {
		}
		ctrl.closeSession(null, "t1");
		assertEquals("[]", list(ctrl.getNames(null, "(uid = bob)", 10)));
	}

	@Test
	public void expiredAndIdleSessionsRefused() throws Exception {
		// SessionExpirationTime "0" makes the session expire at its start, and the 5 ms sleep puts
		// verify past that point.
		UamsSession s = ctrl.openSession(null, "t3", user("eve", "SessionExpirationTime", "0"), null);
		Thread.sleep(5);
		try {
			ctrl.getSession(null, "t3").verify();
			fail();
		} catch (UamsSessionExpiredException e) {
		}
		s = ctrl.openSession(null, "t4", user("eve"), null);
		s.verify();
		((UamsExtendedSession) s).setLastTouchTime(System.currentTimeMillis() - 7000 * 1000L);
		ctrl.setSession(null, s);
		try {
			ctrl.getSession(null, "t4").verify();
			fail();
		} catch (UamsSessionIdleTimeoutException e) {
		}
	}

	@Test
	public void impersonationOverridesOnlyWhenConfigured() throws Exception {
		UamsUserImpl u = user("imp", "SessionIdleTime", "120");
		u.setProperty("ImpersonatedLogin", Boolean.TRUE);
		// In this setup ImpersonatedLogin leaves the user's SessionIdleTime of 120 s in force.
		assertEquals(120 * 1000L, ctrl.openSession(null, "t5", u, null).getIdleTimeout());
	}

	@Test
	public void ticketVariantMapsExtendedTicket() throws Exception {
		ctrl.openSession(null, "t6", user("tom"), null);
		UamsTicketAttrHelper helper = (UamsTicketAttrHelper) UamsSystem.getService(null, "TestTicketAttrHelper");
		UamsTicketAttributeImpl lang = new UamsTicketAttributeImpl("lang");
		lang.add("en");
		// setAttributes returns an extended ticket that differs from t6; the ticket control maps
		// it back to t6's session.
		String ext = helper.setAttributes(null, "t6", new UamsTicketAttribute[] {lang}, null);
		assertFalse("t6".equals(ext));
		UamsSessionCtrlService tkt = (UamsSessionCtrlService) UamsSystem.getService(null, "UamsTicketSessionControl");
		assertEquals("tom", tkt.getSession(null, ext).getUserName());
	}

	public static File prepare(String variant, String... lines) throws Exception {
		// SESS_SETUP, when set, names the setup directory copied in place of conf.
		String setup = System.getenv("SESS_SETUP");
		File home = UamsTestHome.prepare(setup != null ? setup : "conf", null);
		File modules = new File(home, "uams.modules");
		// A variant's uams.modules is appended first, then the given lines after it.
		if (variant != null)
			UamsTestHome.appendFiles(modules, "conf/" + variant + "/uams.modules");
		UamsTestHome.append(modules, lines);
		return home;
	}

	public static UamsUserImpl user(String name, String... props) throws Exception {
		UamsUserImpl u = new UamsUserImpl(name);
		u.setProperties(new mellano.uams.UamsProperties());
		// props alternate name and value, so ("SessionIdleTime", "60") sets one property; an odd
		// count runs past the array end.
		for (int i = 0; i < props.length; i += 2)
			u.setProperty(props[i], props[i + 1]);
		return u;
	}

	public static String list(UamsEnumeration en) throws Exception {
		List l = new ArrayList();
		while (en.hasMore())
			l.add(String.valueOf(en.next()));
		// Sorting makes comparisons like "[t1]" independent of enumeration order.
		Collections.sort(l);
		return l.toString();
	}
}

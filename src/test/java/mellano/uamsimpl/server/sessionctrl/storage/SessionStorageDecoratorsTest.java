/*
 * Boots the shipped setup with six decorator modules over the in-memory sess.storage plus a ticket
 * attribute helper. Each test checks one decorator's effect by reading sessions back through the
 * control service. decorator builds the module definition strings, stale stores a session whose
 * last touch is an hour in the past, and Stored.fresh reports whether a later reset reached the
 * stored session. Tests reach each decorator by its bind name through dec.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest.*;

import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsExtendedSession;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/** The storage decorators over the in-memory session storage of the shipped setup. */
public class SessionStorageDecoratorsTest {
	static UamsSessionCtrlService ctrl;

	/**
	 * Builds the property lines that define module id. There are five fixed entries (mcid, a class
	 * in this package, public access, bind name, and a dependency on sess.storage), followed by
	 * one id.property entry per prop. For example, two props give an array of 7.
	 */
	static String[] decorator(String id, String cls, String... props) {
		String[] l = new String[5 + props.length];
		l[0] = id + ".mcid=" + id;
		l[1] = id + ".class=mellano.uamsimpl.server.sessionctrl.storage." + cls;
		l[2] = id + ".access=public";
		l[3] = id + ".bindname.0=" + id;
		l[4] = id + ".dependency.0=sess.storage";
		for (int i = 0; i < props.length; i++)
			l[5 + i] = id + ".property." + props[i];
		return l;
	}

	@BeforeClass
	public static void boot() throws Exception {
		java.util.List l = new java.util.ArrayList();
		String d = "delegate.session.storage=sess.storage";
		// Most decorators name sess.storage as their delegate through delegate.session.storage.
		// dec.trace uses delegate.service instead, and dec.cache uses cache.storage.class.
		l.addAll(java.util.Arrays.asList(decorator("dec.async", "AsyncSessionResetModule", d, "idle.refresh.time=1")));
		l.addAll(java.util.Arrays.asList(decorator("dec.block", "RefreshBlockSessionStorageModule", d, "allow.reset.idle=false")));
		l.addAll(java.util.Arrays.asList(decorator("dec.ro", "RORestrictedSessionStorageModule", d)));
		l.addAll(java.util.Arrays.asList(decorator("dec.ext", "ExtTicketSessionStorageModule", d, "ticket.attr.helper=tkt.helper")));
		l.addAll(java.util.Arrays.asList(decorator("dec.trace", "TraceSessionStorageModule", "delegate.service=sess.storage")));
		l.addAll(java.util.Arrays.asList(decorator("dec.cache", "AsyncCacheModule", "cache.storage.class=sess.storage",
			"idle.refresh.time=1", "cache.size=100", "cache.ttl=60")));
		// The helper is defined here and added as a second dependency of dec.ext, which refers to
		// it through ticket.attr.helper.
		l.addAll(java.util.Arrays.asList(new String[] {"tkt.helper.mcid=tkt.helper", "tkt.helper.access=public",
			"tkt.helper.bindname.0=tkt.helper", "tkt.helper.class=mellano.uamsimpl.shared.ticket.TicketAttrHelperImpl",
			"tkt.helper.property.ticket.helper.ignore=true", "dec.ext.dependency.1=tkt.helper"}));
		prepare(null, (String[]) l.toArray(new String[l.size()]));
		ctrl = UamsSessionCtrl.getSessionCtrlService();
	}

	static Stored stale(String ticket) throws Exception {
		UamsSession s = ctrl.openSession(null, ticket, user("u" + ticket), null);
		((UamsExtendedSession) s).setLastTouchTime(System.currentTimeMillis() - 3600 * 1000L);
		// The session is stored with its last touch an hour back, so its idle time stays above the
		// one-minute threshold of fresh until a reset lands.
		ctrl.setSession(null, s);
		return new Stored(s);
	}

	static UamsSessionStorageService dec(String id) throws Exception {
		return (UamsSessionStorageService) UamsSystem.getService(null, id);
	}

	@Test
	public void asyncResetsAreFlushedLater() throws Exception {
		Stored s = stale("d1");
		// d1 goes through the async reset decorator and d2 through the cache decorator; both are
		// configured with idle.refresh.time=1.
		dec("dec.async").resetIdleTime(null, "d1");
		Stored c = stale("d2");
		dec("dec.cache").resetIdleTime(null, "d2");
		ctrl.openSession(null, "d5", user("ud5"), null);
		ctrl.closeSession(null, "d5");
		// d5 is closed before its reset is queued on the cache, so the flush meets a session that
		// is gone.
		dec("dec.cache").resetIdleTime(null, "d5");
		Thread.sleep(2500);
		assertTrue(s.fresh() && c.fresh());
		// the closed session's reset was dropped, not retried on each pass
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream passes = new java.io.ByteArrayOutputStream();
		// System.out is captured for another 1500 ms so that any further flush pass repeating the
		// failed reset would leave its message in passes. The original stream is restored in
		// finally.
		System.setOut(new java.io.PrintStream(passes, true));
		try {
			Thread.sleep(1500);
		} finally {
			System.setOut(out);
		}
		assertFalse(passes.toString(), passes.toString().contains("reset idle failed"));
	}

	@Test
	public void refreshBlockedAndReadOnly() throws Exception {
		Stored s = stale("d3");
		dec("dec.block").resetIdleTime(null, "d3");
		// The reset through dec.block must leave the session stale.
		assertFalse(s.fresh());
		assertEquals("d3", dec("dec.ro").getObject(null, "d3").getName());
		// Reading through dec.ro works, but removing through it must throw UamsSecurityException.
		try {
			dec("dec.ro").removeObject(null, "d3");
			fail();
		} catch (UamsSecurityException e) {
		}
		// Removal through the trace decorator reaches the storage, so the sid search then comes
		// back empty.
		dec("dec.trace").removeObject(null, "d3");
		assertEquals("[]", list(ctrl.getNames(null, "(sid = d3)", 5)));
	}

	@Test
	public void extendedTicketReachesItsSession() throws Exception {
		ctrl.openSession(null, "d4", user("ext"), null);
		UamsTicketAttributeImpl a = new UamsTicketAttributeImpl("x");
		a.add("1");
		// setAttributes returns an extended ticket for d4 carrying attribute x. dec.ext must
		// resolve that ticket to the session of user ext.
		String ext = ((UamsTicketAttrHelper) UamsSystem.getService(null, "tkt.helper")).setAttributes(null, "d4",
			new UamsTicketAttribute[] {a}, null);
		assertEquals("ext", ((UamsSession) dec("dec.ext").getObject(null, ext)).getUserName());
	}

	/** The stored session of a ticket and whether it was touched in the last minute. */
	static class Stored {
		final UamsSession s;

		Stored(UamsSession s) {
			this.s = s;
		}

		boolean fresh() throws Exception {
			// True when the session, re-read by name through the control service, has been idle
			// for less than 60000 ms.
			return ctrl.getSession(null, s.getName()).getIdleTime() < 60000L;
		}
	}
}

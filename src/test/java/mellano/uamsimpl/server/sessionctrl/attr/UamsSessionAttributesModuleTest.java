/*
 * Tests session attributes set by ticket on the sess.attr service, which allows updates of lang
 * and colors and runs LangTrigger on lang. An invalidating service wraps sess.attr and reports
 * each ticket to the test Invalidator, and a combined service wraps that in turn. Tests cover set,
 * get and remove with the trigger, audit text in the log files, the ACM single-attribute view of
 * the same service, and this chain.
 */
package mellano.uamsimpl.server.sessionctrl.attr;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest.*;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionAttribute;
import mellano.uams.sessionctrl.UamsSessionAttributesService;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.service.cache.UamsCacheInvalidatorService;
import mellano.uamsx.acm.shared.services.SessionAttributesService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session attributes by ticket (plain, combined, invalidating), their trigger and audit events. */
public class UamsSessionAttributesModuleTest {
	static UamsSessionCtrlService ctrl;
	static File logDir;
	/**
	 * The Invalidator service fills this list, and nothing clears it, so names add up across
	 * tests.
	 */
	static final List invalidated = new ArrayList();

	/** Trigger configured for "lang": records the previous value on the session. */
	public static class LangTrigger implements UamsSessionAttributeUpdate {
		public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) {
		}

		public void updateUamsSession(UamsSession session, UamsSessionAttribute attribute) {
			// The attribute update shows prevLang "fr" after lang is set to "en", so this runs
			// before the new value is applied. A missing lang is stored as "null".
			session.setProperty("prevLang", String.valueOf(session.getProperty("lang")));
		}
	}

	/** Cache invalidator the invalidating service reports to. */
	public static class Invalidator extends UamsAbstractModule {
		/**
		 * The service records each invalidated name in the shared list; clear does nothing.
		 */
		protected UamsService createService() {
			return new UamsCacheInvalidatorService() {
				public void invalidate(Object session, String name) {
					invalidated.add(name);
				}

				public void clear(Object session) {
				}
			};
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		// a is the package prefix for module classes; t is used with $ to name the nested test
		// classes by their binary names.
		String a = "mellano.uamsimpl.server.sessionctrl.attr.", t = UamsSessionAttributesModuleTest.class.getName();
		// Only lang and colors may be updated through sess.attr, which is why setting role is
		// refused below.
		File home = prepare(null, "sess.attr.property.enable.update.attribute.list=lang,colors",
			"sess.attr.property.trigger.attribute.list=lang:" + t + "$LangTrigger",
			"test.inval.mcid=test.inval", "test.inval.class=" + t + "$Invalidator",
			"tkt.helper.mcid=tkt.helper", "tkt.helper.class=mellano.uamsimpl.shared.ticket.TicketAttrHelperImpl",
			"tkt.helper.property.ticket.helper.ignore=true",
			"sess.attr.inv.mcid=sess.attr.inv", "sess.attr.inv.class=" + a + "InvalidateSessionAttributeService",
			"sess.attr.inv.access=public", "sess.attr.inv.bindname.0=TestInvalidatingAttributes",
			"sess.attr.inv.dependency.0=sess.attr", "sess.attr.inv.dependency.1=test.inval", "sess.attr.inv.dependency.2=tkt.helper",
			"sess.attr.inv.property.ticket.attr.helper=tkt.helper", "sess.attr.inv.property.invalidator.service=test.inval",
			"sess.attr.inv.property.session.attributes.delegate=sess.attr",
			"sess.attr.comb.mcid=sess.attr.comb", "sess.attr.comb.class=" + a + "CombinedSessionAttributesModule",
			"sess.attr.comb.access=public", "sess.attr.comb.bindname.0=TestCombinedAttributes",
			"sess.attr.comb.dependency.0=sess.attr.inv", "sess.attr.comb.property.session.control.service=sess.ctrl",
			"sess.attr.comb.property.log.service=uams.log", "sess.attr.comb.property.enable.update.attribute.list=lang",
			"sess.attr.comb.property.session.attributes.delegate=sess.attr.inv");
		// The audit check reads the uams_text files from this directory.
		logDir = mellano.uamstest.UamsTestHome.root(home);
		ctrl = UamsSessionCtrl.getSessionCtrlService();
	}

	static UamsSessionAttribute attr(String name, Object... values) throws Exception {
		UamsSessionAttribute a = new UamsSessionAttribute(name);
		for (int i = 0; i < values.length; i++)
			a.add(values[i]);
		return a;
	}

	@Test
	public void setGetRemoveWithTriggerAndAudit() throws Exception {
		// The user's lang of "fr" is copied into the session, so the trigger has a previous value
		// to record.
		ctrl.openSession(null, "a1", user("alice", "lang", "fr"), null);
		UamsSessionAttributesService svc = (UamsSessionAttributesService) UamsSystem.getService(null, "UamsSessionAttributes");
		svc.setAttributes(null, "a1", new UamsSessionAttribute[] {attr("lang", "en"), attr("colors", "red", "blue")});
		UamsSession s = ctrl.getSession(null, "a1");
		assertEquals("en", s.getProperty("lang"));
		assertEquals("fr", s.getProperty("prevLang"));
		UamsSessionAttribute[] got = svc.getAttributes(null, "a1", new String[] {"colors"});
		// The colors attribute keeps both of its values.
		assertEquals(2, got[0].size());
		svc.removeAttributes(null, "a1", new String[] {"colors"});
		assertNull(ctrl.getSession(null, "a1").getProperty("colors"));
		try {
			// role is not in the update list, so the set raises UamsIllegalArgumentException.
			svc.setAttributes(null, "a1", new UamsSessionAttribute[] {attr("role", "admin")});
			fail();
		} catch (UamsIllegalArgumentException e) {
		}
		// Joins every uams_text file so the audit strings can be searched in one string.
		String log = "";
		for (File f : logDir.listFiles())
			if (f.getName().startsWith("uams_text"))
				log += mellano.uamstest.UamsTestHome.read(f);
		// audit records: set and remove (target user alice), then the refused set (target = ticket)
		assertTrue(log, log.contains("alicea1lang,colors") && log.contains("alicea1colors") && log.contains("a1a1role"));
	}

	@Test
	public void singleAttributeServiceOfAcm() throws Exception {
		ctrl.openSession(null, "a2", user("bob"), null);
		SessionAttributesService acm = (SessionAttributesService) UamsSystem.getService(null, "UamsSessionAttributes");
		// setProperty returns the previous value: null at first, then "de" when it is cleared with
		// null; after that getProperty falls back to "none".
		assertNull(acm.setProperty("a2", "lang", "de"));
		assertEquals("de", acm.setProperty("a2", "lang", null));
		assertEquals("none", acm.getProperty("a2", "lang", "none"));
	}

	@Test
	public void combinedAndInvalidatingDelegate() throws Exception {
		ctrl.openSession(null, "a3", user("carl"), null);
		UamsSessionAttributesService inv = (UamsSessionAttributesService) UamsSystem.getService(null, "TestInvalidatingAttributes");
		// The set goes through to sess.attr and the ticket a3 is reported to the Invalidator.
		inv.setAttributes(null, "a3", new UamsSessionAttribute[] {attr("lang", "it")});
		assertEquals("it", ctrl.getSession(null, "a3").getProperty("lang"));
		assertTrue(invalidated.contains("a3"));
		UamsSessionAttributesService comb = (UamsSessionAttributesService) UamsSystem.getService(null, "TestCombinedAttributes");
		// The combined service enables lang, and its own get reads back "es".
		comb.setAttributes(null, "a3", new UamsSessionAttribute[] {attr("lang", "es")});
		assertEquals("es", comb.getAttributes(null, "a3", new String[] {"lang"})[0].get());
	}
}

/*
 * Tests encrypted tickets from CredTicketHelperImpl reached through TicketAttrHelperImpl: wrap,
 * validate and unwrap, the refusal of expired, altered or foreign strings, and EXT< > tickets that
 * add attributes to a plain ticket. Boot declares tkt.cred, a TicketHelperModule over
 * CredTicketHelperImpl, and tkt.attr, bound as TestTicketAttrHelper with tkt.cred as its delegate,
 * so both fields refer to that one service.
 */
package mellano.uamsimpl.server.authentication.cred;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Self-contained encrypted tickets (CredTicketHelperImpl), through the attribute ticket helper over them. */
public class CredTicketsTest {
	static File home;
	static UamsTicketHelper cred;
	static UamsTicketAttrHelper attr;

	@BeforeClass
	public static void boot() throws Exception {
		home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		UamsTestHome.append(new File(home, "uams.modules"),
			"tkt.cred.mcid=tkt.cred", "tkt.cred.class=mellano.uamsimpl.server.authentication.templates.TicketHelperModule",
			"tkt.cred.property.ticket.helper.class=mellano.uamsimpl.server.authentication.cred.CredTicketHelperImpl",
			"tkt.attr.mcid=tkt.attr", "tkt.attr.class=mellano.uamsimpl.shared.ticket.TicketAttrHelperImpl",
			"tkt.attr.access=public", "tkt.attr.bindname.0=TestTicketAttrHelper", "tkt.attr.dependency.0=tkt.cred",
			"tkt.attr.property.ticket.helper.service=tkt.cred");
		attr = (UamsTicketAttrHelper)UamsSystem.getService(null, "TestTicketAttrHelper");
		cred = (UamsTicketHelper)attr; // non-EXT tickets go to the delegate, tkt.cred
	}

	/**
	 * Serializes a CredTicketInfo of the name and expiration (milliseconds, as
	 * System.currentTimeMillis() gives them) and wraps the bytes into a ticket string.
	 */
	static String ticket(String name, long expiration) throws Exception {
		return cred.wrap(null, new CredTicketInfo(name, expiration).toByteArray());
	}

	@Test
	public void wrapValidateUnwrap() throws Exception {
		String t = ticket("joe", System.currentTimeMillis() + 60000);
		assertTrue(cred.isTicket(null, t));
		assertTrue(cred.isValid(null, t));
		assertEquals("joe", cred.getPrincipalName(null, t));
		// unwrap returns the serialized CredTicketInfo bytes, which init parses back into an
		// object.
		CredTicketInfo ti = (CredTicketInfo)new CredTicketInfo().init(new java.io.ByteArrayInputStream(cred.unwrap(null, t)));
		assertEquals("joe", ti.getPrincipalName());
		assertTrue(new File(home, "key.tmp").isFile());
	}

	@Test
	public void expiredOrAlteredTicketIsRefused() throws Exception {
		assertFalse(cred.isValid(null, ticket("joe", System.currentTimeMillis() - 1000)));
		// An expiration of 0 is accepted, unlike a past time, so 0 is not read as a moment already
		// gone.
		String t = ticket("joe", 0);
		assertTrue(cred.isValid(null, t));
		// The character at index 10 becomes 'B' if it was 'A' and 'A' otherwise, so exactly one
		// character always differs; for example "...xA..." becomes "...xB...".
		assertFalse(cred.isValid(null, t.substring(0, 10) + (t.charAt(10) == 'A' ? 'B' : 'A') + t.substring(11)));
		assertFalse(cred.isValid(null, "no ticket"));
	}

	@Test
	public void attributeTicketRoundTrip() throws Exception {
		String t = ticket("ann", 0);
		UamsTicketAttribute a = new UamsTicketAttributeImpl("appId");
		a.add("app1");
		String ext = attr.setAttributes(null, t, new UamsTicketAttribute[] {a}, null);
		// The attribute ticket wraps the plain one: EXT<, the plain ticket, a semicolon, then
		// name=value; pairs, then >.
		assertEquals("EXT<" + t + ";appId=app1;>", ext);
		assertEquals(t, attr.getInitTicket(null, ext));
		assertEquals("app1", attr.getAttribute(null, ext, "appId").get());
		// Checks made on the EXT ticket give the same results as on the plain ticket inside it.
		assertTrue(cred.isValid(null, ext));
		assertEquals("ann", cred.getPrincipalName(null, ext));
	}
}

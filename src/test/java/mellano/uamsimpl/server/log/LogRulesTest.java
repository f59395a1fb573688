/*
 * Checks how log events are routed and laid out for storage. MultiLogService hands each event to
 * several LogHandlers, and each sink keeps only what its LogFilter passes. JdbcLogStorageConfig
 * turns the "fields" property into storage fields and position maps, which LogFormatterFactoryImpl
 * uses to read values out of one event.
 */
package mellano.uamsimpl.server.log;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsProperties;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.server.log.jdbc.JdbcLogStorageConfig;
import mellano.uamsimpl.server.log.multi.LogHandler;
import mellano.uamsimpl.server.log.multi.MultiLogService;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.UamsConfigProperitesImpl;

import org.junit.Test;

/** Severity/facility filtering, the configured record layout and how a formatter fills it. */
public class LogRulesTest
{
	static final UamsEvents BUNDLE = new UamsEvents();

	/**
	 * Builds a login-success event for uid with T1 as its session id, then sets the client host
	 * and user id attributes that the formatter reads back at positions 10 and 11.
	 */
	static UamsLogEvent login(String uid) throws Exception
	{
		return BUNDLE.getEvent(UamsEvents.EVENT_LOGIN_SUCCESS_ID, uid, "T1", "sys")
			.setString(UamsEvents.ATTR_CLIENT_HOST_ID, "10.0.0.7").setString(UamsEvents.ATTR_USER_ID_ID, "alice");
	}

	/**
	 * Keeps every event it is given, in arrival order, so a test can count and inspect what each
	 * handler received.
	 */
	public static class Sink implements UamsLogService
	{
		public final List events = new ArrayList();
		public void reportEvent(UamsLogEvent event) { events.add(event); }
	}

	@Test
	public void testMultiLogFilters() throws Exception
	{
		Sink audit = new Sink(), authz = new Sink(), all = new Sink();
		// Audit filters with (128, -1), authz with (-1, 8), and all has no filter. Given the login
		// (128, 1) and the deny (256, 8), audit should get only the login, authz only the deny,
		// and all both.
		MultiLogService multi = new MultiLogService(new LogHandler[] {
			new LogHandler(audit, new LogFilter(128, -1)), new LogHandler(authz, new LogFilter(-1, 8)), new LogHandler(all, null) });
		multi.reportEvent(login("u1"));                                   // severity 128, facility 1
		multi.reportEvent(BUNDLE.getEvent(UamsEvents.EVENT_AUTHZ_ACCESS_DENY_ID, "u2", null, null)); // 256, 8
		assertEquals(1, audit.events.size());
		assertEquals("u1", ((UamsLogEvent)audit.events.get(0)).getUser());
		assertEquals(1, authz.events.size());
		assertEquals("u2", ((UamsLogEvent)authz.events.get(0)).getUser());
		assertEquals(2, all.events.size());
	}

	@Test
	public void testStorageLayoutAndFormatter() throws Exception
	{
		UamsProperties p = new UamsProperties();
		p.put("fields", "date:TIMESTAMP,s-bundle:STRING,s-eventid:INT,s-severity:INT,s-facility:INT,s-host:STRING,"
			+ "s-process:STRING,s-system:STRING,s-sessionid:STRING,c-uid:STRING,client:STRING:CLIENT_HOST,cs-user:STRING,cs-data:STRING");
		LogStorageConfig cfg = new JdbcLogStorageConfig(new UamsConfigProperitesImpl(p));
		assertEquals(13, cfg.getStorageFields().length);
		// positions of session .. date counted from 1, in the order the reader takes them
		assertArrayEquals(new int[] {9, 8, 7, 6, 10, 5, 4, 2, 3, 1}, cfg.getMandatoryAttrPosMap());
		// This map is keyed by bundle and indexed by attribute id, and it holds 0-based field
		// positions. client is the 11th spec, so CLIENT_HOST maps to 10, while the 1-based map
		// above puts c-uid, the 10th spec, at 10. An attribute with no field maps to -1.
		int[] attrToPos = (int[])cfg.getAttrToPosMap().get(BUNDLE);
		assertEquals(10, attrToPos[UamsEvents.ATTR_CLIENT_HOST_ID]);
		assertEquals(-1, attrToPos[UamsEvents.ATTR_RESOURCE_ID_ID]);

		UamsLogEvent ev = login("u1");
		// Reads by 0-based field position: 0 is the timestamp, 1 the bundle class name, 3 the
		// severity, 8 the session id, 9 the user, 10 and 11 the attributes set in login, and 12 a
		// dump of NAME=value pairs.
		LogFormatter f = new LogFormatterFactoryImpl("JDBC", cfg.getPosToAttrMap()).newFormatter(ev);
		assertEquals(ev.getTimestamp(), f.getLong(0));
		assertEquals(UamsEvents.class.getName(), f.getString(1));
		assertEquals(128, f.getInt(3));
		assertEquals("T1", f.getString(8));
		assertEquals("u1", f.getString(9));
		assertEquals("10.0.0.7", f.getString(10));
		assertEquals("alice", f.getString(11));
		assertTrue(f.getString(12), f.getString(12).contains("CLIENT_HOST=10.0.0.7"));
		// Position 13 is one past the last of the 13 fields.
		try { f.getString(13); fail("no field 13"); } catch (UamsIllegalArgumentException e) {}
		// RESOURCE_ID is declared by LOGIN_SUCCESS but was not set
		p.put("fields", "r:STRING:RESOURCE_ID");
		// Only the "fields" value in p changes, so this layout has a single field, at position 0,
		// bound to that attribute, and reading it must throw instead of returning a value.
		f = new LogFormatterFactoryImpl("JDBC", new JdbcLogStorageConfig(new UamsConfigProperitesImpl(p)).getPosToAttrMap()).newFormatter(ev);
		try { f.getString(0); fail("unset attribute formatted"); } catch (UamsIllegalArgumentException e) {}
		// a layout without the mandatory fields cannot be read back
		assertNull(new JdbcLogStorageConfig(new UamsConfigProperitesImpl(p)).getMandatoryAttrPosMap());
	}
}

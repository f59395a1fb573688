/*
 * Exercises the session control service against RDBMS session storage on a local MariaDB database.
 * The class setup runs the session SQL script, empties the three session tables, and then boots
 * the rdbms-session configuration. That configuration is extended with an async storage module and
 * a V8 dispatcher, both defined through property strings. Each test drives sessions through the
 * control service or a storage service looked up by bind name, and checks the outcome with plain
 * SQL through query. The tables are shared by all tests, so each test works on its own session
 * ids.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlModuleTest.*;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.sessionctrl.UamsSessionStorageService;

import java.io.File;

import mellano.uamstest.UamsTestHome;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** The RDBMS session storages on MariaDB (conf/rdbms-session/), regular and V8 schema. */
public class RdbmsSessionStorageTest {
	/**
	 * Set once in boot after the system is prepared, then shared by every test.
	 */
	static UamsSessionCtrlService ctrl;

	/**
	 * Opens a new connection on each call, so every caller must close the one it gets.
	 */
	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
	}

	/**
	 * Returns the first column of the first row as a long, or -1 when the query yields no row, so
	 * a missing session reads as -1 instead of failing. The connection is closed in finally even
	 * when the query throws.
	 */
	static long query(String sql) throws Exception {
		Connection c = db();
		try {
			ResultSet rs = c.createStatement().executeQuery(sql);
			return rs.next() ? rs.getLong(1) : -1;
		} finally {
			c.close();
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		Connection c = db();
		Statement st = c.createStatement();
		// The schema script runs before the deletes so that the tables exist when they are
		// emptied.
		UamsTestHome.runSql(st, UamsTestHome.read(new File("conf/sql/uams_session.sql")));
		// All three tables are emptied so that rows left from earlier runs cannot change the
		// counts and name lists asserted below.
		st.execute("delete from UAMS_SESSION");
		st.execute("delete from SEC_SESSION");
		st.execute("delete from SEC_SESSION_IDLE");
		c.close();
		// Boots with the rdbms-session configuration plus extra entries. sess.async is an
		// AsyncBaseRdbmsSessionStorageModule over sess.pool and sess.factory, with
		// queue.max.timeout=1 and queue.max.size=10. sess.v8disp is a
		// SessionStorageDispatcherModule in interoperability mode over sess.v8. The idle refresh
		// timeframe size is set to 1.
		prepare("rdbms-session", "sess.idle.refresh.property.session.idle.refresh.timeframe.size=1",
			"sess.async.mcid=sess.async", "sess.async.class=mellano.uamsimpl.server.sessionctrl.storage.AsyncBaseRdbmsSessionStorageModule",
			"sess.async.access=public", "sess.async.bindname.0=sess.async", "sess.async.dependency.0=sess.pool",
			"sess.async.dependency.1=sess.factory", "sess.async.property.jdbc.pool=sess.pool",
			"sess.async.property.session.factory=sess.factory", "sess.async.property.db.type=MySql",
			"sess.async.property.queue.max.timeout=1", "sess.async.property.queue.max.size=10",
			"sess.v8disp.mcid=sess.v8disp", "sess.v8disp.class=mellano.uamsimpl.server.sessionctrl.storage.SessionStorageDispatcherModule",
			"sess.v8disp.access=public", "sess.v8disp.bindname.0=sess.v8disp", "sess.v8disp.dependency.0=sess.v8",
			"sess.v8disp.property.interoperability.mode=true", "sess.v8disp.property.interoperability.sess.backend.stor=sess.v8");
		ctrl = UamsSessionCtrl.getSessionCtrlService();
	}

	@Test
	public void sessionsLiveInUamsSessionTable() throws Exception {
		UamsSession s = ctrl.openSession(null, "r1", user("rita"), null);
		// The expiration returned on open must equal the EXPIRATION column, which shows the row is
		// written when the session is opened.
		assertEquals(s.getExpiration(), query("select EXPIRATION from UAMS_SESSION where UAMS_SID='r1'"));
		s.setProperty("clientHost", "h9");
		// The clientHost property only reaches the CLIENT_HOST column after setSession stores the
		// session back.
		ctrl.setSession(null, s);
		assertEquals(1, query("select count(*) from UAMS_SESSION where CLIENT_HOST='h9'"));
		ctrl.openSession(null, "r2", user("rita"), null);
		// Both of rita's sessions match the uid filter, listed as r1 then r2, well under the limit
		// of 10.
		assertEquals("[r1, r2]", list(ctrl.getNames(null, "(uid = rita)", 10)));
		ctrl.closeSession(null, "r2");
		assertEquals(0, query("select count(*) from UAMS_SESSION where UAMS_SID='r2'"));
	}

	@Test
	public void idleTouchesFlushedInBatches() throws Exception {
		ctrl.openSession(null, "r3", user("ivan", "SessionIdleTime", "3"), null);
		Connection c = db();
		// Moves IDLE back by 600000 directly in the table, so a later write of the current time
		// shows up as a rise of more than 500000.
		c.createStatement().execute("update UAMS_SESSION set IDLE=IDLE-600000 where UAMS_SID='r3'");
		c.close();
		long before = query("select IDLE from UAMS_SESSION where UAMS_SID='r3'");
		ctrl.resetIdleTime(null, "r3");
		// Right after resetIdleTime the row still holds the backdated value, so the reset is not
		// written at once.
		assertEquals(before, query("select IDLE from UAMS_SESSION where UAMS_SID='r3'"));
		// After five seconds the batched write must have reached the row. For example, a value
		// backdated by 600000 and then rewritten near the current time rises by roughly 600000,
		// which passes the 500000 threshold.
		Thread.sleep(5000);
		assertTrue(query("select IDLE from UAMS_SESSION where UAMS_SID='r3'") > before + 500000);
	}

	@Test
	public void asyncStorageQueuesResets() throws Exception {
		// The async storage is reached directly by its bind name, bypassing the control service.
		UamsSessionStorageService async = (UamsSessionStorageService) UamsSystem.getService(null, "sess.async");
		ctrl.openSession(null, "r4", user("anna"), null);
		Connection c = db();
		c.createStatement().execute("update UAMS_SESSION set IDLE=IDLE-600000 where UAMS_SID='r4'");
		c.close();
		long before = query("select IDLE from UAMS_SESSION where UAMS_SID='r4'");
		async.resetIdleTime(null, "r4");
		// The reset is only queued; the 2500 ms wait gives the queue, configured with
		// queue.max.timeout=1, time to flush it.
		Thread.sleep(2500);
		assertTrue(query("select IDLE from UAMS_SESSION where UAMS_SID='r4'") > before + 500000);
	}

	@Test
	public void olderServiceOverCachedRdbmsStorage() throws Exception {
		// These system properties select BaseCachedSessionStorage and its database connection for
		// the service that is constructed directly on the next lines, outside the module system.
		System.setProperty("session.storage.class", "mellano.uamsimpl.server.sessionctrl.storage.BaseCachedSessionStorage");
		System.setProperty("session.rdbms.url", "jdbc:mariadb://localhost:3306/uams");
		System.setProperty("session.rdbms.user", "uams");
		System.setProperty("session.rdbms.password", "uams");
		mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlServiceImpl old = new mellano.uamsimpl.server.sessionctrl.UamsSessionCtrlServiceImpl();
		UamsSession s = old.openSession(null, "o1", user("olga"), null);
		assertEquals(1, query("select count(*) from UAMS_SESSION where UAMS_SID='o1' and UAMS_UID='olga'"));
		// The count is 1 because o1 is the only session of olga.
		assertEquals(1, old.getSessionCount(null, "olga"));
		// the idle reset is written through to the RDBMS
		Connection c = db();
		c.createStatement().execute("update UAMS_SESSION set IDLE=IDLE-600000 where UAMS_SID='o1'");
		c.close();
		long before = query("select IDLE from UAMS_SESSION where UAMS_SID='o1'");
		// Unlike the batched module, this reset is checked right after the call with no wait, so
		// the write goes straight through to the row.
		old.resetIdleTime(null, "o1");
		assertTrue(query("select IDLE from UAMS_SESSION where UAMS_SID='o1'") > before + 500000);
		assertEquals(s.getExpiration(), old.getSession(null, "o1").getExpiration());
		assertEquals("[o1]", list(old.getNames(null, "(uid = olga)", 10)));
		// a session of the factory read through the cache: changing the copy handed out leaves the cached one alone
		ctrl.openSession(null, "o2", user("oskar"), null);
		UamsSession copy = old.getSession(null, "o2");
		copy.setProperty("clientHost", "h7");
		copy.addRole("auditor");
		// Re-reading o2 shows neither the property nor the role that were set on the earlier copy.
		assertNull(old.getSession(null, "o2").getProperty("clientHost"));
		assertFalse(old.getSession(null, "o2").isInRole("auditor"));
		// Closing by filter must remove olga's row from the table.
		old.closeSessions(null, "(uid = olga)");
		assertEquals(0, query("select count(*) from UAMS_SESSION where UAMS_SID='o1'"));
	}

	@Test
	public void v8TwoTableSchema() throws Exception {
		UamsSessionStorageService v8 = (UamsSessionStorageService) UamsSystem.getService(null, "sess.v8disp");
		UamsSession s = ctrl.openSession(null, "r5", user("otto"), null);
		ctrl.closeSession(null, "r5");
		// The session is closed in the regular storage before being added to the V8 storage, so
		// the reads below come from the V8 tables.
		v8.addObject(null, s);
		// The join must find one row for r5 in both SEC_SESSION and SEC_SESSION_IDLE.
		assertEquals(1, query("select count(*) from SEC_SESSION S, SEC_SESSION_IDLE I where S.SESSION_ID='r5' and I.SESSION_ID='r5'"));
		assertEquals("otto", ((UamsSession) v8.getObject(null, "r5")).getUserName());
		assertEquals("[r5]", list(v8.getNames(null, "(uid = otto)", 10)));
		v8.removeObject(null, "r5");
		// After removal, getObject must throw UamsNotFoundException; fail is reached only if it
		// returns normally.
		try {
			v8.getObject(null, "r5");
			fail();
		} catch (UamsNotFoundException e) {
		}
	}

	@Test
	public void v8ListsStoredSessions() throws Exception {
		UamsSessionStorageService v8 = (UamsSessionStorageService) UamsSystem.getService(null, "sess.v8disp");
		UamsSession s = ctrl.openSession(null, "r6", user("paula"), null);
		ctrl.closeSession(null, "r6");
		v8.addObject(null, s);
		String users = "";
		// getObjects is called with a null filter and a limit of 10. Each name is followed by a
		// space, so the match below ends at the name.
		for (mellano.uams.UamsEnumeration en = v8.getObjects(null, null, 10); en.hasMore();)
			users += ((UamsSession) en.next()).getUserName() + " ";
		// contains is used because sessions stored by other tests may be listed as well; on
		// failure the message shows the whole list.
		assertTrue(users, users.contains("paula "));
	}

	@Test
	public void closingAClosedSessionIsNotFound() throws Exception {
		ctrl.openSession(null, "r7", user("rosa"), null);
		ctrl.closeSession(null, "r7");
		// A second close of a ticket that is already closed must throw UamsNotFoundException.
		try {
			ctrl.closeSession(null, "r7");
			fail();
		} catch (UamsNotFoundException e) {
		}
	}
}

/*
 * Checks the JDBC log and audit services against a MariaDB database. boot recreates the log tables
 * and fills the event filter table. It then appends the db-log module and property files to a
 * prepared home and names LogGlobalFilterDBImpl as the global filter. The tests report events,
 * then read back uams_log directly or through the audit service, and ask a bundle which events are
 * loggable. All the tests share the same database contents and the UamsEvents bundle fetched in
 * boot.
 */
package mellano.uamsimpl.server.log;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.TimeZone;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsSystem;
import mellano.uams.audit.UamsAuditService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.server.log.jdbc.LogGlobalFilterDBImpl;
import mellano.uamsimpl.shared.log.Events;
import mellano.uamsimpl.shared.log.LogEvents;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boots conf/ plus the db-log variant: the JDBC log, its storage config, a pool and the audit reader on MariaDB
 * (database uams, user uams/uams on 127.0.0.1:3306, tables from conf/sql/uams_log.sql), with the fixed-layout
 * JdbcLogService as log.service.class; both write table uams_log. LogGlobalFilterDBImpl is the global filter.
 */
public class DbLogJobsTest
{
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/uams";
	static UamsEvents events;

	/**
	 * Opens a new connection on each call; the tests do not close the connections they get for
	 * queries.
	 */
	static Connection db() throws Exception
	{
		return DriverManager.getConnection(URL, "uams", "uams");
	}

	@BeforeClass
	public static void boot() throws Exception
	{
		Connection c = db();
		Statement st = c.createStatement();
		UamsTestHome.runSql(st, UamsTestHome.read(new File("conf/sql/uams_log.sql")));
		// Each filter row pairs a fully qualified event name with a flag. SET_OBJECT_FAILURE gets
		// 0 and REMOVE_OBJECT_FAILURE gets 1, which the last test reads back as not loggable and
		// loggable.
		st.execute("insert into uams_log_event_filter values ('" + Events.class.getName() + ".SET_OBJECT_FAILURE', 0)");
		st.execute("insert into uams_log_event_filter values ('" + Events.class.getName() + ".REMOVE_OBJECT_FAILURE', 1)");
		// The login and credential-change events that the other tests report are switched on the
		// same way.
		for (String e : new String[] {UamsEvents.class.getName() + ".LOGIN_SUCCESS", UamsEvents.class.getName() + ".LOGIN_FAILURE",
				LogEvents.class.getName() + ".CREDENTIAL_CHANGE"})
			st.execute("insert into uams_log_event_filter values ('" + e + "', 1)");
		// The rows are written and the connection closed before prepare and the first UAMS lookup,
		// so the filter data exists when UAMS starts.
		c.close();
		File home = UamsTestHome.prepare();
		// A db-log file is appended only if the prepared home has it, so a missing one is skipped
		// without error.
		for (String f : new String[] {"uams.modules", "uams.properties"})
			if (new File(home, "db-log/" + f).exists())
				UamsTestHome.append(new File(home, f), UamsTestHome.read(new File(home, "db-log/" + f)));
		UamsTestHome.append(new File(home, "uams.properties"), "log.filter.class=" + LogGlobalFilterDBImpl.class.getName());
		events = (UamsEvents)UamsLogEventBundle.getBundle(UamsEvents.class.getName());
	}

	@Test
	public void testJdbcLogModuleWritesOneRow() throws Exception
	{
		// The event goes straight to the LogJdbc service, so exactly one row for alice is
		// expected.
		events.reportLOGIN_SUCCESSEvent("alice", "T1", "sys", "acc.host", "10.1.2.3", "scope", 0L, "alice.id", "res1",
			(UamsLogService)UamsSystem.getService(null, "LogJdbc"));
		ResultSet rs = db().createStatement().executeQuery("select * from uams_log where uid_name='alice'");
		assertTrue(rs.next());
		// log_partition must equal the zero-based month of log_date read in GMT; for example, a
		// date in March gives 2.
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmt.setTimeInMillis(rs.getLong("log_date"));
		assertEquals(gmt.get(Calendar.MONTH), rs.getInt("log_partition"));
		assertEquals(UamsEvents.class.getName(), rs.getString("bundle"));
		// A login success is stored with severity 128; the audit query below finds the login
		// failure at 64.
		assertEquals(128, rs.getInt("severity"));
		assertEquals("T1", rs.getString("session_id"));
		assertEquals("alice.id", rs.getString("user_name"));
		assertTrue(rs.getString("event_data"), rs.getString("event_data").contains("CLIENT_HOST=10.1.2.3, ACCESS_HOST=acc.host, RESOURCE_ID=res1"));
		assertFalse(rs.next());
	}

	@Test
	public void testAuditEventsReadBack() throws Exception
	{
		UamsLogService jdbc = (UamsLogService)UamsSystem.getService(null, "LogJdbc");
		events.reportLOGIN_FAILUREEvent("bob", "T2", "sys", "acc.host", "10.1.2.4", "scope", 5L, "bob.id", "res2", jdbc);
		events.reportLOGIN_SUCCESSEvent("bob", "T3", "sys", "acc.host", "10.1.2.5", "scope", 0L, "bob", "res3", jdbc);
		UamsAuditService audit = (UamsAuditService)UamsSystem.getService(null, UamsSystem.LN_UAMS_AUDIT);
		// The filter keeps bob's severity-64 events, which leaves only the failure with session
		// T2. The last argument caps the count, as the call below with 1 checks.
		UamsEnumeration en = audit.getAuditEvents(null, "(&(uid=bob)(severity=64))", 0);
		UamsLogEvent e = (UamsLogEvent)en.next();
		assertFalse(en.hasMore());
		assertEquals(UamsEvents.EVENT_LOGIN_FAILURE_ID, e.getEventID());
		assertEquals("T2", e.getSessionID());
		assertEquals("bob.id", e.getString(UamsEvents.ATTR_USER_ID_ID));
		en = audit.getAuditEvents(null, "(uid=bob)", 1);
		en.next();
		assertFalse("max 1", en.hasMore());
	}

	@Test
	public void testJdbcLogServiceAndGlobalFilter() throws Exception
	{
		((LogEvents)UamsLogEventBundle.getBundle(LogEvents.class.getName())).reportCredentialChangeLogEvent("ivan", "ivan.new");
		// The event was reported without naming a service, yet a row for ivan appears in uams_log
		// with event_data holding only ATTR_USER=ivan.new.
		ResultSet rs = db().createStatement().executeQuery("select event_id, event_data from uams_log where uid_name='ivan'");
		assertTrue(rs.next());
		assertEquals(LogEvents.CREDENTIAL_CHANGE_ID, rs.getInt(1));
		assertEquals("ATTR_USER=ivan.new", rs.getString(2));

		// the bundle's events are switched by the global filter named by log.filter.class
		Events bundle = (Events)UamsLogEventBundle.getBundle(Events.class.getName());
		assertFalse(bundle.isLoggable("SET_OBJECT_FAILURE"));
		assertTrue(bundle.isLoggable("REMOVE_OBJECT_FAILURE"));
		// LOGIN has no row in the filter table, and an event without a row is not loggable.
		assertFalse("no row", bundle.isLoggable("LOGIN"));
	}
}

/*
 * Tests the connection pool against a local database. pool() builds a pool with a limit of two
 * connections, validation on and a one-second expiration time, and creates its connections. id()
 * reads the server's session id so that tests can tell physical connections apart. The tests cover
 * the standalone main, handing out connections up to the limit, and refusal beyond it. They also
 * cover reuse of a released connection, replacement of a connection killed on the server, and
 * refusal while the pool is deactivated.
 */
package mellano.uamsimpl.shared.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JDBC pool against MariaDB: hand out, limit, return, replace a dead connection. */
public class JDBCConnectionPoolTest {
	static final String URL = "jdbc:mariadb://localhost:3306/uams";

	@BeforeClass
	public static void home() throws Exception {
		UamsTestHome.prepare();
	}

	/**
	 * The limit of 2 is what handsOutUpToLimitAndTakesBack uses up; the expiration time of 1
	 * matches the sleep in deadConnectionIsReplaced.
	 */
	static JDBCConnectionPool pool() throws Exception {
		Properties p = new Properties();
		p.put("url", URL);
		p.put("user", "uams");
		p.put("password", "uams");
		p.put("driverClassName", "org.mariadb.jdbc.Driver");
		p.put("db.type", "MySql");
		p.put("resource.limit", "2");
		p.put("granted.free", "1");
		p.put("validate.connection", "true");
		p.put("expiration.time", "1");
		p.put("pool.quiet", "true");
		JDBCConnectionPool pool = new JDBCConnectionPool();
		pool.init(p);
		// createConnections is called after init, so the returned pool is ready to hand out
		// connections.
		pool.createConnections();
		return pool;
	}

	static long id(Connection con) throws Exception {
		// connection_id() returns the server's id for this session, which the kill statement uses;
		// a positive id also shows that the connection reaches the server.
		ResultSet rs = con.createStatement().executeQuery("select connection_id()");
		rs.next();
		return rs.getLong(1);
	}

	@Test
	public void mainConnects() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			JDBCConnectionPool.main(new String[] {URL, "uams", "uams", "org.mariadb.jdbc.Driver"});
		} finally {
			System.setOut(old);
		}
		// This is the text main prints after a successful connect; the captured output is shown if
		// it is missing.
		assertTrue(buf.toString(), buf.toString().contains("Connection created."));
	}

	@Test
	public void handsOutUpToLimitAndTakesBack() throws Exception {
		JDBCConnectionPool pool = pool();
		// With the limit of 2 these two requests use up the pool, so the third request must throw
		// RemoteException.
		Connection a = pool.getConnection(), b = pool.getConnection();
		assertNotSame(a, b);
		try {
			pool.getConnection();
			fail();
		} catch (RemoteException e) {
		}
		pool.releaseResource(b);
		// The released connection must be handed out again as the same object.
		assertSame(b, pool.getConnection());
		pool.closeAll();
	}

	@Test
	public void deadConnectionIsReplaced() throws Exception {
		JDBCConnectionPool pool = pool();
		Connection a = pool.getConnection();
		Connection admin = DriverManager.getConnection(URL, "uams", "uams");
		// A separate connection kills the pooled connection's server session, so the pooled object
		// is now dead.
		admin.createStatement().execute("KILL CONNECTION " + id(a));
		admin.close();
		pool.releaseResource(a);
		Thread.sleep(1100); // checked once its validity (expiration.time) has passed
		Connection c = pool.getConnection();
		assertNotSame(a, c);
		// id() runs a query, so getting a result shows that the replacement works.
		assertTrue(id(c) > 0);
		pool.closeAll();
	}

	@Test
	public void requestWhileDeactivatedFailsUntilActivated() throws Exception {
		JDBCConnectionPool pool = pool();
		pool.deactivate();
		try {
			pool.getConnection();
			fail();
		} catch (RemoteException e) {
		}
		pool.activate();
		// After activate, the pool hands out a working connection again.
		assertTrue(id(pool.getConnection()) > 0);
		pool.closeAll();
	}
}

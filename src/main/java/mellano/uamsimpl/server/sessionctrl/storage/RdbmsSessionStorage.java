/*
 * Keeps sessions in one table over plain JDBC: each call opens its own connection with the url,
 * user and password read by the constructor, runs one prepared statement and closes it. A session
 * is stored as Java-serialized bytes in SESSION_OBJ beside plain columns for id, user, idle start,
 * expiration and hosts, and is read back only from SESSION_OBJ. Filters are turned into SQL
 * through the symbol table and ANDed onto each statement's where clause.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.sessionctrl.PermanentSessionStorage;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.SQLFilterParser;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Vector;

/**
 *	Session storage of UamsSessionCtrlServiceImpl on the UAMS_SESSION table (same columns as
 *	BaseRdbmsSessionStorageModule), reached over JDBC with the session.rdbms.* UAMS properties.
**/
public class RdbmsSessionStorage implements PermanentSessionStorage
{
	public static final String PN_URL = "session.rdbms.url";
	public static final String PN_USER = "session.rdbms.user";
	public static final String PN_PASSWORD = "session.rdbms.password";
	public static final String PN_TABLE = "session.rdbms.table";
	/**
	 * Each ';'-separated entry gives a filter name, its column and its value type, so filters can
	 * name session fields that prepare turns into column conditions.
	 */
	protected static final String TRANSLATION_TABLE =
		"sid:UAMS_SID:string;uid:UAMS_UID:string;idle:IDLE:long;expiration:EXPIRATION:long;clientHost:CLIENT_HOST:string;accessHost:ACCESS_HOST:string";

	protected String url, user, password, table;
	protected HashSymbolTable symTable = new HashSymbolTable(TRANSLATION_TABLE);

	public RdbmsSessionStorage() throws UamsException
	{
		// Only the url is required; a missing user or password stays null and is passed to
		// DriverManager as is, and the table falls back to UAMS_SESSION.
		url = UamsSystem.getProperty(PN_URL, null);
		if (url == null)
			throw new UamsOperationException("not configured: " + PN_URL);
		user = UamsSystem.getProperty(PN_USER, null);
		password = UamsSystem.getProperty(PN_PASSWORD, null);
		table = UamsSystem.getProperty(PN_TABLE, "UAMS_SESSION");
	}

	public void addSession(UamsSession session) throws UamsException
	{
		// The insert is positional, so it depends on the table's column order: id, user, idle
		// start, expiration, client host, access host, the literal ENABLED and the serialized
		// session. Idle start is now minus the idle time, e.g. 10000 - 3000 = 7000.
		update("insert into " + table + " values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {session.getName(),
			session.getUserName(), new Long(System.currentTimeMillis() - session.getIdleTime()),
			new Long(session.getExpiration()), session.getProperty("clientHost"), session.getProperty("accessHost"),
			"ENABLED", toBytes(session)}, null);
	}

	public UamsSession getSession(String sessionID) throws UamsException
	{
		// A limit of 1 deserializes at most one row; no row means not found.
		Vector v = select("UAMS_SID = ?", new Object[] {sessionID}, null, 1);
		if (v.isEmpty())
			throw new UamsNotFoundException("Session " + sessionID + " was not found");
		return (UamsSession)v.get(0);
	}

	public UamsEnumeration getSessionByUID(String userID) throws UamsException
	{
		return new UamsVectorEnumeration(select("UAMS_UID = ?", new Object[] {userID}, null, Integer.MAX_VALUE));
	}

	public void setSession(UamsSession session) throws UamsException
	{
		// A null filter updates by id alone, so false here means no row has this id.
		if (!setSession(session, null))
			throw new UamsNotFoundException("Session " + session.getName() + " was not found");
	}

	public boolean setSession(UamsSession session, String filter) throws UamsException
	{
		// The id is the last parameter because prepare appends filter conditions after the where
		// clause; a session that exists but fails the filter also yields false.
		return update("update " + table + " set UAMS_UID=?, IDLE=?, EXPIRATION=?, SESSION_OBJ=? where UAMS_SID=?",
			new Object[] {session.getUserName(), new Long(System.currentTimeMillis() - session.getIdleTime()),
			new Long(session.getExpiration()), toBytes(session), session.getName()},
			filter) > 0;
	}

	public void removeSession(UamsSession session) throws UamsException
	{
		removeSession(session.getName());
	}

	public void removeSession(String sessionID) throws UamsException
	{
		if (update("delete from " + table + " where UAMS_SID=?", new Object[] {sessionID}, null) == 0)
			throw new UamsNotFoundException("Session " + sessionID + " was not found");
	}

	public UamsEnumeration getSessions(String filter, int max) throws UamsException
	{
		return new UamsVectorEnumeration(select(null, new Object[0], filter, max));
	}

	public void closeSessions(String filter) throws UamsException
	{
		// The where 1=1 gives prepare a clause to AND the filter onto; with a null or blank filter
		// every row is deleted.
		update("delete from " + table + " where 1=1", new Object[0], filter);
	}

	public void resetIdleTime(String sessionID) throws UamsException
	{
		resetIdleTime(getSession(sessionID));
	}

	public void resetIdleTime(UamsSession session) throws UamsException
	{
		// Resets in memory first, then setSession rewrites the row and recomputes IDLE from the
		// new idle time.
		session.resetIdleTime();
		setSession(session);
	}

	/** Runs sql (whose where clause, if any, is last) with the filter ANDed to it; returns the row count. */
	protected int update(String sql, Object[] values, String filter) throws UamsException
	{
		Connection con = null;
		try
		{
			// A new connection per call; the finally block closes it even when the statement
			// fails.
			con = DriverManager.getConnection(url, user, password);
			PreparedStatement stm = prepare(con, sql, values, filter);
			return stm.executeUpdate();
		}
		catch (Exception e)
		{
			throw wrap(e);
		}
		finally
		{
			close(con);
		}
	}

	protected Vector select(String where, Object[] values, String filter, int max) throws UamsException
	{
		Connection con = null;
		Vector v = new Vector();
		try
		{
			con = DriverManager.getConnection(url, user, password);
			String sql = "select SESSION_OBJ from " + table + " where " + (where == null ? "1=1" : where);
			ResultSet rs = prepare(con, sql, values, filter).executeQuery();
			// The size check runs before rs.next(), so no row past max is fetched and a max of 0
			// returns an empty Vector.
			while (v.size() < max && rs.next())
				v.add(new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1))).readObject());
			return v;
		}
		catch (Exception e)
		{
			throw wrap(e);
		}
		finally
		{
			close(con);
		}
	}

	protected PreparedStatement prepare(Connection con, String sql, Object[] values, String filter) throws Exception
	{
		// Statement values come first and filter values after them, matching placeholder order
		// since the filter text is appended at the end of sql.
		ArrayList all = new ArrayList(java.util.Arrays.asList(values));
		if (filter != null && filter.trim().length() > 0)
		{
			ArrayList whereObj = new ArrayList();
			// The parser returns SQL with placeholders and collects their values into whereObj in
			// order.
			sql += " and (" + new SQLFilterParser(symTable).convertToPreparedStmt(filter, whereObj) + ")";
			all.addAll(whereObj);
		}
		PreparedStatement stm = con.prepareStatement(sql);
		// JDBC parameters are 1-based; nulls are bound with setNull as VARCHAR, since setObject
		// needs a type for them.
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) == null)
				stm.setNull(i + 1, java.sql.Types.VARCHAR);
			else
				stm.setObject(i + 1, all.get(i));
		return stm;
	}

	protected static byte[] toBytes(UamsSession session) throws UamsException
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(session);
			out.close();
			return bout.toByteArray();
		}
		catch (Exception e)
		{
			throw wrap(e);
		}
	}

	protected static UamsException wrap(Exception e)
	{
		// UamsExceptions pass through unchanged; anything else becomes a UamsOperationException
		// with code 2 and the nested message.
		return (e instanceof UamsException) ? (UamsException)e : new UamsOperationException(2, UamsException.getNestedMessage(e));
	}

	protected static void close(Connection con)
	{
		try
		{
			// Close failures are dropped so they cannot replace the operation's own result or
			// exception.
			if (con != null)
				con.close();
		}
		catch (Exception e)
		{
		}
	}
}

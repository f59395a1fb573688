/*
 * Stores users in two places: one row in the object table with account flags, dates, operator id,
 * full name and work position, and rows in an association table that link the user to pairs of
 * environment and role. Adding or setting a user writes the row, then SER_DATA, then replaces all
 * of the user's association rows. Reading one user, or enumerating users, discards the roles
 * loaded by the superclass and rebuilds them from the association table as "env&role" strings.
 * Deleting removes the association rows before the superclass delete runs.
 */
package mellano.uamsx.acm.server.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.log.UamsLog;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsx.acm.shared.obj.ACMUserView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The service stores environments/roles properties associated to users
 * in user_lenv_role_r table. Configuration properties are : <p>
 * <ul>
 * <li><code>user.lenv.role.table</code> - the table where user environments roles 
 *     associations are stored. {@mellano.util.default user_lenv_role_r}
 * </ul>
 */
public class ACMUserSchemaLink extends ACMObjectSchemaLink {

	/** The name of the table with user's roles associations */
	public static final String PN_USER_ENV_ROLE_TABLE =
		"user.lenv.role.table";

	/** Default name of the table with user's roles  associations */
	public static final String DEFAULT_USER_ENV_ROLE_TABLE =
	    "user_lenv_role_r";


	/** The name of the table with user's roles  associations */
	protected String m_user_env_role_table = null;

	public void init(UamsModuleManagmentContext ctx, 
	                 UamsConfigProperties props)
	    throws UamsOperationException
	{
		super.init(ctx, props);
		// If the property is absent, the default table name is used.
		this.m_user_env_role_table =
	        props.getString(PN_USER_ENV_ROLE_TABLE, DEFAULT_USER_ENV_ROLE_TABLE);
	                               
		// The prefix is added only when it is missing, so a configured name that already carries
		// m_preffix is not prefixed twice.
		if (!m_user_env_role_table.startsWith(m_preffix))
			m_user_env_role_table = m_preffix + m_user_env_role_table;
	}

	/**
	 * Replaces the user's associations: it deletes every row for this USER_OID, then inserts one
	 * row per role string of the form env&role. The inserts run on the same connection as the
	 * delete.
	 */
	protected void setEnvRole(Object session,
	                          Connection con, 
	                          long oid,
	                          UamsObject obj)
	    throws SQLException, Exception
	{
		UamsUser user = (UamsUser)obj;
		// deleting old roles
	    PreparedStatement pstmt = null;
	    PreparedStatement pstm = null;
		pstmt = con.prepareStatement("delete from " + m_user_env_role_table + " where USER_OID=?");
		pstmt.setLong(1, oid);
		Enumeration roles = user.getRoles();
		try {
			pstmt.executeUpdate();

			pstm = con.prepareStatement("insert into " + m_user_env_role_table +
							" values (?, ?, ?, " + m_sysdate + ", "+m_sysdate+", ?, ?, ?, ?)");
			while (roles.hasMoreElements()) {
				String temp = (String)roles.nextElement();
				// indexOf finds the first '&'. For "env1&admin", i is 4, env is "env1" and role is
				// "admin". For "a&b&c", env is "a" and role is "b&c".
				int i = temp.indexOf("&");
				try {
					// Roles with no '&', or with it as the first or last character, such as
					// "&admin" (i is 0) or "env1&" (i is length - 1), are skipped without a log
					// entry.
					if (i > 0 & i < temp.length() - 1) {
						String env = temp.substring(0, i),
							   role = temp.substring(i + 1, temp.length());
						// If either name has no OID, getObjectOID throws UamsNotFoundException.
						// That pair is then logged at debug level and skipped, and the remaining
						// roles are still stored.
						long env_oid = getObjectOID(session, con, env);
						long role_oid = getObjectOID(session, con, role);
						// The insert has seven placeholders, so the control fields fill 4 to 7
						// after the user, environment and role OIDs in 1 to 3.
						fillControlFields(session, pstm, 4, true);
						pstm.setLong(1, oid);
						pstm.setLong(2, env_oid);
						pstm.setLong(3, role_oid);
						// insert new one
						pstm.executeUpdate();
					}
				} catch (UamsNotFoundException e) {
                    // message about invalid name and to the next pair
                    DebugLog.log(UamsLog.S_UAMS_DEBUG,
                                 UamsLog.F_UAMS_USER_STORAGE,
                                 "Ignored UAMS error: " + e);
				}
			}
		} finally {
			if (pstmt != null)
				pstmt.close();
			if (pstm != null)
				pstm.close();
		}
	}

	/**
	 * Inserts the user row, which has fourteen placeholders. The OID is at 1, control fields are
	 * at 2 to 5, and fillUserData writes its nine values at 6 to 14.
	 */
	protected void myAddObject(Object session,
	                           Connection con, 
	                           long oid,
	                           UamsObject obj) 
	    throws UamsException, SQLException, Exception
	{
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(
		        "insert into " + m_table + 
		        " values( ?, " + m_sysdate + ", " + m_sysdate +
		        ", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null )");
			UamsUser user = (UamsUser)obj;
			// Runs before fillUserData, so a user with no OperatorID property gets one before the
			// user data is bound and serialized.
			setUserOperatorId(session, con, oid, user);
			fillControlFields(session, stmt, 2, true);
			fillUserData(stmt, oid, 6, user);
			stmt.setLong(1, oid);
			
			stmt.executeUpdate();
			
			// SER_DATA is written after fillUserData, so it holds any expiration value that
			// fillUserData clamped back into the object.
			m_DBHelper.updateObject(con,
	                   m_table, "OID", new Long(oid),
	                   "SER_DATA", obj, m_serdata);
		} finally {
			if (stmt != null)
				stmt.close();
		}

		// The association rows are rebuilt only after the user row is inserted and its statement
		// is closed.
		setEnvRole(session, con, oid, obj);
	}
	
	protected void setUserOperatorId(Object session,
	                                 Connection con, 
	                                 long oid,
	                                 UamsUser user)
	    throws UamsException
	{
		// An existing OperatorID is left alone. Otherwise the OID is used, cast to int, which
		// keeps only its low 32 bits: OID 42 gives 42, and OID 4294967301 (2^32 + 5) gives 5.
		if (user.getProperty("OperatorID") == null)
			user.setProperty("OperatorID", new Integer((int)oid));
	}

	protected void mySetObject(Object session,
	                           Connection con, 
	                           long oid,
	                           UamsObject obj) 
	    throws UamsException, SQLException, Exception
	{
		PreparedStatement pstmt = null;
		try {
			// The placeholder order must match fillUserData. ACCOUNT_LOCKED, ACCOUNT_DISABLED and
			// ACCOUNT_ACTIVE take flag bits 2, 1 and 32, followed by the three dates, the operator
			// id, the full name and the work position.
			pstmt = con.prepareStatement("update " + m_table + " set " +
		        	"SYS_UPDATE_DATE=" + m_sysdate + ", " +
		        	"OPERATOR_ID=?, " + 
		        	"APPLICATION_ID=?, " + 
		        	"DL_SERVICE_CODE=?, " + 
		        	"DL_UPDATE_STAMP=?, " + 
		        	"ACCOUNT_LOCKED=?," +
		        	"ACCOUNT_DISABLED=?," +
		        	"ACCOUNT_ACTIVE=?," +
		        	// dates
		        	"EXPIRATION_DATE=?," +
		        	"EFFECTIVE_DATE=?," + 
		        	"LAST_LOGIN_DATE=?," + 
		    		// operator id, full name and workposition
		    		"USER_OPERATOR_ID=?,"+
		    		"FULL_NAME=?," +
		    		"WORKPOSITION=?"+
		        	" where OID=?");
			UamsUser user = (UamsUser)obj;
			setUserOperatorId(session, con, oid, user);
			fillControlFields(session, pstmt, 1, false);
			// Control fields take 1 to 4, fillUserData takes 5 to 13, and the OID key is bound
			// last at 14.
			fillUserData(pstmt, oid, 5, user);
			pstmt.setLong(14, oid);
			pstmt.executeUpdate();
			
			m_DBHelper.updateObject(con,
	                   m_table, "OID", new Long(oid),
	                   "SER_DATA", obj, m_serdata);
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
		
		setEnvRole(session, con, oid, obj);
	}
	
	/**
	 * Binds nine consecutive placeholders starting at startIndex. The caller's SQL must list the
	 * columns in this exact order. Each flag is written as 1 if its bit is set and 0 otherwise.
	 */
	protected void fillUserData(PreparedStatement stmt,
	                            long oid, 
	                            int startIndex,
	                            UamsUser obj)
	    throws SQLException, UamsException, UamsIllegalArgumentException
	{
		int i = startIndex;
		
		// RULE : Do not allow expiration date to go crazy -- a zero or too
		// large expiration is replaced with our maximum date of 31-Dec-3000
		stmt.setInt(i++, obj.getFlags(2L) ? 1 : 0);
		stmt.setInt(i++, obj.getFlags(1L) ? 1 : 0);
		stmt.setInt(i++, obj.getFlags(32L) ? 1 : 0);
		
		long date = obj.getExpiration();
		// The clamped value is also written back into the user object, so the stored column and
		// later serialized data agree.
		if (date == 0 || date > UamsUserInfo.MAX_EXPIRATION) {
			DebugLog.log(UamsLog.S_UAMS_WARNING, 
			             UamsLog.F_UAMS_OBJECT_STORAGE, 
			             "User's expiration replaced with 31 Dec 3000, the maximum " +
			             "allowed expiration date in ASM");
			date = UamsUserInfo.MAX_EXPIRATION;
			obj.setExpiration(date);
		}
		
		// Each date is bound as a java.sql.Date built from milliseconds since the epoch.
		stmt.setDate(i++, new java.sql.Date(date));
		stmt.setDate(i++, new java.sql.Date(obj.getEffectiveDate()));
		stmt.setDate(i++, new java.sql.Date(obj.getLoginDate(true)));
		
		// Store operator id, full name and workposition.
		ACMUserView view = new ACMUserView();
		view.get(obj);
		stmt.setInt(i++, view.getOperatorID());
		String temp = view.getFullName();
		// A null or empty full name is stored as a single space. The work position below follows
		// the same rule.
		if (temp == null || "".equals(temp))
			temp = " ";
		stmt.setString(i++, temp);
		temp = view.getWorkposition();
		if (temp == null || "".equals(temp))
			temp = " ";
		stmt.setString(i++, temp);
	}
	
	// load all user roles from user_lenv_role_r table and removes
	// pre-loaded roles.
	protected void setUserRoles(Object session, 
	                            Connection con, 
	                            long oid,
	                            String name,
	                            UamsUser user)
	    throws UamsException, SQLException, Exception
	{
		// Role names are copied into a list first, so removeRole is not called while the user's
		// own role enumeration is still being read.
		Enumeration roles = user.getRoles();
		List list = new ArrayList();
		while (roles.hasMoreElements())
			list.add(roles.nextElement());
		Iterator itr = list.iterator();
		while (itr.hasNext())
			user.removeRole((String)itr.next());
		// loading pairs
		PreparedStatement pstm1 = null;
		PreparedStatement pstm2 = null;
		ResultSet res1 = null;
		ResultSet res2 = null;
		try {
			pstm1 = con.prepareStatement(
		        "select LENV_OID, ROLE_OID from " + m_user_env_role_table + " where USER_OID=?");
			pstm1.setLong(1, oid);
			
			// One statement looks up PATH by OID and is reused twice per association row: once for
			// the environment and once for the role.
			pstm2 = con.prepareStatement(
		        "select PATH from " + m_name_table + " where OID=?");
			res1 = pstm1.executeQuery();
			while (res1.next()) {
				long env_oid = res1.getLong("LENV_OID");
				long role_oid = res1.getLong("ROLE_OID");
				String env_name = null;
				String role_name = null;
				pstm2.setLong(1, env_oid);
				try {
					res2 = pstm2.executeQuery();
					if (res2.next())
						env_name = res2.getString("PATH");
				} finally {
					// res2 is closed after each lookup, before the statement is rebound and run
					// again.
					if (res2 != null)
						res2.close();
				}
				try {
					pstm2.setLong(1, role_oid);
					res2 = pstm2.executeQuery();
					if (res2.next())
						role_name = res2.getString("PATH");
				} finally {
					if (res2 != null)
						res2.close();
				}
				// If either OID has no PATH row, the pair is dropped. Otherwise it is rebuilt in
				// the same "env&role" form that setEnvRole parses.
				if (env_name != null && role_name != null)
					user.addRole(env_name + "&" + role_name);
			}
		} finally {
			if (res1 != null)
				res1.close();
			if (pstm1 != null)
				pstm1.close();
			if (pstm2 != null)
				pstm2.close();
		}
	}

	/**
	 * The superclass loads the user, and then the role list is replaced from the association
	 * table.
	 */
	protected UamsObject myGetObject(Object session,
	                                 Connection con,
	                                 long oid,
	                                 String name)
	    throws UamsException, SQLException, Exception
	{
		UamsUser user = (UamsUser)super.myGetObject(session, con, oid, name);
		setUserRoles(session, con, oid, name, user);
		return user;
	}
	
    /**
     * Buffers every user in a Vector, looking up each OID by name and reloading its roles. A
     * UamsException passes through unchanged. An SQLException is wrapped with code 800011 and
     * logged. Any other exception is wrapped with code 800010 and logged.
     */
    public UamsEnumeration enumObjects(Object session,
                                       Connection con, 
                                       String filter, 
                                       long max)
            throws UamsException
	{
		UamsEnumeration users = super.enumObjects(session, con, filter, max);
		Vector list = new Vector();
		while (users.hasMore()) {
			UamsUser user = (UamsUser)users.next();
			long oid = getObjectOID(session, con, user.getName());
			try {
				setUserRoles(session, con, oid, user.getName(), user);
			} catch (UamsException e) {
				throw e;
			} catch (SQLException e) {
				UamsOperationException oe = new UamsOperationException(800011, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
				throw oe;
			} catch (Exception e) {
				UamsOperationException oe = new UamsOperationException(800010, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);				
				throw oe;
			}
			list.add(user);
		}
		return new UamsVectorEnumeration(list);
	}
	
	protected void myDelObject(Object session,
	                           Connection con, 
	                           long oid,
	                           String name)
	    throws UamsException, SQLException, Exception
	{
	    // The association rows for the user are deleted before the superclass removes the user
	    // itself.
	    PreparedStatement pstmt = con.prepareStatement("delete from " + m_user_env_role_table + " where USER_OID=?");
		pstmt.setLong(1, oid);
		try {
			pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}

		super.myDelObject(session, con, oid, name);
	}
}

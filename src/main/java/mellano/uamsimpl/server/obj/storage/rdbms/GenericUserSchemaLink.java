/*
 * Stores UamsUser objects with seven searchable columns beside OID and SER_DATA by overriding the
 * insert and update hooks of the generic link; lookup, delete and listing are inherited unchanged.
 * Both hooks bind the user columns through fillUserData, then store the serialized user into
 * SER_DATA with m_DBHelper.updateObject.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Generic class for schema to store <i>UamsUser</i> objects in RDBMS storage.
Extends GenericObjectSchemaLink with more RDBMS fileds:
<li>USER_STATUS
<li>EXPIRATION_DATE
<li>EFFECTIVE_DATE
<li>LAST_LOGIN_DATE
<li>FULL_NAME
<li>EMAIL
<li>WORK_POSITION

 */

public class GenericUserSchemaLink extends GenericObjectSchemaLink {

    public GenericUserSchemaLink() {}

    @Override
    protected void myAddObject(Object session, Connection con,
        long oid, UamsObject obj) throws UamsException, SQLException, Exception
    {
        PreparedStatement stmt = null;
        try {
            // Row layout: OID at 1, the seven user columns at 2 through 8, and SER_DATA null at 9
            // until updateObject fills it.
            stmt = con.prepareStatement("insert into "  +
                m_table +
                " values( ?,?,?,?,?,?,?,?,null )");
            stmt.setLong(1, oid);
            // The cast requires obj to be a UamsUser. Any other UamsObject raises
            // ClassCastException, which addObject reports as an operation error with code -1.
            fillUserData(stmt, oid, 2, (UamsUser)obj);
            stmt.executeUpdate();
            m_DBHelper.updateObject(con, m_table, "OID", new Long(oid),  "SER_DATA", obj, m_serdata);

        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    @Override
    protected void mySetObject(Object session, Connection con, long oid,
        UamsObject obj) throws UamsException, SQLException, Exception
    {
        PreparedStatement pstmt = null;

        try {
            pstmt = con.prepareStatement("update " +
                m_table +
                " set " +
                "USER_STATUS=?," +
                "EXPIRATION_DATE=?," +
                "EFFECTIVE_DATE=?," +
                "LAST_LOGIN_DATE=?," +
                "FULL_NAME=?," +
                "EMAIL=?," +
                "WORK_POSITION=?" +

                " where OID=?");

            UamsUser user = (UamsUser)obj;
            // Starting at 1 binds the seven SET columns to parameters 1 through 7, leaving 8 for
            // the WHERE OID.
            fillUserData(pstmt, oid, 1, user);
            pstmt.setLong(8, oid);

            pstmt.executeUpdate();

            m_DBHelper.updateObject(con, m_table, "OID", new Long(oid),  "SER_DATA", obj, m_serdata);
  
        }
        finally {
            if (pstmt != null)
                pstmt.close();
        }
    }

    /**
     * Binds flags, expiration, effective and last-login dates, then three text properties, in that
     * fixed order from startIndex. The order must match the column order in the caller's SQL.
     */
    protected void fillUserData(PreparedStatement stmt,
        long oid, int startIndex, UamsUser obj)
        throws SQLException, UamsException, UamsIllegalArgumentException {
        int i = startIndex;

        stmt.setLong(i++, obj.flagsToLong());
        long date = obj.getExpiration();
        // A zero or over-limit expiration is clamped to MAX_EXPIRATION and written back into obj
        // before binding, so the later SER_DATA write carries the same value as the column.
        if (date == 0L || date > UamsUserInfo.MAX_EXPIRATION) {
            DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_OBJECT_STORAGE,
                "User's expiration replaced with 31 Dec 3000," +
                    " the maximum allowed expiration date in ASM");
            date = UamsUserInfo.MAX_EXPIRATION;
            obj.setExpiration(date);
        }

        stmt.setDate(i++, new java.sql.Date(date));
        stmt.setDate(i++, new java.sql.Date(obj.getEffectiveDate()));
        stmt.setDate(i++, new java.sql.Date(obj.getLoginDate(true)));

        // Null or empty text properties are stored as a single space.
        String temp = (String)obj.getProperty("FullName");
        if (temp == null || "".equals(temp))
            temp = " ";
        stmt.setString(i++, temp);

        temp = (String)obj.getProperty("Email");
        if (temp == null || "".equals(temp))
            temp = " ";
        stmt.setString(i++, temp);

        temp = (String)obj.getProperty("WorkPosition");
        if (temp == null || "".equals(temp))
            temp = " ";
        stmt.setString(i++, temp);
    }
}

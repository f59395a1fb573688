/*
 * Stores serialized Java objects in Oracle tables, restores them, and builds filtered prepared
 * statements, as the UamsDBHelper implementation. Reads turn a binary column back into an object
 * through Java deserialization. Writes serialize the object to a byte array and then take one of
 * two paths, chosen by the UamsRdbmsHelper type code. LONG RAW gets a direct bind, while BLOB gets
 * a sequence that empties the column, locks the row to fetch its locator and writes through it.
 * Every statement parameter, including filter values produced by SQLFilterParser, is bound through
 * fillPreparedStatement, and the class holds no fields, so each call stands alone on the
 * connection it is given.
 */
package mellano.uamsimpl.shared.utils.rdbms;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.filter.SQLFilterParser;
import mellano.uamsimpl.shared.filter.SymbolTable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.sql.BLOB;

/**
 * Used by rdbms uams to perform some complex actions on rdbms handler
 */
public class UamsOracleHelper implements UamsDBHelper {

    /**
     * Reads the named column as a byte stream and deserializes one object from it. Any failure,
     * such as bytes that are not serialization data or a class that cannot be loaded, is logged
     * and rethrown as UamsOperationException with the nested message, so callers handle a single
     * exception type.
     */
    @Override
    public Object getObject(ResultSet rset, String columnName) throws
        UamsOperationException {
        try {
            ObjectInputStream in = new ObjectInputStream(rset.
                getBinaryStream(columnName));
            Object obj = in.readObject();
            in.close();
            return obj;
        }
        catch (Exception e) {
            String msg =
                UamsException.getNestedMessage("UamsRdbmsHandler error: failed to restore an object", e);
            DebugLog.log("N/A", msg);

            throw new UamsOperationException(msg);
        }
    }

    /**
     * Same as the column-name form, but picks the column by its 1-based position in the result
     * set, e.g. 1 for the first selected column.
     */
    @Override
    public Object getObject(ResultSet rset, int indx) throws
        UamsOperationException {
        try {
            ObjectInputStream in = new ObjectInputStream(rset.
                getBinaryStream(indx));
            Object obj = in.readObject();
            in.close();
            return obj;
        }
        catch (Exception e) {
            String msg =
                UamsException.getNestedMessage("UamsRdbmsHandler error: failed to restore an object", e);
            DebugLog.log("N/A", msg);

            throw new UamsOperationException(msg);
        }
    }

    /**
     * Update a blob or long raw object in the database.
     * The update is done directly to the database (in-place).
     *
     * @param conn                the JDBC connection
     * @param tableName           table name
     * @param keyName             name of the key column
     * @param keyValue            key value
     * @param columnName          name of the blob or long raw column
     * @param obj                 the object to be serialized
     * @param objectType          BLOB or LONG_RAW
     *
     * @exception UamsOperationException
     */
    @Override
    public void updateObject(Connection conn, String tableName,
                             String keyName, Object keyValue, String columnName,
                             Object obj, int objectType) throws
        UamsOperationException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            // Closing the object stream before toByteArray flushes any bytes still held in its
            // internal buffer into bout, so the array holds the complete serialization.
            out.close();
            byte[] buf = bout.toByteArray();

            // Only LONG_RAW selects the direct bind; BLOB and any other code fall to the default
            // branch and take the locator path.
            switch (objectType) {
                case UamsRdbmsHelper.LONG_RAW:
                    updateLongObj(conn, tableName, keyName, keyValue, columnName, buf);
                    return;
                default:
                    updateBlobObj(conn, tableName, keyName, keyValue, columnName, buf);

            }
        }

        catch (Exception e) {
            // Every failure ends here and leaves as UamsOperationException, including a
            // NotSerializableException for obj and the UamsNotFoundException raised by
            // updateBlobObj for a missing row.
            String msg =
                UamsException.getNestedMessage("UamsRdbmsHandler error: failed to set object", e);
            DebugLog.log("N/A", msg);
            throw new UamsOperationException(msg);
        }
    }

    /**
     * Update a blob object in the database.
     * The update is done directly to the database (in-place).
     *
     * @param conn                the JDBC connection
     * @param tableName           table name
     * @param keyName             name of the key column
     * @param key                 key value
     * @param valColumnName       name of the blob column
     * @param buf                 the byte array to be inserted into the db
     *
     * @exception UamsOperationException
     * @exception UamsNotFoundException
     */
    private static void updateBlobObj(Connection conn, String tableName,
                                      String keyName, Object key, String valColumnName,
                                      byte[] buf) throws
        UamsOperationException, UamsNotFoundException {
        // All resources start null so the finally block closes only the ones that were actually
        // opened.
        PreparedStatement stmtEmptyBlob = null;
        PreparedStatement stmtLockBlob = null;
        PreparedStatement pstmtUpdateBlob = null;
        ResultSet rs = null;

        try {
            // Update blob column to empty_blob()
            stmtEmptyBlob = conn.prepareStatement("UPDATE " + tableName + " SET " +
                valColumnName + " = EMPTY_BLOB() WHERE " +
                keyName + "=?");
            // The key is the only bind parameter; table and column names are joined into the SQL
            // text as given. A null key is refused by fillPreparedStatement (position 1) before
            // any SQL runs.
            fillPreparedStatement(stmtEmptyBlob, new Object[] {key});

            try {
                int numRows = stmtEmptyBlob.executeUpdate();
                // Zero updated rows means no row carries this key. UamsNotFoundException is not an
                // SQLException, so it passes both catch blocks here, and finally still closes the
                // statement.
                if (numRows == 0) {
                    throw new UamsNotFoundException("No entry found at table " +
                        tableName + " with key " + keyName + "=" +
                        key.toString());
                }
            }
            catch (SQLException e) {
                // Each failure handler closes the statement it used before building the message;
                // if that close fails too, both errors are folded into one message so neither is
                // lost.
                String message = null;
                try {
                    stmtEmptyBlob.close();
                    message = UamsException.getNestedMessage(tableName +
                        ":UamsRdbmsHandler- BLOB (empty) update failure:",
                        e);
                }
                catch (SQLException e1) {
                    message = UamsException.getNestedMessage(tableName +
                        ":BLOB (empty) update and close falure:\nclose exception" +
                        UamsException.getNestedMessage(e1) +
                        "\n end of close exception", e);
                }
                throw new UamsOperationException(message);
            }
            // Closed once the empty-blob update succeeds. The variable stays set, so finally calls
            // close again, which JDBC defines as having no effect on a closed statement.
            stmtEmptyBlob.close();

            // Lock this record and get the new blob
            stmtLockBlob = conn.prepareStatement("SELECT " + valColumnName +
                " FROM " + tableName + " WHERE " +
                keyName + "=? FOR UPDATE");
            // The select runs after the EMPTY_BLOB update, so the locator it returns points at an
            // empty value. putBytes then leaves no old bytes behind: replacing a 500-byte value
            // with 300 bytes stores exactly 300, not 300 new bytes followed by the old tail.
            fillPreparedStatement(stmtLockBlob, new Object[] {key});
            try {
                rs = stmtLockBlob.executeQuery();
            }
            catch (SQLException e) {
                String message = null;
                try {
                    stmtLockBlob.close();
                    message = UamsException.getNestedMessage(tableName +
                        ":UamsRdbmsHandler- BLOB select failure:",
                        e);
                }
                catch (SQLException e1) {
                    message = UamsException.getNestedMessage(tableName +
                        ":UamsRdbmsHandler - BLOB select and close falure:\nclose exception" +
                        UamsException.getNestedMessage(e1) +
                        "\n end of close exception", e);
                }
                throw new UamsOperationException(message);
            }

            // When the select yields no row, the isNext branch is skipped and the method returns
            // normally without writing anything.
            boolean isNext = false;
            try {
                isNext = rs.next(); //should always be true
            }
            catch (SQLException e) {
                String message = null;
                try {
                    stmtLockBlob.close();
                    message = UamsException.getNestedMessage(tableName +
                        ":BLOB result set is empty",
                        e);

                }
                catch (SQLException e1) {
                    message = UamsException.getNestedMessage(tableName +
                        ":UamsRdbmsHandler- BLOB result set is empty and close falure:\nclose exception" +
                        UamsException.getNestedMessage(e1) +
                        "\n end of close exception", e);

                }
                throw new UamsOperationException(message);
            }
            if (isNext) {
                BLOB dbBlob = null;
                try {
                    // Column 1 is the only column selected. The cast expects the driver's Oracle
                    // BLOB class; any other Blob class fails with ClassCastException, which is not
                    // caught here and surfaces through updateObject.
                    dbBlob = (BLOB)rs.getBlob(1);

                    // Prepare the update statement for the blob
                    pstmtUpdateBlob = conn.prepareStatement(
                        "UPDATE " + tableName + " SET " + valColumnName +
                        " = ? WHERE " + keyName + "=?");
                }
                catch (SQLException e) {
                    String message = null;
                    try {
                        stmtLockBlob.close();
                        message = UamsException.getNestedMessage(tableName +
                            ":BLOB update failure",
                            e);
                    }
                    catch (SQLException e1) {
                        message = UamsException.getNestedMessage(tableName +
                            ":UamsRdbmsHandler- BLOB update and close falure:\nclose exception" +
                            UamsException.getNestedMessage(e1) +
                            "\n end of close exception",
                            e);
                    }
                    throw new UamsOperationException(message);
                }
                // The lock statement is closed and nulled before the write, so finally does not
                // close it a second time.
                stmtLockBlob.close();
                stmtLockBlob = null;
                try {
                    // BLOB positions start at 1, so 1L writes buf from the first byte; a 300-byte
                    // buf fills bytes 1 to 300 of the emptied blob.
                    dbBlob.putBytes(1L, buf);
                    // The blob fills the SET placeholder at position 1 and the key fills the WHERE
                    // placeholder at position 2, matching their order in the prepared SQL.
                    fillPreparedStatement(pstmtUpdateBlob, new Object[] {dbBlob, key});
                    pstmtUpdateBlob.executeUpdate();
                }
                catch (SQLException e) {
                    String message = null;
                    try {
                        pstmtUpdateBlob.close();
                        message = UamsException.getNestedMessage(tableName +
                            ":UamsRdbmsHandler- BLOB update failure:",
                            e);
                    }
                    catch (SQLException e1) {
                        message = UamsException.getNestedMessage(tableName +
                            ":UamsRdbmsHandler- BLOB update and close falure:\nclose exception" +
                            UamsException.getNestedMessage(e1) +
                            "\n end of close exception",
                            e);
                    }
                    throw new UamsOperationException(message);
                }
                pstmtUpdateBlob.close();
                pstmtUpdateBlob = null;
            }
        }

        catch (SQLException e) {
            // Receives the SQLExceptions not handled above, such as from prepareStatement,
            // fillPreparedStatement or the direct close calls, and wraps them without the table
            // name.
            throw new UamsOperationException(UamsException.getNestedMessage(e));

        }
        finally {

            // Closes each resource still referenced. A close failure is logged rather than thrown,
            // so it cannot replace an exception already leaving the try block.
            try {
                if (null != stmtEmptyBlob) {
                    stmtEmptyBlob.close();
                    stmtEmptyBlob = null;
                }

                if (null != stmtLockBlob) {
                    stmtLockBlob.close();
                    stmtLockBlob = null;
                }

                if (null != pstmtUpdateBlob) {
                    pstmtUpdateBlob.close();
                    pstmtUpdateBlob = null;
                }

                if (null != rs) {
                    rs.close();
                    rs = null;
                }
            }
            catch (Throwable th) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE,
                             th);
            }
        }
    }

    /**
     * Update a long raw object in the database.
     * The update is done directly to the database (in-place).
     *
     * @param conn                the JDBC connection
     * @param tableName           table name
     * @param keyName             name of the key column
     * @param keyValue            key value
     * @param columnName          name of the long raw column
     * @param buf                 the byte array to be inserted into the db
     *
     * @exception UamsOperationException
     */
    private static void updateLongObj(Connection conn, String tableName,
                                      String keyName, Object keyValue, String columnName,
                                      byte[] buf) throws UamsOperationException {
        PreparedStatement pstmtUpdate = null;
        try {

            // LONG RAW needs no locator: the whole byte array is bound directly as the new column
            // value in a single UPDATE.
            pstmtUpdate = conn.prepareStatement("UPDATE " + tableName +
                " SET " + columnName +
                " = ? WHERE " + keyName +
                "=?");
            try {
                // Position 1 is the SET value and position 2 is the key. The updated-row count is
                // not read, so a key that matches no row causes no error on this path.
                fillPreparedStatement(pstmtUpdate, new Object[] {buf, keyValue});
                pstmtUpdate.executeUpdate();

            }
            catch (SQLException e) {

                String message = null;
                try {
                    pstmtUpdate.close();
                    message = UamsException.getNestedMessage(tableName +
                        ":UamsRdbmsHandler - LONG RAW update failure:",
                        e);
                }
                catch (SQLException e1) {
                    message = UamsException.getNestedMessage(tableName +
                        ":UamsRdbmsHandler - LONG RAW and close falure:\nclose exception" +
                        UamsException.getNestedMessage(e1) +
                        "\n end of close exception", e);
                }
                throw new UamsOperationException(message);
            }

        }

        catch (SQLException e) {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
        finally {
            // Runs whether the update succeeded or failed; a close error is only logged.
            try {

                if (null != pstmtUpdate) {
                    pstmtUpdate.close();
                    pstmtUpdate = null;
                }

            }
            catch (Throwable th) {
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE,
                             th);
            }
        }

    }

    /**
     * Binds values to parameters 1..n in array order, choosing the typed setter by each value's
     * runtime class and using setObject for any other type. An empty array binds nothing. A null
     * element stops the loop with UamsOperationException naming its 1-based position (a null at
     * index 0 reports position 1), and the elements before it stay bound.
     */
    static public void fillPreparedStatement(PreparedStatement stm,
        Object[] values) throws SQLException, UamsOperationException {

        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new UamsOperationException(
                    "Can not set null value at position " + (i + 1));
            }
            if (values[i] instanceof String) {
                stm.setString(i+1, (String)values[i]);
            }
            else if (values[i] instanceof Integer) {
                stm.setInt(i+1, ( (Integer)values[i]).intValue());
            }
            else if (values[i] instanceof Short) {
                stm.setShort(i+1, ( (Short)values[i]).shortValue());
            }
            else if (values[i] instanceof Long) {
                stm.setLong(i+1, ( (Long)values[i]).longValue());
            }
            else if (values[i] instanceof Boolean) {
                stm.setBoolean(i+1,
                               ( (Boolean)values[i]).booleanValue());
            }
            else if (values[i] instanceof Double) {
                stm.setDouble(i+1, ( (Double)values[i]).doubleValue());
            }
            else if (values[i] instanceof Float) {
                stm.setFloat(i+1, ( (Float)values[i]).floatValue());
            }
            else if (values[i] instanceof Byte) {
                stm.setByte(i+1, ( (Byte)values[i]).byteValue());
            }
            else if (values[i] instanceof byte[]) {
                stm.setBytes(i+1, (byte[])values[i]);
            }
            else if (values[i] instanceof BLOB) {
                stm.setBlob(i+1, (BLOB)values[i]);
            }
            else if (values[i] instanceof Character) {
                // A Character is bound as its numeric code, e.g. 'A' becomes 65, not as a
                // one-letter string.
                stm.setInt(i+1, ( (Character)values[i]).charValue());
            }
            else {
                stm.setObject(i+1, values[i]);
            }
        }
    }

    /**
     * Prepares stmtStr. When filter has text, SQLFilterParser turns it into a where fragment with
     * placeholders and collects their values into whereObj, which are then bound in list order.
     * The caller owns the returned statement and must close it; if binding fails, the statement is
     * closed here before the exception propagates.
     */
    @Override
    public PreparedStatement createPreparedStatement(Connection con, String stmtStr, String filter,
        SymbolTable symTable) throws SQLException, UamsIllegalArgumentException,
                                                 UamsOperationException
    {
        ArrayList whereObj = new java.util.ArrayList();
        String fullStm = stmtStr;
        String sqlFilter = null;

        // A null or whitespace-only filter leaves the statement unchanged and unbound, and a null
        // result from the parser does the same.
        if (filter != null && !filter.trim().equals("")) {
            SQLFilterParser parser = new SQLFilterParser(symTable);
            sqlFilter = parser.convertToPreparedStmt(filter, whereObj);
            if (sqlFilter != null) {
                // For stmtStr "SELECT * FROM T" this yields "SELECT * FROM T where " followed by
                // the fragment, so stmtStr must not already carry its own where clause.
                fullStm = fullStm + " where " + sqlFilter;
            }
        }

        PreparedStatement stm = con.prepareStatement(fullStm);
        if (sqlFilter != null) {
            Object[] arr = whereObj.toArray();
            // filled turns true only after every value is bound. On any exception from
            // fillPreparedStatement, including the null-value UamsOperationException, finally sees
            // false and closes the statement, and the original exception carries on.
            boolean filled = false;
            try {
                fillPreparedStatement(stm,arr);
                filled = true;
            }
            finally {
                if (!filled) {
                    try {
                        stm.close();
                    }
                    catch (SQLException e) {
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE,
                                     e);
                    }
                }
            }
        }

        return stm;
    }


}

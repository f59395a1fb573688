/*
 * Stores Java objects in database columns through Java serialization and builds prepared
 * statements from a filter expression. getObject reads a column's binary stream back into an
 * object. updateObject serializes an object to bytes and passes them to one of two private UPDATE
 * helpers, chosen by objectType. createPreparedStatement has SQLFilterParser turn the filter into
 * a WHERE clause with placeholders, then binds the collected values. Both the update helpers and
 * createPreparedStatement bind through fillPreparedStatement, and failures are rethrown as
 * UamsOperationException with the cause's nested message.
 */
package mellano.uamsimpl.shared.utils.rdbms;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.filter.SQLFilterParser;
import mellano.uamsimpl.shared.filter.SymbolTable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class UniversalDBHelper implements UamsDBHelper {

    @Override
    public Object getObject(ResultSet rset, String columnName) throws UamsOperationException {
        try {
            // Reads exactly one serialized object from the named column. Any exception while
            // opening or reading the stream, including an unknown class, is logged under "N/A" and
            // rethrown as UamsOperationException.
            ObjectInputStream in = new ObjectInputStream(rset.getBinaryStream(columnName));
            Object obj = in.readObject();
            in.close();
            return obj;
        } catch (Exception e) {
            String msg = UamsException.getNestedMessage(
                        "UamsRdbmsHelper error: failed to restore an object", e);
            DebugLog.log("N/A", msg);
            throw new UamsOperationException(msg);
        }
    }

    @Override
    public Object getObject(ResultSet rset, int indx) throws UamsOperationException {
        try {
            // Same as the name-based overload, but the column is given by its JDBC index, which
            // starts at 1.
            ObjectInputStream in = new ObjectInputStream(rset.getBinaryStream(indx));
            Object obj = in.readObject();
            in.close();
            return obj;
        } catch (Exception e) {
            String msg = UamsException.getNestedMessage(
                        "UamsRdbmsHelper error: failed to restore an object", e);
            DebugLog.log("N/A", msg);
            throw new UamsOperationException(msg);
        }
    }

    @Override
    public void updateObject(Connection conn, String tableName, String keyName, Object keyValue,
            String columnName, Object obj, int objectType) throws UamsOperationException {
        try {
            // Serializing into memory first fixes the byte count, which fillPreparedStatement
            // passes to setBinaryStream through available().
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            out.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(bout.toByteArray());
            // Only UamsRdbmsHelper.LONG_RAW selects updateLongObj, and every other objectType
            // value goes to updateBlobObj. Both issue the same UPDATE and differ only in their
            // error text.
            switch (objectType) {
                case UamsRdbmsHelper.LONG_RAW:
                    updateLongObj(conn, tableName, keyName, keyValue, columnName, bais);
                    break;
                default:
                    updateBlobObj(conn, tableName, keyName, keyValue, columnName, bais);
                    break;
            }
        } catch (Exception e) {
            String msg = UamsException.getNestedMessage(
                        "UamsRdbmsHelper error: failed to set object", e);
            DebugLog.log("N/A", msg);
            throw new UamsOperationException(msg);
        }
    }
    
    private static void updateBlobObj(Connection conn, String tableName, String keyName, Object key, String columnName, ByteArrayInputStream bais) throws UamsOperationException {
        PreparedStatement updateBlobstmt = null;
        try {
            // Table, column and key names are joined into the SQL text, while the stream and the
            // key are bound as parameters 1 and 2. A key that matches no row updates nothing, and
            // the row count is not checked.
            updateBlobstmt = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + " = ? WHERE " + keyName + "=?");
            // A null key is rejected by fillPreparedStatement as position 2.
            fillPreparedStatement(updateBlobstmt, new Object[]{bais, key});
            updateBlobstmt.executeUpdate();
            updateBlobstmt.close();
        } catch (SQLException e) {
            // On an SQLException the statement is closed here. If that close also fails, both
            // messages are combined into one UamsOperationException.
            String message = null;
            try {
                if (updateBlobstmt != null) {
                    updateBlobstmt.close();
                }
                message = UamsException.getNestedMessage(tableName + ":UamsRdbmsHelper: BLOB update failure:", e);
            } catch (SQLException e1) {
                message = UamsException.getNestedMessage(tableName + ":UamsRdbmsHelper - BLOB update and close falure:\nclose exception" + UamsException.getNestedMessage(e1) + "\n end of close exception", e);
            }
            throw new UamsOperationException(message);
        }
    }
    
    private static void updateLongObj(Connection conn, String tableName, String keyName, Object key, String columnName, ByteArrayInputStream bais) throws UamsOperationException {
        PreparedStatement updateBlobstmt = null;
        try {
            // Binds the same way as updateBlobObj: the stream is parameter 1 and the key is
            // parameter 2.
            updateBlobstmt = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + " = ? WHERE " + keyName + "=?");
            fillPreparedStatement(updateBlobstmt, new Object[]{bais, key});
            updateBlobstmt.executeUpdate();
            updateBlobstmt.close();
        } catch (SQLException e) {
            String message = null;
            try {
                if (updateBlobstmt != null) {
                    updateBlobstmt.close();
                }
                message = UamsException.getNestedMessage(tableName + ":UamsRdbmsHelper: BLOB update failure:", e);
            } catch (SQLException e1) {
                message = UamsException.getNestedMessage(tableName + ":UamsRdbmsHelper: Long BLOB update and close falure:\nclose exception" + UamsException.getNestedMessage(e1) + "\n end of close exception", e);
            }
            throw new UamsOperationException(message);
        }
    }
    
    /**
     * Binds values in array order to 1-based positions, so values[0] becomes parameter 1. A null
     * is rejected with its position, e.g. a null at values[2] reports position 3. Values of any
     * type not listed are bound with setObject.
     */
    public static void fillPreparedStatement(PreparedStatement stm, Object[] values) throws SQLException, UamsOperationException {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new UamsOperationException("Can not set null value at position ".concat(String.valueOf(i + 1)));
            }
            // The instanceof checks run in order, and the first type that matches picks the
            // setter.
            if (values[i] instanceof String) {
                stm.setString(i + 1, (String) values[i]);
            } else if (values[i] instanceof Integer) {
                    stm.setInt(i + 1, ((Integer)values[i]).intValue());
                } else if (values[i] instanceof Short) {
                        stm.setShort(i + 1, ((Short)values[i]).shortValue());
                    } else if (values[i] instanceof Long) {
                            stm.setLong(i + 1, ((Long)values[i]).longValue());
                        } else if (values[i] instanceof Boolean) {
                                stm.setBoolean(i + 1, ((Boolean)values[i]).booleanValue());
                            } else if (values[i] instanceof Double) {
                                    stm.setDouble(i + 1, ((Double)values[i]).doubleValue());
                                } else if (values[i] instanceof Float) {
                                        stm.setFloat(i + 1, ((Float)values[i]).floatValue());
                                    } else if (values[i] instanceof Byte) {
                                            stm.setByte(i + 1, ((Byte)values[i]).byteValue());
                                        } else if (values[i] instanceof byte[]) {
                                                stm.setBytes(i + 1, (byte[]) values[i]);
                                            } else if (values[i] instanceof ByteArrayInputStream) {
                                                    ByteArrayInputStream bais = (ByteArrayInputStream) values[i];
                                                    // available() returns the bytes not yet read, so the
                                                    // stream must be unread when it is bound, or the
                                                    // length sent is short.
                                                    stm.setBinaryStream(i + 1, bais, bais.available());
                                                } else if (values[i] instanceof Character) {
                                                        // A Character is bound as its numeric code, so 'A'
                                                        // is bound as the int 65.
                                                        stm.setInt(i + 1, ((Character)values[i]).charValue());
                                                    } else {
                                                        stm.setObject(i + 1, values[i]);
                                                    }
                                    
        }
    }

    @Override
    public PreparedStatement createPreparedStatement(Connection con, String stmtStr, String filter, SymbolTable symTable) throws SQLException, UamsIllegalArgumentException, UamsOperationException {
        // The parser is given this list to fill. fillPreparedStatement binds its entries by
        // position, so their order must match the placeholders in the returned clause.
        ArrayList whereObj = new ArrayList();
        String fullStm = stmtStr;
        String sqlFilter = null;
        // A null, empty or whitespace-only filter leaves stmtStr unchanged with no WHERE clause.
        // So does a parser result of null, and in that case nothing is bound.
        if (filter != null && !filter.trim().equals("")) {
            SQLFilterParser parser = new SQLFilterParser(symTable);
            sqlFilter = parser.convertToPreparedStmt(filter, whereObj);
            if (sqlFilter != null) {
                fullStm += " where " + sqlFilter;
            }
        }
        PreparedStatement stm = con.prepareStatement(fullStm);
        if (sqlFilter != null) {
            Object[] arr = whereObj.toArray();
            // If binding throws, either for a null value or an SQLException, the finally block
            // closes the statement before the exception propagates. A failure on that close is
            // only logged. The bound flag tells the finally block whether binding finished.
            boolean bound = false;
            try {
                fillPreparedStatement(stm, arr);
                bound = true;
            } finally {
                if (!bound) {
                    try {
                        stm.close();
                    } catch (SQLException e) {
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, e);
                    }
                }
            }
        }
        // On success the caller owns the returned statement and must close it.
        return stm;
    }
}

/*
 * Static helpers that store Java objects in relational tables as serialized bytes and build
 * filtered prepared statements. BLOB and LONG_RAW are the type codes callers pass to updateObject
 * to choose the write path, and the Oracle helper class reads LONG_RAW from here as well.
 * setObject and getObject form a pair: one serializes an object into a byte-array parameter, the
 * other deserializes a binary column. updateObject serializes once and hands the bytes either to
 * updateLongObj for a single UPDATE or to updateBlobObj for an empty, lock, write and update
 * sequence. fillPreparedStatement binds the parameters of both update paths and the where values
 * that createPreparedStatement gets from SQLFilterParser.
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
public class UamsRdbmsHelper {
	
    /**
     * Type codes for updateObject. Only LONG_RAW has its own branch, so BLOB and any unknown value
     * all take the locator-based blob path.
     */
    public static final int BLOB = 0;
    public static final int LONG_RAW = 1;
	
    /**
     * Serializes obj with Java serialization and binds the bytes to parameter indx (1-based), for
     * columns that getObject later reads back. Serialization failures, such as a non-Serializable
     * object, and binding failures are logged and rethrown as UamsOperationException.
     */
    public static void setObject(PreparedStatement pstmt, int indx, Object obj) throws UamsOperationException
    {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            // Closing before toByteArray pushes any bytes still buffered in the object stream into
            // bout.
            out.close();
            byte[] buf = bout.toByteArray();
            // The array goes through setObject rather than setBytes, so the driver chooses the SQL
            // type for a byte array.
            pstmt.setObject(indx, buf);
        }
        catch (Exception e) {
            String msg = UamsException.getNestedMessage("UamsRdbmsHandler error: failed to set object",e);
            DebugLog.log("N/A", msg);
			
            throw new UamsOperationException(msg);
        }
    }
	
    /**
     * Inverse of setObject: it wraps the column's binary stream in an ObjectInputStream and reads
     * one object. A SQL NULL column gives a null stream, whose read fails like any other and ends
     * as UamsOperationException.
     */
    public static Object getObject(ResultSet rset, String columnName) throws UamsOperationException
    {
        try {
            ObjectInputStream in = new ObjectInputStream(rset.getBinaryStream(columnName));
            Object obj = in.readObject();
            in.close();
            return obj;
        }
        catch (Exception e) {
            String msg = UamsException.getNestedMessage("UamsRdbmsHandler error: failed to restore an object",e);
            DebugLog.log("N/A", msg);
			
            throw new UamsOperationException(msg);
        }
    }
	
    /**
     * Positional twin of the column-name form; indx counts result-set columns from 1.
     */
    public static Object getObject(ResultSet rset, int indx) throws UamsOperationException
    {
        try {
            ObjectInputStream in = new ObjectInputStream(rset.getBinaryStream(indx));
            Object obj = in.readObject();
            in.close();
            return obj;
        }
        catch (Exception e) {
            String msg = UamsException.getNestedMessage("UamsRdbmsHandler error: failed to restore an object",e);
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
    public static void updateObject(Connection conn, String tableName, 
        String keyName, Object keyValue, String columnName, Object obj, 
        int objectType) throws UamsOperationException {
        try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(obj);
                out.close();
                byte[] buf = bout.toByteArray();

                // LONG_RAW goes to the direct update; BLOB and every other code take the locator
                // path.
                switch (objectType) {
                case LONG_RAW:
                    updateLongObj(conn, tableName, keyName, keyValue, columnName, buf);
                    break;
                default:
                    updateBlobObj(conn, tableName, keyName, keyValue, columnName, buf);
                    break;
                }
        }

        catch (Exception e) {
                // Also catches the UamsNotFoundException from updateBlobObj, so callers of
                // updateObject see a missing row as UamsOperationException with the not-found text
                // nested in the message.
                String msg = UamsException.getNestedMessage("UamsRdbmsHandler error: failed to set object",e);
                DebugLog.log("N/A",msg);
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
            String keyName, Object key, String valColumnName, byte[] buf) 
            throws UamsOperationException, UamsNotFoundException
        {
            // Resources start null so finally closes only those that were opened. dbBlob is
            // declared here so the write step after the select can reach it.
            PreparedStatement stmtEmptyBlob = null;
            PreparedStatement stmtLockBlob = null;
            PreparedStatement pstmtUpdateBlob = null;
            ResultSet rs = null;
            BLOB dbBlob = null;

            try
            {
                // Update blob column to empty_blob()
                stmtEmptyBlob = conn.prepareStatement("UPDATE " + tableName +
                    " SET " + valColumnName + " = EMPTY_BLOB() WHERE " 
                    + keyName + "=?");
                // Only the key is bound; table and column names become part of the SQL text. A
                // null key fails in fillPreparedStatement as position 1.
                fillPreparedStatement(stmtEmptyBlob, new Object[]{key});

                try 
                {
                    // Emptying the column first does two jobs. The row count proves the row
                    // exists, and the stored value is reset, so writing 300 bytes over an old
                    // 500-byte value leaves exactly 300 bytes with no old tail after them.
                    int numRows = stmtEmptyBlob.executeUpdate();					  
                    if (numRows == 0)
                    { 
                        throw new UamsNotFoundException("No entry found at table " + tableName 
                            + " with key " + keyName + "=" + key.toString());
                    }
                }
                catch (SQLException e)
                {
                    // The statement is closed before the message is built. A close failure adds
                    // its own text between the marker lines, keeping both errors in one message.
                    String message = null;
                    try{
                        stmtEmptyBlob.close();
                        message =UamsException.getNestedMessage(tableName + 
                            ":UamsRdbmsHandler- BLOB (empty) update failure:", e);
                    }
                    catch(SQLException e1)
                    {
                        message =UamsException.getNestedMessage(tableName + 
                            ":BLOB (empty) update and close falure:\nclose exception"+
                            UamsException.getNestedMessage(e1) + 
                            "\n end of close exception", e);
                     }
                    throw new UamsOperationException(message);
                }
                    // Closed and nulled after success, so finally skips it.
                    stmtEmptyBlob.close();
                    stmtEmptyBlob = null;

                // Lock this record and get the new blob
                stmtLockBlob = conn.prepareStatement("SELECT " + valColumnName + " FROM "
                    + tableName + " WHERE " + keyName + "=? FOR UPDATE");
                // FOR UPDATE holds a row lock until the transaction ends, so other sessions cannot
                // change the row while its blob is being written.
                fillPreparedStatement(stmtLockBlob, new Object[]{key});
                try{
                    rs = stmtLockBlob.executeQuery();
                }
                catch(SQLException e)
                {
                    String message = null;
                    try{
                        stmtLockBlob.close();
                        message =UamsException.getNestedMessage(tableName + 
                            ":UamsRdbmsHandler- BLOB select failure:", e);
                    }
                    catch(SQLException e1)
                    {
                        message =UamsException.getNestedMessage(tableName + 
                            ":UamsRdbmsHandler - BLOB select and close falure:\nclose exception"+
                            UamsException.getNestedMessage(e1) + 
                            "\n end of close exception", e);
                     }
                    throw new UamsOperationException(message);
                }

                // If rs.next() returns false, the whole write block is skipped and the method
                // finishes without writing and without raising an error.
                boolean isNext = false ;
                try{
                    isNext = rs.next(); //should always be true
                }
                catch(SQLException e) {
                    String message = null;
                    try{
                        stmtLockBlob.close();
                        message =UamsException.getNestedMessage(tableName + 
                            ":BLOB result set is empty", e);

                    }
                    catch(SQLException e1)
                    {
                        message =UamsException.getNestedMessage(tableName + 
                            ":UamsRdbmsHandler- BLOB result set is empty and close falure:\nclose exception"+
                            UamsException.getNestedMessage(e1) + 
                            "\n end of close exception", e);

                    }
                    throw new UamsOperationException(message);
                }
                if(isNext)
                {
                    try{
                        // Column 1 is the only column selected. If the driver returns a Blob that
                        // is not Oracle's BLOB, the cast throws ClassCastException, which escapes
                        // these SQLException handlers and reaches updateObject's catch.
                        dbBlob = (BLOB) rs.getBlob(1);

                        // Prepare the update statement for the blob
                        pstmtUpdateBlob = conn.prepareStatement(
                            "UPDATE " + tableName + " SET " + valColumnName +
                            " = ? WHERE " + keyName + "=?");
                    }catch(SQLException e) {
                            String message = null;
                            try{
                                stmtLockBlob.close();
                                message =UamsException.getNestedMessage(tableName + 
                                ":BLOB update failure", e);
                            }
                            catch(SQLException e1)
                            {
                                message =UamsException.getNestedMessage(tableName + 
                                ":UamsRdbmsHandler- BLOB update and close falure:\nclose exception"+
                                UamsException.getNestedMessage(e1) + 
                                "\n end of close exception", e);
                            }
                            throw new UamsOperationException(message);
                    }
                    // The lock statement is released before writing; nulling it keeps finally from
                    // closing it again.
                    stmtLockBlob.close();
                    stmtLockBlob = null;
                    try
                    {
                        // BLOB positions start at 1, so offset 1L writes the whole buf from the
                        // first byte in one call.
                        dbBlob.putBytes( 1L, buf);
                        // Binding order mirrors the SQL: the blob fills SET at position 1 and the
                        // key fills WHERE at position 2.
                        fillPreparedStatement(pstmtUpdateBlob, new Object[]{dbBlob, key});
                        pstmtUpdateBlob.executeUpdate();
                    }
                    catch(SQLException e)
                    {
                        String message = null;
                        try{
                            pstmtUpdateBlob.close();
                            message =UamsException.getNestedMessage(tableName + 
                                ":UamsRdbmsHandler- BLOB update failure:", e);
                        }
                        catch(SQLException e1)
                        {
                            message =UamsException.getNestedMessage(tableName + 
                                ":UamsRdbmsHandler- BLOB update and close falure:\nclose exception"+
                                UamsException.getNestedMessage(e1) + 
                                "\n end of close exception", e);
                        }
                        throw new UamsOperationException(message);
                    }
                    pstmtUpdateBlob.close();
                    pstmtUpdateBlob = null;
                }


            }

            catch(SQLException e) {
                // SQLExceptions from prepareStatement, fillPreparedStatement and the direct close
                // calls arrive here and are wrapped without the table name.
                throw new UamsOperationException(UamsException.getNestedMessage(e) );            
            }
            finally
            {

                // Closes each resource still referenced. A close failure is only logged, so an
                // exception already propagating from the try block is not replaced.
                try
                {
                    if(null != stmtEmptyBlob)
                    {
                        stmtEmptyBlob.close();
                        stmtEmptyBlob = null;
                    }

                    if(null != stmtLockBlob)
                    {
                        stmtLockBlob.close();
                        stmtLockBlob = null;
                    }

                    if(null != pstmtUpdateBlob)
                    {
                        pstmtUpdateBlob.close();
                        pstmtUpdateBlob = null;
                    }
                    if(null != rs)
                    {
                        rs.close();
                        rs = null;
                    }
                    }
                    catch(Throwable th)
                    {
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, th);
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
            String keyName, Object keyValue, String columnName, byte[] buf) 
            throws UamsOperationException
        {
            PreparedStatement pstmtUpdate = null;
            try
            {
                
                // LONG RAW needs no locator step: the byte array itself is bound as the new value
                // in a single UPDATE.
                pstmtUpdate = conn.prepareStatement("UPDATE " + tableName + 
                    " SET " + columnName + 
                    " = ? WHERE " + keyName + "=?");
                try
                {
                    fillPreparedStatement(pstmtUpdate, new Object[]{buf, keyValue});
                    // The updated-row count is not read, so a key that matches no row raises no
                    // error on this path, unlike updateBlobObj.
                    pstmtUpdate.executeUpdate();
                    
                }
                catch(SQLException e)
                {
                    
                    String message = null;
                    try{
                        pstmtUpdate.close();
                        message =UamsException.getNestedMessage(tableName + 
                                ":UamsRdbmsHandler - LONG RAW update failure:", e);
                    }
                    catch(SQLException e1)
                    {
                        message =UamsException.getNestedMessage(tableName + 
                                ":UamsRdbmsHandler - LONG RAW and close falure:\nclose exception"+
                                UamsException.getNestedMessage(e1) + 
                                "\n end of close exception", e);
                    }
                    throw new UamsOperationException(message);
                }
                    // Closes the statement after a successful update; on an SQL failure the catch
                    // above has already closed it.
                    pstmtUpdate.close();
            }
            
            catch(SQLException e) {
                throw new UamsOperationException(UamsException.getNestedMessage(e) );
            }
            
        }

    /**
     * Walks values in array order, binding element i to parameter i+1 with the setter that matches
     * its runtime class; types with no matching setter go through setObject. Nulls are refused:
     * {"a", null} binds "a" at position 1 and then stops with a message naming position 2.
     */
    static public void fillPreparedStatement(PreparedStatement stm, 
        Object[] values) throws SQLException, UamsOperationException
    {
        
        for (int i=0; i<values.length;i++) {
            if(values[i] == null ){
                    throw new UamsOperationException("Can not set null value at position "+ (i+1));
            }
            if (values[i] instanceof String) {
                stm.setString(i+1,(String)values[i]);
            }
            else if (values[i] instanceof Integer) {
                stm.setInt(i+1,((Integer)values[i]).intValue());
            }
            else if (values[i] instanceof Short) {
                stm.setShort(i+1,((Short)values[i]).shortValue());
            }
            else if (values[i] instanceof Long) {
                stm.setLong(i+1,((Long)values[i]).longValue());
            }
            else if (values[i] instanceof Boolean) {
                stm.setBoolean(i+1,((Boolean)values[i]).booleanValue());
            }
            else if (values[i] instanceof Double) {
                stm.setDouble(i+1,((Double)values[i]).doubleValue());
            }
            else if (values[i] instanceof Float) {
                stm.setFloat(i+1,((Float)values[i]).floatValue());
            }
            else if (values[i] instanceof Byte) {
                stm.setByte(i+1,((Byte)values[i]).byteValue());
            }
            else if (values[i] instanceof byte[]) {
                stm.setBytes(i+1,(byte[])values[i]);
            }
            else if (values[i] instanceof BLOB) {
                stm.setBlob(i+1,(BLOB)values[i]);
            }
            else if (values[i] instanceof Character) {
                // A Character becomes its integer code, so 'x' binds as 120.
                stm.setInt(i+1,((Character)values[i]).charValue());
            }
            else {
                stm.setObject(i+1,values[i]);
            }
        }	
    }

    /**
     * Prepares stmtStr and, when filter has text, appends " where " plus the fragment
     * SQLFilterParser builds. The parser also fills whereObj with the values for the fragment's
     * placeholders, which are bound in list order. The returned statement belongs to the caller;
     * if binding throws, the statement is closed here first and the exception continues to the
     * caller.
     */
    static public PreparedStatement createPreparedStatement(Connection con, String stmtStr, String filter,
        SymbolTable symTable) throws SQLException, UamsIllegalArgumentException,
        UamsOperationException 
    {
        ArrayList whereObj = new java.util.ArrayList();
        String fullStm = stmtStr;
        String sqlFilter = null;

        // A null or blank filter skips parsing. A null fragment from the parser skips both the
        // where clause and the binding step.
        if(filter != null &&  !filter.trim().equals("") ) {
            SQLFilterParser parser = new SQLFilterParser(symTable);
            sqlFilter = parser.convertToPreparedStmt(filter,whereObj);
            if( sqlFilter != null){
                // For stmtStr "SELECT * FROM T" this gives "SELECT * FROM T where " followed by
                // the fragment, so stmtStr should carry no where clause of its own.
                fullStm = fullStm +" where "+ sqlFilter;
            }
        }

        PreparedStatement stm = con.prepareStatement(fullStm);
        if( sqlFilter != null){
            Object[] arr = whereObj.toArray();
            // bound becomes true only after all values are set. If fillPreparedStatement throws,
            // finally sees false, closes the statement and only logs a close error, while the
            // original exception propagates.
            boolean bound = false;
            try {
                fillPreparedStatement(stm,arr);
                bound = true;
            }
            finally {
                if (!bound) {
                    try {
                        stm.close();
                    }
                    catch (SQLException e) {
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, e);
                    }
                }
            }
        }

        return stm;
    }


}

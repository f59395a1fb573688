/*
 * Moves Java objects and typed values between JDBC statements and result sets. Objects are stored
 * with Java serialization: updateObject writes an object's serialized bytes into one statement
 * parameter and runs the update, and the two getObject variants read a column's binary stream back
 * and deserialize it. createPreparedStatement adds an optional filter to a base statement as a
 * where clause, converted by SQLFilterParser, and binds the filter values it collects through
 * fillPreparedStatement. Failures other than SQL errors while writing come out as
 * UamsOperationException and are logged first.
 */
package mellano.uamsimpl.server.sessionctrl.storage.interoperability;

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

public class V8UniversalDBHelper implements V8UamsDBHelper{
   
    
    /**
     * Deserializes one object from the named column's binary stream. Any failure, SQL or
     * deserialization, is logged and rethrown as a UamsOperationException with code 900021 that
     * wraps the cause.
     */
    public Object getObject(ResultSet rset, String columnName)
      throws UamsOperationException {

        try {
	  ObjectInputStream in =
	    new ObjectInputStream(rset.getBinaryStream(columnName));
	  Object obj = in.readObject();
	  in.close();

	  return obj;
	} catch (Exception e) {
	  UamsOperationException uoe =
	    new UamsOperationException(900021, e);

	  DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
	  throw uoe;
	}
    }
    
    
    /**
     * Reads an object from java stored in DB
     * 
     * @param rset result set holding the stored object
     * @param indx column index
     * @return object read
     * @throws UamsOperationException
     */
    public Object getObject(ResultSet rset, int indx)
      throws UamsOperationException {

        try {
	  ObjectInputStream in =
	    new ObjectInputStream(rset.getBinaryStream(indx));
	  Object obj = in.readObject();
	  in.close();

	  return obj;
	} catch (Exception e) {
	  UamsOperationException uoe =
	    new UamsOperationException(900021, e);

	  DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
	  throw uoe;
	}
    }
    
        
    
    /**
     * Stores an object in a DB as java object
     * @param stmt - underlying statement
     * @param index
     * @param conn
     * @param tableName
     * @param obj
     * @param objectType
     * @return update count
     * @throws UamsOperationException
     * @throws SQLException
     */
    public int updateObject(PreparedStatement stmt,
	    				   int index,
				           Connection conn,
				           String tableName,
				           Object obj,
				           int objectType) 
				           throws UamsOperationException,SQLException {
      int updateRC = 0;

      try {
        // The whole object is serialized into memory first, so the statement receives a finished
        // byte array rather than a stream.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
	ObjectOutputStream out = new ObjectOutputStream(bout);
	out.writeObject(obj);
	out.close();

	byte[] buf = bout.toByteArray();
	
	updateRC = updateBlobObj(stmt,index,conn,tableName,buf);

      }catch (SQLException se) {
		// SQL errors from binding or executing pass through unchanged. Only serialization failures
		// are wrapped, with code 900022.
		throw se;
      }catch (Exception e) {
			UamsOperationException uoe =
			  new UamsOperationException(900022, e);

			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_OBJECT_STORAGE, uoe);
			throw uoe;
      }

      return updateRC;
    }
    
         
    /**
     * Stores object as BLOB(binary array).
     * @param stmt
	 * @param index
	 * @param conn
	 * @param tableName
     * @param buf
     * @return update count
     */
    private static int updateBlobObj(PreparedStatement stmt,int index,Connection conn,String tableName,byte[] buf) throws SQLException {

      int updateRC = 0;

	    // Binds the bytes at the caller's parameter index. Every other placeholder of the
	    // statement must already be set before executeUpdate runs.
	    stmt.setBytes(index,buf);
	    updateRC = stmt.executeUpdate();
        
      return updateRC;
    }

    
    
    /**
     * Binds values[i] to placeholder i+1 and picks the setter by the value's runtime type. A null
     * at any position stops the loop with code 900023 and that 1-based position, and the earlier
     * parameters stay bound.
     */
    public static void fillPreparedStatement(PreparedStatement stm,Object[] values)
    										throws SQLException,UamsOperationException {

      for (int i=0; i<values.length; i++) {
	if (values[i] == null) {
	  String params[] = new String[] { (new Integer(i+1)).toString() };
	  throw new UamsOperationException(900023, params);
	}

	if (values[i] instanceof String) {
	  stm.setString(i+1, (String)values[i]);
	} else if (values[i] instanceof Integer) {
	  stm.setInt(i+1, ((Integer)values[i]).intValue());
	} else if (values[i] instanceof Short) {
	  stm.setShort(i+1, ((Short)values[i]).shortValue());
	} else if (values[i] instanceof Long) {
	  stm.setLong(i+1, ((Long)values[i]).longValue());
	} else if (values[i] instanceof Boolean) {
	  stm.setBoolean(i+1, ((Boolean)values[i]).booleanValue());
	} else if (values[i] instanceof Double) {
	  stm.setDouble(i+1, ((Double)values[i]).doubleValue());
	} else if (values[i] instanceof Float) {
	  stm.setFloat(i+1, ((Float)values[i]).floatValue());
	} else if (values[i] instanceof Byte) {
	  stm.setByte(i+1, ((Byte)values[i]).byteValue());
	} else if (values[i] instanceof byte[]) {
	  stm.setBytes(i+1, (byte[]) values[i]);
	} else if (values[i] instanceof ByteArrayInputStream) {
	  // The stream is bound with its remaining byte count as the length, so bytes already read
	  // from it are not sent.
	  ByteArrayInputStream bais = (ByteArrayInputStream)values[i];
	  stm.setBinaryStream(i+1, bais,bais.available());
	} else if (values[i] instanceof Character) {
	  // A Character binds as its numeric code, for example 'A' becomes 65.
	  stm.setInt(i+1, ((Character)values[i]).charValue());
	}
      }
    }

    /**
     * Returns a prepared statement for stmtStr, with a where clause added when filter has
     * non-blank text. With a null or blank filter the statement is prepared unchanged and nothing
     * is bound.
     */
    public PreparedStatement createPreparedStatement(Connection con,
								String stmtStr,
								String filter,
								SymbolTable symTable)
							  throws SQLException,
							  UamsIllegalArgumentException,
							  UamsOperationException {
      ArrayList whereObj = new ArrayList();
      String fullStm = stmtStr;


      String sqlFilter = null;
      if ((filter != null) && !(filter.trim().equals(""))) {
	SQLFilterParser parser = new SQLFilterParser(symTable);
	// The parser gets the symbol table and the empty list, and whatever it puts into the list is
	// bound below in list order. For stmtStr "select x from t" and a returned clause "a = ?", the
	// statement becomes "select x from t where a = ?".
	sqlFilter = parser.convertToPreparedStmt(filter, whereObj);

	if (sqlFilter != null) {
	  fullStm += ( " where " + sqlFilter );
	}
      }

      PreparedStatement stm = con.prepareStatement(fullStm);

      // Values are bound only when a clause was added, so a null result from the parser leaves
      // whereObj unused.
      if (sqlFilter != null) {
	Object arr[] = whereObj.toArray();

	fillPreparedStatement(stm, arr);
      }

      return stm;
    }


    
}

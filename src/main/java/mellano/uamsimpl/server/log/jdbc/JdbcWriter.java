/*
 * Writes one log record per call as an insert into a database table, borrowing a connection from a
 * JDBCConnectionPool. The constructor builds the positional insert statement once. write asks the
 * LogFormatter for each field's value by index, binds it according to the field's JdbcEntryInfo
 * type, puts a month-based partition number into the first parameter and executes the insert with
 * autocommit on. SQL failures become UamsOperationException with the table name in the message.
 */
package mellano.uamsimpl.server.log.jdbc;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.server.log.LogFormatter;
import mellano.uamsimpl.server.log.LogRecordFieldInfo;
import mellano.uamsimpl.server.log.LogWriter;
import mellano.uamsimpl.shared.utils.JDBCConnectionPool;
import mellano.uamsimpl.shared.utils.ResourcePool;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

public class JdbcWriter implements LogWriter
{
	
	
	public static String TABLE = "table";
	public static String JDBC_POOL = "pool";
	private JDBCConnectionPool m_conP = null;
	private String m_statementStr;
	private String tblname;

	JdbcEntryInfo[] m_storageInfo = null;
	public JdbcWriter(Properties p, JdbcEntryInfo[] storageInfo)
	throws UamsOperationException {

		m_storageInfo = storageInfo;
		m_conP = (JDBCConnectionPool)p.get(JDBC_POOL);
		tblname = p.getProperty(TABLE);
		// Columns are not named, so the table's columns must come in this order: partition number
		// first, then one per storage field. Example: 12 fields give 13 placeholders. The table
		// name goes into the SQL text as given.
		StringBuffer sb = new StringBuffer("insert into ")
		.append(p.getProperty(TABLE))
		.append(" values(?");
		for (int i = 1; i < (m_storageInfo.length + 1); i++){
			sb.append(",?");
		}
		sb.append(")");
		m_statementStr = sb.toString();

	}

	public LogRecordFieldInfo[] getStorageInfo() {
		return m_storageInfo;
	}

	@Override
	public void write(LogFormatter formatter)
	throws UamsOperationException {
		
		Connection con = null;
		boolean isAutoComit = false;
		PreparedStatement ps = null;
		boolean deleteResource = false;
		try {
			Date date = null;
			con = (Connection)m_conP.getIndividualResource();
			isAutoComit = con.getAutoCommit();
			// Each insert commits on its own; the original mode is restored in finally before the
			// connection goes back to the pool.
			if (!isAutoComit){
				con.setAutoCommit(true);
			}
			ps = con.prepareStatement(m_statementStr);
			int length = m_storageInfo.length;
			for (int i = 1; i < (length + 1); i++){
				// parameter 1 holds the partition number
				int paramIndex = i + 1;
				// Stays -1 for types without a case, so the catch below calls setNull with -1,
				// which java.sql.Types defines as LONGVARCHAR.
				int type = -1;
				try {					
					int storageType = m_storageInfo[i-1].getType();
					switch (storageType) {
					case JdbcEntryInfo.BYTES:
						type = java.sql.Types.VARBINARY;
						byte[] bt = formatter.getByteArray(i - 1);
						if (bt == null){
							ps.setNull(paramIndex, type);
						} else {
							ps.setBytes(paramIndex, bt);
						}
						break;
						
					case JdbcEntryInfo.DATE:
						// DATE and TIMESTAMP both remember the value for the partition number;
						// with several such fields the last one wins.
						type = java.sql.Types.TIMESTAMP;
						long time = formatter.getLong(i - 1);
						date = new java.sql.Date(time);
						ps.setTimestamp(paramIndex, new Timestamp(time));
						break;
						
					case JdbcEntryInfo.DOUBLE:
						type = java.sql.Types.DOUBLE;
						ps.setDouble(paramIndex, (formatter.getDouble(i - 1)));
						break;
						
					case JdbcEntryInfo.INT:
						type = java.sql.Types.INTEGER;
						ps.setInt(paramIndex, (formatter.getInt(i - 1)));
						break;
						
					case JdbcEntryInfo.LONG:
						type = java.sql.Types.NUMERIC;
						ps.setLong(paramIndex, (formatter.getLong(i - 1)));
						break;
						
					case JdbcEntryInfo.OBJECT:
						type = java.sql.Types.JAVA_OBJECT;
						Object ob = formatter.getObject(i - 1);
						if (ob == null){
							ps.setNull(paramIndex, type);
						} else {
							ps.setObject(paramIndex, ob);
						}
						break;
						
					case JdbcEntryInfo.STRING:
						type = java.sql.Types.VARCHAR;
						String str = formatter.getString(i - 1);
						if (str == null){
							ps.setNull(paramIndex, type);
						} else {
							ps.setString(paramIndex, str);
						}
						break;

					case JdbcEntryInfo.TIMESTAMP:
						type = java.sql.Types.TIMESTAMP;
						time = formatter.getLong(i - 1);
						date = new java.sql.Date(time);
						// Unlike DATE, the millisecond value is bound as a plain number, not a
						// Timestamp.
						ps.setLong(paramIndex, time);
						break;
					
					default:
						// ASCII_STREAM, BIG_DECIMAL, BINARY_STREAM, BOOLEAN, BYTE, FLOAT, SHORT,
						// TIME and UNICODE_STREAM land here and are stored as NULL.
						throw new UamsIllegalArgumentException();
					}
								
				}catch (UamsIllegalArgumentException e){
					// If a formatter getter throws UamsIllegalArgumentException, the column
					// likewise gets NULL, with the type chosen by that case.
					ps.setNull(paramIndex, type);
				}
				catch(SQLException se) {
					String msg = UamsException.getNestedMessage(
							"JdbcWriter.write failure: ", se);
					// Code 5 marks errors that checkErrorCode accepts and sets deleteResource for
					// the release in finally; other binding errors get code 2. SQL errors from
					// prepareStatement or executeUpdate skip this and reach the generic catch with
					// no code.
					if (ResourcePool.checkErrorCode(se)) {
						deleteResource = true;
						throw new UamsOperationException(
								5, tblname +":"+msg);
					}
					throw new UamsOperationException(2, tblname +":"+msg);
				}
			}
			// Set after the loop so the partition uses the date found among the fields.
			ps.setInt(1, setPartitionNumber(date));
			ps.executeUpdate();
		} catch (UamsOperationException ue){
			throw ue;
		} catch (Exception e){
			String msg = UamsException.getNestedMessage(
					"JdbcWriter.write failure: ", e);
			throw new UamsOperationException(tblname +":"+msg);

		} finally {
			if(ps != null) {
                try {
                	ps.close();
                }catch(Exception ignored) {}
            }
            if(con != null) {
                // Switched back only when the connection started in manual-commit mode.
                if(!isAutoComit) {
                    try {
                    	con.setAutoCommit(false);
                    }catch(Exception ignored) {}
                }
                m_conP.releaseResource(con, deleteResource);
            }				
		}		
	}
	
	/**
	 * Returns the zero-based GMT month of the date, 0 to 11; example: a time in mid-March GMT
	 * gives 2. With no DATE or TIMESTAMP field it returns 1.
	 */
	private int setPartitionNumber(Date date) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		   if(date != null) {
		      c.setTime(date);
		      return c.get(Calendar.MONTH);
		   } else {
			   return 1;
		   }
	}
	
}

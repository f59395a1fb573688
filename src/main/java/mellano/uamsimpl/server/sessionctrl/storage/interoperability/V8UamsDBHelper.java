/*
 * JDBC helpers of the V8 session storage: reading a stored object from a result set column by name
 * or by index, writing one into a statement parameter with its connection, table and type, and
 * building a prepared statement with a filter translated through a symbol table.
 */
package mellano.uamsimpl.server.sessionctrl.storage.interoperability;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.filter.SymbolTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *	Database access of the V8 session storage: serialized objects and filtered statements.
**/
public interface V8UamsDBHelper
{
	public Object getObject(ResultSet rset, String columnName) throws UamsOperationException;

	public Object getObject(ResultSet rset, int indx) throws UamsOperationException;

	public int updateObject(PreparedStatement stmt, int index, Connection conn, String tableName,
		Object obj, int objectType) throws UamsOperationException, SQLException;

	public PreparedStatement createPreparedStatement(Connection con, String stmtStr, String filter,
		SymbolTable symTable) throws SQLException, UamsIllegalArgumentException, UamsOperationException;
}

/*
 * Declares database-specific access to object columns: reading an object from a result set,
 * writing one into a table row picked by a key, and building a prepared statement from a statement
 * string and a filter.
 */
package mellano.uamsimpl.shared.utils.rdbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.filter.SymbolTable;

/** Database-specific object column access: UamsOracleHelper, UniversalDBHelper. */
public interface UamsDBHelper {

    /**
     * Both getObject overloads read from the result set's current row, one by column name and one
     * by column index.
     */
    Object getObject(ResultSet rset, String columnName) throws UamsOperationException;

    Object getObject(ResultSet rset, int indx) throws UamsOperationException;

    void updateObject(Connection conn, String tableName, String keyName, Object keyValue,
            String columnName, Object obj, int objectType) throws UamsOperationException;

    PreparedStatement createPreparedStatement(Connection con, String stmtStr, String filter,
            SymbolTable symTable) throws SQLException, UamsIllegalArgumentException, UamsOperationException;
}

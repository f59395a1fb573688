/*
 * Stores Java-serialized objects in one relational table, one row per object, keyed by the
 * object's name, with the byte count and the serialized bytes beside it. init must run first,
 * because it reads the table name that every later SQL statement is built from. addObject and
 * setObject serialize with ObjectOutputStream, while getObject and enumObjects read the bytes back
 * with ObjectInputStream. Each data method maps an SQLException to UamsOperationException, with
 * RAC_ERROR when ResourcePool.checkErrorCode accepts the error and JDBC_ERROR otherwise.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Each instance works on a single table, fixed by init; the caller supplies the Connection on
 * every call, and this class never opens or closes it.
 */
public class DefaultLongRawSchemaLink implements ExtObjectSchemaLink {

    /**
     * Configuration key whose value names the table.
     */
    public static final String PN_OBJECT_TABLE =
        "object.table";
    /**
     * Stays null until init succeeds; every statement concatenates it into its SQL.
     */
    protected String m_table = null;
	
    /**
     * Initializes the object.
     *
     * @param props the object for setting the configuration properties.
     * @throws UamsOperationException in case of runtime error.
     */
    public void init(UamsModuleManagmentContext ctx,
                     UamsConfigProperties props)
        throws UamsOperationException, UamsConfigurationException {

        m_table =
            props.getString(PN_OBJECT_TABLE, null);
        // A missing table name fails at configuration time rather than producing SQL against a
        // "null" table.
        if (m_table == null)
            throw new
                UamsConfigurationException("Object table name not configured.");
    }


    public void addObject(Object session, Connection con, UamsObject obj, int dupcode)
        throws UamsOperationException, UamsDuplicationException {

        PreparedStatement stmt = null;

        try {
            try {

                // The insert gives no column names, so the table's columns must be in the order
                // name, length, info, which are the names the select and update statements use.
                stmt = con.prepareStatement("insert into " +
                                            m_table + " values( ?, ?, ?)");
                stmt.setString(1, obj.getName());
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(obj);
                out.close();
                byte[] buf = bout.toByteArray();
                stmt.setInt(2, buf.length);
                stmt.setBytes(3, buf);
                stmt.executeUpdate();
            }
            finally {
                if (stmt != null) stmt.close();
            }
            } catch (SQLException e) {
                // The caller passes the database's vendor code for a unique-key violation, so
                // inserting a name that already exists becomes UamsDuplicationException.
                if (e.getErrorCode() == dupcode)
                    throw
                        new UamsDuplicationException(UamsException.getNestedMessage(m_table,e));
				// An exception thrown inside this catch block is not caught by the sibling catch
				// below, so the duplicate and JDBC exceptions reach the caller unchanged.
				if (ResourcePool.checkErrorCode(e))
					throw new UamsOperationException(UamsOperationException.RAC_ERROR,
													 UamsException.getNestedMessage(m_table,e));
				else
					throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
													 UamsException.getNestedMessage(m_table,e));
            }
        catch (Exception e) {
            // Failures other than SQL errors, such as a NotSerializableException from writeObject,
            // end up here with code -1 and a message that does not include the table name.
            throw
                new UamsOperationException(-1,UamsException.getNestedMessage(e));
        }
    }

    public Object getObject(Object session, Connection con, String name)
        throws UamsOperationException, UamsNotFoundException {

        Object obj = null;
        PreparedStatement pstmt = null;
        ResultSet result = null;
        // The not-found case is only recorded here and thrown after the try, because throwing
        // UamsNotFoundException inside it would be caught by catch (Exception) and turned into an
        // operation error.
        boolean notfound = false;
        try {
            try {

                pstmt =
                    con.prepareStatement("select length, info from " +
                                         m_table + " where name =?");
                pstmt.setString(1, name);

                result = pstmt.executeQuery();
                if (result.next()) {
                    int len = result.getInt("length");
                    byte[] buf = new byte[len];
                    buf = result.getBytes("info");
                    ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                    // readObject can fail with ClassNotFoundException or an IOException if the
                    // stored bytes no longer match a loadable class; either one reaches the
                    // generic catch.
                    ObjectInputStream in = new ObjectInputStream(bis);
                    obj = in.readObject();
                    in.close();
                } else {
                    notfound = true;
                }
            }
            finally {
                if (result != null) result.close();
                if (pstmt != null) pstmt.close();
            }
        } catch (SQLException e) {
			if (ResourcePool.checkErrorCode(e))
				throw new UamsOperationException(UamsOperationException.RAC_ERROR,
													 UamsException.getNestedMessage(m_table,e));
			else
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
													 UamsException.getNestedMessage(m_table,e));
        } catch (Exception e) {
            String msg = UamsException.getNestedMessage(m_table,e);
            // Writes the message to standard output before it is thrown, so deserialization
            // failures also show up on the console.
            System.out.println(msg);
            
            throw new UamsOperationException(-1,msg);
        }

        if (notfound)
            throw new
                UamsNotFoundException("object " + name + " was not found in " +
                                      m_table);

        return obj;
    }

    public void setObject(Object session, Connection con, UamsObject obj)
        throws UamsOperationException, UamsNotFoundException {

        PreparedStatement pstmt = null;
        boolean notfound = false;
        try {
            try {
                pstmt =
                    con.prepareStatement("update " + m_table +
                                         " set length = ?, info = ? where name =?");

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bout);
                out.writeObject(obj);
                out.close();
                byte[] buf = bout.toByteArray();
                pstmt.setInt(1, buf.length);
                pstmt.setBytes(2, buf);
                
                // The row is found by obj.getName(), so an object's name acts as its key and this
                // method cannot rename a row.
                pstmt.setString(3, obj.getName());
                // An update that matches no row returns a count of 0; a missing object is
                // therefore reported, never inserted.
                if (pstmt.executeUpdate() == 0)
                    notfound = true;
            }
            finally {
                if (pstmt != null) pstmt.close();
            }
        } catch (SQLException e) {
            if (ResourcePool.checkErrorCode(e))
                throw new UamsOperationException(UamsOperationException.RAC_ERROR,
                                                 UamsException.getNestedMessage(m_table,
                                                 e));
            else
                throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
                                                 UamsException.getNestedMessage(m_table,
                                                 e));
        } catch (Exception e) {
            throw new UamsOperationException(-1,
                                             UamsException.getNestedMessage(m_table,
                                             e));
        }


        if (notfound)
            throw new UamsNotFoundException("Object " + obj.getName() +
                                            " was not found in " + m_table);

    }

    public void deleteObject(Object session, Connection con, String name)
        throws UamsOperationException, UamsNotFoundException {

        PreparedStatement pstmt = null;

        try {
            try {

                pstmt =
                    con.prepareStatement("delete from " + m_table + " where name =?");
                pstmt.setString(1, name);

                // UamsNotFoundException is neither an SQLException nor caught by any other clause
                // here, so it passes straight to the caller after the finally block closes the
                // statement.
                if (pstmt.executeUpdate() == 0)
                    throw new
                        UamsNotFoundException("object " + name +
                                              " was not found in " + m_table);
            }
            finally {
                if (pstmt != null) pstmt.close();
            }
        } catch (SQLException e) {
			if (ResourcePool.checkErrorCode(e))
				throw new UamsOperationException(UamsOperationException.RAC_ERROR,
													 UamsException.getNestedMessage(m_table,e));
			else
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR,
													 UamsException.getNestedMessage(m_table,e));
        }
    }

    public
        UamsEnumeration enumObjects(Object session, Connection con, String filter,
                                    long max) throws UamsOperationException {
        Statement stmt = null;

        ResultSet rs = null;
        Vector res = null;
        
        try {


          stmt = con.createStatement();
            
            
            // The filter is appended as raw SQL, so it must be a valid condition over the table's
            // columns; a null filter returns every row.
            String sql = "select  length, info from " + m_table +((filter != null)?(" where "+filter):"");

            rs = stmt.executeQuery(sql);

            res = new Vector();
            // rs.next() runs before the limit test, so for example with max 2 and five rows, two
            // objects are returned. A max of zero or less returns an empty enumeration.
            for (int i = 0; rs.next() && i < max; i++) {

                int len = rs.getInt("length");
                byte[] buf = new byte[len];
                buf = rs.getBytes("info");
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                ObjectInputStream in = new ObjectInputStream(bis);
                Object obj = in.readObject();
                in.close();
                res.addElement(obj);


            }
            // Closing the statement again in the finally block is harmless, because JDBC defines
            // close on a closed statement as a no-op.
            rs.close();
            stmt.close();
            } catch(SQLException e)
			{
				if (ResourcePool.checkErrorCode(e))
					throw new UamsOperationException(UamsOperationException.RAC_ERROR,UamsException.getNestedMessage(m_table,e));
				else
					throw new UamsOperationException(UamsOperationException.JDBC_ERROR,UamsException.getNestedMessage(m_table,e));				
			}
        catch (Exception e) {
            // Unlike addObject, a failure other than SQL, including a deserialization error, is
            // reported here with JDBC_ERROR rather than -1.
            throw
                new UamsOperationException(UamsOperationException.JDBC_ERROR,UamsException.getNestedMessage(m_table,e));
        }

        finally {
            // A failure in close is ignored, so it cannot replace the exception already being
            // thrown or hide a result that was built successfully.
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
            }
        }
        // res is non-null here, because every path that leaves the try block early throws.
        return new UamsVectorEnumeration(res);
    }


    public
        Vector getObjectsNames(Object session, Connection con, String filter, long max) throws UamsException {
        Statement stmt = null;

        ResultSet rs = null;
        Vector res = null;
        
        try {


          stmt = con.createStatement();
            
            
            // Only the name column is read, so this lists keys without deserializing anything; the
            // filter follows the same raw-SQL rule as in enumObjects.
            String sql = "select name from " + m_table +((filter != null)?(" where "+filter):"");

            rs = stmt.executeQuery(sql);

            res = new Vector();
            // The limit works as in enumObjects: at most max names, and none when max is zero or
            // less.
            for (int i = 0; rs.next() && i < max; i++) {

                res.addElement(rs.getString("name"));
            }
            rs.close();
            stmt.close();
        }
        catch(SQLException e)
		{
			if (ResourcePool.checkErrorCode(e))
				throw new UamsOperationException(UamsOperationException.RAC_ERROR,UamsException.getNestedMessage(m_table,e));
			else
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR,UamsException.getNestedMessage(m_table,e));				
		}

        catch (Exception e) {
            throw
                new UamsOperationException(UamsOperationException.JDBC_ERROR,UamsException.getNestedMessage(m_table,e));
        }

        finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException e) {
            }
        }
        // Returns a Vector of String names, in whatever order the database returns the rows, since
        // the query has no ORDER BY.
        return res;
    }
}

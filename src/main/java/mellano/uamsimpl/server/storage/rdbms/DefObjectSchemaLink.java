package mellano.uamsimpl.server.storage.rdbms;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.utils.ResourcePool;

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
 * Default Object Schema Link. 
 * It takes object and the table name to insert it into. Each object is stored as its name
 * along with a byte array holding the serialized object. This table must have a key field
 * with name 'name', a length
 * field that indicates the size of the object info buffer and the 'info' field holding the serialized object.
 * During the addObject operation it sets the name of the object, its size and finally the object itself into the 'info' field.
 * During setObject the length and info of the row with the object's name are updated.
 * The enumObjects collects all the objects that satisfy a given filter
 * and puts them into an enumerator.
 */

public abstract class DefObjectSchemaLink implements ObjectSchemaLink {

	/** The table name */
	protected String m_table = null;

	/** Constructor with string. */
	protected DefObjectSchemaLink(String table) {
		m_table = table;
	}

	/** 
	 * Add an object.
	 * Throws a duplication exception if the database error code equals dupcode.
	 */
	public void addObject(Connection con, UamsObject obj, int dupcode) throws UamsOperationException, UamsDuplicationException {
		PreparedStatement stmt = null;
		try {
			try {
				//insert into Table values ('name', length, image)
				stmt = con.prepareStatement("insert into " + m_table + " values( ?, ?, ?)");
				stmt.setString(1, obj.getName());
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bout);
				out.writeObject(obj);
				out.close();
				byte[] buf = bout.toByteArray();
				stmt.setInt(2, buf.length);
				stmt.setBytes(3, buf);
				stmt.executeUpdate();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
			} //try-catch
		} catch (SQLException e) {
			if (e.getErrorCode() == dupcode) {
				throw new UamsDuplicationException(m_table + ":" + e.getMessage());
			}
			if (ResourcePool.checkErrorCode(e)) {
				throw new UamsOperationException(UamsOperationException.RAC_ERROR, UamsException.getNestedMessage(m_table + ":" + e.getMessage(), e));
			}
			else {
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR, UamsException.getNestedMessage(m_table + ":" + e.getMessage(), e));
			}
		} catch (Exception e) {
			throw new UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e));
		}
	}

	/**
	 * Get object with given name.
	 */
	public Object getObject(Connection con, String name) throws UamsOperationException, UamsNotFoundException {
		Object obj = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		boolean notfound = false;
		try {
			try {
				pstmt = con.prepareStatement("select length, info from " + m_table + " where name =?");
				pstmt.setString(1, name);
				result = pstmt.executeQuery();
				if (result.next()) {
					int len = result.getInt("length");
					byte[] buf = new byte[len];
					buf = result.getBytes("info");
					ByteArrayInputStream bis = new ByteArrayInputStream(buf);
					ObjectInputStream in = new ObjectInputStream(bis);
					obj = in.readObject();
					in.close();
				}  else {
					notfound = true;
				}
			} finally {
				if (result != null) {
					result.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} //try-catch
		} catch (SQLException e) {
			if (ResourcePool.checkErrorCode(e)) {
				throw new UamsOperationException(UamsOperationException.RAC_ERROR, m_table + ":" + e.getMessage());
			}
			else {
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR, m_table + ":" + e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new UamsOperationException(-1, 
				UamsException.getNestedMessage(m_table + ":" + e.getMessage(), e));
		}
		if (notfound) {
			throw new UamsNotFoundException("object " + name + " was not found in " + m_table);
		}
		return obj;
	}	

	/**
	 * Replace the old object value with a new one.
	 */
	public void setObject(Connection con, UamsObject obj) throws UamsOperationException, UamsNotFoundException {
		PreparedStatement pstmt = null;
		boolean notfound = false;
		try {
			try {
				pstmt = con.prepareStatement(
					"update " + m_table + " set length = ?, info = ? where name =?");
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bout);
				out.writeObject(obj);
				out.close();
				byte[] buf = bout.toByteArray();
				pstmt.setInt(1, buf.length);
				pstmt.setBytes(2, buf);
				pstmt.setString(3, obj.getName());
				if (pstmt.executeUpdate() == 0) {
					notfound = true;
				} //if
			} finally {
				if (pstmt != null) {
					pstmt.close();
				}
			} //try catch
		}catch (SQLException e) {
			if (ResourcePool.checkErrorCode(e)) {
				throw new UamsOperationException(UamsOperationException.RAC_ERROR, m_table + ":" + e.getMessage());
			}
			else {
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR, m_table + ":" + e.getMessage());
			}
		} catch (Exception e) {
			throw new UamsOperationException(-1, m_table + ":" + e.getMessage());
		}
		if (notfound) {
			throw new UamsNotFoundException("Object "+ obj.getName() +" was not found in " + m_table);
		}
	}

	/**
	 * Delete object from the storage.
	 */
	public void deleteObject(Connection con, String name) throws UamsOperationException, UamsNotFoundException {
		PreparedStatement pstmt = null;
		try {
			try {
				pstmt = con.prepareStatement("delete from " + m_table + " where name =?");
				pstmt.setString(1, name);
				if (pstmt.executeUpdate() == 0) {
					throw new UamsNotFoundException("object " + name + " was not found in " + m_table);
				}
			} finally {
				if (pstmt != null) {
					pstmt.close();
				}
			} //try-catch
		} catch (SQLException e) {
			if (ResourcePool.checkErrorCode(e)) {
				throw new UamsOperationException(UamsOperationException.RAC_ERROR, m_table + ":" + e.getMessage());
			}
			else {
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR, m_table + ":" + e.getMessage());
			}
		}
	}

	/**
	 * Get objects from the storage.
	 */
	public UamsEnumeration enumObjects (
		Connection con,
		String filter,
		long max)
		throws UamsOperationException {
		ResultSet rs = null;
		Vector res = null;
		Statement stmt = null;
		try {
			try {
			stmt = con.createStatement();
			String sql = "select " + " length," + " info from " + m_table + (filter != null ? " where " + filter : "");
			rs = stmt.executeQuery(sql);

			res = new Vector();
			for (int i = 0; rs.next() && i < max; i++) {
				int len = rs.getInt("length");
				byte[] buf = new byte[len];
				buf = rs.getBytes("info");
				res.addElement(buf);
			} //for
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} //try-catch
		} catch (SQLException e) {
			if (ResourcePool.checkErrorCode(e)) {
				throw new UamsOperationException(UamsOperationException.RAC_ERROR, m_table + ":" + e.getMessage());
			}
			else {
				throw new UamsOperationException(UamsOperationException.JDBC_ERROR, m_table + ":" + e.getMessage());
			}
		} catch (Exception e) {
			throw new UamsOperationException(UamsOperationException.JDBC_ERROR, m_table + ":" + e.getMessage());
		}
		return (UamsEnumeration) new ObjectEnumeration(res);
	}

}

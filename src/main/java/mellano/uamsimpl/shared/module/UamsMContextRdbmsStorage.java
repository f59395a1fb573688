package mellano.uamsimpl.shared.module;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.rdbms.UniversalDBHelper;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * Loads stored module contexts from one JDBC table. Every read opens its own connection and closes
 * it before returning, so no connection is held between calls.
 */
public class UamsMContextRdbmsStorage {

  public static final String URL = "url";

  public static final String USER = "user";

  public static final String PASSWORD = "password";

  public static final String DRIVER = "driverClassName";

  public static final String TABLE = "table";

  public static final String DEFAULT_TABLE = "uams_modules";

  private String url = null;
  private String user = null;
  private String password = null;
  private String table = null;
  private Driver driver = null;
  private Properties info = null;

  private UniversalDBHelper dbHelper = null;

  /**
   * Constructs RDBMS module context storage
   * @param env
   *          the properties.
   *          Required properties: <tt>url, user</tt>, and
   *          <tt>password</tt>; these values are a part of generic JDBC
   *          configuration and are used to open a
   *          <tt>java.sql.Connection</tt> as the database URL and its
   *          signature respectively. A list of generic JDBC driver-specific
   *          parameters can also be specified through the list of properties;
   *          they are passed to the driver as a part of the
   *          signature; UAMS-specific parameter: <tt>table</tt> - a table
   *          name to store module contexts. Default name is
   *          <tt>uams_modules</tt> . Optional properties: <tt>driverClassName</tt> , which if
   *          set, is a name of the class of JDBC driver to be loaded in order
   *          to connect generic JDBC.
   * @throws UamsOperationException
   *           if failed to initialize the storage properties.
   */
  public UamsMContextRdbmsStorage(Properties env) throws UamsOperationException {
    init(env);
  }

  /**
   * Initilize storage with properties.
   * @param env
   *          properties
   * @exception UamsOperationException
   *              if failed to intialize module properties.
   */
  public void init(Properties env) throws UamsOperationException {

    // checking parameters
    info = env;

    // url, user and password are all required, and each is checked in turn. The first missing one
    // aborts init with a UamsConfigurationException, leaving any later fields unset.
    url = env.getProperty(URL);
    if (url == null) {
      throw new UamsConfigurationException("Failed to set property url");
    }

    user = env.getProperty(USER);
    if (user == null) {
      throw new UamsConfigurationException("Failed to set property user");
    }

    password = env.getProperty(PASSWORD);
    if (password == null) {
      throw new UamsConfigurationException("Failed to set property password");
    }

    // The table name goes into the SQL text unquoted, so it must be a valid identifier for the
    // target database.
    table = env.getProperty(TABLE) == null ? DEFAULT_TABLE
        : env.getProperty(TABLE);

    // If a driver class is named, connections go through that driver with the whole env as
    // connection properties. Otherwise DriverManager is used with only user and password.
    String driverClassName = env.getProperty(DRIVER);
    if (driverClassName != null) {
      try {
        driver = (Driver) Class.forName(driverClassName).newInstance();
      } catch (Exception e) {
        throw new UamsOperationException(UamsException.getNestedMessage(
            "Driver " + driverClassName + " couldn't be loaded/initiated", e));
      }
    }

    dbHelper = new UniversalDBHelper();

  }

  /**
   * Returns one element per row, in the order the database returns them. An empty table gives an
   * empty Vector.
   */
  public Vector getObjects() throws UamsOperationException {
    ResultSet rs = null;
    Vector res = null;
    Connection con = null;
    Statement stmt = null;
    try {
      try {
        // 1. create connection
        con = createConnection();
        stmt = con.createStatement();

        String sql = "select  length, info from " + table;

        // 2. retrieve infos from DB.
        rs = stmt.executeQuery(sql);
        res = new Vector();
        // 3. get the infos
        while (rs.next()) {
          Object obj = dbHelper.getObject(rs, "info");
          res.addElement(obj);
        }

      } finally {
        if (con != null) {
          con.close();
        }
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      }
      // 4. return result
      return res;
    } catch (SQLException e) {
      // SQL failures become code 5 when ResourcePool.checkErrorCode accepts the error, otherwise
      // code 2. Any other failure is code 2.
      if (ResourcePool.checkErrorCode(e)) {
        throw new UamsOperationException(5,
            e.getMessage());
      } else {
        throw new UamsOperationException(2,
            e.getMessage());
      }
    } catch (Exception e) {
      throw new UamsOperationException(2,
          e.getMessage());
    }

  }

  /**
   * Establishes a connection with the database.
   * @return the established connection
   * @exception UamsOperationException
   *              if the connection could not be created
   */
  protected Connection createConnection() throws UamsOperationException {
    Connection con = null;
    try {
      // Driver.connect returns null when the driver does not accept the URL, which the null check
      // below handles.
      if (driver != null) {
        con = driver.connect(url, info);
      } else {
        con = DriverManager.getConnection(url, user, password);
      }

    } catch (Exception ex) {
      // The underlying cause is not attached; callers see only this fixed message.
      throw new UamsOperationException(
          "Failed to create a JDBC connection.");
    }

    if (con == null) {
      throw new UamsOperationException(
          "Failed to create a JDBC connection.");
    }

    return con;
  }

}

package mellano.uamsimpl.shared.module;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesReader;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.io.SubstInputStream;
import mellano.uamsimpl.shared.utils.rdbms.UniversalDBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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
    } catch (Exception e) {
      throw failure(e);
    }

  }

  /**
   * SQL failures become code 5 when ResourcePool.checkErrorCode accepts the error, otherwise
   * code 2. Any other failure is code 2.
   */
  private static UamsOperationException failure(Exception e) {
    if (e instanceof SQLException && ResourcePool.checkErrorCode((SQLException) e))
      return new UamsOperationException(5, e.getMessage());
    return new UamsOperationException(2, e.getMessage());
  }

  /**
   * Stores a module context as the row getObjects reads back: its name, the length of its
   * serialized form and that form in info. A row of the same name is replaced.
   */
  public void setObject(UamsModuleContext ctx) throws UamsOperationException {
    Connection con = null;
    PreparedStatement stmt = null;
    try {
      try {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(ctx);
        out.close();
        con = createConnection();
        stmt = con.prepareStatement("delete from " + table + " where name = ?");
        stmt.setString(1, ctx.getName());
        stmt.executeUpdate();
        stmt.close();
        stmt = con.prepareStatement("insert into " + table + " (name, length, info) values (?, ?, ?)");
        stmt.setString(1, ctx.getName());
        stmt.setInt(2, bout.size());
        stmt.setBytes(3, bout.toByteArray());
        stmt.executeUpdate();
      } finally {
        if (stmt != null) {
          stmt.close();
        }
        if (con != null) {
          con.close();
        }
      }
    } catch (UamsOperationException e) {
      throw e;
    } catch (Exception e) {
      throw failure(e);
    }
  }

  /**
   * Writes the module contexts of a uams.modules file into the table, its %name%s resolved as the
   * file loader resolves them: JVM properties first, then the uams.properties of the security home,
   * then that of the security root. The connection is the loader's: modules.rdbms.connection.*
   * (url, user, password, driverClassName, table) from the same places.
   * Usage: UamsMContextRdbmsStorage &lt;uams.modules file&gt;
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.out.println("Usage: UamsMContextRdbmsStorage <uams.modules file>");
      return;
    }
    final Properties vars = new Properties();
    String[] dirs = { System.getProperty("mellano.security.root"), System.getProperty("mellano.security.home") };
    for (int i = 0; i < dirs.length; i++) {
      File f = new File(dirs[i] == null ? "" : dirs[i], "uams.properties");
      if (dirs[i] != null && f.exists()) {
        FileInputStream in = new FileInputStream(f);
        vars.load(in);
        in.close();
      }
    }
    vars.putAll(System.getProperties());
    Properties info = new Properties();
    String[] keys = { URL, USER, PASSWORD, DRIVER, TABLE };
    for (int i = 0; i < keys.length; i++) {
      String val = vars.getProperty(UamsMContextLoaderModule.MODULES_CONNECTION_PREFIX + keys[i]);
      if (val != null)
        info.put(keys[i], val);
    }
    UamsMContextRdbmsStorage storage = new UamsMContextRdbmsStorage(info);

    Properties modules = new Properties();
    SubstInputStream in = new SubstInputStream(new FileInputStream(args[0]), new UamsPropertiesReader() {
      public Object getProperty(String key) {
        return vars.getProperty(key);
      }
    }, new UamsProperties());
    modules.load(in);
    in.close();
    Vector ctxs = new UamsMContextFileStorage(modules).getObjects(null, 0L);
    for (int i = 0; i < ctxs.size(); i++)
      storage.setObject((UamsModuleContext) ctxs.elementAt(i));
    System.out.println(ctxs.size() + " module contexts written to " + storage.table);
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

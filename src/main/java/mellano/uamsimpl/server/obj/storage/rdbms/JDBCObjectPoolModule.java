/*
 * Builds one JDBC connection pool from module configuration and exposes it as the module's
 * service. Each setting is read through initProperty, initSensitiveProperty or getBoolean. Each of
 * these falls back to a shared property space and also seeds it, so a value set on one pool module
 * is inherited by later modules that leave it out. The gathered Properties go to the pool, its
 * connections are created, and the final settings are appended to a log file. init must run before
 * getService or terminate, since both use the pool it creates.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.module.UamsEnvironmentLoader;
import mellano.uamsimpl.shared.startup.UamsPrimaryStartupModule;
import mellano.uamsimpl.shared.utils.UamsBooleanHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Specific JDBCPool based module (using JDBC drivers)
 */
public class JDBCObjectPoolModule extends UamsAbstractModule {

  public static final String PN_KEY_DUPLICATION_CODE = "duplication.code";
  public static final String PN_RESOURCE_LIMIT = "resource.limit";
  public static final String PN_EXPIRATION_TIME = "expiration.time";
  public static final String PN_WAIT_TIME = "wait.time";
  public static final String PN_IDLE_TIME = "idle.time";
  public static final String PN_GRANTED_FREE = "granted.free";
  public static final String PN_TRACK_RESOURCE = "track.resource";
  public static final String PN_POOL_QUIET = "pool.quiet";
  public static final String PN_USE_FULL_URL = "use.full.url";
  public static final String PN_URL_HOST = "asm.db.host";
  public static final String PN_URL_PORT = "asm.db.port";
  public static final String PN_URL_INSTANCE = "asm.db.instance";
  public static final String PN_URL_BASE_HOST = "jdbc:oracle:thin:@(description=(address=(host=";
  public static final String PN_URL_BASE_PORT = ")(protocol=tcp)(port=";
  public static final String PN_URL_BASE_INST = "))(connect_data=(sid=";
  public static final String PN_URL_BASE_SUFFIX = ")))";
  public static final String PN_SENSITIVE_USERNAME = "sensitive.username";
  protected static final int SQL_SERVER_KEY_DUPLICATION_CODE = 2627;
  protected static final int ORACLE_KEY_DUPLICATION_CODE = 1;
  protected int keyDuplicationCode;

  /**
   * Created afresh by each init and cleared by terminate, so getService returns null before init
   * and after terminate.
   */
  protected Pool m_pool = null; // our wrapper object

  /**
   * Serves as both the JDBC pool and the module's UamsService; setKey writes the configured
   * duplicate-key code into a field inherited from JDBCObjectPool.
   */
  protected class Pool extends JDBCObjectPool implements UamsService {
    public void setKey(int key) {
      m_keyDuplicationCode = key;
    }
  }

  @Override
  public UamsModuleDescriptor introduce() {
    return null;
  }

  @Override
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    m_pool = new Pool();
    // Defaults to ORACLE_KEY_DUPLICATION_CODE when duplication.code is not set. It is placed on
    // the pool before init(p) and before any connection is created.
    keyDuplicationCode = props.getInt(PN_KEY_DUPLICATION_CODE, ORACLE_KEY_DUPLICATION_CODE);
    m_pool.setKey(keyDuplicationCode);
    // fill the environment
    Properties p = new Properties();
    // password, url, user name, driver info, etc
    initSensitiveProperty("password", p, props);

    // With use.full.url true the url is taken as configured; otherwise fillUrl assembles it from
    // host, port and instance. The flag itself can come from the shared space.
    if (getBoolean(props, PN_USE_FULL_URL)) {
      initProperty("url", p, props);
    } else {
      fillUrl(props, p);
    }
    // The same sensitive.username flag later decides whether printConfig masks the user value.
    if (getBoolean(props, PN_SENSITIVE_USERNAME)) {
      initSensitiveProperty("user", p, props);
    } else {
      initProperty("user", p, props);
    }
    setAllProperties(props, p);
    // init(p) must come before createConnections so the pool has its url, credentials and limits
    // before opening a connection.
    m_pool.init(p);
    // create the required number of connections
    m_pool.createConnections();
    // Runs last, so an exception earlier in init leaves the log untouched.
    printConfig(ctx, props, p);
  }

  @Override
  public void terminate() throws UamsOperationException {
    m_pool.closeAll();
    m_pool = null;
  }

  @Override
  public UamsService getService() {
    return m_pool;
  }

  /**
   * Initialize a single pool property
   */
  private String initProperty(String propertyName, Properties newProperties, UamsConfigProperties props)
      throws UamsOperationException {
    String tempPropVal = props.getString(propertyName, null);
    return fillPoolProperties(propertyName, tempPropVal, newProperties, props);
  }

  private String initSensitiveProperty(String propertyName, Properties newProperties, UamsConfigProperties props)
      throws UamsOperationException {
    String tempPropVal = null;
    tempPropVal = props.getSensitiveString(propertyName, null);
    return fillPoolProperties(propertyName, tempPropVal, newProperties, props);
  }

  /**
   * The module's own value wins, and it is copied to the shared space only if that key is still
   * empty there. Example: module A sets user to app and module B sets none; A stores app in the
   * shared space, so B, initialized later, also gets app. Returns the value used, or null when
   * neither source has one, and in that case the key is left out of newProperties.
   */
  private String fillPoolProperties(String propertyName, String tempPropVal, Properties newProperties, UamsConfigProperties props)
      throws UamsOperationException {

    if (tempPropVal != null) {
      newProperties.put(propertyName, tempPropVal);
      // put the value in the shared name space if not there already
      if (props.getSharedProperties(propertyName) == null) {
        props.setSharedProperties(propertyName, tempPropVal);
      }

    } else {
      // set the property from the shared space if exists
      tempPropVal = (String) props.getSharedProperties(propertyName);
      if (tempPropVal != null) {
        newProperties.put(propertyName, tempPropVal);
      }
    }
    return tempPropVal;
  }

  /**
   * Uses the same precedence as fillPoolProperties: the module's value, else the shared one. A
   * value that only the module had is copied to the shared space. Returns false when neither
   * source sets the property.
   */
  private boolean getBoolean(UamsConfigProperties props, String propertyName) throws UamsOperationException {
    // check if the user has configured the property
    String booleanValue = props.getString(propertyName, null);
    String sharedValue = (String) props.getSharedProperties(propertyName);
    // if the user did not configure the property, take the shared one
    if (booleanValue == null) {
      booleanValue = sharedValue;
    }
    // if configured by the user, put the value in the shared space
    if ((sharedValue == null) && (booleanValue != null)) {
      props.setSharedProperties(propertyName, booleanValue);
    }

    return (booleanValue != null) ? UamsBooleanHelper.parseBoolean(propertyName,
        booleanValue) : false;
  }

  /**
   * Keys found neither locally nor in the shared space are left out of p entirely.
   */
  private void setAllProperties(UamsConfigProperties props, Properties p) throws UamsOperationException {
    // initiate all properties from config

    initProperty("driverClassName", p, props);
    initProperty("db.type", p, props);
    initProperty("ora.trace", p, props);
    initProperty("testTable", p, props);
    initProperty(PN_RESOURCE_LIMIT, p, props);
    initProperty("cleaner.sleep.time", p, props);
    initProperty(PN_EXPIRATION_TIME, p, props);
    initProperty(PN_GRANTED_FREE, p, props);
    initProperty(PN_IDLE_TIME, p, props);
    initProperty(PN_WAIT_TIME, p, props);
    initProperty(PN_TRACK_RESOURCE, p, props);
    initProperty(PN_POOL_QUIET, p, props);
    initProperty("pool.name", p, props);
    initProperty("connection.on.problem.close.all", p, props);
    initProperty("reconnect.sleep.time", p, props);
    initProperty("jdbc.optimization", p, props);
    initProperty("jdbc.statement.cache.size", p, props);
    initProperty("validate.connection", p, props);
    initProperty("db.connection.errors", p, props);
  }

  /**
   * compound url and add it to Properties
   */
  private void fillUrl(UamsConfigProperties props, Properties p) throws UamsOperationException {
    // uses current props to compound URL
    StringBuffer bUrl = new StringBuffer(PN_URL_BASE_HOST);
    // Each initProperty call also stores host, port and instance under their own keys in p, so
    // they appear beside the url in the pool properties and the printed config. Example: db1, 5000
    // and inst1 are inserted in that order between the fixed pieces.
    bUrl.append(initProperty(PN_URL_HOST, p, props));
    bUrl.append(PN_URL_BASE_PORT);
    bUrl.append(initProperty(PN_URL_PORT, p, props));
    bUrl.append(PN_URL_BASE_INST);
    bUrl.append(initProperty(PN_URL_INSTANCE, p, props));
    bUrl.append(PN_URL_BASE_SUFFIX);
    // The assembled url is placed only in p and is not copied to the shared space.
    p.put("url", bUrl.toString());
  }

  /**
   * Appends this pool's final properties to uams_config_print.log under mellano.security.home. Any
   * IOException is only printed, so a failed write never fails init.
   */
  private void printConfig(UamsModuleManagmentContext ctx, UamsConfigProperties props, Properties p) {
    String secHome = "";
    File f;
    FileWriter writer = null;
    Enumeration<?> propNames;
    String print_file;
    String propName;
    String prop;
    String className;

    UamsEnvironmentLoader env = (UamsEnvironmentLoader) ctx.lookup("system.properties");

    if (env == null) {
      UamsPrimaryStartupModule.logInitMessages("JDBCObjectPoolModule: environment is null");
    } else {
      try {
        secHome = env.getProperty("mellano.security.home");
      } catch (UamsOperationException e1) {
        secHome = "";
      }
    }
    // An empty home becomes "/", so when no environment is found the log path is
    // /uams_config_print.log.
    if (!secHome.endsWith("/")) {
      secHome = secHome + "/";
    }
    print_file = secHome + "uams_config_print.log";
    f = new File(print_file);
    boolean maskUser;
    try {
      maskUser = getBoolean(props, PN_SENSITIVE_USERNAME);
    } catch (UamsOperationException e1) {
      // If the flag cannot be read, the user value is masked.
      maskUser = true;
    }
    try {
      // Opens in append mode, so each initialized pool adds its own block and earlier blocks are
      // kept.
      writer = new FileWriter(f, true);

      // print class name
      className = this.getClass().getName();
      // Keeps only the simple class name, so a subclass prints its own name. For a name with no
      // dot, ind is -1 and substring(0) keeps the whole name.
      int ind = className.lastIndexOf('.');
      className = className.substring(ind + 1);
      // print pool properties
      propNames = p.propertyNames();
      writer.write("\n=============== " + className + " POOL " + m_name + " ================" + "\n");
      // Properties enumerates in hash order, so keys are printed neither sorted nor in insertion
      // order.
      while (propNames.hasMoreElements()) {
        propName = (String) propNames.nextElement();
        prop = p.getProperty(propName, "");
        // The password entry is masked whatever its case, and the user entry when it is
        // sensitive. Every other value is written as stored.
        if (propName.equalsIgnoreCase("password") || (maskUser && propName.equals("user"))) {
          prop = "*****";
        }
        writer.write(propName + ": " + prop + " \n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // writer is null when the FileWriter constructor failed, so only an opened file is closed.
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }

}

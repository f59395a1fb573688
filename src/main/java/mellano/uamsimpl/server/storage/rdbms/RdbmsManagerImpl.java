/*
 * Keeps users and roles in a relational database over JDBC, behind the UamsManager interface. The
 * constructor reads connection and schema settings from UamsSystem properties and loads two
 * ObjectSchemaLink classes by name. It then either hands startup to a configured callback or seeds
 * an admin role and a root user. openUamsSession and closeUamsSession reference-count one shared
 * JDBCObjectPool, and every user or role operation needs an open session, because m_pool exists
 * only while the count is above zero. Each operation borrows one connection, delegates the SQL
 * work to the user or role link, and releases the connection in a finally block.
 */
package mellano.uamsimpl.server.storage.rdbms;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsManagerCallback;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.SQLFilterParser;
import mellano.uamsimpl.shared.filter.SymbolTable;

import java.security.Principal;
import java.sql.Connection;
import java.util.Properties;

/**
 * Every data method follows the same shape: take a connection from m_pool, call m_userLink or
 * m_roleLink, turn non-Uams exceptions into UamsOperationException, and release the connection.
 * The connection is discarded instead of reused when the link reports RAC_ERROR.
 */
public class RdbmsManagerImpl implements UamsManager {
  // propertieis naming
  static protected final String PN_JDBC_URL      = "rdbms.manager.url";
  /**
   * Property keys looked up through UamsSystem in the constructor; each one is paired with a
   * DEFAULT_ constant used when the property is absent.
   */
  static protected final String PN_JDBC_USER     = "rdbms.manager.user";
  static protected final String PN_JDBC_PASSWORD = "rdbms.manager.password";
  static protected final String PN_JDBC_DRIVER   = "rdbms.manager.driver";
  static protected final String PN_USER_SCHEMA_LINK_CLASS = "rdbms.manager.schemalink.user";
  static protected final String PN_ROLE_SCHEMA_LINK_CLASS = "rdbms.manager.schemalink.role";
  static protected final String PN_REFRESH_TABLE     = "rdbms.manager.refresh.table";
  static protected final String PN_REFRESH_INTERVAL  = "rdbms.manager.refresh.interval";
  static protected final String PN_TRANSLATION_TABLE = "rdbms.manager.namemap";
  static protected final String PN_ROOT_PASSWORD     = "rdbms.manager.root.password";
  
  static protected final int MAX_USER_ENUM = 512;
  static protected final int MAX_ROLE_ENUM = 512;
  
  /**
   * Names used by the constructor's seeding step when no callback class is configured; ROOT_PWD is
   * only the fallback when PN_ROOT_PASSWORD is not set.
   */
  static protected final String ROOT_USER = "root";
  static protected final String ROOT_PWD = "root";
  static protected final String ADMIN_ROLE_NAME = "admin";
 
  // defaults
  static protected final String DEFAULT_SUN_JDBC_DRIVER_CLASS = "sun.jdbc.odbc.JdbcOdbcDriver";
  /**
   * The constructor picks this class when the java.vendor system property equals "Microsoft Corp."
   * and the Sun class otherwise; PN_JDBC_DRIVER overrides either choice.
   */
  static protected final String DEFAULT_MS_JDBC_DRIVER_CLASS = "com.ms.jdbc.odbc.JdbcOdbcDriver";
  static protected final String DEFAULT_JDBC_URL                = "jdbc:odbc:uamsOracle";
  static protected final String DEFAULT_JDBC_USER               = "uamsadmin";
  static protected final String DEFAULT_JDBC_PWD                = "uamsadmin";
  static protected final String DEFAULT_USER_SCHEMA_LINK_CLASS  = "mellano.uamsimpl.server.storage.rdbms.UserObjectSchemaLink";
  static protected final String DEFAULT_ROLE_SCHEMA_LINK_CLASS  = "mellano.uamsimpl.server.storage.rdbms.RoleObjectSchemaLink";
  /**
   * Passed to the HashSymbolTable constructor when PN_TRANSLATION_TABLE is not set.
   */
  static protected final String DEFAULT_TRANSLATION_TABLE       = null;
  /**
   * The refresh table and interval go to the pool as its "table" and "refreshMinutes" properties
   * in openUamsSession.
   */
  static protected final String DEFAULT_REFRESH_TABLE    = "DUAL";
  static protected final int    DEFAULT_REFRESH_INTERVAL = 1;
  
  
  /**
   * Null until the first openUamsSession and set back to null when the last session closes, so
   * data methods called outside a session have no pool to use.
   */
  protected JDBCObjectPool m_pool = null;
  /**
   * Number of open sessions; read and changed only inside synchronized(this) blocks.
   */
  protected long           m_refcount = 0;
  protected String         m_dbUrl = DEFAULT_JDBC_URL;
  protected String         m_dbUser = DEFAULT_JDBC_USER;
  protected String         m_dbPwd = DEFAULT_JDBC_PWD;
  protected String         m_dbJdbcDrv = null;
  protected String         m_dbRefreshTable = DEFAULT_REFRESH_TABLE;
  protected int            m_dbRefreshInterval = DEFAULT_REFRESH_INTERVAL;
  /**
   * Instantiated by reflection from the class names in the schema-link properties; they perform
   * the actual SQL for each object kind.
   */
  protected ObjectSchemaLink m_userLink;
  protected ObjectSchemaLink m_roleLink;
  /**
   * Set only when the "manager.callback.class" property names a class.
   */
  protected UamsManagerCallback m_callback = null;  
  /**
   * getUser uses this helper together with m_secret to turn a ticket string into a principal name.
   */
  protected UamsTicketHelper m_ticketHelper = null; 
  protected Object m_secret = null;
  protected SymbolTable m_symTable = null; // symbol table for filter->SQL
  
  /**
   * test method 
   */
  public static void main(String[] arg) {
    try {
      RdbmsManagerImpl man = new RdbmsManagerImpl();
      // Opening a session creates the pool that every later call needs; all calls pass a null
      // session, which the operations here never read.
      man.openUamsSession(null);
      // test role operations
      System.out.println("Add new role");
      UamsRole role = new UamsRoleImpl("test");
      man.addRole(null, role);
      
      // The second addRole is expected to fail with UamsDuplicationException, so reaching the next
      // line means the database accepted the same role twice.
      try {
        System.out.println("Add duplicated role...");
        man.addRole(null, role);
        System.out.println("Opps! Dupplicated role is added. Check DB schema.");
      } catch (UamsDuplicationException e) {
        System.out.println("Dupplicated role was not added...\n"+e);
      }
        
      System.out.println("Get role...");
      // The role is passed as a Principal, so this resolves to the overload that looks up the role
      // by getName().
      role = man.getRole(null, role);
      System.out.println("Role: "+role);
      System.out.println("Enumerate roles");
      // A null filter with max 1024 is handed to the filter parser and the link.
      UamsEnumeration roles = man.getRoles(null, null, 1024);
      while (roles.hasMore()) {
        UamsRole r = (UamsRole)roles.next();
        System.out.println(r);
      }
      System.out.println("Delete role...");
      man.removeRole(null, role);
      System.out.println("Deleted.");
      // test user operations
      UamsUser user = new UamsUserImpl("testuser");
      user.setCredentials(new UamsPasswordCredential("qwerty"));
      user.addRole("role");
      user.setProperties(new UamsProperties());
      user.setProperty("key","value");
      System.out.println("Add user "+user);
      man.addUser(null, user);
      System.out.println("Add duplicated user");
      try {
        man.addUser(null, user);
        System.out.println("Opps! Dupplicated user is added. Check DB schema.");
      } catch (UamsDuplicationException e) {
        System.out.println("Dupplicated user was not added...\n"+e);
      }
      user.setProperty("key2","value2");
      System.out.println("Update user "+user.getName());
      // Writes the extra "key2" property added just above to the stored user.
      man.setUser(null, user);
      System.out.println("Get user "+user.getName());
      man.getUser(null, user);
      System.out.println(user);
      System.out.println("Enumerate users");
      UamsEnumeration users = man.getUsers(null, null, 1024);
      while (users.hasMore()) {
        UamsUser u = (UamsUser)users.next();
        System.out.println(u);
      }
      
      man.removeUser(null, user);
      // Closing the only session drops the pool reference.
      man.closeUamsSession(null);
      System.out.println("Test is OK!");
    } catch (Exception e) {
      System.out.println("Opps!");
      System.err.println(e);
      e.printStackTrace();
    }
  }
 
  /**
   * Default constructor: retrieves properties for database connect
   */
  public RdbmsManagerImpl() {    
    // Chooses the default driver class by JVM vendor before the properties are read, so the
    // PN_JDBC_DRIVER lookup below can fall back to it.
    String javaVendor = System.getProperty("java.vendor");
    if (javaVendor.equals("Microsoft Corp.") == true) {
            m_dbJdbcDrv = DEFAULT_MS_JDBC_DRIVER_CLASS;
    } else {
            m_dbJdbcDrv = DEFAULT_SUN_JDBC_DRIVER_CLASS;
    }

    // Each setting falls back to its DEFAULT_ constant; the driver lookup instead falls back to
    // the vendor-based class chosen above.
    m_dbUrl = UamsSystem.getProperty(PN_JDBC_URL, DEFAULT_JDBC_URL);
    m_dbUser = UamsSystem.getProperty(PN_JDBC_USER, DEFAULT_JDBC_USER);
    m_dbPwd = UamsSystem.getProperty(PN_JDBC_PASSWORD, DEFAULT_JDBC_PWD);
    m_dbJdbcDrv = UamsSystem.getProperty(PN_JDBC_DRIVER, m_dbJdbcDrv);
    m_dbRefreshTable = UamsSystem.getProperty(PN_REFRESH_TABLE, DEFAULT_REFRESH_TABLE);
    m_dbRefreshInterval = UamsSystem.getPropertyInt(PN_REFRESH_INTERVAL, DEFAULT_REFRESH_INTERVAL);
    // retrieve user link schema 
    String userLinkClass = UamsSystem.getProperty(PN_USER_SCHEMA_LINK_CLASS, DEFAULT_USER_SCHEMA_LINK_CLASS);
    String roleLinkClass = UamsSystem.getProperty(PN_ROLE_SCHEMA_LINK_CLASS, DEFAULT_ROLE_SCHEMA_LINK_CLASS);
    try {
      // Each link class needs a public no-argument constructor. Any failure, including a failed
      // cast to ObjectSchemaLink, is rethrown as an Error, so construction does not finish.
      m_userLink = (ObjectSchemaLink)Class.forName(userLinkClass).newInstance();
      m_roleLink = (ObjectSchemaLink)Class.forName(roleLinkClass).newInstance();
    } catch (Exception e) {
      throw new Error("RdbmsManagerImpl fatal error: Could not instantiate a link class.\n"
                       +e.getMessage());
    }
    // create name translation table if required
    m_symTable = new HashSymbolTable(UamsSystem.getProperty(PN_TRANSLATION_TABLE, DEFAULT_TRANSLATION_TABLE));
    
    // Loading the driver class lets it register with DriverManager; a missing class aborts
    // construction.
    try {
      Class.forName(m_dbJdbcDrv);       
    } catch (ClassNotFoundException e) {
      throw new Error("RdbmsManagerImpl fatal error: Jdbc driver not found.");
    }
    
    m_ticketHelper = UamsAuthentication.getTicketHelper(m_secret);
    // When a callback class is configured, it replaces the built-in seeding of the admin role and
    // root user.
    String startupClass = UamsSystem.getProperty("manager.callback.class", null);
    if (startupClass != null)
    {
      try {
        m_callback = (UamsManagerCallback)Class.forName(startupClass).newInstance();
      } catch (Exception e) {
        throw new Error("RdbmsManagerImpl fatal error: couldn't create a startup class.\n"+e.getMessage());
      }
      // The callback receives this partly built manager; if it returns false, construction fails.
      if (m_callback.onStartup(this) == false)
        throw new Error("RdbmsManagerImpl fatal error: Unsuccessful user defined manager initialization.");
    } else {
      try {
        // A temporary session gives addRole and addUser a pool; closeUamsSession below releases
        // it, dropping the pool unless another session is already open.
        openUamsSession(null);
        try {
          // add administration role if does not exists
          UamsRole adminRole = new UamsRoleImpl(ADMIN_ROLE_NAME);
          // A duplicate means the role already exists and is ignored; any other exception becomes
          // an Error.
          addRole(null, adminRole);
        } catch (UamsDuplicationException e) {
          // role already exists
        } catch (Exception e) {
          throw new Error("RdbmsManagerImpl fatal error. Couldn't add administration role:"+e);
        }
        try {
          // add administrator user if does not exists
          UamsUser adminUser = new UamsUserImpl(ROOT_USER);
          // The root password comes from PN_ROOT_PASSWORD, or ROOT_PWD when that property is
          // unset.
          adminUser.setCredentials(new UamsPasswordCredential(UamsSystem.getProperty(PN_ROOT_PASSWORD, ROOT_PWD),0));
          // Root is tied to the admin role created just above; a duplicate user is again treated
          // as already present.
          adminUser.addRole(ADMIN_ROLE_NAME);
          adminUser.setFlags(16L);
          addUser(null, adminUser);       
        } catch (UamsDuplicationException e) {
          // user already exists
        } catch (Exception e) {
          throw new Error("RdbmsManagerImpl fatal error: Couldn't add administrator user: "+e);
        }
        closeUamsSession(null);
      } catch (UamsException e) {
        // Only UamsExceptions from opening or closing the session reach here, because the inner
        // catch blocks already turn every exception from the two adds into an Error.
        throw new Error("RdbmsManagerImpl fatal initialization error.");
      }
    }
      
  }
  
  /**
   * Drops one session reference when the manager is collected; closeUamsSession ignores the call
   * if the count is already zero.
   */
  protected void finalize() throws Throwable {
    closeUamsSession(null);
    super.finalize();
  }
  
  /**
   * Only the caller that moves the count from 0 to 1 builds a new pool from the stored settings;
   * later callers just increment. For example, open, open, close leaves the count at 1 and the
   * pool in place. The owner argument is ignored, and null is returned.
   */
  public Object openUamsSession(Principal owner) throws UamsException {
    synchronized (this) {
      if (m_refcount++ == 0) {
        Properties prop = new Properties(); 
        prop.put("user", m_dbUser);
        prop.put("url", m_dbUrl);
        prop.put("password", m_dbPwd);
        prop.put("table", m_dbRefreshTable);
        prop.put("refreshMinutes", Integer.toString(m_dbRefreshInterval));
        m_pool = new JDBCObjectPool(prop);
      }
    }
        
    return (null);
  }
  
  /**
   * The decrement happens only while the count is positive, so extra closes cannot drive it
   * negative. When it reaches zero, the pool reference is dropped and a garbage collection is
   * requested.
   */
  public void closeUamsSession(Object session) throws UamsException {
    synchronized (this) {
      if (m_refcount > 0) {
        if (--m_refcount == 0) {
          m_pool = null;
          System.gc();
        }
      }
    }
  }
  
  /**
   * verify() runs before a connection is borrowed, so an invalid user fails without touching the
   * pool.
   */
  public void addUser(Object session, UamsUser user) throws UamsException {
    Connection con = null;
    boolean deleteOnRelease = false;

    TRACE("addUser", user);
    user.verify();
    try {
      con = (Connection)m_pool.getIndividualResource();
      // Passes the pool's m_keyDuplicationCode to the link along with the user.
      m_userLink.addObject(con, user, m_pool.m_keyDuplicationCode);
    } catch (UamsOperationException oe) {
      // UamsOperationException is caught before the general UamsException branch. A RAC_ERROR
      // marks the connection to be deleted on release instead of returned, and the exception is
      // rethrown unchanged either way.
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      // Any non-Uams exception, such as an SQLException, is wrapped with error code -1 and a
      // nested message.
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e));
    } finally {
      // The connection is null if getIndividualResource threw, so there is nothing to release.
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }
    
  }
  
  /**
   * Delegates by principal name.
   */
  public void removeUser(Object session, Principal principal) throws UamsException {
    removeUser(session, principal.getName());
  }
  
  /**
   * Same borrow, delegate, classify and release pattern as addUser, with no verify step.
   */
  public void removeUser(Object session, String name) throws UamsException {
    Connection con = null;
    boolean deleteOnRelease = false;

    TRACE("removeUser", name);
    try {
      con = (Connection)m_pool.getIndividualResource();
      m_userLink.deleteObject(con, name);
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }
    
  }
  
  /**
   * Delegates by principal name, so that name also goes through the ticket check below.
   */
  public UamsUser getUser(Object sessionContext, Principal principal) throws UamsNotFoundException, UamsException {
    return (getUser(sessionContext, principal.getName()));
  }
  
  public UamsUser getUser(Object session, String name) throws UamsNotFoundException, UamsException  {
    Connection con = null;
    UamsUser user = null; 
    boolean deleteOnRelease = false;

    TRACE("getUser", name);
    try {
      con = (Connection)m_pool.getIndividualResource();
        // If m_ticketHelper recognises the name as a ticket under m_secret, the principal name
        // inside it is looked up; otherwise the name is used as given.
        user = (UamsUser)m_userLink.getObject(con, m_ticketHelper.isTicket(m_secret, name) ?
                                                                            m_ticketHelper.getPrincipalName(m_secret, name) :
                                                                            name);
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      // Prints the stack trace before wrapping, so the original trace shows on the console.
      e.printStackTrace();
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }

    return (user);
  }
  
  public void setUser(Object session, UamsUser user) throws UamsException {
    Connection con = null;
    boolean deleteOnRelease = false;

    TRACE("setUser", user);
    // The user is verified before any database work, as in addUser.
    user.verify();
    try {
      con = (Connection)m_pool.getIndividualResource();
      m_userLink.setObject(con, user);
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }
    
  }
  
  public UamsEnumeration getUsers(Object session, String filter, long max) throws UamsException {
    Connection con = null;
    boolean deleteOnRelease = false;

    TRACE("getUsers", "");
    try {
      con = (Connection)m_pool.getIndividualResource();
      // A new parser is built on each call over the shared m_symTable and turns the filter string
      // into the SQL condition given to the link.
      SQLFilterParser parser = new SQLFilterParser(m_symTable);
      // The finally block releases the connection as soon as enumObjects returns, before the
      // caller reads the enumeration.
      return (m_userLink.enumObjects(con, parser.convert(filter), max));
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }
  }
  
  public void addRole(Object session, UamsRole role) throws UamsDuplicationException, UamsVerificationException, UamsException {
    Connection con = null;
    boolean deleteOnRelease = false;

    TRACE("addRole", role);
    // Verification runs before a connection is taken; the link receives the pool's
    // m_keyDuplicationCode as in addUser.
    role.verify();
      
    try {
      con = (Connection)m_pool.getIndividualResource();
      m_roleLink.addObject(con, role, m_pool.m_keyDuplicationCode);
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }
  }
  
  public UamsRole getRole(Object sessionContext, Principal role) throws UamsException {
    // Delegates by principal name.
    return (getRole(sessionContext, role.getName()));
  }
  
  public UamsRole getRole(Object session, String name) throws UamsException {
    Connection con = null;
    UamsRole role = null; 
    boolean deleteOnRelease = false;

    TRACE("getRole", name);
    try {
      con = (Connection)m_pool.getIndividualResource();
        // Unlike getUser, the name is passed straight to the link with no ticket translation.
        role = (UamsRole)m_roleLink.getObject(con, name);
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }

    return (role);
  }

  public void setRole(Object session, UamsRole role) throws UamsException {
    Connection con = null;
    boolean deleteOnRelease = false;

    TRACE("setRole", role);
    // The role is verified before the update is sent to m_roleLink.
    role.verify();
    try {
      con = (Connection)m_pool.getIndividualResource();
      m_roleLink.setObject(con, role);
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }
  }

  public void removeRole(Object session, Principal role) throws UamsException {
    // Delegates by principal name.
    removeRole(session, role.getName());
  }
  
  public void removeRole(Object session, String name) throws UamsException {
    Connection con = null;
    boolean deleteOnRelease = false;

    TRACE("removeRole", name);
    try {
      con = (Connection)m_pool.getIndividualResource();
      // Errors are classified exactly as in removeUser; only the link differs.
      m_roleLink.deleteObject(con, name);
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null) 
        m_pool.releaseResource(con, deleteOnRelease);      
    }
    
  }
  
  public UamsEnumeration getRoles(Object session, String filter, long max) throws UamsException {
    Connection con = null;
    boolean deleteOnRelease = false;

    // TRACE has an empty body here, so these calls have no effect unless a subclass overrides it.
    TRACE("getRoles", "");
    try {
      con = (Connection)m_pool.getIndividualResource();
      SQLFilterParser parser = new SQLFilterParser(m_symTable);
      // As in getUsers, the connection is released by the finally block once enumObjects returns,
      // before the caller reads the roles.
      return (m_roleLink.enumObjects(con, parser.convert(filter), max));
    } catch (UamsOperationException oe) {
      if (oe.getErrorType() == UamsOperationException.RAC_ERROR)
        deleteOnRelease = true;
      throw oe;
    } catch (UamsException e) {
      throw e;
    } catch (Exception e) {
      throw new UamsOperationException(-1,UamsException.getNestedMessage(e.getMessage(),e)); 
    } finally {
      if (con != null)
        m_pool.releaseResource(con, deleteOnRelease);      
    }
  }
  
  // diagnostic method
  protected void TRACE(String method, Object u) {
  }
}

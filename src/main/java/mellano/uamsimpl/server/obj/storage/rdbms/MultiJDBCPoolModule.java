/*
 * Combines pools already registered under the names in pool.list into one connection service. init
 * looks each name up in the management context, and createService wraps the pool array in a
 * MultiPool. A MultiPool tries the pools in list order, or in rotation when round.robin is set. It
 * hands out only connections that pass a count query on a test table, and it records which pool
 * supplied each one so the release goes back there. MultiPool reads the pools array, the rotation
 * cursor and roundRobin straight from the module, so init must finish before the service is used.
 */
package mellano.uamsimpl.server.obj.storage.rdbms;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;
import mellano.uamsimpl.shared.utils.ResourcePool;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * UamsObjectPool multi-module that supports several object pools.
 */
public class MultiJDBCPoolModule extends UamsAbstractModule {

  public static final String PN_POOL_LIST = "pool.list";
  public static final String PN_ROUND_ROBIN = "round.robin";
  public static final boolean DEFAULT_ROUND_ROBIN = false;
  public static final String PN_MANDATORY_INIT = "mandatory.init";
  public static final boolean DEFAULT_MANDATORY_INIT = false;
  protected boolean roundRobin = DEFAULT_ROUND_ROBIN;
  protected ResourcePool[] pools = null;
  protected UamsService service = null;
  /**
   * Index of the pool the next round-robin get uses; it is read and advanced only under the
   * module's monitor.
   */
  protected int current = 0;

  protected class MultiPool extends JDBCObjectPool implements UamsService {
    // the pool that supplied each resource in use: a pool expires resources it did not hand out
    private java.util.Map m_owners = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap());

    
    
    /**
     * Table queried by validateResource; init(Properties) sets it, using DUAL when testTable is
     * absent.
     */
    private String m_testTable = null;
    /**
     * Creates the pool with the given environment
     */
    protected MultiPool(Properties env) {
      init(env);
    }

    /**
     * Resolve next resource
     */
    protected Object myGetIndividualResource(int index) throws RemoteException {
      // In round-robin mode, index is ignored and the shared cursor picks the pool. Example: with
      // three pools and current 2, this call uses pool 2 and leaves current at 0. The lock covers
      // only the cursor, not the call into the pool.
      if (roundRobin) {
        int curr;
        synchronized (MultiJDBCPoolModule.this) {
          curr = current;
          current = (current + 1) % pools.length;
        }
        Object res=pools[curr].getIndividualResource();
        m_owners.put(res, pools[curr]);
        return res;
      }
      Object res = pools[index].getIndividualResource();
      m_owners.put(res, pools[index]);
      return res;
    }

    /**
     * Proxy method for getIndividualResource
     */
    @Override
    public Object getIndividualResource() throws RemoteException {
      // Makes at most pools.length attempts. A RemoteException is skipped except on the last
      // attempt, where it is rethrown. A null or failing connection is released with delete true
      // and the next attempt follows. Without round robin the attempts walk the list from the
      // start, so earlier pools are always tried first.
      for (int i = 0; i < pools.length; i++) {
        Connection res = null;
        try {
          res = (Connection) myGetIndividualResource(i);
        } catch (RemoteException e) {
          if (i < pools.length - 1) {
            continue;
          }
          throw e;
        }
        if ((res == null) || (!validateResource(res))) {
          if (res != null) {
            releaseResource(res, true);
          }
          continue;
        }
        return res;
      }
      // Reached when every attempt yielded a null or invalid connection.
      throw new RemoteException("Failed to obtain resource.");
    }

    /**
     * Proxy method for releaseResource
     */
    @Override
    public void releaseResource(Object resource) {
      releaseResource(resource, false);
    }

    /**
     * Proxy method for releaseResource()
     */
    @Override
    public void releaseResource(Object resource, boolean deleteResource) {
      // Release goes to the pool that supplied the resource, or to every pool if it is unknown.
      ResourcePool owner = (ResourcePool) m_owners.remove(resource);
      // The owner entry is removed before the release, so a second release of the same resource is
      // sent to every pool.
      if (owner != null) {
        owner.releaseResource(resource, deleteResource);
        return;
      }
      for (int i = 0; i < pools.length; i++) {
        pools[i].releaseResource(resource, deleteResource);
      }
    }

    /**
     * Proxy method to closeAll()
     */
    @Override
    public synchronized void closeAll() {
      // Closes each underlying pool itself, not just this combined view.
      for (int i = 0; i < pools.length; i++) {
        pools[i].closeAll();
      }
    }

    /**
     * Override finalize() method
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
      // Only the instance that is still the module's service closes the pools. After terminate, or
      // once a later init has replaced it, finalization leaves the pools alone.
      if (service == this) {
        closeAll();
        pools = null;
      }
    }

    /**
     * Overrides the checkResources() method (does nothing)
     */
    @Override
    protected synchronized void checkResources() {
    }

    @Override
    public void init(Properties env) {
      m_testTable = (env.getProperty("testTable") == null)
          ? "DUAL" : env.getProperty("testTable");
    }

    @Override
    public boolean validateResource(Object resource) {
      boolean valid = false;
      Statement stmt = null;
      ResultSet result = null;
      try {
        try {
          Connection con = (Connection) resource;
          stmt = con.createStatement();
          // A returned row marks the connection valid. Any exception, including one thrown while
          // closing, marks it invalid and is not propagated.
          result = stmt.executeQuery("Select count(*) from " + m_testTable);
          if (result.next()) {
            valid = true;
          }
        } finally {
          if (result != null) {
            result.close();
          }
          if (stmt != null) {
            stmt.close();
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        System.out.println("Unexpected exception while validating JDBC connection. The resource invalidated. " + ex.getMessage());
        valid = false;
      }
      return valid;
    }

    @Override
    public Object createResource() throws RemoteException {
      // Connections come only from the underlying pools, never from this view.
      return null;
    }

    @Override
    public void expireResource(Object resource) {
    }

    @Override
    protected String getPropVal(Properties props, String key) {
      return null;
    }

    @Override
    protected void init() {
    }
  }

  @Override
  public UamsModuleDescriptor introduce() {
    return null;
  }

  @Override
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    // get the pool names and look them up
    boolean mandatoryInit = props.getBoolean(PN_MANDATORY_INIT,
        DEFAULT_MANDATORY_INIT);
    // A missing pool.list fails init, and with mandatory.init true any unknown name fails it too.
    // Example: names a, b, c with b missing and mandatory.init false give pools [a, c].
    String[] poolNames = props.getStringArray(PN_POOL_LIST, null);
    if (poolNames == null) {
      throw new UamsConfigurationException("Not configured pool.list");
    }
    ArrayList list = new ArrayList();
    for (int i = 0; i < poolNames.length; i++) {
      String poolName = poolNames[i];
      // When mandatory.init is false, a pool that is not found is skipped. The list is
      // then empty only when none of the named pools was found.
      ResourcePool pool = (ResourcePool) ctx.lookup(poolName);

      if ((pool == null) && mandatoryInit) {
        throw new UamsConfigurationException("Pool " + poolName
            + " was not found");
      }
      if (pool != null) {
        list.add(pool);
      }
    }
    if (list.isEmpty()) {
      throw new UamsConfigurationException("No pools were initialized");
    }
    pools = (ResourcePool[]) list.toArray(new ResourcePool[list.size()]);
    roundRobin = props.getBoolean(PN_ROUND_ROBIN, DEFAULT_ROUND_ROBIN);
    // Each init restarts the rotation at the first pool.
    current = 0;
    service = createService(props);
  }

  /**
   * terminate.
   */
  @Override
  public void terminate() throws UamsOperationException {
    // Only the references are dropped; the underlying pools are not closed here.
    service = null;
    pools = null;
  }

  @Override
  public UamsService getService() {
    return service;
  }

  /**
   * Only testTable is passed on; all other settings belong to the underlying pools.
   */
  protected UamsService createService(UamsConfigProperties prop) throws UamsOperationException {
    Properties env = new Properties();
    String tmpProp;
    tmpProp = prop.getString("testTable", null);
    if (tmpProp != null){
        env.put("testTable", tmpProp);
    }
    return new MultiPool(env);
  }
}

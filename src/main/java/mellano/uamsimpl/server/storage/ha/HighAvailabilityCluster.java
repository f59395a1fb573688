package mellano.uamsimpl.server.storage.ha;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.storage.UamsPoolDeactivator;
import mellano.uams.storage.ha.BounceListener;
import mellano.uams.storage.ha.ClusterInformation;
import mellano.uams.storage.ha.ClusterLogic;
import mellano.uams.storage.ha.ConnectionPoolCallback;
import mellano.uams.storage.ha.HAInitializationParameters;
import mellano.uams.storage.ha.UamsPoolDispatherModule;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A JDBCObjectPool facade that forwards every call to the member pool that is active now. A bounce
 * changes which member that is.
 */
public class HighAvailabilityCluster extends JDBCObjectPool implements ClusterInformation<String>, UamsService {
    
    /**
     * Master cluster (High availability cluster) identifier.
     */
    private String m_clusterId;
    
    /**
     * Contains the implementation of the cluster failover state machine logic.
     */
    private ClusterLogic<String, Object> m_clusterLogic;
    
    /**
     * A <nodeID, JdbcObjectPool> map. This map is managed by this class
     * and includes the active and redundancy pools related to this cluster.
     */
    private Map<String, JDBCObjectPool> m_poolsMap;

    /**
     * Current active node
     */
    private volatile String m_currPoolID = null;
    
    /**
     * Maps real pool names to their aliases.
     */
    private Map<String, String> m_pools2aliasMapping = null;
    
    /**
     * Alias to real pool name, as configured. m_poolsMap and m_currPoolID use real names.
     */
    private Map<String, String> m_alias2poolsMapping = null;
    
    /**
     * Bounce listener implementation
     */
    private BounceListener<String> m_bounceingListener;
    private ConnectionPoolCallback<Object> m_connPoolCallback;

    /**
     * Remembers which member pool lent each resource handed out by this cluster.
     */
    private final Map<Object, JDBCObjectPool> m_lendingPools = Collections.synchronizedMap(new IdentityHashMap<Object, JDBCObjectPool>());
    
    public HighAvailabilityCluster(HAInitializationParameters<String, JDBCObjectPool, Object> params) {
        m_clusterId = params.getClusterId();
        m_poolsMap = params.getPoolsMap();
        m_clusterLogic  = params.getClusterLogic();
        m_alias2poolsMapping = params.getAliasMapping();
        // If two aliases map to the same real pool, only one of them survives in this inverse map.
        m_pools2aliasMapping = switchMapping(m_alias2poolsMapping);
        m_bounceingListener = new BounceHandler();
        m_clusterLogic.register(m_bounceingListener); // registering bounceHandler to cluster logic (which it's state machine notifies the bouncer of failover/failback)
        m_connPoolCallback = new ConnectionPoolCallbackHandler();
        // The initial node is an alias. It is translated here because m_currPoolID always holds a
        // real pool name.
        m_currPoolID = m_alias2poolsMapping.get(m_clusterLogic.getInitialNode());
    }

    public Object getIndividualResource() throws java.rmi.RemoteException {
        // The cluster logic decides how to serve the request and calls back into
        // getSynchronizedResource through m_connPoolCallback.
        return m_clusterLogic.getIndividualResource(m_connPoolCallback);
    }

    public void releaseResource(Object resource, boolean deleteResource) {
        // The release goes to the pool that lent the resource, or to the active pool if unknown.
        takeLendingPool(resource).releaseResource(resource, deleteResource);
    }

    public void releaseResource(Object object) {
        takeLendingPool(object).releaseResource(object);
    }

    private JDBCObjectPool takeLendingPool(Object resource) {
        JDBCObjectPool pool = m_lendingPools.remove(resource);
        return (null != pool) ? pool : getCurrentActivePool();
    }

    public void closeAll() {
    	getCurrentActivePool().closeAll();
    }

    public void closeAllConnections() {
    	getCurrentActivePool().closeAllConnections();
    }

    protected void finalize() throws Throwable {
        closeAll();
    }
    
    /* delegation implementation for JdbcConnectionPool */
    
	public void init(final Properties prop) {
		getCurrentActivePool().init(prop);
	}

	public int getKeyDuplicationCode() {
		return getCurrentActivePool().getKeyDuplicationCode();
	}

	public java.sql.Connection getConnection() throws java.rmi.RemoteException {
		return getCurrentActivePool().getConnection();
	}

	public void createConnections()
   		throws mellano.uams.UamsOperationException {
		getCurrentActivePool().createConnections();
	}

	public boolean isRunQuiet() {
		return getCurrentActivePool().isRunQuiet();
	}

	public boolean isTrackResources() {
		return getCurrentActivePool().isTrackResources();
	}

	public boolean isTrackStack() {
		return getCurrentActivePool().isTrackStack();
	}

	public java.util.Vector parseIntArray(final String param) {
		return getCurrentActivePool().parseIntArray(param);
	}

	public void setRunQuiet(boolean runQ) {
		getCurrentActivePool().setRunQuiet(runQ);
	}

	public void setTrackResources(boolean trackR) {
		getCurrentActivePool().setTrackResources(trackR);
	}

	public void setTrackStack(boolean trackS) {
		getCurrentActivePool().setTrackStack(trackS);
	}

	public synchronized void activate()
        throws mellano.uams.UamsOperationException {
		getCurrentActivePool().activate();
	}
	
	public synchronized void deactivate() {
		getCurrentActivePool().deactivate();
	}

	/* ClusterInformation<String> implementation */
	
	public String getActivePool() {
        // Gives the alias of the current pool, not its real name.
        return m_pools2aliasMapping.get(m_currPoolID);
    }
    
    public String getClusterId() {
        return m_clusterId;
    }

    /**
     * Collects the redundant alias of each configured alias. Aliases without a failover entry add
     * nothing.
     */
    public Set<String> getClusterPools() {
        Set<String> set = new HashSet<String>();
        for (String alias : m_alias2poolsMapping.keySet()) {
            String redundantPool = getRedundantPoolOf(alias);
            if (null != redundantPool) {
                set.add(redundantPool);
            }
        }
        return set;
    }

    public String getRedundantPoolOf(String pool) {
        return m_clusterLogic.getRedundantPoolOf(pool);
    }
    
    /* HighAvailabilityCluster internal methods implementation */
    
    private JDBCObjectPool getCurrentActivePool() {
        return m_poolsMap.get(m_currPoolID);
    }
    
    /**
     * Handles bounce request
     */
    private void OnBounceTo(String node) {

        // The node arrives as an alias and is turned into a real pool name.
        node = m_alias2poolsMapping.get(node);
    	
        // replace failed resource manager by new one
    	JDBCObjectPool failingPool = m_poolsMap.get(m_currPoolID);
    	// The failing pool is deactivated on its own thread, so the bounce does not wait for its
    	// connections to close.
    	UamsPoolDeactivator deactivator = new UamsCloseConnectionThreadManager(failingPool);
        deactivator.deactivate();
        // The switch happens at once, while the old pool may still be deactivating.
        m_currPoolID = node;
        JDBCObjectPool activePool = m_poolsMap.get(m_currPoolID);
        // A failed activation is only printed, and m_currPoolID still points to the new pool.
        if (!activePool.isActive()) {
        	try {
        		activePool.activate();
            } catch (UamsOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Assumes, that boolean bounsing is not active. 
     * @return
     * 		<ul>
     * 		<li>The marked db, if marked</li>
     * 		<li>The marked pool's redundanacy db, if marked</li>
     * 		<li>The real active db</li>
     * 		</ul>
     * @throws UamsOperationException
     */
    private JDBCObjectPool getThreadPool() throws UamsOperationException {
    	JDBCObjectPool pool = null;
        if (HABouncingMediator.isMarked()) {
            // set pool according to method makrs
            String aliasPoolName = HABouncingMediator.getMarkedPoolName();
            if (null == aliasPoolName) {
                // in this case, just marked using mark() method,
                // so the redundant mapped pool is returned.
                aliasPoolName = getRedundantPoolOf(m_pools2aliasMapping.get(m_currPoolID));
            }
            pool = m_poolsMap.get(m_alias2poolsMapping.get(aliasPoolName));
            // Activated before use, because a member pool other than the current one may be
            // inactive.
            if (null != pool) {
                pool.activate();
            }
        } else {
        	pool = getCurrentActivePool();
        }
        return pool;
    }

    private Object getSynchronizedResource() 
        throws java.rmi.RemoteException {
    
        // During a bounce, requests fail at once with RemoteException instead of waiting for the
        // switch.
        if (UamsPoolDispatherModule.isBounsing()) {
            throw new java.rmi.RemoteException("Temporary unable to get connection, because switching " + 
                    getClusterId() + " DB from " + getActivePool() + " to " + getRedundantPoolOf(getActivePool()));
        }

        Object resource = null;
        JDBCObjectPool pool;
        try {
        	pool = getThreadPool();
        	if (null != pool) {
        		resource = pool.getIndividualResource();
        		if (null != resource) {
        			m_lendingPools.put(resource, pool);
        		}
        	}
        } catch(UamsOperationException e) {
            // On failure the caller receives a RemoteException.
            throw new java.rmi.RemoteException("Unable to get connection from " + getClusterId(), e);
        }
        return resource;
    }

    /**
     * Inner class to handle connection pool request from failover group module
     */
    private class ConnectionPoolCallbackHandler implements ConnectionPoolCallback<Object> {

        public Object getIndividualResource() throws RemoteException {
            return getSynchronizedResource();
        }
    }
        

    /**
     * Inner class to handle bounces notification from failover group module
     */
    private class BounceHandler implements BounceListener<String> {
        public void bounceTo(String node) {
            OnBounceTo(node);
        }
    }

    /**
     * Inverts the alias map, e.g. {alias1DB=DB1} becomes {DB1=alias1DB}.
     */
    private static Map<String, String> switchMapping(final Map<String, String> alias2poolsMapping) {

        Map<String, String> pools2aliasPMapping = new HashMap<String, String>(alias2poolsMapping.size());
        for (Map.Entry<String, String> entry : alias2poolsMapping.entrySet()) {
            pools2aliasPMapping.put(entry.getValue(), entry.getKey());
        }
        return pools2aliasPMapping;
    }
}

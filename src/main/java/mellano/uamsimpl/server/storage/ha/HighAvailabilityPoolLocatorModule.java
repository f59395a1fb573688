/*
 * Builds one failover cluster of JDBC object pools from module configuration and exposes it as
 * this module's service. init reads the alias-to-pool mapping, the initial alias, the pools by
 * their real names and the failover matrix. It then wires them into an NNodeClusterLogic driven by
 * a ManualFailOverLogic. The resulting HighAvailabilityCluster is registered with the dispatcher
 * service named in configuration, together with that manual failover logic, and only then returned
 * by getService. A missing cluster name, mapping, pool list, initial alias, pool or notifier
 * service stops init with UamsConfigurationException.
 */
package mellano.uamsimpl.server.storage.ha;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.ha.ClusterLogic;
import mellano.uams.storage.ha.HAInitializationParameters;
import mellano.uams.storage.ha.UamsPoolDispatcher;
import mellano.uamsimpl.server.storage.ha.cluster.nnc.ClusterSMInitializationParameters;
import mellano.uamsimpl.server.storage.ha.cluster.nnc.NNodeClusterLogic;
import mellano.uamsimpl.server.storage.ha.cluster.nnc.NodeClusterState;
import mellano.uamsimpl.server.storage.ha.cluster.nnc.Utilities;
import mellano.uamsimpl.server.storage.ha.logic.ManualFailOverLogic;
import mellano.uamsimpl.server.storage.rdbms.JDBCObjectPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Lifecycle: init builds the service, terminate drops it, and getService returns it, or null
 * outside that span.
 */
public final class HighAvailabilityPoolLocatorModule extends UamsAbstractModule {
    
	private static final String PN_ALIAS_POOLS_IN_CLUSTER = "alias.pools.in.cluster";
	
	private static final String PN_ALIAS_CLUSTER_FAILOVER_MATRIX = "alias.cluster.failover.matrix";
	
    private static final String PN_ALIAS_INITIAL_POOL_NAME = "alias.initial.pool.name";
    
    private static final String PN_CLUSTER_NAME = "cluster.name";
    
    private static final String PN_BOUNCE_INVOCATION_NOTIFIER = "bounce.invocation.notifier";

    private static final String PN_POOLS_MAPPING = "alias.to.pool.mapping";

    /**
     * Splits alias mapping entries; the failover matrix splits on the same literal ":".
     */
    private static final String MAPPING_SEPARATOR = ":";
	
    /**
     * For a matrix entry "alias1DB:alias2DB", index 0 is the primary alias and index 1 its
     * redundant alias.
     */
    private static final int PRIMARY = 0;
    private static final int SECONDARY = 1;
    /**
     * For a mapping entry "alias1DB:DB1", index 0 is the alias and index 1 the real pool name
     * looked up in the module context.
     */
    private static final int ALIAS = 0;
    private static final int REAL_POOL_NAME = 1;

    /**
     * Null until init succeeds, and again after terminate.
     */
    private UamsService service = null;
	/**
     * Expected configuration properties:
     * <pre>
     * <p># cluster identifier
     * cluster.name = testCluster1
     * 
     * # declared pools used for failover implementation
     * alias.pools.in.cluster = alias1DB, alias2DB, ...
     * 
     * # name/alias of the initial active DB. This DB must be included in the declared pools list.
     * alias.initial.pool.name = alias1DB
     *
     * # connection failure protection matrix, declares for a given DB, what is its redundancy DB.
     * alias.cluster.failover.matrix = alias1DB:alias2DB, alias2DB:alias1DB
     *
     * # declaring real Object Pool names, used by aliased node names
     * alias.to.pool.mapping = alias1DB:DB1, alias2DB:DB2
     * 
     * # service the cluster registers with to get bounce invocations
     * bounce.invocation.notifier = managerActionsServiceHandler
     * </p>
     * </pre>
     */
    @Override
    public void init(final UamsModuleManagmentContext ctx, final UamsConfigProperties props) throws UamsOperationException {
        // Required; it is passed as the cluster name into HAInitializationParameters.
        String clusterName = props.getString(PN_CLUSTER_NAME, null);
        if (null == clusterName) {
            throw new UamsConfigurationException("property " + PN_CLUSTER_NAME + " was not configured.");
        }

        // The mapping is built first because the pool lookup translates each configured alias to
        // its real pool name.
        Map<String, String> alias2poolsMapping = constructAliasPoolsMappingFromConfiguration(ctx, props);
        String initialPoolName = getInitialPoolFromConfiguration(ctx, props);
        // The pools map is keyed by real pool name, while the cluster logic below works only with
        // aliases.
        Map<String, JDBCObjectPool> pools = constructPoolsFromConfiguration(ctx, props, alias2poolsMapping);
        Map<String, String> failoverMatrix = constructFailoverMatrixFromConfiguration(ctx, props);

        // This one instance goes to the cluster state machine and later to the notifier's register
        // call.
        ManualFailOverLogic<String, Object> manualFailOver = new ManualFailOverLogic<String, Object>();
        // One state is created for each alias in the mapping; the initial pool and the failover
        // matrix are also given as aliases.
        ClusterSMInitializationParameters<String, Object, NodeClusterState<String,Object>> clusterParams = 
            new ClusterSMInitializationParameters<String, Object, NodeClusterState<String,Object>>(initialPoolName, 
                Utilities.<String, Object>createStates(alias2poolsMapping.keySet()), failoverMatrix, manualFailOver);
        ClusterLogic<String, Object> clusterLogic = new NNodeClusterLogic<String, Object>(clusterParams);

        // crerating object holding cluster details
        HAInitializationParameters<String, JDBCObjectPool, Object> params = new HAInitializationParameters<String, JDBCObjectPool, Object>(
            clusterName, pools, alias2poolsMapping, clusterLogic);
        
        // create the actual JDBCObjectPool suporting failover
        HighAvailabilityCluster hac = new HighAvailabilityCluster(params);

        // resolve the bounce task notifier and subscribe it
        String notifierName = props.getString(PN_BOUNCE_INVOCATION_NOTIFIER, null);
        // The notifier is resolved after the cluster is built; if it is missing, init fails and
        // service stays null.
        if (null == notifierName) {
            throw new UamsConfigurationException("Service " + PN_BOUNCE_INVOCATION_NOTIFIER + " was not configured.");
        }
        // The looked-up service must be a UamsPoolDispatcher, or the cast throws
        // ClassCastException.
        UamsPoolDispatcher notifier = (UamsPoolDispatcher)ctx.lookup(notifierName);
        if (null == notifier) {
            throw new UamsConfigurationException("Service " + notifierName + " was not found.");
        }
        // service is set only after registration succeeds, so getService returns only a cluster
        // the notifier knows.
        notifier.register(hac, manualFailOver);
		service = hac; 
    }

	public void terminate() throws UamsOperationException {
		service = null; // for gc
	}

    public UamsService getService() {
        return service;
    }
	
	private Map<String, JDBCObjectPool> constructPoolsFromConfiguration(final UamsModuleManagmentContext ctx,
			final UamsConfigProperties props, final Map<String, String> alias2poolsMapping) throws UamsOperationException {
		
		Map<String, JDBCObjectPool> pools = new HashMap<String, JDBCObjectPool>();
		String[] aliasPoolsNames = props.getStringArray(PN_ALIAS_POOLS_IN_CLUSTER, null);
		// An absent or empty alias list is a configuration error.
		if (null != aliasPoolsNames && aliasPoolsNames.length >= 1) {
			for (String poolAlias : aliasPoolsNames) {
				String realPoolName = alias2poolsMapping.get(poolAlias);
                // Each alias is translated to its real pool name, which is both the name looked up
                // and the key in the result map.
                JDBCObjectPool pool = (JDBCObjectPool)ctx.lookup(realPoolName);
                if (null == pool) {
                    throw new UamsConfigurationException("Pool " + realPoolName + " was not found");
                } else if (null != pool) {
                    // Aliases that repeat, or that map to the same real pool, collapse into one
                    // map entry.
                    pools.put(realPoolName, pool); 
                }
            }
            if (pools.isEmpty()) {
                throw new UamsConfigurationException("No pools were initialized");
            }
		} else {
			throw new UamsConfigurationException("Not configured: " + PN_ALIAS_POOLS_IN_CLUSTER);
		}
        return pools;
	}
	
	private String getInitialPoolFromConfiguration(final UamsModuleManagmentContext ctx,
			final UamsConfigProperties props) throws UamsOperationException {
		
		// The alias is returned as configured; it is not translated to a real pool name here.
		String alias2initialPoolName = props.getString(PN_ALIAS_INITIAL_POOL_NAME, null);
		if (null == alias2initialPoolName) {
			throw new UamsConfigurationException("missing " + PN_ALIAS_INITIAL_POOL_NAME + " in configuration");
		}
		String initialPoolName = alias2initialPoolName;
		if (null == initialPoolName) {
			throw new UamsConfigurationException("missing entry of initial pool alias to name in configuration");
		}
		return initialPoolName;
	}
	
	private Map<String, String> constructFailoverMatrixFromConfiguration(final UamsModuleManagmentContext ctx,
			final UamsConfigProperties props) throws UamsOperationException {

		// The matrix is optional: without the property an empty map is returned.
		String[] rawClusterMatrix = props.getStringArray(PN_ALIAS_CLUSTER_FAILOVER_MATRIX, null);
		Map<String, String> failoverMatrix = new HashMap<String, String>();
		if (null != rawClusterMatrix) {
			for (String link : rawClusterMatrix) {
				// Maps each primary alias to its redundant alias; a later entry for the same
				// primary replaces the earlier one, and an entry without ":" throws
				// ArrayIndexOutOfBoundsException.
				String[] cluster = link.split(":");
				failoverMatrix.put(cluster[PRIMARY], cluster[SECONDARY]);
			}
		}
		return failoverMatrix;
	}
	
    private Map<String, String> constructAliasPoolsMappingFromConfiguration(final UamsModuleManagmentContext ctx,
        final UamsConfigProperties props) throws UamsOperationException {

        String[] poolsMapping = props.getStringArray(PN_POOLS_MAPPING, null);
        // The mapping is required and needs at least one entry.
        if (null == poolsMapping || poolsMapping.length < 1) {
            throw new UamsConfigurationException("missing " + PN_POOLS_MAPPING + " in configuration");
        }
        Map<String, String> alias2PoolsMapping = new HashMap<String, String>();
        for (String link : poolsMapping) {
            // "alias1DB:DB1" maps alias alias1DB to real pool DB1; a repeated alias keeps its last
            // mapping.
            String[] cluster = link.split(MAPPING_SEPARATOR);
            alias2PoolsMapping.put(cluster[ALIAS], cluster[REAL_POOL_NAME]);
        }
        return alias2PoolsMapping;
    }
}

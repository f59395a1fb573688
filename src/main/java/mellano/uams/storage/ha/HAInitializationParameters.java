package mellano.uams.storage.ha;

import mellano.uams.UamsInitializationException;

import java.util.Map;

 /**
  * <b>HAInitializationParameters class</b>
  * <br>
  * <br>
  * This class collects and normalizes the cluster initialization parameters before passing it to HAConnectionCluster constractor.<br>
  * This class verify cluster ID and pools details.<br>
  * 
  * @see mellano.uams.storage.ha.ClusterLogic
  * @see mellano.uams.storage.ha.HAConnectionCluster
  */
public class HAInitializationParameters<KEY, POOL, RESOURCE>
{
  //
  //
  
  private KEY m_clusterId;
  
  /**
   * This map is guaranteed non-null and non-empty after construction. It is stored by reference.
   */
  private Map<KEY, POOL> m_poolsMap;
  
  private ClusterLogic<KEY, RESOURCE> m_clusterLogic;
  
  /**
   * This map is guaranteed non-null and non-empty after construction. It is stored by reference.
   */
  private Map<KEY, KEY> m_aliasMapping;
  
  
  /**
   * Checks run in order: cluster id, pools, alias mapping, cluster logic. The first one missing
   * decides the message, and an empty map counts as missing.
   */
  public HAInitializationParameters(KEY clusterId, Map<KEY, POOL> poolsMap, Map<KEY, KEY> aliasMapping, ClusterLogic<KEY, RESOURCE> clusterLogic) throws UamsInitializationException
  {
    super();
    
    m_clusterId = clusterId;
    
    // check cluster id
    if (m_clusterId == null)
    {
      throw new UamsInitializationException("missing cluster ID");
    }
    
    // check pools data
    m_poolsMap = poolsMap;
    if (m_poolsMap == null || m_poolsMap.size() == 0)
    {
      throw new UamsInitializationException("missing pool(s), there should be at least one pool in cluster");
    }
    
    // check alias mapping
    m_aliasMapping = aliasMapping;
    if (m_aliasMapping == null || m_aliasMapping.size() == 0)
    {
      throw new UamsInitializationException("missing pools alias mapping, there should be at least one alias pool name in cluster");
    }
    
    // check cluster logic
    m_clusterLogic = clusterLogic;
    if (m_clusterLogic == null)
    {
      throw new UamsInitializationException("missing cluster logic implementation");
    }
  }
  
  /**
   * Get cluster unique identifier.
   * @return cluster id
   */
  public KEY getClusterId()
  {
    return m_clusterId;
  }

  /**
   * Get map of pools in the cluster.
   * @return map of pools
   */
  public Map<KEY, POOL> getPoolsMap()
  {
    return m_poolsMap;
  }

  /**
   * Get pool aliases mapping.
   * @return aliasMapping
   */
  public Map<KEY, KEY> getAliasMapping()
  {
    return m_aliasMapping;
  }
  
  /**
   * Return reference to cluster logic implementation.<br>
   * The Cluster logic object is in charge of switching between connection pools.  
   * @return cluster logic implementation
   */
  public ClusterLogic<KEY, RESOURCE> getClusterLogic()
  {
    return m_clusterLogic;
  }
}

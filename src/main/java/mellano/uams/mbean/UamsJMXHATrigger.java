package mellano.uams.mbean;

import mellano.uams.tools.UamsJMSSender;

/**
  * Implenetation of the {@link UamsJMXHATriggerMBean} interface,
  * Will send the relevant JMS notification request according to operation.
  * 
  */
public class UamsJMXHATrigger implements UamsJMXHATriggerMBean {

  /**
   * Send notification to swtich all clusters active pool to redundant pool.
   * @see UamsJMXHATriggerMBean#switchAll(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public void switchAll(String username, String password, String url, String serverType) throws Exception
  {
    // Both arguments are null, so the request names neither a cluster nor a target pool.
    UamsJMSSender sender = getSender(username, password, url, serverType);
    try { sender.send(null, null); } finally { sender.close(); }
  }
  
  /**
   * Send notification to swtich given cluster active pool to redundant pool.
   * @see UamsJMXHATriggerMBean#switchCluster(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public void switchCluster(String username, String password, String url, String serverType, String clusterName) throws Exception
  {
    // The target pool is null; only the cluster is named.
    UamsJMSSender sender = getSender(username, password, url, serverType);
    try { sender.send(clusterName, null); } finally { sender.close(); }
  }

  /**
   * Send notification to swtich given cluster active pool to the given pool.
   * @see UamsJMXHATriggerMBean#switchClusterToPool(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  public void switchClusterToPool(String username, String password, String url, String serverType, String clusterName, String toPool) throws Exception
  {
    UamsJMSSender sender = getSender(username, password, url, serverType);
    try { sender.send(clusterName, toPool); } finally { sender.close(); }
  }
  
  /**
   * A new sender is built on every call and closed after its send, so each operation uses only the
   * credentials, url and server type passed with it.
   */
  private UamsJMSSender getSender(String userName, String password, String url, String container) throws Exception
  {
    return new UamsJMSSender(userName, password, url, container);
  }
}

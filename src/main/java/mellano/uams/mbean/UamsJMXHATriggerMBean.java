package mellano.uams.mbean;

/** JMX management interface of the HA trigger: sends switch requests to the servers. */
public interface UamsJMXHATriggerMBean {
	public void switchAll(String username, String password, String url, String serverType) throws Exception;
	public void switchCluster(String username, String password, String url, String serverType, String clusterName)
			throws Exception;
	public void switchClusterToPool(String username, String password, String url, String serverType,
			String clusterName, String toPool) throws Exception;
}

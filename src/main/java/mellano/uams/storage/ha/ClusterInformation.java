package mellano.uams.storage.ha;

import java.util.Set;

/** The pools of a cluster and which of them is active. */
public interface ClusterInformation<K> {
	public K getClusterId();
	public K getActivePool();
	public Set<K> getClusterPools();
	public K getRedundantPoolOf(K pool);
}

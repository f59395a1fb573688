package mellano.uams.storage.ha;

import java.rmi.RemoteException;

/** The fail-over logic of a cluster of pools (nodes). */
public interface ClusterLogic<K, R> {
	public R getIndividualResource(ConnectionPoolCallback<R> callback) throws RemoteException;
	public K getInitialNode();
	public void register(BounceListener<K> listener);
	public void unregister(BounceListener<K> listener);
	public K getRedundantPoolOf(K pool);
}

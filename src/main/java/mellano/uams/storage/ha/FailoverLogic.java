package mellano.uams.storage.ha;

import java.rmi.RemoteException;

/** Decides which node serves a resource; it is handed the cluster's inner logic as a visitor. */
public interface FailoverLogic<K, R> extends ClusterLogicElementVisitor<K, R> {
	public R getIndividualResource(ConnectionPoolCallback<R> callback) throws RemoteException;
}

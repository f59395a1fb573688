package mellano.uams.storage.ha;

import mellano.uams.UamsOperationException;

import java.rmi.RemoteException;

/** The operations of a cluster on its current node. */
public interface ClusterInnerLogic<K, R> {
	public void bounce() throws UamsOperationException;
	public void bounceTo(K node) throws UamsOperationException;
	public R getIndividualResource(ConnectionPoolCallback<R> callback) throws RemoteException;
	public void accept(ClusterLogicElementVisitor<K, R> visitor);
}

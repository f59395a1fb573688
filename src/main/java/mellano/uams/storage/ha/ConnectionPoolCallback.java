package mellano.uams.storage.ha;

import java.rmi.RemoteException;

/** Gets a resource (connection) from the pool that is active now. */
public interface ConnectionPoolCallback<R> {
	public R getIndividualResource() throws RemoteException;
}

package mellano.uams.storage.ha;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;

/** Switches (bounces) all clusters, one cluster, or one cluster to a given pool. */
public interface UamsHATrigger extends UamsService {
	public void bounce(String userName, String clientHost) throws UamsOperationException;
	public void bounce(String userName, String clientHost, String clusterName) throws UamsOperationException;
	public void bounce(String userName, String clientHost, String clusterName, String toPool)
			throws UamsOperationException;
}

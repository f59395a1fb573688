package mellano.uams.storage.ha;

import mellano.uams.UamsService;

/** Keeps the clusters that the HA trigger can switch. */
public interface UamsPoolDispatcher extends UamsService {
	public void register(ClusterInformation<String> ci, BounceCommand<String> bc);
	public void unregister(ClusterInformation<String> ci);
}

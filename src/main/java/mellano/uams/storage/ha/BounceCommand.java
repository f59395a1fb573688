package mellano.uams.storage.ha;

import mellano.uams.UamsOperationException;

/** Switches a cluster to its redundant node, or to a given node. */
public interface BounceCommand<K> {
	public void bounce() throws UamsOperationException;
	public void bounceTo(K node) throws UamsOperationException;
}

package mellano.uams.storage.ha;

/** Told when a cluster has switched to another node. */
public interface BounceListener<K> {
	public void bounceTo(K node);
}

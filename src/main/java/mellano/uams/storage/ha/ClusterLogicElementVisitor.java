package mellano.uams.storage.ha;

/** Visitor of the elements of a cluster logic. */
public interface ClusterLogicElementVisitor<K, R> {
	public void visit(ClusterInnerLogic<K, R> clusterInnerLogic);
}

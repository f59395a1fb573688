package mellano.uamsimpl.shared.utils.graph;

/**
 * Called by DepthFirstSearch for each node once it is finished.
 */
public interface GraphNodeVisitor
{
  public void visit(GraphNode node) throws Exception;
}

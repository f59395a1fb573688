/*
 * Models one cluster node as a state that knows only its own key. bounce looks up this node's
 * redundant key in the controller's transition matrix and delegates to bounceTo. bounceTo resolves
 * the key in the shared states, makes that node current, then notifies the bounce listeners.
 */
package mellano.uamsimpl.server.storage.ha.cluster.nnc;

import mellano.uams.UamsOperationException;
import mellano.uams.infra.fsm.States;
import mellano.uams.storage.ha.ConnectionPoolCallback;

import java.rmi.RemoteException;

public class Node<KEY, RESOURCE> extends NodeClusterState<KEY, RESOURCE>
{
  private KEY m_nodeKey;
  
  public Node(KEY nodeKey, States<KEY, NodeClusterState<KEY, RESOURCE>> states)
  {
    super(states);
    m_nodeKey = nodeKey;
  }

  @Override
  public KEY getKey()
  {
    return m_nodeKey;
  }

  @Override
  public void bounce(ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>> controller) throws UamsOperationException
  {
    // With matrix {A→B}, bouncing while A is current switches to B and listeners receive B; B
    // itself has no entry, so bouncing from B throws error 1200001.
    KEY bounce2Node = controller.getTransitionMatrix().get(m_nodeKey);
    if (bounce2Node == null)
      throw new UamsOperationException(1200001, new String[] { m_nodeKey.toString() });
    
    bounceTo(controller, bounce2Node);
  }

  @Override
  public void bounceTo(ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>> controller, KEY key) throws UamsOperationException
  {
    // The target can be any key in the states, not only the one in the matrix; an unknown key
    // throws 1200002 before anything changes.
    NodeClusterState<KEY, RESOURCE> node = states().get(key);
    if (node == null)
      throw new UamsOperationException(1200002, new String[] { key.toString() });
    
    // The state changes before the notification, so listeners already see the new node as current.
    controller.changeState(node);
    controller.getBouncingListener().bounceTo(key);
  }
  
  @Override
  public RESOURCE getIndividualResource(ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>> controller, ConnectionPoolCallback<RESOURCE> callback) throws RemoteException
  {
    // Every node answers the same way, directly from the callback; the controller is not used.
    return callback.getIndividualResource();
  }
}

/*
 * Base type for cluster node states: its bounce methods do nothing and its resource lookup returns
 * null unless a subclass such as Node overrides them. save returns null and restore ignores its
 * memento, so no node state survives persistence.
 */
package mellano.uamsimpl.server.storage.ha.cluster.nnc;

import mellano.uams.UamsOperationException;
import mellano.uams.infra.fsm.State;
import mellano.uams.infra.fsm.States;
import mellano.uams.storage.ha.ConnectionPoolCallback;

import java.io.Serializable;
import java.rmi.RemoteException;

public abstract class NodeClusterState<KEY, RESOURCE> extends State<KEY, NodeClusterState<KEY, RESOURCE>>
{
  public NodeClusterState(States<KEY, NodeClusterState<KEY, RESOURCE>> states)
  {
    super(states);
  }

  @Override
  public void restore(Serializable memento)
  {
  }

  @Override
  public Serializable save()
  {
    return null;
  }

  /**
   * A state that keeps these defaults ignores bounce requests: it stays current and no listener is
   * notified.
   */
  public void bounce(ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>> _controller)  throws UamsOperationException
  {
  }
  
  public void bounceTo(ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>> _controller, KEY key) throws UamsOperationException
  {
  }
  
  public RESOURCE getIndividualResource(ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>> _controller, ConnectionPoolCallback<RESOURCE> callback) throws RemoteException
  {
    return null;
  }
}

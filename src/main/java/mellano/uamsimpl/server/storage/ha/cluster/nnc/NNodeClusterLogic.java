/*
 * Runs a cluster as a state machine whose states are nodes keyed by KEY, with the current state
 * acting as the active node. The constructor wires the parts together: the failover logic receives
 * an inner-logic object through accept and visit. A controller wrapper gives node states the
 * failover matrix and a trigger that fans bounce notifications out to the registered listeners. A
 * bounce or resource request made on the failover logic passes through the inner logic to
 * whichever node is current. On a bounce that node switches state through the controller and then
 * notifies every listener.
 */
package mellano.uamsimpl.server.storage.ha.cluster.nnc;

import mellano.uams.UamsOperationException;
import mellano.uams.infra.fsm.SMController;
import mellano.uams.infra.fsm.StateMachine;
import mellano.uams.storage.ha.BounceListener;
import mellano.uams.storage.ha.ClusterInnerLogic;
import mellano.uams.storage.ha.ClusterLogic;
import mellano.uams.storage.ha.ClusterLogicElementVisitor;
import mellano.uams.storage.ha.ConnectionPoolCallback;
import mellano.uams.storage.ha.FailoverLogic;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * This logic defines the behavior of 'N-Nodes-Cluster' case i.e. this is a classical active-passive redundancy pools type of cluster.
 * From cluster logical point of view this implementation supports only single active node and any number of passive nodes to substitute the active node in case of cluster
 * bounce occurrence.
 */
public class NNodeClusterLogic<KEY, RESOURCE> extends StateMachine<KEY, NodeClusterState<KEY, RESOURCE>> implements ClusterLogic<KEY, RESOURCE>
{
  private static final long                    serialVersionUID = 1121176851097548074L;

  private KEY                                  m_initialNode;
  private Map<KEY, KEY>                        m_failoverMatrix;
  private BounceListener<KEY>                  m_bounceTrigger;
  /**
   * The constructor replaces this with an empty list; the trigger reads the field each time it
   * fires, so listeners registered later are still notified.
   */
  private List<BounceListener<KEY>>            m_bounceListeners = null;
  private FailoverLogic<KEY, RESOURCE>         m_failoverLogic;
  private ClusterInnerLogic<KEY, RESOURCE>     m_clusterInnerLogicImpl;

  public NNodeClusterLogic(ClusterSMInitializationParameters<KEY, RESOURCE, NodeClusterState<KEY, RESOURCE>> parameters)
  {
    super(parameters);

    m_initialNode = parameters.getInitialState();
    m_failoverMatrix = parameters.getFailoverMatrix();
    m_bounceListeners = new LinkedList<BounceListener<KEY>>();
    m_bounceTrigger = getBouncingTriggerInvoker();
    m_clusterInnerLogicImpl = new ClusterInnerLogicImpl();
    m_failoverLogic = parameters.getFailoverLogic();
    // This must come after the inner logic is created: accept calls visit(this) on the failover
    // logic, which gives it the object it forwards bounces and resource requests to.
    m_clusterInnerLogicImpl.accept(m_failoverLogic);
  }

  @Override
  public RESOURCE getIndividualResource(ConnectionPoolCallback<RESOURCE> callback) throws RemoteException
  {
    // For ManualFailOverLogic this routes back through ClusterInnerLogicImpl to the current node,
    // and a Node returns the callback's own resource.
    return m_failoverLogic.getIndividualResource(callback);
  }

  @Override
  public KEY getInitialNode()
  {
    return m_initialNode;
  }

  @Override
  public void register(BounceListener<KEY> listener)
  {
    // Null is ignored, but duplicates are not checked, so a listener registered twice receives
    // each bounce twice.
    if (listener != null)
      m_bounceListeners.add(listener);
  }

  @Override
  public void unregister(BounceListener<KEY> listener)
  {
    // LinkedList.remove drops only the first matching entry, so a listener registered twice needs
    // two unregister calls.
    if (listener != null)
      m_bounceListeners.remove(listener);
  }

  @Override
  public KEY getRedundantPoolOf(KEY pool)
  {
    // Returns null when the pool has no entry, which is always the case when the matrix is empty.
    return m_failoverMatrix.get(pool);
  }

  /*
   * Overridden in order to provide higher level cluster logic controller
   */
  @Override
  protected SMController<NodeClusterState<KEY, RESOURCE>> initializeStateMachineController()
  {
    // Wraps the base controller so that node states can reach the failover matrix and the bounce
    // trigger; controller() casts getController() to ClusterSMController and relies on this
    // wrapper.
    return new ClusterSMControllerImpl(super.initializeStateMachineController());
  }

  @Override
  protected NodeClusterState<KEY, RESOURCE> restoreState(KEY state)
  {
    // Node states carry no saved data, so nothing is rebuilt from a key or a memento.
    return null;
  }

  @Override
  protected NodeClusterState<KEY, RESOURCE> restoreState(Serializable state)
  {
    return null;
  }

  /**
   * Creates listener object, whose method 'bounceTo' triggers notification to
   * all registered bounce listeners
   */
  protected BounceListener<KEY> getBouncingTriggerInvoker()
  {
    return new BounceListener<KEY>()
    {
      @Override
      public void bounceTo(KEY node)
      {
        // Listeners run in registration order on the bouncing thread; an exception thrown by one
        // of them stops the rest and propagates to the bounce caller.
        for (BounceListener<KEY> listener : m_bounceListeners)
          listener.bounceTo(node);
      }

    };
  }

  private ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>> controller()
  {
    return (ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>>) getController();
  }

  private class ClusterSMControllerImpl implements ClusterSMController<KEY, NodeClusterState<KEY, RESOURCE>>
  {
    private static final long                        serialVersionUID = -3412233114185117774L;
    // the wrapped SM controller, state changes are delegated to it
    private SMController<NodeClusterState<KEY, RESOURCE>>              m_parent;
    
    public ClusterSMControllerImpl(SMController<NodeClusterState<KEY, RESOURCE>> parent)
    {
      // Only changeState is delegated; the matrix and the trigger come from the enclosing
      // instance's fields, so every state sees the same ones.
      m_parent = parent;
    }

    @Override
    public BounceListener<KEY> getBouncingListener()
    {
      return m_bounceTrigger;
    }

    @Override
    public Map<KEY, KEY> getTransitionMatrix()
    {
      return m_failoverMatrix;
    }

    @Override
    public void changeState(NodeClusterState<KEY, RESOURCE> newState)
    {
      m_parent.changeState(newState);
    }
    
  }
  
  private class ClusterInnerLogicImpl implements ClusterInnerLogic<KEY, RESOURCE>
  {
    @Override
    public void bounce() throws UamsOperationException
    {
      // currentState() is read on each call, so after a bounce the next request goes to the newly
      // active node.
      currentState().bounce(controller());
    }

    @Override
    public void bounceTo(KEY newState) throws UamsOperationException
    {
      currentState().bounceTo(controller(), newState);
    }

    @Override
    public RESOURCE getIndividualResource(ConnectionPoolCallback<RESOURCE> callback) throws RemoteException
    {
      return currentState().getIndividualResource(controller(), callback);
    }

    @Override
    public void accept(ClusterLogicElementVisitor<KEY, RESOURCE> visitor)
    {
      // Hands this inner logic to the visitor; ManualFailOverLogic keeps it as its forwarding
      // target.
      visitor.visit(this);
    }    
  }
}

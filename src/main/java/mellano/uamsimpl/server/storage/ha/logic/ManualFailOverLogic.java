/*
 * Failover logic with no automatic trigger: bounces happen only when a caller invokes bounce or
 * bounceTo. Those calls and every resource request are forwarded to the inner cluster logic
 * received through visit. visit must therefore run first; NNodeClusterLogic calls it from its
 * constructor through accept.
 */
package mellano.uamsimpl.server.storage.ha.logic;

import mellano.uams.UamsOperationException;
import mellano.uams.storage.ha.BounceCommand;
import mellano.uams.storage.ha.ClusterInnerLogic;
import mellano.uams.storage.ha.ConnectionPoolCallback;
import mellano.uams.storage.ha.FailoverLogic;

import java.rmi.RemoteException;

public class ManualFailOverLogic<KEY, RESOURCE> implements FailoverLogic<KEY, RESOURCE>, BounceCommand<KEY>
{
  /**
   * Set only by visit; any forwarding call made before that has no target.
   */
  private ClusterInnerLogic<KEY, RESOURCE> m_clusterLogic;
  
  @Override
  public RESOURCE getIndividualResource(ConnectionPoolCallback<RESOURCE> callback) throws RemoteException
  {
    return m_clusterLogic.getIndividualResource(callback);
  }

  @Override
  public void bounce() throws UamsOperationException
  {
    m_clusterLogic.bounce();
  }

  @Override
  public void bounceTo(KEY node) throws UamsOperationException
  {
    m_clusterLogic.bounceTo(node);
  }

  @Override
  public void visit(ClusterInnerLogic<KEY, RESOURCE> clusterInnerLogic)
  {
    m_clusterLogic = clusterInnerLogic;
  }
}

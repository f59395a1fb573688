package mellano.uamsimpl.server.storage.ha.cluster.nnc;

import mellano.uams.infra.fsm.SMController;
import mellano.uams.storage.ha.BounceListener;

import java.util.Map;

/**
 * State machine controller of a node cluster: it also carries the bounce listener and the
 * failover matrix (node key -> next node key).
 */
public interface ClusterSMController<KEY, T> extends SMController<T>
{
  public BounceListener<KEY> getBouncingListener();

  public Map<KEY, KEY> getTransitionMatrix();
}

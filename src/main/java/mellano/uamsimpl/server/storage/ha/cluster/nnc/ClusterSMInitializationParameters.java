/*
 * Holds the starting inputs for a cluster state machine: the initial node key, the node states, a
 * failover matrix that maps each node to its redundant node, and the failover logic. The
 * constructor checks the arguments in a fixed order and throws on the first one that is missing. A
 * built instance therefore always has a non-null initial state, at least one state and a non-null
 * failover logic. The getters return these same references to the state machine that reads them.
 */
package mellano.uamsimpl.server.storage.ha.cluster.nnc;

import mellano.uams.UamsInitializationException;
import mellano.uams.infra.fsm.SMInitializationLogic;
import mellano.uams.infra.fsm.States;
import mellano.uams.storage.ha.FailoverLogic;

import java.util.Collections;
import java.util.Map;

public class ClusterSMInitializationParameters<K, R, T> implements SMInitializationLogic<K, T>
{
  private K                            m_initialState;
  private States<K, T>                 m_states;
  private Map<K, K>                    m_failoverMatrix;
  private FailoverLogic<K, R>          m_failoverLogic;

  public ClusterSMInitializationParameters(K initialState,
                                           States<K, T> states,
                                           Map<K, K> failoverMatrix,
                                           FailoverLogic<K, R> failoverImpl)
    throws UamsInitializationException
  {
    m_initialState = initialState;
    if (m_initialState == null)
      throw new UamsInitializationException("missing cluster initial node definition");

    // A null matrix becomes an empty map, so a redundant-node lookup returns null instead of
    // failing, and a node then has no bounce target.
    m_failoverMatrix = failoverMatrix;
    if (m_failoverMatrix == null)
      m_failoverMatrix = Collections.<K, K> emptyMap();

    m_states = states;
    // Both a null states object and an empty one are rejected, because a cluster needs at least
    // one node to make current.
    if (m_states == null || m_states.size() == 0)
      throw new UamsInitializationException("missing node(s), there should be at least one node in cluster");

    m_failoverLogic = failoverImpl;
    if (m_failoverLogic == null)
      throw new UamsInitializationException("missing cluster fail over logic implementation");
  }

  @Override
  public K getInitialState()
  {
    return m_initialState;
  }

  @Override
  public States<K, T> getStates()
  {
    return m_states;
  }

  public Map<K, K> getFailoverMatrix()
  {
    return m_failoverMatrix;
  }

  /**
   * NNodeClusterLogic matches this answer: both of its restoreState overrides return null.
   */
  @Override
  public boolean isPersistedStates()
  {
    // cluster states are not persisted
    return false;
  }

  public FailoverLogic<K, R> getFailoverLogic()
  {
    return m_failoverLogic;
  }
}

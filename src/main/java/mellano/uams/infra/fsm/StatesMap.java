package mellano.uams.infra.fsm;

import java.util.Map;

/**
 * States Map implementation of States interface 
 * 
 * @param <K> - Key identifier
 * @param <T> - T object 
 */
public class StatesMap<K,T> implements States<K, T>
{
  private Map<K,T> m_states = null;

  /**
   * Constructor
   * 
   * @param states set of states to initialize the state machine with
   */
  public StatesMap(Map<K,T> states)
  {
    // The map is kept by reference, not copied, so later changes to it show through get and size.
    m_states = states;
  }

  /* (non-Javadoc)
   * @see mellano.uams.infra.fsm.States#get(java.lang.Object)
   */
  public T get(K _key)
  {
    return m_states.get(_key);
  }

  /* (non-Javadoc)
   * @see mellano.uams.infra.fsm.States#size()
   */
  public int size()
  {
    return m_states.size();
  }
}

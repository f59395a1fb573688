package mellano.uams.infra.fsm;

/**
 * Base class for all state derived classes 
 * 
 *
 * @param <K> - Key identifier
 * @param <T> - T object 
 */
public abstract class State<K, T extends State<?, ?>> implements StateMemento
{
  /*
   * Hold given T machine of States
   */
  private States<K, T> m_states;

  /**
   * Constructor
   * 
   * @param _states given T machine of type States
   */
  public State(States<K, T> _states)
  {
    // Kept by reference, so this state sees any later change to the container it was given.
    m_states = _states;
  }

  /**
   * Reference to T machine (Contain all states in the machine)
   * 
   * @return States instance reference
   */
  public States<K, T> states()
  {
    return m_states;
  }
  
  /**
   * Identifier
   * 
   * @return given identifier
   */
  public abstract K getKey();
}

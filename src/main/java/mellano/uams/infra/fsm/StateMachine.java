package mellano.uams.infra.fsm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all Finite State Machine 
 *
 * @param <K> - Key identifier
 * @param <T> - T object 
 */
public abstract class StateMachine<K, T extends State<K,T>> implements Serializable
{
  private static final long serialVersionUID = 823376689599762347L;
  /*
   * Holds persistent states for StateController.
   * If this value is true (boolean) that, it is represents that
   * this StateMachine will use EXTERNAL Memento to hold and store states data.
   */
  private boolean m_isPersistedState;
  
  /*
   * Current Active StateController 
   */
  private transient T m_state;
  
  /*
   * StateMachine Controller instance
   */
  private transient SMController<T> m_stateController;
  
  /*
   * Map to hold all state listeners.
   */
  private Map<K,StateListener> m_stateListenerMap;
  
  /**
   * Constructor
   * 
   * @param initializationLogic given configuration logic
   */
  public StateMachine(SMInitializationLogic<K, T> initializationLogic)
  {
    m_isPersistedState = initializationLogic.isPersistedStates();
    // The initial state is looked up by key in the supplied container; an unknown key leaves
    // m_state null.
    m_state = initializationLogic.getStates().get(initializationLogic.getInitialState());

    // This map is serialized with the machine, so every registered key and listener must be
    // serializable or writing the machine fails.
    m_stateListenerMap = new HashMap<K,StateListener>();
    m_stateController = initializeStateMachineController();
  }

  /**
   * Access to current active state.
   * 
   * @return current active state
   */
  public T currentState()
  {
    return m_state;
  }

  /**
   * Finite state machine string implementation 
   * 
   * @return Finite State Machine string object
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{state:").append(m_state.getKey()).append("}");
    sb.append("{Persisted States:").append(m_isPersistedState).append("}");

    return sb.toString();
  }

  /**
   * Allows to add StateListener as callback for any state change
   * 
   * @param _stateKey state key to map to given listener
   * @param _listen StateListener implementation to be called on any state change
   */
  protected void registerListeningForStateChanges(K _stateKey,StateListener _listen)
  {
    // A null key or listener is ignored; registering again for a key replaces the earlier
    // listener.
    if (_stateKey != null && _listen != null)
    {
      m_stateListenerMap.put(_stateKey,_listen);
    }
  }
  
  /**
   * Enable removal of given StateListener 
   * 
   * @param _stateKey state key to locate the given StateListener 
   */
  protected void unregisterListeningForStateChanges(K _stateKey)
  {
    if (_stateKey != null)
    {
      m_stateListenerMap.remove(_stateKey);
    }
  }
  
  /**
   * State Machine controller instance
   * 
   * @return controller instance
   */
  protected SMController<T> getController()
  {
    return m_stateController;
  }
  
  /**
   * Abstract Method to build T from identifier
   * 
   * @param _state identifier of the given state
   * @return given state instance
   */
  protected abstract T restoreState(K _state);
  /**
   * Abstract Method to build a T instance from given memento
   * 
   * @param _state memento info
   * @return given state instance
   */
  protected abstract T restoreState(Serializable _state);
  
  /**
   * Helper Method to initialize State Machine 
   * 
   * @return new instance of controller that will manage and trigger 
   *  listeners on any state changes.
   */
  protected SMController<T> initializeStateMachineController()
  {
    return 
      new SMController<T>()
      {
        private static final long serialVersionUID = -3715519023040259207L;

        public void changeState(T _newState)
        {
          // The listener chosen is the one for the state being entered. Pre runs before m_state
          // changes and post after, so pre still sees the old currentState.
          StateListener stateListener = m_stateListenerMap.get(_newState.getKey());
          
          if (stateListener != null)
          {
            stateListener.onPreStateChanging();
          }
          
          m_state = _newState;
          
          if (stateListener != null)
          {
            stateListener.onPostStateChanging();
          }
        }
       
      };
  }
  
  /**
   * Specialized write object method to add functionality to handle and deal with 
   * external or internal state memento on persistence.
   * 
   * @param oos output stream
   * @throws IOException Invalid format of memento or state
   */
  private void writeObject(ObjectOutputStream oos) throws IOException 
  {
      // default serialization
        oos.defaultWriteObject();
        // defaultWriteObject has already written the flag, so readObject can tell whether a
        // memento or just a key follows.
        oos.writeObject(m_isPersistedState?m_state.save():m_state.getKey());
  }

  /**
   * Customization of read object. Allows Internal or External state memento.
   * 
   * @param ois input stream
   * @throws ClassNotFoundException Invalid Class passed in the stream
   * @throws IOException Invalid format of memento or T identifier
   */
  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException 
  {
      // default deserialization
        ois.defaultReadObject();

        // The restored flag picks the matching restoreState overload; m_state and the controller
        // are transient, so both must be rebuilt here.
        m_state = m_isPersistedState ? restoreState((Serializable)ois.readObject()) : restoreState((K)ois.readObject());
        m_stateController = initializeStateMachineController();
  }
}

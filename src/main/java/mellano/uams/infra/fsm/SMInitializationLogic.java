package mellano.uams.infra.fsm;

/** What a state machine starts from: its states, the initial state key and whether states persist. */
public interface SMInitializationLogic<K, T> {
	public K getInitialState();
	public States<K, T> getStates();
	public boolean isPersistedStates();
}

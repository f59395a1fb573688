package mellano.uams.infra.fsm;

/** The states of a state machine, by key. */
public interface States<K, T> {
	public T get(K key);
	public int size();
}

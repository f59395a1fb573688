package mellano.uams.infra.fsm;

import java.io.Serializable;

/** Changes the current state of a state machine. */
public interface SMController<T> extends Serializable {
	public void changeState(T newState);
}

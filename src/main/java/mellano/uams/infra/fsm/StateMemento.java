package mellano.uams.infra.fsm;

import java.io.Serializable;

/** A state that can save and restore its data (used when the machine persists its states). */
public interface StateMemento {
	public Serializable save();
	public void restore(Serializable memento);
}

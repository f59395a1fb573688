package mellano.uams.infra.fsm;

/** Told before and after the machine enters the state it is registered for. */
public interface StateListener {
	public void onPreStateChanging();
	public void onPostStateChanging();
}

package mellano.uams.events;

import mellano.uams.UamsException;

/** Listener of a topic of the event service. */
public interface UamsEventListener {
	public boolean isSupported(UamsEventMessage event);
	public void onEvent(UamsEventMessage event) throws UamsException;
}

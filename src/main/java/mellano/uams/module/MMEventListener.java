package mellano.uams.module;

import mellano.uams.UamsException;

/** Receives module management events. */
public interface MMEventListener
{
	public void dispatchMMEvent(MMEvent event) throws UamsException;
}

package mellano.uams.events;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

/** Delivers event messages to the listeners of their topic, locally and to the group. */
public interface UamsEventService extends UamsService {
	public void addEventListener(Object session, String topicid, UamsEventListener listener)
			throws UamsOperationException, UamsSecurityException;
	public void removeEventListener(Object session, String topicid, UamsEventListener listener)
			throws UamsOperationException, UamsSecurityException;
	public void fireEvent(Object session, UamsEventMessage msg)
			throws UamsOperationException, UamsSecurityException;
}

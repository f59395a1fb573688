package mellano.uamsimpl.shared.events;

import mellano.uams.events.UamsEventMessage;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;

import java.io.IOException;

/**
 * The single event message for sessions cleaning
 */

public class SessionCleanerEventMessage extends UamsEventMessage {

	/**
	 * The time when cleaning should be run
	 */
	protected long lastCleanTime;

	/**
	 * The main constructor
	 * @param topicid - the topic to which event should be forwarder
	 */
	public SessionCleanerEventMessage(String topicid) {
		super(topicid);
		
		//set cleaning time as current time
		lastCleanTime = System.currentTimeMillis();
	}

	
	/**
	 * The main constructor
	 */
	public SessionCleanerEventMessage() {
	}
	
	/**
	 * return the session cleanup time
	 */
	public long getCleanTime() {
		return this.lastCleanTime;
	}
	
	/**
	 * Write the event to output
	 * @param out the UamsObjectOutput to use
	 * @throws IOException in case of any IO error
	 */
	public void writeExternal (UamsObjectOutput out) throws IOException {
		super.writeExternal(out);

		//serialize the timestamp
		out.writeLong(lastCleanTime);
	}
	
	/**
	 * Read event from the input
	 * @param in the UamsObjectInput to use
	 * @throws IOException in case of any IO error
	 */
	public Object readExternal (UamsObjectInput in) throws IOException {
		super.readExternal(in);
		
		//read the timestamp
		lastCleanTime = in.readLong();		
		
		return this;
	}

	public String toString() {
		return "SessionCleanerEventMessage: " + this.topicid + "/" + this.lastCleanTime;
	}
}

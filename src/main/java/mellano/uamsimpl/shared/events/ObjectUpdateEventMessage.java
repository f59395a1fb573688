package mellano.uamsimpl.shared.events;

import mellano.uams.UamsObject;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;

import java.io.IOException;

/**
 * The events on object update
 */
public class ObjectUpdateEventMessage extends ObjectChangeEventMessage {
	
	/**
	 * The updated object state
	 */
	protected UamsObject obj = null;

	/**
	 * The main constructor
	 * @param topicid - the topic to which event should be forwarder
	 * @param object - the object that has changed
	 */
	public ObjectUpdateEventMessage(String topicid, UamsObject object) {
		super(topicid, object);
		this.obj = object;
	}
	
	/**
	 * The main constructor
	 */
	public ObjectUpdateEventMessage() {
	}


	/**
	 * The object that has changed its state
	 */
	public UamsObject getObject() {
		return this.obj;
	}

	/**
	 * Write the event to output
	 * @param out the UamsObjectOutput to use
	 * @throws IOException in case of any IO error
	 */
	public void writeExternal (UamsObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		out.writeObject(this.obj);
	}

	/**
	 * Read event from the input
	 * @param in the UamsObjectInput to use
	 * @throws IOException in case of any IO error
	 */
	public Object readExternal (UamsObjectInput in) throws IOException {
		super.readExternal(in);
		
		obj = (UamsObject)in.readObject();
		
		return this;
	}

	public String toString() {
		return "ObjectUpdateEventMessage: " + topicid + "/" + objName + "/" + objClass + "/" + obj.toString();
	}
}

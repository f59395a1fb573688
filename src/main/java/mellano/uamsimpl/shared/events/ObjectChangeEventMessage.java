package mellano.uamsimpl.shared.events;

import mellano.uams.UamsObject;
import mellano.uams.events.UamsEventMessage;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;

import java.io.IOException;

/**
 * The generic events on objects change
 */
public class ObjectChangeEventMessage extends UamsEventMessage implements UamsExternalizable {

	/**
	 * The name of object that has changed
	 */
	protected String objName = null;
	
	/**
	 * The class of object that has changed
	 */
	protected String objClass = null;

	/**
	 * The main constructor
	 * @param topicid - the topic to which event should be forwarder
	 * @param objName - the name of the object
	 * @param objClass - the class of the object
	 */
	public ObjectChangeEventMessage(String topicid, String objName, String objClass) {
		super(topicid);
		this.objName = objName;
		this.objClass = objClass;
	}

	/**
	 * The main constructor
	 * @param topicid - the topic to which event should be forwarder
	 * @param object - the object that has changed
	 */
	public ObjectChangeEventMessage(String topicid, UamsObject object) {
		super(topicid);
		this.objName = object.getName();
		this.objClass = object.getClass().getName();
	}

	
	/**
	 * The main constructor
	 */
	public ObjectChangeEventMessage() {
	}

	/**
	 * The name of changed object
	 */
	public String getObjectName() {
		return this.objName;
	}

	/**
	 * The changed object class
	 */
	public String getObjectClass() {
		return this.objClass;
	}

	/**
	 * Write the event to output
	 * @param out the UamsObjectOutput to use
	 * @throws IOException in case of any IO error
	 */
	public void writeExternal (UamsObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		out.writeUTF(this.objName);
		out.writeUTF(this.objClass);
	}
	
	/**
	 * Read event from the input
	 * @param in the UamsObjectInput to use
	 * @throws IOException in case of any IO error
	 */
	public Object readExternal (UamsObjectInput in) throws IOException {
		super.readExternal(in);
		
		objName = in.readUTF();
		objClass = in.readUTF();
		
		return this;
	}

	public String toString() {
		return "ObjectChangeEventMessage: " + this.topicid + "/" + this.objName + "/" + this.objClass;
	}
}

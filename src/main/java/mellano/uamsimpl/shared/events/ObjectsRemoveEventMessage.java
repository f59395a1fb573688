package mellano.uamsimpl.shared.events;

import mellano.uams.UamsObject;
import mellano.uams.events.UamsEventMessage;
import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;

import java.io.IOException;
import java.io.Serializable;

/**
 * The objects removal event message
 */
public class ObjectsRemoveEventMessage extends UamsEventMessage implements UamsExternalizable, Serializable {
	
	/**
	 * The objects IDs filter
	 */
	protected String filter = null;
	
	/**
	 * The class of removed objects
	 */
	protected String objClass = null;

	/**
	 * The main constructor
	 * @param topicid - the topic to which event should be forwarder
	 * @param filter - the regular expression for objects filtration
	 * @param objClass - the class name of objects clas
	 */
	public ObjectsRemoveEventMessage(String topicid, String filter, String objClass) {
		super(topicid);
		this.filter = filter;
		this.objClass = objClass;
	}

	/**
	 * The main constructor
	 * @param topicid - the topic to which event should be forwarder
	 * @param filter - the regular expression for objects filtration
	 * @param object - the object, that represent the removed objects class 
	 */
	public ObjectsRemoveEventMessage(String topicid, String filter, UamsObject object) {
		super(topicid);
		this.filter = filter;
		this.objClass = object.getClass().getName();
	}

	/**
	 * The main constructor
	 */
	public ObjectsRemoveEventMessage() {
	}

	/**
	 * The filtering expression
	 */
	public String getRemoveFilter() {
		return this.filter;
	}

	/**
	 * The removed objects class name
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
		
		String temp = filter;
		if(temp == null) {
			temp = "";
		}
		out.writeUTF(temp);
		out.writeUTF(this.objClass);
	}

	/**
	 * Read event from the input
	 * @param in the UamsObjectInput to use
	 * @throws IOException in case of any IO error
	 */
	public Object readExternal (UamsObjectInput in) throws IOException {
		super.readExternal(in);
		
		filter = in.readUTF();
		if(this.filter.trim().equals("")) {
			this.filter = null;
		}
		
		objClass = in.readUTF();
		
		return this;
	}

	public String toString() {
		return "ObjectsRemoveEventMessage: " + this.topicid + "/" + this.filter + "/" + this.objClass;
	}
}

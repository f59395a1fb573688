/*
 * Base class for event messages that carry a topic id and write it to, or read it from, Uams
 * object streams as a UTF string.
 */
package mellano.uams.events;

import mellano.uamscore.io.UamsExternalizable;
import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;

import java.io.IOException;
import java.io.Serializable;

public abstract class UamsEventMessage implements UamsExternalizable,Serializable
{
protected String topicid;

/**
 * Leaves topicid null until readExternal fills it.
 */
protected UamsEventMessage() {}
protected UamsEventMessage(String topicid)
  {
  this.topicid = topicid;
  }

public String getTopic()
  { return topicid; }

public void writeExternal(UamsObjectOutput out)
  throws IOException
  {
  out.writeUTF(topicid);
  }

public Object readExternal(UamsObjectInput in)
  throws IOException
  {
  topicid = in.readUTF();
  // Returns this instance so the caller can use it as the result of the read.
  return this;
  }

} // end of UamsEventMessage class

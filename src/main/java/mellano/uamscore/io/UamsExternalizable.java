package mellano.uamscore.io;

import java.io.IOException;

/** A class that writes and reads its own contents on the uams object streams (so it is uams serializable too). */
public interface UamsExternalizable extends UamsSerializable
{
	public void writeExternal(UamsObjectOutput out) throws IOException;

	public Object readExternal(UamsObjectInput in) throws IOException;
}

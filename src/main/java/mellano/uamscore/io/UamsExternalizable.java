package mellano.uamscore.io;

import java.io.IOException;

/** A class that writes and reads its own contents on the uams object streams. */
public interface UamsExternalizable
{
	public void writeExternal(UamsObjectOutput out) throws IOException;

	public Object readExternal(UamsObjectInput in) throws IOException;
}

/*
 * Declares reads from the uams object stream: whole objects, arrays and primitives, plus a byte
 * code and raw short, int, long and UTF string values.
 */
package mellano.uamscore.io;

import java.io.IOException;

/** Input of the uams object stream. */
public interface UamsObjectInput
{
	public Object readObject() throws IOException;

	public Object readArray() throws IOException;

	public Object readPrimitive() throws IOException;

	public byte readCode() throws IOException;

	public short readShort() throws IOException;

	public int readInt() throws IOException;

	public long readLong() throws IOException;

	public String readUTF() throws IOException;
}

/*
 * Declares writes to the uams object stream, the counterpart of UamsObjectInput: objects, named
 * arrays, primitives, a tag code and raw short, int, long and UTF values.
 */
package mellano.uamscore.io;

import java.io.IOException;

/** Output of the uams object stream. */
public interface UamsObjectOutput
{
	public void writeObject(Object obj) throws IOException;

	public void writeArray(Object o, String name) throws IOException;

	public void writePrimitive(Object currObj) throws IOException;

	/**
	 * Takes the tag as an int, while readCode on the input side returns a byte.
	 */
	public void writeCode(int tag) throws IOException;

	public void writeShort(int v) throws IOException;

	public void writeInt(int v) throws IOException;

	public void writeLong(long v) throws IOException;

	public void writeUTF(String str) throws IOException;
}

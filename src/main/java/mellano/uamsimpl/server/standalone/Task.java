/*
 * Base for request handlers. A subclass either processes the request ByteBuffer directly or, when
 * isRunOnBufferImplemented is false, works on a byte-array copy; run picks the path and returns
 * the reply buffer. The key ties the task to its client channel and must be set before run.
 */
package mellano.uamsimpl.server.standalone;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.Arrays;

public abstract class Task {
    protected SelectionKey key = null;

    public Task()
    {}

    public Task(SelectionKey key)
    { this.key = key; }

    public void setKey(SelectionKey key)
    { this.key = key; }

    public SelectionKey getKey()
    { return key; }

    public void clear()
    { key= null; }

    /**
     * Expects a flipped buffer: the bytes from index 0 to the limit are the request, and the
     * position is ignored. A reply that fits goes back into the same buffer, otherwise into a new
     * heap buffer. For a 1024-byte buffer, a 10-byte reply ends at position 10, while a 2000-byte
     * reply gives a new buffer at position 2000; neither is flipped.
     */
    public ByteBuffer run(ByteBuffer buffer) throws Exception
    {
        if (key == null)
            throw new Error("Selection key is not set");
        if (isRunOnBufferImplemented())
            return runOnBuffer(buffer);
        byte[] data = null;
        // The backing array is copied from the buffer's offset up to its limit.
        if (buffer.hasArray())
            data = Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.arrayOffset() + buffer.limit());
        else {
            int datalen = buffer.limit();
            data = new byte[datalen];
            for (int i=0; i < datalen; i++)
                data[i] =  buffer.get(i);
        }
        byte[] output = runOnArray(data);
        ByteBuffer buff = buffer.capacity() >= output.length ? (ByteBuffer)buffer.clear() : ByteBuffer.allocate(output.length);
        buff.put(output);
        return buff;
    }

    /**
     * Both defaults return their input unchanged, so a path that is not overridden echoes the
     * request.
     */
    protected ByteBuffer runOnBuffer(ByteBuffer buffer) throws Exception
    { return buffer;}

    protected byte[] runOnArray(byte[] array) throws Exception
    { return array;}

    protected abstract boolean isRunOnBufferImplemented();
    
}

package mellano.uamsimpl.shared.comm.generic.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Socket communication utility class to exchange data
 * over socket stream
 *
 */
public class StreamCommunicator 
{
    private static final int INITIAL_CHUNK_SIZE = 8192;

    public StreamCommunicator()
    {}

    /**
     * Instances of BaseBuffer class are used to specify and retain
     * parts of buffer used for read and write operations.
     * This allows to reuse the buffer objects preserving the
     * buffer objects and maximizing internal buffer reuse effect.
     */
    public static class BaseBuffer
    {
        /**
         * Invariant: used never exceeds data.length; bytes past used may hold stale data from an
         * earlier, larger message.
         */
        protected byte[] data = null;
        protected int   used = 0;
        
        /**
         * Create Base buffer with storage with specific size
         * @param size requested buffer size
         */
        public BaseBuffer(int size)
        {
            data = new byte[size];
        }
        
        /**
         * Provides buffer data
         * @return the byte array that holds buffer data
         */
        public byte[] getData()
        {
            return data;
        }
     
        /**
         * Provides used part of buffer data
         * @return number of bytes of data actually used
         */
        public int getUsed()
        {
            return used;
        }
        
        /**
         * Provides the buffer data size
         * @return size of data allocated for this buffer
         */
        public int getSize()
        {
            return ((data == null) ? 0 : data.length);
        }
        
        /**
         * Set the buffer data. The size of data provided
         * cannot exceed the original buffer size
         * @param data new buffer data
         * @throws ArrayIndexOutOfBoundsException if the buffer size
         * is inadequate to hold new data size
         */
        public void setData(byte[] data) throws ArrayIndexOutOfBoundsException
        {
            // check if array size is sufficient
            if (data.length > getSize())
                throw new ArrayIndexOutOfBoundsException("Insufficient buffer size: " 
                        + getSize() + " for " + data.length + " bytes data.");
            
            // Copied into the existing array, so later changes to the argument do not affect this
            // buffer.
            System.arraycopy(data, 0, this.data, 0, data.length);
            this.used = data.length;
        }
    }
    
    /**
     * Read data from input socket stream and get response into
     * provided BaseBuffer objects into buffer.
     * If the provided buffer is large enough to fit the data
     * it is returned as response buffer, otherwise new buffer
     * is created for a sufficient size and used as
     * response buffer.
     * @param stream stream to read dara from
     * @param buffer buffer to use. Its data buffer storage can be used
     * as response buffer if its size is sufficient. Otherwise new buffer
     * is created, filled with response data and returned as response buffer.
     * @return data chunk read (can be the same object as provided buffer
     * if its internal data buffer is sufficient). If returned result buffer
     * data is smaller than available internal data buffer, it is due
     * to previous use by bigger data and does not mean the resulting
     * buffer represents all buffer available data storage.
     * @throws IOException
     */
    public BaseBuffer pullData(InputStream stream, BaseBuffer buffer) throws IOException
    {
        // DataInputStream reads ahead nothing, so the raw stream can be used directly below
        // without losing bytes.
        DataInputStream dis = new DataInputStream(stream);
        
        // A 4-byte big-endian length prefix, as written by pushData; end of stream here gives
        // EOFException.
        int chunkLen = dis.readInt();
        if (chunkLen < 0)
            throw new IOException("Invalid data length: " + chunkLen);
               
        // Reusing the caller's buffer keeps its larger array; readFully blocks until the whole
        // frame arrives or the stream ends.
        if ((buffer != null) && (buffer.data.length >= chunkLen))
        {
            dis.readFully(buffer.data, 0, chunkLen);
            buffer.used = chunkLen;
            return buffer;
        }
        
        // Starts at no more than 8192 bytes and doubles on demand, e.g. length 20000 grows 8192,
        // 16384, 20000; length 0 yields an empty buffer.
        BaseBuffer buff = new BaseBuffer(Math.min(chunkLen, INITIAL_CHUNK_SIZE));
        int read = 0;
        while (read < chunkLen)
        {
            if (read == buff.data.length)
            {
                // Long arithmetic avoids int overflow when doubling; never larger than the frame
                // length.
                byte[] bigger = new byte[(int)Math.min((long)chunkLen, 2L * buff.data.length)];
                System.arraycopy(buff.data, 0, bigger, 0, read);
                buff.data = bigger;
            }
            int n = stream.read(buff.data, read, buff.data.length - read);
            if (n < 0)
                throw new EOFException();
            read += n;
        }
        
        buff.used = chunkLen;
        
        return buff;
    }

    /**
     * Write data to output socket stream
     * @param stream stream to write dara to
     * @param buffer buffer with the data to write
     * @throws IOException
     */
    public void pushData (OutputStream stream, BaseBuffer buffer) throws IOException
    {
        int used = buffer.getUsed();
        DataOutputStream dos = 
            new DataOutputStream(stream);
        // Frame format: the int length prefix, then exactly that many bytes, as read by both
        // pullData methods.
        dos.writeInt(used);
        dos.write(buffer.getData(), 0, used);
        // Flushed so the whole frame is handed on before returning, even when the stream buffers.
        dos.flush();
    }
    
    /**
     * Wrapper version of pushData to allow byte array access.
     * Write data to output socket stream
     * 
     * @param stream stream to write dara to
     * @param bytes data to write
     * @throws IOException
     */
    public void pushData (OutputStream stream, byte[] bytes) throws IOException
    {
        DataOutputStream dos = 
            new DataOutputStream(stream);
        dos.writeInt(bytes.length);
        dos.write(bytes);
        dos.flush();
    }

}

package mellano.uamsimpl.shared.comm.generic.socket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

/**
 *  Socket channel communication utility class to exchange data
 *  over socket channel with configurable read blocking behavior
 *
 */
public class ChannelCommunicator extends StreamCommunicator 
{
    private static final int INITIAL_CHUNK_SIZE = 8192;

    protected boolean isBlocking = true;
    
    public ChannelCommunicator()
    {}
    
    /**
     * Get read blocking behavior
     * @return current read blocking behavior
     */
    public boolean getBlocking()
    {
        return isBlocking;
    }
    
    /**
     * Set read blocking behavior setting
     * @param blockmode new blocking behavior setting
     * @return previous blocking behavior setting 
     */
    public boolean setBlocking(boolean blockmode)
    {
        boolean b = isBlocking;
        isBlocking = blockmode;
        return b;
    }
    
    /**
     * Read data from this socket channel and get response into
     * provided byte buffers
     * @param channel socket channel to read data from
     * @param headerBuffer header byte buffer to hold header data
     * @param dataBuffer data buffer to hold data
     * @throws ClosedChannelException
     * @throws IOException
     * @return data read
     */
    public ByteBuffer pullData(SocketChannel channel, ByteBuffer headerBuffer,
            ByteBuffer dataBuffer) throws ClosedChannelException, 
            IOException
    {
        // Both buffers are reset so leftovers from a previous exchange are not taken as part of
        // this frame.
        headerBuffer.clear();
        dataBuffer.clear();
        
        boolean origBlockState = channel.isBlocking();
        
        // The channel's own blocking mode is saved above and restored after a complete frame is
        // read.
        channel.configureBlocking(isBlocking);
        
        do
        {
            // The header buffer's capacity sets the header size, so it must be exactly large
            // enough for the length prefix.
            if (channel.read(headerBuffer) < 0)
                throw new ClosedChannelException();
            
            // payload should have at lease some length
            if ((headerBuffer.position() == 0) || (headerBuffer.limit() == 0))
                throw new ClosedChannelException();
            
        } while (headerBuffer.position() < 
                headerBuffer.capacity());
        
        headerBuffer.flip();

        // The length is the first int of the header, in the buffer's byte order, big-endian by
        // default, matching the stream framing.
        int chunkLen = headerBuffer.getInt(0);
        if (chunkLen < 0)
            throw new IOException("Invalid data length: " + chunkLen);
        
        // The caller's buffer is reused when it fits; otherwise growth starts small, e.g. capacity
        // 1000 and length 50000 start at 8192, then 16384, 32768 and finally 50000.
        ByteBuffer chunkBuffer = 
            (dataBuffer.capacity() < chunkLen) ? 
                    ByteBuffer.allocate(Math.min(chunkLen, 
                            Math.max(dataBuffer.capacity(), INITIAL_CHUNK_SIZE))) : dataBuffer;
        chunkBuffer.limit(Math.min(chunkLen, chunkBuffer.capacity()));
        
        while (chunkBuffer.position() < chunkLen)
        {
            if (!chunkBuffer.hasRemaining())
            {
                ByteBuffer bigger = ByteBuffer.allocate(
                        (int)Math.min((long)chunkLen, 2L * chunkBuffer.capacity()));
                chunkBuffer.flip();
                bigger.put(chunkBuffer);
                chunkBuffer = bigger;
            }
            if (channel.read(chunkBuffer) < 0)
                throw new ClosedChannelException();
        }        

        channel.configureBlocking(origBlockState);
        
        // Returned in write mode: position holds the byte count, so the caller must flip before
        // reading.
        return chunkBuffer;
    }

    /**
     * Write data to this socket channel
     * @param channel socket channel to write data to
     * @param headerBuffer header byte buffer to hold header data
     * @param dataBuffer data buffer containing data to write
     * @throws IOException
     */
    public void pushData (ByteChannel channel, ByteBuffer headerBuffer,
            ByteBuffer dataBuffer) throws IOException
    {
        // The data buffer is expected in write mode, so its position is the payload length; the
        // header buffer needs room for one int.
        headerBuffer.putInt(dataBuffer.position());
        headerBuffer.flip();
        
        while (headerBuffer.hasRemaining())
            channel.write(headerBuffer);
        
        dataBuffer.flip();
        
        while (dataBuffer.hasRemaining())
            channel.write(dataBuffer);
    }
}

/*
 * Holds the server's counters and serialises them as seven big-endian ints, 28 bytes, in one fixed
 * order that getStatData writes and init reads back. Pool sizes are set by the statistics agent
 * just before each reply; the connect, disconnect and request counters are fed through the report
 * methods. The report and set methods are protected, so only this package and subclasses can
 * change the counters, while anyone can read them through the getters or load them with init.
 */
package mellano.uamsimpl.server.standalone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class ServerStatistics {
    protected int   dispatchers_count       = 0;
    protected int   active_dispatchers_count= 0;

    protected int   runners_count           = 0;
    protected int   active_runners_count    = 0;

    protected int   connected_clients       = 0;
    protected int   total_connects_accepted = 0;
    protected int   total_requests_received = 0;
    
    /**
     * A batch of n connects raises both the running total and the open count by n.
     * reportDisconnect lowers only the open count, so the total is never reduced by these calls.
     */
    protected void  reportNewConnects(int connects) {
        total_connects_accepted += connects;
        connected_clients += connects;
    }
    protected void  reportDisconnect() {
        connected_clients--;
    }
    public int     getConnected_clients() {
        return connected_clients;
    }
    public int      getTotalConnects() {
        return total_connects_accepted;
    }
    public  int     getTotalRequestsReceived() {
        return total_requests_received;
    }
    protected void  reportRequestsReceived(int totalRequests) {
        total_requests_received += totalRequests;
    }
    public int      getDispatchers_count() {
        return dispatchers_count;
    }
    protected void   setDispatchers_count(int dispatchers_count) {
        this.dispatchers_count = dispatchers_count;
    }
    public int      getActive_dispatchers_count() {
        return active_dispatchers_count;
    }
    protected void   setActive_dispatchers_count(int active_dispatchers_count) {
        this.active_dispatchers_count = active_dispatchers_count;
    }
    public int      getRunners_count() {
        return runners_count;
    }
    protected void   setRunners_count(int runners_count) {
        this.runners_count = runners_count;
    }
    public int      getActive_runners_count() {
        return active_runners_count;
    }
    protected void   setActive_runners_count(int active_runners_count) {
        this.active_runners_count = active_runners_count;
    }

    public void init(byte[] buffer) {
        ByteBuffer wrapped = ByteBuffer.wrap(buffer);
        // position at the end so the flip in init(ByteBuffer) keeps the data
        wrapped.position(buffer.length);
        init(wrapped);
    }
    /**
     * Fills by data from buffer
     * @param buffer ByteBuffer
     */
    public void init(ByteBuffer buffer) {
        // Reads from index 0 up to the current position: a buffer just filled by a 28-byte receive
        // becomes position 0, limit 28. Fewer than 28 bytes throws BufferUnderflowException.
        // Setting the byte order also changes the caller's buffer.
        buffer.flip();
        IntBuffer intBuff = buffer.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        dispatchers_count = intBuff.get();
        active_dispatchers_count = intBuff.get();
        runners_count = intBuff.get();
        active_runners_count = intBuff.get();
        connected_clients = intBuff.get();
        total_connects_accepted = intBuff.get();
        total_requests_received = intBuff.get();
    }

    /**
     * Writes at the start of the buffer whatever its position was. The int view leaves the
     * buffer's own position at 0, with the limit at capacity. The buffer needs at least 28 bytes,
     * or BufferOverflowException is thrown.
     */
    public void getStatData(ByteBuffer buffer) {
        buffer.clear();
        IntBuffer intBuff = buffer.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        intBuff.put(dispatchers_count);
        intBuff.put(active_dispatchers_count);
        intBuff.put(runners_count);
        intBuff.put(active_runners_count);
        intBuff.put(connected_clients);
        intBuff.put(total_connects_accepted);
        intBuff.put(total_requests_received);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\tOpened connections:    ").append(connected_clients).append('\n')
          .append("\tDispatchers pool:      ").append(dispatchers_count).append('\n')
          .append("\tActive dispatchers:    ").append(active_dispatchers_count).append('\n')
          .append("\tRunners pool:          ").append(runners_count).append('\n')
          .append("\tRunners active:        ").append(active_runners_count).append('\n')
          .append("\tConnections accepted:  ").append(total_connects_accepted).append('\n')
          .append("\tRequests accepted:     ").append(total_requests_received)
        ;
        return sb.toString();
    }
}

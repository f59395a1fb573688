/*
 * Pooled worker that serves one request per hand-off. execute stores a task and notifies the
 * monitor; doJob reads one request from the task's socket, runs the task, writes the reply and
 * re-arms the key for reading. Disconnects and I/O failures close the socket, cancel the key and
 * are counted in the shared ServerStatistics. tearDownHookUp clears the task afterwards, which
 * isGoingToHange then reports.
 */
package mellano.uamsimpl.server.standalone;

import mellano.uamsimpl.shared.comm.generic.socket.ChannelCommunicator;
import mellano.uamsimpl.shared.utils.ResourcePool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class TaskRunner extends AbstractManagedRunnable {
    protected Task  task            = null;
    protected ByteBuffer headBuffer = null;
    protected ByteBuffer dataBuffer = null;
    /**
     * Initial size of dataBuffer. It grows when a reply does not fit and keeps its grown size for
     * later jobs.
     */
    protected int DEF_BYTE_BUFFER_LEN   = 1024;
    protected ChannelCommunicator   communicator    = null;
    protected ServerStatistics      stats   = null;

    public TaskRunner(ResourcePool owningPool, ServerStatistics stats) {
        super(owningPool);
        // The four-byte big-endian head buffer and the data buffer are reused for every pull and
        // push.
        headBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.BIG_ENDIAN);
        dataBuffer = ByteBuffer.allocateDirect(DEF_BYTE_BUFFER_LEN);
        communicator = new ChannelCommunicator();
        communicator.setBlocking(false);
        this.stats = stats;
    }

    protected boolean isGoingToHange()
    { return task == null; }

    protected  Object  getHangObject()
    { return monitor; }

    protected  void doJob() throws Exception
    {
        SocketChannel schannel = (SocketChannel)task.getKey().channel();
        // check connection
        if (!schannel.socket().isConnected()) {
            schannel.socket().close();
            task.getKey().cancel();
            stats.reportDisconnect();
            return;
        }

        // read put the request
        ByteBuffer buffer = null;
        // An IOException while reading is treated like a closed connection.
        try {
            buffer = communicator.pullData(schannel, headBuffer, dataBuffer);
        }
        catch (IOException iox) {
            buffer = null;
        }
        if (buffer == null) {
            schannel.socket().close();
            stats.reportDisconnect();
            task.getKey().cancel();
            return;
        }
        // Flipped so the task sees the request from index 0 to its length.
        buffer.flip();

        // run the task
        buffer = task.run(buffer);

        // send reply back if required
        if (buffer != dataBuffer) {
            // When the task returned a buffer other than dataBuffer, the reply moves into a new
            // direct buffer of twice that buffer's capacity, which stays as dataBuffer: a
            // 2000-byte reply buffer yields a 4000-byte dataBuffer.
            dataBuffer = ByteBuffer.allocateDirect(buffer.capacity() * 2);
            // The task leaves its result unflipped, so flipping it exposes exactly the reply bytes
            // for the copy.
            buffer.flip();
            dataBuffer.put(buffer);
        }
        try {
            communicator.pushData(schannel, headBuffer, dataBuffer);
        }
        catch (IOException iox) {
            schannel.socket().close();
            stats.reportDisconnect();
            task.getKey().cancel();
            return;
        }
        task.getKey().selector().wakeup();

        // reset the selection key interests
        task.getKey().interestOps(SelectionKey.OP_READ);
        task.getKey().selector().wakeup();
    }

    /**
     * Dropping the task makes isGoingToHange true again, ready for the next execute.
     */
    protected void tearDownHookUp()
    { headBuffer.clear(); dataBuffer.clear(); task = null; }

    public void execute(Task job) throws Exception {
        if (isInUse())
            System.out.println("\t getResource/inUse collision. To check. : ");
        // The task is stored and notify is called while holding the monitor's lock, which notify
        // requires.
        synchronized (getHangObject()) {
            task = job;
            getHangObject().notify();
        }
    }
}

/*
 * Serves one coordinator OUT-channel connection. It first reads a ServerUpSyncMessage to learn the
 * peer's ID, then finds or creates that peer's message queue in the shared table h. It then loops
 * forever, streaming queued messages to the peer. When the queue stays empty for imHereTimeout
 * milliseconds, it writes an IMHereSyncMessage instead. Any read or write failure closes the
 * socket and ends the handler by throwing Error.
 */
package mellano.uamsimpl.server.storage.sync.tcp;

import mellano.uams.UamsException;
import mellano.uamsimpl.server.storage.sync.IMHereSyncMessage;
import mellano.uamsimpl.server.storage.sync.ServerUpSyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessage;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

class OutMsgAgent extends MsgAgent {
	/**
	 * Milliseconds to wait on an empty queue before sending an IMHereSyncMessage; it is passed to
	 * Object.wait, where zero means wait until notified.
	 */
	long imHereTimeout;
	
	OutMsgAgent (int port, Hashtable i_h, long i_imhereTimeout) throws IOException {
		super(port, i_h);
		imHereTimeout = i_imhereTimeout;
	}

	protected void handle(Socket s) {
		long responderID = -1;
		Long LresponderID = null;

		SyncMessage msg = null;
		try {
			ObjectInputStream ois =
				new CheckedObjectInputStream(s.getInputStream());
			// The first object on the connection must be a ServerUpSyncMessage; any other type
			// fails the cast and lands in the catch below.
			msg = (ServerUpSyncMessage) ois.readObject();
		}
		catch (Exception e){
			String msgE = UamsException.getNestedMessage("Failed to get notification on OUT-channel: ",e);
			System.out.println(msgE);
			try { s.close(); } catch (IOException ce) {}
			throw new Error(msgE);
		}
		responderID = msg.getID();
		LresponderID = new Long(responderID);

        Vector msgsToThisServerVec = null;
        ObjectOutputStream oos;
        // Lookup and creation share the table lock, so two connections with the same ID share one
        // Vector.
        synchronized (h){
       		if (h.containsKey(LresponderID)){
			   msgsToThisServerVec = (Vector) h.get(LresponderID);
	    	}
		    else {
			   msgsToThisServerVec = new Vector();
			   h.put(LresponderID, msgsToThisServerVec);
		    }
			oos = null;
		}

		try {
			oos = new ObjectOutputStream(s.getOutputStream());
		}
		catch (Exception e){
			String msgE = UamsException.getNestedMessage("OUT Agent " + responderID + " :: ",e);
			System.out.println(msgE);
			try { s.close(); } catch (IOException ce) {}
			throw new Error(msgE);
		}

		boolean msgAvailable;
		MessageEntry msgEntry = null;
		while (true){
			msgAvailable = false;
			synchronized (msgsToThisServerVec) {
				int w;

				if ((w = msgsToThisServerVec.size()) == 0) {
					try {
						// Wakes on notify or after the timeout; on timeout msgAvailable stays
						// false and a keep-alive is sent.
						msgsToThisServerVec.wait(imHereTimeout);
					}
					catch (Exception e) {
						msgAvailable = true;
					}
				}
				else {
					msgAvailable = true;
				}
			}

			if(msgAvailable){
				msgEntry = (MessageEntry) msgsToThisServerVec.elementAt(0);
				msg = msgEntry.msg;
			} else msg = new IMHereSyncMessage();

			try {
				oos.writeObject(msg);
				oos.flush();
				// The entry is removed only after a successful write and flush, so a message whose
				// write fails stays queued under this ID.
				if (msgAvailable) msgsToThisServerVec.removeElement(msgEntry);
			}
			catch(Exception e){
				String msgE = UamsException.getNestedMessage("OUT Agent " + responderID + "failed on write :: ",e);
				System.out.println(msgE);
				try { s.close(); } catch (IOException ce) {}
				throw new Error(msgE);
			}
		}

	}
}

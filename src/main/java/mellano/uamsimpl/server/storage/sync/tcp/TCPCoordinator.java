/*
 * Owns the table of per-server outgoing queues keyed by server ID. The table is shared by an
 * InMsgAgent and an OutMsgAgent, which it starts on daemon threads. Its own sweep thread drops
 * stale queues every minute.
 */
package mellano.uamsimpl.server.storage.sync.tcp;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TCPCoordinator implements Runnable {
	Hashtable allServers = null;
	long clientOfflineExpiration;

	long DEFAULT_SLEEP_TIME = 60*1000;

	public TCPCoordinator (int inMsgPort, int outMsgPort, long i_expiration, long imhereTimeout) throws IOException {
		allServers = new Hashtable();
		clientOfflineExpiration = i_expiration;

		InMsgAgent iag = new InMsgAgent (inMsgPort, allServers);
		Thread in = new Thread(iag);
		in.setDaemon(true);
		in.start();

		OutMsgAgent oag = new OutMsgAgent (outMsgPort, allServers, imhereTimeout);
		Thread out = new Thread(oag);
		out.setDaemon(true);
		out.start();

		// This thread is not a daemon, so it keeps the JVM alive after the constructor and main
		// return.
		new Thread(this).start();
	}
	
	public void run(){
        while(true){
			long currTime = System.currentTimeMillis();

		    Enumeration e = allServers.elements();
			Enumeration k = allServers.keys();

			while (e.hasMoreElements()) {
				Object key = k.nextElement();
				Vector v = (Vector) e.nextElement();
				if (v.isEmpty()) continue;
				MessageEntry msgEntry = (MessageEntry) v.elementAt(0);
				// Only the oldest queued entry is checked: with a 60000 ms expiration, an entry
				// created 70 s ago removes that server's whole queue.
				if (currTime - msgEntry.creationTime > clientOfflineExpiration){
						allServers.remove(key);
				}
			}

			try {
				Thread.sleep(DEFAULT_SLEEP_TIME);
			}
			catch(Exception intEx){};

        }
	}

}

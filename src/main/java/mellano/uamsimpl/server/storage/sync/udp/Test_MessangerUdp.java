/*
 * Logging variant of CacheSyncUDPMessanger. It echoes every sent and received message, prefixed
 * with the UDP messanger's ID, to standard output and to two buffered log files named after the
 * creation time in milliseconds.
 */
package mellano.uamsimpl.server.storage.sync.udp;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.server.storage.sync.SyncMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Test_MessangerUdp extends CacheSyncUDPMessanger {

	String hostName = "";

	PrintStream sendLog, recLog;

	public Test_MessangerUdp () throws UamsException
	{
		try {
			String t = new Long(System.currentTimeMillis()).toString();
			String sendName = "d:\\syncSendLog_" + t;
			String recName = "d:\\syncReceiveLog_" + t;
			sendLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(sendName))));
			// If either log file cannot be opened, construction fails with UamsOperationException.
			recLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(recName))));
		}
		catch(Exception ioEx1) {throw new UamsOperationException(UamsException.getNestedMessage(ioEx1));}
	}


	public void finalize() {
		// The log streams are buffered, so lines not yet flushed are written out here.
		sendLog.flush();
		sendLog.close();

		recLog.flush();
		recLog.close();

		try { super.finalize(); }
		catch (Throwable t){};
	}

	public void sendMessage(SyncMessage msg){
		// Logging follows the send, so a message is logged only if super.sendMessage returned
		// normally.
		super.sendMessage(msg);
		System.out.println("Messanger: " + udpMessanger.getID() + msg + " 0-sender");
		sendLog.println("Messanger: " + udpMessanger.getID() + msg + " 0-sender");
	}

	public SyncMessage receiveMessage(){

		SyncMessage msg = super.receiveMessage();
		System.out.println("Messanger: " + udpMessanger.getID() + msg + " 1-receiver " + hostName);
		recLog.println("Messanger: " + udpMessanger.getID() + msg + " 1-receiver " + hostName);
		return(msg);
	}
}

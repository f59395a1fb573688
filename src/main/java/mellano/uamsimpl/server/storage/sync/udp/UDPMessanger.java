/*
 * Sends each sync message as one serialized datagram to a single host and port, and receives
 * messages by listening on a multicast group. Outgoing messages are stamped with this messanger's
 * ID so that receiveMessage can skip its own. Both directions try up to retries times and then
 * throw Error.
 */
package mellano.uamsimpl.server.storage.sync.udp;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.server.storage.sync.SyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessanger;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPMessanger {
	long messangerID;
	int retries;

	int sendPort;
	InetAddress sendAddr;
	DatagramSocket sendSocket;

	int receivePort;
	InetAddress group;
	MulticastSocket receiveSocket;


	public UDPMessanger (String sendHost, int i_sendPort, 
			String i_receiveHost, int i_recPort, int i_retries)
		throws UamsException {
		// Current time in milliseconds, stamped on outgoing messages and compared against incoming
		// ones.
		messangerID = System.currentTimeMillis();

		sendPort = i_sendPort;
		retries = i_retries;
		String receiveHost;

		// A null receive host means listening on the send host and send port; the given receive
		// port is then ignored.
		if (i_receiveHost == null){
			receiveHost  = sendHost;
			receivePort = i_sendPort;
		} else {
			receiveHost = i_receiveHost;
			receivePort = i_recPort;
		}

		try {
				sendAddr = InetAddress.getByName (sendHost);
				sendSocket = new DatagramSocket();
		}
		catch(UnknownHostException noHostEx){
			String msg =  UamsException.getNestedMessage("Unknown Host to send : "+sendHost,noHostEx);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		catch(SocketException sockExp){
			String msg =  UamsException.getNestedMessage("Failed on creating send socket : ",sockExp);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}

		try {
			group = InetAddress.getByName (receiveHost);
			receiveSocket = new MulticastSocket (receivePort);
			// joinGroup needs receiveHost to resolve to a multicast address; otherwise it throws
			// IOException, handled below by closing both sockets.
			receiveSocket.joinGroup (group);
		}
		catch(UnknownHostException noGroupHostEx){
			sendSocket.close();
			String msg =  UamsException.getNestedMessage("Unknown Host of the group : "+receiveHost,noGroupHostEx);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		catch(IOException ioEx){
			sendSocket.close();
			if (receiveSocket != null) receiveSocket.close();
			String msg =  UamsException.getNestedMessage("Failed initiate Multicast listening: ",ioEx);
			System.out.println(ioEx);
			throw new UamsOperationException(msg);
		}
	}
	
	public void finalize(){
		try {
			receiveSocket.leaveGroup (group);
			receiveSocket.close();
			sendSocket.close();
		}
		catch(Exception ex) {
			System.out.println("Failed to finalize " + this.getClass().getName());
		}
		try { super.finalize(); }
		catch (Throwable t){
			System.out.println("Failed to finalize " + this.getClass().getName());
		};
	}

	public void sendMessage (SyncMessage msg){
	
		msg.setID(messangerID);
		boolean succeeded = true;
		// Attempts are counted from 1. With retries 3, failures at counts 1 and 2 lead to another
		// try, and at 3 the loop stops, so there are at most three tries. Retries of 0 or 1 give a
		// single try.
		int retriesCount = 1;
		do {
			try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);

					oos.writeObject(msg);
					byte[] buf = baos.toByteArray();
					DatagramPacket packet = new DatagramPacket(buf, buf.length, sendAddr, sendPort);
					sendSocket.send(packet);
					oos.close();
					baos.close();
					succeeded = true;
			} catch (Exception ex){
				System.out.println("Retry #" + retriesCount + ": failed to send packet : " + ex.toString());
				succeeded = false;
			}
		} while((!succeeded) && (retriesCount++ < retries));

		if (!succeeded){
			System.out.println("Finally failed to send message");
			throw new Error("Failed to sent message");
		}
	}


	public SyncMessage receiveMessage() {
		// The buffer caps a readable message at 32 KiB, since DatagramPacket truncates longer
		// datagrams.
		byte[] buf = new byte[32*1024];
		SyncMessage msg = null;
		boolean succeeded = true;
		int retriesCount = 1;
		do {
			try {
				do {
					DatagramPacket packet = new DatagramPacket (buf, buf.length);
					receiveSocket.receive (packet);

					if (packet != null){
						// getData returns the whole buffer, but the object stream stops at the end
						// of the serialized object, so leftover bytes are ignored.
						ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData());
						ObjectInputStream ois = new CheckedObjectInputStream(bais);
						msg = (SyncMessage) ois.readObject();
						ois.close();
						bais.close();
						succeeded = true;
					}
				} while((msg.getID() == messangerID) || (!SyncMessanger.registerMessage(msg)));
			} catch(Exception ex){
				System.out.println("Retry #" + retriesCount + " : failed receive message: " + ex);
				succeeded = false;
			}
		} while(!succeeded && (retriesCount++ < retries));

		if (!succeeded){
			System.out.println("Finally failed to receive message");
			throw new Error("Failed to receive message");
		}
		return(msg);
	}

	public long getID(){
		return(messangerID);
	}
}

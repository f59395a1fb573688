/*
 * Client side of the TCP sync channel. It opens one socket for sending to the coordinator and
 * another for receiving from it, and announces itself on both with a ServerUpSyncMessage. Callers
 * then write with sendMessage and read with receiveMessage. resetConnection rebuilds both sockets
 * and must succeed before either call is used.
 */
package mellano.uamsimpl.server.storage.sync.tcp;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.server.storage.sync.ServerUpSyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessanger;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class TCPMessanger {
	long messangerID;
	String hostName;

	int sendPort;
	Socket receiveSocket = null;
	ObjectOutputStream outMsgStream = null;

	int receivePort;
	Socket sendSocket = null;
	ObjectInputStream inMsgStream = null;

  
	public TCPMessanger (
		String i_hostName,
		int i_sendPort,
		int i_recPort) throws UamsException
	{
		// The current time in milliseconds serves as this messanger's ID, stamped on each outgoing
		// message.
		messangerID = System.currentTimeMillis();

		sendPort = i_sendPort;
		receivePort = i_recPort;
		hostName = new String(i_hostName);

		resetConnection();
	}


	public void resetConnection() throws UamsException {
		// After any failure once a socket is open, the sockets are closed before throwing, so no
		// half-built connection stays open.
		closeSockets();
		try {
			sendSocket = new Socket (hostName, sendPort);
		}
		catch (Exception e){
			throw new UamsOperationException(UamsException.getNestedMessage("Can not connect to " + hostName + ":" + sendPort + " : ",e));
		}

		try {
			receiveSocket = new Socket (hostName, receivePort);
		}
		catch (Exception e){
			closeSockets();
			throw new UamsOperationException(UamsException.getNestedMessage("Can not connect to " + hostName + ":" + receivePort + " : ",e));
		}

		try{
			outMsgStream = new ObjectOutputStream (sendSocket.getOutputStream());
		}
		catch(Exception e){
			closeSockets();
			throw new UamsOperationException(UamsException.getNestedMessage("Can not create output object stream: ",e));
		}

		try {
			notifyCoordinator();
		}
		catch(Exception e){
			String msg = UamsException.getNestedMessage("Failed to notify Coordinator: ",e);
			System.out.println(msg);
			closeSockets();
			throw new UamsOperationException(msg); 
		}

		// Cleared so that receiveMessage builds a fresh object stream over the new receive socket.
		inMsgStream = null;
	}

	private void closeSockets() {
		try { if (sendSocket != null) sendSocket.close(); } catch (IOException e) {}
		try { if (receiveSocket != null) receiveSocket.close(); } catch (IOException e) {}
	}

	public void finalize(){
		try{
			receiveSocket.close();
			if (inMsgStream != null) inMsgStream.close();
			sendSocket.close();
			if (outMsgStream != null) outMsgStream.close();
		}
		catch(Exception ex){
			System.out.println("Failed to finalize " + this.getClass().getName());
		}
		try { super.finalize(); }
		catch (Throwable t){
			System.out.println("Failed to finalize " + this.getClass().getName());
		};
	}

	public void sendMessage (SyncMessage msg) throws IOException {

		// Every outgoing message carries this messanger's ID, overwriting any ID it had.
		msg.setID(messangerID);
		try {
				// Locking on the stream keeps concurrent writers from interleaving serialized
				// objects.
				synchronized(outMsgStream){
						outMsgStream.writeObject(msg);
						outMsgStream.flush();
				}
		}
		catch(Exception ex){
			throw new IOException(UamsException.getNestedMessage("Failed to write Msg Object: ",ex));
		}
	}



	public SyncMessage receiveMessage() throws IOException {

		SyncMessage msg = null;
		// The stream is built lazily because constructing an ObjectInputStream blocks until it
		// reads the stream header. An OutMsgAgent peer writes that header only after reading the
		// sign-on. Double-checked locking on this creates the stream once.
		if (inMsgStream == null){
			synchronized(this){
				if (inMsgStream == null){
					try{
						inMsgStream =  new CheckedObjectInputStream(receiveSocket.getInputStream());
					}
					catch(Exception e){
						throw new IOException(UamsException.getNestedMessage("Failed create input object stream: ",e));
					}
				}
			}
		}
		try {
			// Messages that SyncMessanger.registerMessage rejects are read and discarded; only an
			// accepted one is returned.
			do {
				msg = (SyncMessage) inMsgStream.readObject();
			}	while (!SyncMessanger.registerMessage(msg));
		}
		catch(Exception ex){
			throw new IOException(UamsException.getNestedMessage("Failed to read input msg : ",ex));
		}
		return(msg);
	}
	
	protected void notifyCoordinator() throws IOException{
		ServerUpSyncMessage upMsg = new ServerUpSyncMessage();
		// sendMessage must run first because it sets upMsg's ID. The same object, now carrying the
		// ID, is then written on the receive socket so the coordinator can tie that channel to
		// this messanger.
		sendMessage(upMsg);
		ObjectOutputStream oos =  new ObjectOutputStream (receiveSocket.getOutputStream());
		try {
				oos.writeObject(upMsg);
				oos.flush();
		}	catch(Exception ex){
					ex.printStackTrace();
					throw new IOException(UamsException.getNestedMessage("Failed send sign on input channel : ",ex));
		}
	}
	public long getID(){
		return(messangerID);
	}

}

/*
 * Handles one inbound connection on a per-connection thread. The first object read must be a
 * ServerUp message, whose id names the sending server. A queue for that id is found or created in
 * the shared table. Each later message, apart from keep-alives, is wrapped in a MessageEntry and
 * added to every other server's queue, and waiters on those queues are woken. A read failure
 * closes the socket and ends the handler.
 */
package mellano.uamsimpl.server.storage.sync.tcp;

import mellano.uams.UamsException;
import mellano.uamsimpl.server.storage.sync.IMHereSyncMessage;
import mellano.uamsimpl.server.storage.sync.ServerUpSyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessage;
import mellano.uamsimpl.shared.utils.io.CheckedObjectInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class InMsgAgent extends MsgAgent
{
	InMsgAgent(int port,
			   Hashtable i_h)
		throws IOException
	{
		super(port, i_h);
	}

	protected void handle(Socket s)
	{
		long responderID = -1;
		Long LresponderID = null;
		SyncMessage msg = null;
		Vector msgsToThisServerVec = null;

		ObjectInputStream ois = null;
		try
		{
			ois = new CheckedObjectInputStream(s.getInputStream());
	
			// If the first object is not a ServerUp message, the cast throws, and the handler
			// closes the socket and throws an Error.
			msg = (ServerUpSyncMessage)ois.readObject();
			
		}
		catch(Exception e)
		{
			String msgE = UamsException.getNestedMessage("Failed to get notification on IN-channel: ", e);
			System.out.println(msgE);
			try
			{
				s.close();
			}
			catch(IOException ioe)
			{
			}
			throw new Error(msgE);
		}
		LresponderID = new Long(msg.getID());

		// Synchronized so that two connections with the same id share one queue instead of each
		// creating its own.
		synchronized(h)
		{
			if(h.containsKey(LresponderID))
			{
				msgsToThisServerVec = (Vector)h.get(LresponderID);
			}
			else
			{
				msgsToThisServerVec = new Vector();
				h.put(LresponderID, msgsToThisServerVec);
			}
		}
		
		
		while(true)
		{
			try
			{
				msg = (SyncMessage)ois.readObject();
				
			}
			catch(Exception e)
			{
				System.out.println("Failed to get incoming message : " + e.toString());
				e.printStackTrace();
				try
				{
					s.close();
				}
				catch(IOException ioe)
				{
				}
				break;
			}
			
			if(msg instanceof IMHereSyncMessage)
			{
				continue;
			}
			
			Vector currV;
			Enumeration e;
			boolean thisAlreadyWas = false;
			// The sender's own queue is skipped once. With servers A, B and C connected, a message
			// from A reaches only the queues of B and C.
			for(e = h.elements(); e.hasMoreElements(); )
			{
				currV = (Vector)e.nextElement();
				if(!thisAlreadyWas && (currV == msgsToThisServerVec))
				{
					thisAlreadyWas = true;
					continue;
				}
				// Each queue is locked while it is appended and notified, so its consumer sees the
				// new entry when it wakes.
				synchronized(currV)
				{
					currV.addElement(new MessageEntry(msg));
					currV.notify();
				}
			}
		}
	}
}

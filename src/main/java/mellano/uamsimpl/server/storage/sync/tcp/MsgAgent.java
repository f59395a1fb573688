/*
 * Accept loop over a server socket, with a table shared with subclasses. Each run accepts one
 * connection, starts a new thread running this same method to accept the next one, and then
 * handles its own connection on the current thread. After an accept failure, a new acceptor starts
 * only while the socket is still open.
 */
package mellano.uamsimpl.server.storage.sync.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

abstract class MsgAgent implements Runnable
{
	protected ServerSocket srvs = null;
	protected Hashtable h = null;
	

	MsgAgent(int port,
			 Hashtable i_h)
		throws IOException
	{
		h = i_h;
		srvs = new ServerSocket(port);
	}
	
	public void run()
	{
		Socket ags = null;
		
		try
		{
			ags = srvs.accept();
		}
		catch(Exception e)
		{
			if(!srvs.isClosed())
				new Thread(this).start();
			return;
		}
		
		// The next acceptor starts before handle, so a long-lived connection does not block new
		// ones.
		new Thread(this).start();
		
		handle(ags);
	}
	
	abstract protected void handle(Socket s);
}

/*
 * Serves connections from a ServerSocket shared by the whole pool. Each pass of run waits in
 * updateStatus for the dispatcher's turn, accepts one connection, and notifies the dispatcher so
 * it can release the next handler. It then serves the request unless suspended. onRequest reads
 * one serialized String, prints it, and writes back a String holding the current date.
 */
package mellano.uamsimpl.server.tcplistener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

/**
 * Provides TCP protocol implementation
 */
public class TCPRequestHandler extends RequestHandler
{
	protected ServerSocket m_socket = null;

	public TCPRequestHandler(ServerSocket socket, boolean is_daemon)
	{
		m_socket = socket;
		setDaemon(is_daemon);
	}

	protected final void cleanMembers()
	{
		m_socket = null;
	}

	public final void run()
	{
		ServerSocket socket = null;

		TRACE("Started:" + this.hashCode());

		while (true)
		{
			Socket sock = null;
			try
			{
				if (!updateStatus()) break;

				// Getting the socket instance
				socket = m_socket;
				TRACE("Listening:" + this.hashCode());
				sock = socket.accept();

				TRACE("Serving:" + this.hashCode());

				// Notifyng the dispatcher that the work is taken
				synchronized (this)
				{
					// Lets the dispatcher, which waits on this handler after notifying it, move on
					// while this connection is served.
					this.notify();
				}

				// A connection accepted while suspended skips onRequest and is closed in the
				// finally block.
				if (m_suspended) continue;

				TRACE("Respond:" + this.hashCode());

				try
				{
					onRequest(sock);
				}
				catch (Throwable t)
				{
					TRACE(t.getMessage());
					t.printStackTrace();
				}

				TRACE("Done:" + this.hashCode());
			}
			catch (Exception e)
			{
				// Reached, among other cases, when accept fails because stopServer closed the
				// shared socket; the loop then returns to updateStatus, which ends it once
				// TERMINATE is set.
				TRACE(e.getMessage());
			}
			finally
			{
				if (sock != null)
				{
					try
					{
						sock.close();
					}
					catch (Exception e)
					{
						TRACE(e.getMessage());
					}
				}
			}
		}

		m_status = Server.STOPPED;

		TRACE("Terminated:" + this.hashCode());
	}

	final ServerSocket getSocket()
	{
		return m_socket;
	}

	public void closeSocket() throws IOException
	{
		m_socket.close();
	}

	protected void onRequest(Socket sock) throws Throwable
	{
		InputStream is = sock.getInputStream();
		OutputStream os = sock.getOutputStream();

		try
		{
			// Define a stream for sending the objects from the server
			ObjectOutputStream oos = new ObjectOutputStream(os);

			// Define a stream for receiving the objects
			ObjectInputStream ios = new ObjectInputStream(is)
			{
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Only java.lang.String is resolved; any other class in the stream raises
					// InvalidClassException, which the read below catches, leaving res null.
					if (!String.class.getName().equals(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in request");
					return super.resolveClass(desc);
				}
			};

			// Read the object from client
			String res = null;
			try
			{
				res = (String)ios.readObject();
			}
			catch (Exception ex)
			{

			}

			System.out.println("The client sent: " + res);

			oos.writeObject("Server responce: " + new Date());
		}
		finally
		{
			// Close the resources
			os.close();
			is.close();
		}
	}
}

/*
 * Starts and stops a pool of TCPRequestHandler threads that share one ServerSocket, along with the
 * dispatcher that rotates among them; starting again while a dispatcher exists throws.
 */
package mellano.uamsimpl.server.tcplistener;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * TCPServer - base class based on Server with plug for request handlers
 * 
 */
public class TCPServer extends Server
{

	public TCPServer() throws Exception
	{}

	public TCPServer(int port) throws Exception
	{
		super(port);
	}

	public TCPServer(int port, int pool_size, boolean is_daemon) throws Exception
	{
		super(port, pool_size, is_daemon);
	}

	public synchronized void startServer() throws Exception
	{

		//
		// There is an instance of this server already running
		//
		if (m_handler_dispatcher != null) throw new Exception("Server is running");

		ServerSocket socket = new ServerSocket(m_port);

		TCPRequestHandler[] pool = new TCPRequestHandler[m_pool_size];

		for (int i = 0; i < m_pool_size; i++)
		{
			pool[i] = new TCPRequestHandler(socket, m_is_daemon);
			pool[i].startHandler();
		}

		m_handler_dispatcher = new HandlerDispatcher(pool, m_is_daemon);
		m_handler_dispatcher.startDispatcher();
	}

	public synchronized void stopServer()
	{
		if (m_handler_dispatcher != null)
		{

			RequestHandler[] pool = m_handler_dispatcher.getPool();

			// The dispatcher is stopped first, so it hands out no further turns while the handlers
			// shut down.
			m_handler_dispatcher.stopDispatcher();

			try
			{
				// All handlers hold the same ServerSocket, so closing it once through the first
				// handler unblocks whichever handler is in accept.
				pool[0].closeSocket();
			}
			catch (IOException e)
			{
				TRACE(e.getMessage());
			}

			for (int i = 0; i < m_pool_size; i++)
				pool[i].stopHandler();

			pool = null;
			// Clearing the dispatcher lets startServer run again.
			m_handler_dispatcher = null;
		}
	}
}

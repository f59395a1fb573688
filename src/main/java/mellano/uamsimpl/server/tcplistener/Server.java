/*
 * Holds the settings of a pooled server: the port, the pool size, the daemon flag, and the
 * dispatcher that subclasses create in startServer. The integer constants are the status values
 * shared by the dispatcher and the handlers. Suspend and resume act only when the dispatcher is in
 * the matching state, and they update both the dispatcher and every handler in its pool.
 */
package mellano.uamsimpl.server.tcplistener;

/**
 * Server - base class for all servers, providerd by Server pachage. It can be
 * extended for variety of purposes.
 * 
 */
public abstract class Server
{
	// Server parameters
	static final boolean TRACE_ON = true;

	protected static final int DEFAULT_THREAD_POOL_SIZE = 10;

	protected static final int DEAULT_SERVER_PORT = -1;

	/**
	 * Milliseconds, since it is passed to Thread.join when stopping threads.
	 */
	protected static final int THREAD_TERMINATION_WAIT_TIME = 1000;

	// Handlers's states
	static final int WAITING = 0x00;

	public static final int ERROR = 0x01;

	public static final int STOPPED = 0x02;

	public static final int RUNNING = 0x03;

	public static final int TERMINATE = 0x04;

	public static final int SUSPENDED = 0x05;

	//
	// Handler pool size
	//
	protected int m_pool_size = DEFAULT_THREAD_POOL_SIZE;

	//
	// Handler dispatcher
	//
	HandlerDispatcher m_handler_dispatcher = null;

	//
	// Server port
	//
	protected int m_port = DEAULT_SERVER_PORT;

	//
	// Daemon mode Flag
	//
	protected boolean m_is_daemon = false;

	public Server() throws Exception
	{
		this(DEAULT_SERVER_PORT, DEFAULT_THREAD_POOL_SIZE, false);
	}

	public Server(int port) throws Exception
	{
		this(port, DEFAULT_THREAD_POOL_SIZE, false);
	}

	public Server(int port, int pool_size, boolean is_daemon) throws Exception
	{
		m_is_daemon = is_daemon;

		// 0 to 65535 is the range of TCP port numbers; a value outside it throws before any field
		// except the daemon flag is set.
		if (port < 0 || port > 65535)
			throw new IllegalArgumentException("Port out of range:" + port);

		this.m_port = port;

		if (pool_size < 1)
			throw new IllegalArgumentException("Pool size out of range:" + pool_size);

		this.m_pool_size = pool_size;
	}

	public abstract void startServer() throws Exception;

	public abstract void stopServer();

	public synchronized void suspendServer()
	{
		if (m_handler_dispatcher.getStatus() == Server.RUNNING)
		{
			// The dispatcher is suspended before the handlers so it stops handing out turns; a
			// handler flagged as suspended closes an accepted connection without serving it.
			m_handler_dispatcher.suspendDispatcher();
			RequestHandler[] pool = m_handler_dispatcher.getPool();

			for (int i = 0; i < pool.length; i++)
				pool[i].suspendHandler();
			HandlerDispatcher.yield();
		}

		TRACE("Suspend..............................................................");
	}

	public synchronized void resumeServer()
	{
		if (m_handler_dispatcher.getStatus() == Server.SUSPENDED)
		{
			RequestHandler[] pool = m_handler_dispatcher.getPool();

			// Handlers are cleared before the dispatcher is woken, so the first handler it
			// releases serves normally.
			for (int i = 0; i < pool.length; i++)
				pool[i].resumeHandler();

			m_handler_dispatcher.resumeDispatcher();
			HandlerDispatcher.yield();
		}

		TRACE("Resume...............................................................");
	}

	protected final void TRACE(String str)
	{
		if (Server.TRACE_ON) System.err.println(str);
	}
}

/*
 * Hands out turns to the pooled RequestHandler threads, one handler at a time. The run loop walks
 * the pool in a circle. When it finds a handler whose status is WAITING, it notifies that handler
 * and then waits on the same monitor until the handler signals that accept has returned. Suspend
 * and resume change m_status and wake the loop. stopDispatcher sets TERMINATE, which setStatus
 * never overwrites afterwards.
 */
package mellano.uamsimpl.server.tcplistener;

/**
 * This class provides base functionality for dispatching request to the free
 * handler.
 * */

public class HandlerDispatcher extends Thread
{
	protected RequestHandler[] m_pool = null;

	protected int m_status = Server.STOPPED;

	public HandlerDispatcher(RequestHandler[] pool, boolean is_daemon)
	{
		m_pool = pool;
		setDaemon(is_daemon);
	}

	public void startDispatcher()
	{
		start();
		yield();
	}

	/*
	 * Tries to finish gracefuly
	 */
	public void stopDispatcher()
	{
		try
		{
			synchronized (this)
			{
				m_status = Server.TERMINATE;
				// Wakes the run loop if it is parked in the SUSPENDED wait, so it can see
				// TERMINATE and leave.
				notify();
			}
			join(Server.THREAD_TERMINATION_WAIT_TIME);
		}
		catch (InterruptedException e)
		{}

		/* kill the thread */
		if (this.isAlive()) stop();
	}

	public synchronized void suspendDispatcher()
	{
		setStatus(Server.SUSPENDED);
	}

	public synchronized void resumeDispatcher()
	{
		setStatus(Server.RUNNING);
		notify();
	}

	public void run()
	{
		int index = 0;
		setStatus(Server.RUNNING);

		TRACE("Request dispatcher thread is started.");

		while (true)
		{
			try
			{
				// Wraps around after the last handler; for example, with a pool of 10, index 10
				// goes back to 0.
				if (index >= m_pool.length) index = 0;

				if (getStatus() == Server.TERMINATE) break;

				if (getStatus() == Server.SUSPENDED)
				{
					synchronized (this)
					{
						TRACE("Dispatcher:Waiting.");
						while (getStatus() == Server.SUSPENDED) wait();
						TRACE("Dispatcher:Continue.");
					}
				}

				if (m_pool[index].getStatus() == Server.WAITING)
				{
					synchronized (m_pool[index])
					{
						TRACE("Dispatcher: notify new listener");
						m_pool[index].notify();

						TRACE("Dispatcher: wait for listener notification");
						m_pool[index].wait();

						TRACE("Lookup new listener");
					}
				}

			}
			catch (InterruptedException e)
			{

			}
			index++;
		}
		TRACE("Request dispatcher thread is terminated.");
		setStatus(Server.STOPPED);
	}

	protected final RequestHandler[] getPool()
	{
		return m_pool;
	}

	public final int getStatus()
	{
		return m_status;
	}

	protected final synchronized void setStatus(int status)
	{
		if (m_status != Server.TERMINATE) m_status = status;
	}

	protected final void TRACE(String str)
	{
		if (Server.TRACE_ON) System.err.println(str);
	}
}

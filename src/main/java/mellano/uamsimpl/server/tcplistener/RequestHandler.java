/*
 * Base thread for a pooled handler that waits for its turn from the dispatcher, serves, and
 * repeats until told to terminate. updateStatus is the handshake point with the dispatcher.
 * stopHandler sets TERMINATE, wakes the thread, waits briefly and then clears members.
 */
package mellano.uamsimpl.server.tcplistener;

import java.io.IOException;

/**
 * Base class for all request handlers. It can be extended to serve specific
 * protocol.
 */
public abstract class RequestHandler extends Thread
{
	protected int m_status = Server.STOPPED;

	protected boolean m_suspended = false;

	public RequestHandler()
	{}

	public void startHandler()
	{
		start();
		yield();
	}

	/** Tries to finish listener gracefuly */
	public void stopHandler()
	{
		try
		{
			synchronized (this)
			{
				m_status = Server.TERMINATE;
				notify();
			}
			join(Server.THREAD_TERMINATION_WAIT_TIME);
		}
		catch (InterruptedException e)
		{}

		/* kill the thread */
		if (this.isAlive())
		{
			stop();
			TRACE("Thread " + this.hashCode() + " is stopped");
		}

		cleanMembers();
	}

	protected abstract void cleanMembers();

	abstract void closeSocket() throws IOException;

	public final void suspendHandler()
	{
		m_suspended = true;
	}

	public final void resumeHandler()
	{
		m_suspended = false;
	}

	public abstract void run();

	final int getStatus()
	{
		return m_status;
	}

	final synchronized void setStatus(int status)
	{
		// Once TERMINATE is set, only STOPPED can replace it, so a late WAITING or RUNNING cannot
		// undo a stop request.
		if (m_status != Server.TERMINATE || status == Server.STOPPED)
			m_status = status;
	}

	protected final void TRACE(String str)
	{
		if (Server.TRACE_ON) System.err.println(str);
	}

	protected final boolean updateStatus() throws InterruptedException
	{
		synchronized (this)
		{
			if (m_status == Server.TERMINATE) return false;

			setStatus(Server.WAITING);
			wait(); // waiting for dispatcher
			// Checked again after waking, because the notify may come from stopHandler rather than
			// from the dispatcher.
			if (m_status == Server.TERMINATE) return false;
			setStatus(Server.RUNNING);
			return true;
		}
	}
}

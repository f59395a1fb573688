package mellano.uamsimpl.shared.utils;

/**
 * This class represents Resources which
 * stored in connection pool.
 */
public class ConnectionRes
{

	private Object m_connectionResource;

	private long m_lastChecked;

	private long m_created;

	private long m_lastUsed;

	private long m_validityInterval;

	private boolean m_locked;

	private long m_startUse;

	/**
	 * Default validityInterval value.
	 * Set to 600 sec. (10 minutes)
	 */
	protected static final long DEFAULT_VALIDITY_INTERVAL = 600000;

	/**
	 * A validity of zero or below falls back to the default, e.g. 0 gives 600000 ms.
	 */
	public ConnectionRes(Object resource, long validity)
	{
		m_connectionResource = resource;
		m_created = System.currentTimeMillis();
		m_lastChecked = m_created;
		m_lastUsed = m_created;
		if (validity > 0)
		{
			m_validityInterval = validity;
		}
		else
		{
			m_validityInterval = DEFAULT_VALIDITY_INTERVAL;
		}
		m_locked = false;
		m_startUse = 0;
	}

	public synchronized Object getResource()
	{
		return m_connectionResource;
	}

	public synchronized long getLastChecked()
	{
		return m_lastChecked;
	}

	public synchronized long getCreated()
	{
		return m_created;
	}

	public synchronized long getLastUsed()
	{
		return m_lastUsed;
	}

	/**
	 * Set current time as last checked time.
	 */
	public synchronized void setlastChecked()
	{
		m_lastChecked = System.currentTimeMillis();
	}

	/**
	 * Set current time as last used time.
	 * Also set last check time to the same value.
	 */
	public synchronized void setLastUsed()
	{
		m_lastUsed = System.currentTimeMillis();
		// Using a resource counts as checking it, so it stays valid for a full interval
		// afterwards.
		m_lastChecked = m_lastUsed;
	}

	/**
	 * Check resource validity time.
	 * Return true if current time is still valid.
	 */
	public synchronized boolean validateTime()
	{
		// check time
		long cTime = System.currentTimeMillis();
		// Measured from the last check, not from creation, so each setlastChecked or setLastUsed
		// call restarts the window.
		return (cTime - m_lastChecked) < m_validityInterval;
	}

	public synchronized void setLocked()
	{
		m_locked = true;
		// m_startUse is 0 whenever the resource is unlocked.
		m_startUse = System.currentTimeMillis();
	}

	public synchronized void setUnlocked()
	{
		m_locked = false;
		m_startUse = 0;
	}

	public synchronized boolean isLocked()
	{
		return m_locked;
	}
}

/*
 * Pools Jolt sessions. init reads the address, user, password and an optional idle timeout in
 * seconds from the properties, and createResource opens a session with those values as APPADDRESS
 * and IDLETIMEOUT. validateResource treats a session as valid only while isAlive reports true, and
 * expireResource ends the session, ignoring failures. The TRACE calls throughout do nothing,
 * because TRACE has an empty body.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsException;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;

import java.rmi.RemoteException;
import java.util.Properties;

public class JoltConnectionPool extends ResourcePool
{
	/**
	 * Configuration parameters.
	 */
	public static final String URL = "joltUrl";

	public static final String USER = "joltUser";

	public static final String PASSWORD = "joltPwd";

	public static final String IDLE = "idleTimeout";

	private String joltUrl;

	private String joltUser;

	private String joltPwd;

	private int idle = 0;// seconds

	public void init(Properties env)
	{
		TRACE("init", "");

		// Get base url
		joltUrl = env.getProperty(URL);
		if (joltUrl == null)
		{
			TRACE("init", "Failed to get property " + URL);
		}
		// Get user
		joltUser = env.getProperty(USER);
		if (joltUser == null)
		{
			TRACE("init", "Failed to get property " + USER);
		}
		// Get password
		joltPwd = env.getProperty(PASSWORD);
		if (joltPwd == null)
		{
			TRACE("init", "Failed to get property " + PASSWORD);
		}

		// Get idle if any
		String temp = env.getProperty(IDLE);
		if (temp != null)
		{
			// A non-numeric value throws NumberFormatException from init; without the property,
			// the timeout stays 0.
			idle = Integer.parseInt(temp);
		}

		super.init(env);
	}

	/**
	 * Checks that the Jolt session is still alive.
	 */
	public boolean validateResource(Object resource)
	{
		TRACE("validateResource", "");

		boolean valid = false;
		try
		{
			JoltSession joltS = (JoltSession) resource;
			// A failed cast or an exception from isAlive leaves valid false instead of
			// propagating.
			valid = joltS.isAlive();
		} catch (Exception ex)
		{
			TRACE("validatResorce", "The resource invalidated.");
		}
		return valid;
	}

	/**
	 * Creates a new Jolt session.
	 */
	public Object createResource() throws RemoteException
	{
		JoltSession joltS = null;
		TRACE("createResource", " JOLT resource " + joltUser + "/****@" +
		    joltUrl);
		try
		{
			JoltSessionAttributes jsa = new JoltSessionAttributes();
			jsa.setString("APPADDRESS", joltUrl);
			jsa.setInt("IDLETIMEOUT", idle);
			joltS = new JoltSession(jsa, joltUser, null, joltPwd, null);
			TRACE("createResource", " created " + joltS.toString());
		} catch (Exception ex)
		{
			String text = "Failed to create a Jolt session.";
			TRACE("createResource", text);
			String msg = UamsException.getNestedMessage(text, ex);
			DebugLog.log("N/A", msg);
			// Only the message text is carried over; the original exception is not attached as the
			// cause of the RemoteException.
			throw new RemoteException(msg);
		}

		return joltS;
	}

	/**
	 * Ends the Jolt session.
	 */
	public void expireResource(Object resource)
	{
		try
		{
			JoltSession joltS = (JoltSession) resource;
			joltS.endSession();
		} catch (Exception ex)
		{
			TRACE("expireResource", "Failed to close a Jolt session. Ignoring...");
		}
	}

	/** TRACE function for debugging purposes. */
	protected void TRACE(String method, Object u)
	{}

	/**
	 * Test a Jolt connection pool.
	 */
	public static void main(String[] args) throws RemoteException
	{
		JoltConnectionPool pool = new JoltConnectionPool();
		Properties props = new Properties();
		// Only the address is set, so the test session is opened with a null user and password.
		props.put("joltUrl", args[0]);
		pool.init(props);

		Object res = pool.createResource();
		JoltSession sess = (JoltSession) res;
		if (sess.isAlive())
		{
			System.out.println("Alive");
		} else
		{
			System.out.println("Dead");
		}

		System.out.println("Res created");
		// Waiting on the current thread's own monitor with a timeout acts as a pause of up to two
		// seconds before the session is ended.
		synchronized (Thread.currentThread())
		{
			try
			{
				Thread.currentThread().wait(2000);
			} catch (InterruptedException e)
			{}
		}
		System.out.println("Stop waiting.");

		pool.expireResource(res);

		System.out.println("OK");
	}
}

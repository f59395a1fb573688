/*
 * Opens a Jolt session on its own thread with the given address, user and password, then
 * interrupts the owner thread, so an owner that is waiting or sleeping wakes as soon as the
 * attempt ends. The owner reads the outcome through getJoltSession: the session, the last failure
 * as a RemoteException, or null if neither is set yet.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsException;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;

import java.rmi.RemoteException;

class CreateJoltSessionThread extends Thread
{
	private String joltUser;

	private String joltPwd;

	private String joltUrl = null;

	private JoltSession joltSess = null;

	private Thread owner = null;

	private RemoteException exception = null;

	public CreateJoltSessionThread(String url, String user, String pwd,
	    Thread owner)
	{
		this.owner = owner;
		this.joltUrl = url;
		this.joltUser = user;
		this.joltPwd = pwd;

	}

	/**
	 * Tries to open a Jolt session, retrying a few times on failure, and then
	 * interrupts the owner thread.
	 */
	public void run()
	{
		int count = 0;
		while (joltSess == null)
		{
			try
			{
				JoltSessionAttributes jsa = new JoltSessionAttributes();
				jsa.setString("APPADDRESS", joltUrl);
				jsa.setInt("IDLETIMEOUT", 0);
				joltSess = new JoltSession(jsa, joltUser, null, joltPwd, null);
				break;
			}
			catch (Exception ex)
			{
				String text = "Failed to create a Jolt session: ";
				String msg = UamsException.getNestedMessage(ex);
				DebugLog.log("JoltConnectionPool", msg);
				exception = new RemoteException(text + msg);
				// The counter is checked after each failure, so at most five attempts are made:
				// the fifth failure sees count 4, which exceeds 3.
				if (count++ > 3) break;
			}
		}
		owner.interrupt();
	}

	protected JoltSession getJoltSession() throws RemoteException
	{
		if (joltSess == null && exception != null)
		{
			throw exception;
		}
		return joltSess;
	}

}

/*
 * Jolt connection pool whose create, validate and expire work each runs on its own helper thread,
 * so the calling thread can bound how long it waits. init reads the URL, user, password and idle
 * timeout from properties before passing them to the base pool. createResource and
 * validateResource then wait at most m_actionTime milliseconds, reading the helper's result early
 * only when the caller's sleep is interrupted.
 */
package mellano.uamsimpl.shared.utils;

import bea.jolt.JoltSession;

import java.rmi.RemoteException;
import java.util.Properties;

/**
 * ThreadJoltConnectionPool
 * 
 */
public class ThreadJoltConnectionPool extends JoltConnectionPool {
	// property names
	public static final String URL = "joltUrl";
	public static final String USER = "joltUser";
	public static final String PASSWORD = "joltPwd";
	public static final String IDLE = "idleTimeout";

    private String joltUrl;
	private String joltUser;
	private String joltPwd;
	private int idle = 0;

	/**
	 * Initialize the pool
	 */
	public void init(Properties env) {
		// A missing URL, user or password is left null and its trace call does nothing, since
		// TRACE is empty here. A non-numeric idle value throws NumberFormatException before
		// super.init runs.
		TRACE("init", "");
		joltUrl = env.getProperty(URL);
		if(joltUrl == null) {
			TRACE("init", "Failed to get property " + URL);
		}
		joltUser = env.getProperty(USER);
		if(joltUser == null) {
			TRACE("init", "Failed to get property " + USER);
		}
		joltPwd = env.getProperty(PASSWORD);
		if(joltPwd == null) {
			TRACE("init", "Failed to get property " + PASSWORD);
		}
		String temp = env.getProperty(IDLE);
		if(temp != null) {
			idle = Integer.parseInt(temp);
		}

		super.init(env);
	}

	/**
	 * Validate resource
	 */
	public boolean validateResource(Object resource) {
		ValidateJoltSessionThread thread = new ValidateJoltSessionThread(Thread
				.currentThread(), resource);
		thread.start();

		long start = System.currentTimeMillis();
		do {
			try {
				// Sleeps only the time left in the budget, so interrupts never extend the total
				// wait: with m_actionTime 5000 and an interrupt at 1200 while still invalid, the
				// next sleep is 3800.
				long time = System.currentTimeMillis() - start;
				time = m_actionTime - time;

				if(time >= 0) {
					Thread.currentThread().sleep(time);
				}

			} catch(java.lang.InterruptedException e) {
				// Once the budget runs out, whatever isValid reports at that point is returned.
				if(thread.isValid()) {
					break;
				}
			} catch(Throwable t) {
				t.printStackTrace();
			}
		} while((System.currentTimeMillis() - start) < m_actionTime);

		return thread.isValid();
	}

	/**
	 * Create new resource
	 * 
	 * @throws RemoteException
	 */
	public Object createResource() throws RemoteException {
        Object resource = null;
        CreateJoltSessionThread thread = new CreateJoltSessionThread(
    			joltUrl, joltUser, joltPwd, Thread.currentThread());
		thread.start();

		long start = System.currentTimeMillis();
        do {
			try {
				long time = System.currentTimeMillis() - start;
				time = m_actionTime - time;

				if(time >= 0) {
					Thread.currentThread().sleep(time);
				}

			} catch(java.lang.InterruptedException e) {
				// Woken up early: check whether the session is ready
				resource = thread.getJoltSession();
                if(resource != null ) {
                    break;
                }
			} catch(Throwable t) {
				t.printStackTrace();
			}
		} while((System.currentTimeMillis() - start) < m_actionTime);
        // No session within the budget, for example none by 5000 ms, becomes a RemoteException
        // naming the limit.
        if(null == resource) {
			throw new java.rmi.RemoteException(
					"Failed to create new Jolt session"
							+ ": creation time over " + m_actionTime
							+ " milliseconds");
		}
        return resource;
    }

	/**
	 * Expire resource
	 */
	public void expireResource(Object resource) {
		// Expiry is started and not awaited; the method returns as soon as the helper thread is
		// running.
		ExpireJoltSessionThread thread = new ExpireJoltSessionThread(Thread
				.currentThread(), resource);
		thread.start();
	}

	/**
	 * Tracer: do nothing at the moment
	 * 
	 * @param method
	 * @param u
	 */
	protected void TRACE(String method, Object u) {
	}

	// Test
	public static void main(String[] args) throws java.rmi.RemoteException {
		// Manual test: only the URL is set from args[0], so user and password stay null; the
		// session is expired after a two-second wait.
		JoltConnectionPool pool = new ThreadJoltConnectionPool();
		Properties props = new Properties();
		props.put("joltUrl", args[0]);
		pool.init(props);
		Object res = pool.createResource();
		JoltSession sess = (JoltSession) res;
		if(sess.isAlive()) {
			System.out.println("Alive");
		} else {
			System.out.println("Dead");
		}
		System.out.println("Res created");
		synchronized(Thread.currentThread()) {
			try {
				Thread.currentThread().wait(2000);
			} catch(java.lang.InterruptedException e) {
			}
		}
		System.out.println("Stop waiting.");
		pool.expireResource(res);
		System.out.println("OK");
	}
}

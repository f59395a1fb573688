/*
 * Keeps one process-wide Jolt pool, built lazily by getInstance from the jolt.connection.url, user
 * and password settings. These are read through UamsSystem.getProperty, with the DEFAULT_ values
 * as the second argument. No idle timeout is passed, so the pool's sessions use a timeout of 0.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsSystem;

import java.util.Properties;

public class JoltConnectionPoolFactory extends JoltConnectionPool

{   
	public static final String PN_JOLT_URL = "jolt.connection.url";

	public static final String PN_JOLT_USER = "jolt.connection.user";

	public static final String PN_JOLT_PASSWORD = "jolt.connection.password";

	public static String DEFAULT_URL = "//localhost:2222";

	public static String DEFAULT_USER = "";

	public static String DEFAULT_PWD = "";

        protected static volatile JoltConnectionPoolFactory jPool = null;
        

	/**
	 * Returns the shared pool, creating and initializing it on first use.
	 */
	public static JoltConnectionPoolFactory getInstance()
	{
		if (jPool == null)
		{
			synchronized (JoltConnectionPoolFactory.class)
			{
				if (jPool == null)
				{
					JoltConnectionPoolFactory pool = new JoltConnectionPoolFactory();
					Properties prop = new Properties();
					prop
					    .put(
					        JoltConnectionPool.USER, UamsSystem.getProperty(
					            PN_JOLT_USER, DEFAULT_USER));
					prop.put(
					    JoltConnectionPool.URL, UamsSystem.getProperty(
					        PN_JOLT_URL, DEFAULT_URL));
					prop.put(
					    JoltConnectionPool.PASSWORD, UamsSystem.getProperty(
					        PN_JOLT_PASSWORD, DEFAULT_PWD));
					pool.init(prop);
					// The pool is assigned to the volatile field only after init, so a thread that
					// sees it non-null on the unsynchronized check gets a fully set-up pool.
					jPool = pool;
				}
			}
		}
		return jPool;
	}
        
        
}

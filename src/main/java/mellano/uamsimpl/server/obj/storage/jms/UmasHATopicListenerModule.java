/*
 * Subscribes to a JMS topic in the background and turns each message into a call on an HA trigger
 * service, optionally followed by clearing a session cache. init reads and checks the naming and
 * JMS settings, looks up both services, and starts a ListenerStarter thread. That thread waits,
 * then retries building the connection, session and subscriber, and registers a JMSListener whose
 * onMessage does the dispatch. The JMS objects are written by the starter thread and closed by
 * terminate, which also interrupts the thread if it is still alive.
 */
package mellano.uamsimpl.server.obj.storage.jms;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.ha.UamsHATrigger;
import mellano.uamsimpl.shared.service.cache.UamsCacheInvalidatorService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

/**
 *   uamsimpl/server/obj/storage/jms/UmasHATopicListenerModule.java
 *
 *   UmasHATopicListenerModule is a JMS subscriber for bounce activity.
 *   It subscribes to configured topic and listens for changes in cluster & pool and
 *   notifies its associated bounce service accordingly.
 */


public class UmasHATopicListenerModule extends UamsAbstractModule
{
	/**
	 * The session, connection, subscriber and listener fields are set only by ListenerStarter.run
	 * as a connection attempt gets that far, and stay null until then; terminate checks each for
	 * null before closing it.
	 */
	private TopicSession			  m_session;								// JMS session
	private TopicConnection			  m_connection;							// JMS connection
	private TopicSubscriber			  m_subscriber;							// JMS subscriber
	private JMSListener				  m_listener;							// Internal JMS listener

	/**
	 * Target of every bounce call made by JMSListener; init throws if the lookup gives null, so it
	 * is non-null once the listener is registered.
	 */
	private UamsHATrigger				  m_bounceService 	 = null; 			// Bounce service
	private UamsCacheInvalidatorService asmSessionCache		 = null;			// ASM Session Cache Service
	private String					  m_initialFactory   = null;  			// Naming initial factory
	private String					  m_providerUrl		 = null;			// Naming provider URL property
	private String					  m_connFactoryJNDI  = null; 			// Naming JNDI for factory
	private String					  m_topicJNDI		 = null; 			// Naming JNDI for subscribed topic
	/**
	 * Read in ListenerStarter twice: as the initial delay in seconds before the first attempt, and
	 * as the total retry budget in seconds.
	 */
	private int						  m_connTimeOut; 						// Connection time out, sec

	private ListenerStarter			  m_listenerStarter  = null;  			// Listener starter thread
	/**
	 * When true, each message whose bounce call returns normally also clears asmSessionCache.
	 */
	private boolean					  cleanSessionIndicator = false;        // ASM session cache cleaner indicator

// Naming & JMS parameters constants

	public static final String PN_INITIAL_CONTEXT_FACTORY   = "initial.context.factory";
	public static final String PN_PROVIDER_URL			    = "provider.url";
	public static final String PN_USER					    = "user";
	public static final String PN_PASSWORD				    = "password";
	public static final String PN_FACTORY_JNDI_NAME			= "factory.jndi.name";
	public static final String PN_TOPIC_JNDI_NAME 			= "topic.jndi.name";
	public static final String PN_BOUNCE_SERVICE 			= "bounce.service";
	public static final String PN_CONN_TIME_OUT 			= "jms.conn.time.out";
	public static final int    PN_DEFAULT_CONN_TIME_OUT     = 300;  // in sec
	public static final String PN_JMS_CLEAN_SESSION_CACHE   = "jms.clean.session.cache";
	public static final boolean PN_DEFAULT_JMS_CLEAN_SESSION_CACHE = false;

// Constants identifying JMS message properties

	public static final String CLUSTER_NAME	   =  "CLUSTER_NAME";
	public static final String POOL_NAME		   =  "POOL_NAME";
	public static final String SENDING_HOST	   =  "SENDING_HOST";
	public static final String SENDING_USER	   =  "SENDING_USER";

// Constants used for ASM Session Cache    
    
	public static final String ASM_SESSION_CACHE = "sess.stor";

	/**
	 * Each required setting is checked in turn, and a missing one throws
	 * UamsConfigurationException; the starter thread is created at the credentials step but
	 * started only on the last line, so a failed cache lookup leaves it unstarted.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties config) throws UamsOperationException
	{
		super.init(ctx, config);

		// Get bounce service reference

		String bounceServiceName = null;

		bounceServiceName = config.getString(PN_BOUNCE_SERVICE, null);

		// The configured name is passed to the lookup as is, and a null result is reported with
		// that name as its argument.
		m_bounceService = (UamsHATrigger) ctx.lookup(bounceServiceName);

		if (m_bounceService == null) 
		{
			throw new UamsConfigurationException(1400004, new String [] { bounceServiceName });
		}

		// Get user name used to establish connection to the JMS subject

		String user = config.getString(PN_USER, null);

		if (user == null) 
		{
			throw new UamsConfigurationException("JMS username connection property " + PN_USER + " is not configured.");
		}

		// Get password used to establish connection to the JMS subject

		String password = config.getSensitiveString(PN_PASSWORD, null);

		if (password == null) 
		{
			throw new UamsConfigurationException("JMS password connection property " + PN_PASSWORD + " is not configured.");
		}

		// Initialize parameters for access the naming and to get topic to subscribe

		m_initialFactory = config.getString(PN_INITIAL_CONTEXT_FACTORY, null);

		if (m_initialFactory == null) 
		{
			throw new UamsConfigurationException("JMS initial factory property " + PN_INITIAL_CONTEXT_FACTORY + " is not configured." );
		}

		m_providerUrl = config.getString(PN_PROVIDER_URL, null);

		if (m_providerUrl == null) 
		{
			throw new UamsConfigurationException("JMS initial factory property " + PN_PROVIDER_URL + " is not configured." );
		}

		m_connFactoryJNDI = config.getString(PN_FACTORY_JNDI_NAME, null);

		if (m_connFactoryJNDI == null) 
		{
			throw new UamsConfigurationException("JMS connection factory JND Name " + PN_FACTORY_JNDI_NAME + " is not configured." );
		}

		m_topicJNDI	= config.getString(PN_TOPIC_JNDI_NAME, null);

		if (m_topicJNDI == null) 
		{
			throw new UamsConfigurationException("JMS topic JND Name " + PN_TOPIC_JNDI_NAME + " is not configured." );
		}

		m_connTimeOut = config.getInt(PN_CONN_TIME_OUT, PN_DEFAULT_CONN_TIME_OUT);

		m_listenerStarter = new ListenerStarter(user, password);

		// Initialize support for the ASM Session Cache clean invalidation.

        asmSessionCache = (UamsCacheInvalidatorService) ctx.lookup(ASM_SESSION_CACHE);

        if (asmSessionCache == null)
        {
          	throw new UamsConfigurationException("ASM Session Cache module " + ASM_SESSION_CACHE + " is not configured.");
        }

		cleanSessionIndicator = config.getBoolean(PN_JMS_CLEAN_SESSION_CACHE, PN_DEFAULT_JMS_CLEAN_SESSION_CACHE);

		// Starting the thread last means it runs only after every field it reads has been assigned
		// above.
		m_listenerStarter.start();
	}

	/**
	 * The starter thread is interrupted only while it is alive; an interrupt during its initial
	 * wait or a retry sleep makes run return without connecting. The JMS objects are then closed
	 * in order: subscriber, session, then connection.
	 */
	public void terminate() throws UamsOperationException
	{
		try
		{
			super.terminate();

			if (m_listenerStarter != null && m_listenerStarter.isAlive())
			{
				m_listenerStarter.interrupt();
				m_listenerStarter = null;
			}

			if (m_subscriber != null)
			{
				try { m_subscriber.close(); } catch (JMSException e) {}
			}
			if (m_session != null)
			{
				try { m_session.close(); } catch (JMSException e) {}
			}
			if (m_connection != null)
			{
				// Failures to close the subscriber or session, or to stop the connection, are
				// ignored one by one so the rest still get closed; a failure of the final close
				// lands in the outer catch and is ignored too.
				try { m_connection.stop(); } catch (JMSException e) {}
				m_connection.close();
			}

			m_listener = null;
		}
		catch (JMSException e){}
	}

/*** 
 *	Implements MessageListener for the topic subscriber.
*/
	private class JMSListener implements MessageListener
	{
		/***
		 *	 Implements onMessage operation of the MessageListener. Invoke bounce operation of the
		 *	 bounce service referenced by the module.
		 *	 @param message JMS message to be processed
		 */
		public void onMessage(Message message)
		{
			// The outer catch swallows anything thrown while logging, so no throwable leaves
			// onMessage.
			try
			{
				try
				{
					String clusterName	= message.getStringProperty(CLUSTER_NAME);
					String poolName		= message.getStringProperty(POOL_NAME);
					String clientHost	= message.getStringProperty(SENDING_HOST);
				 	String sendingUser	= message.getStringProperty(SENDING_USER);

					// Dispatch depends on which names are present. With neither, the two-argument
					// bounce is called; with a cluster only, the cluster is added; with both,
					// cluster and pool are added. A message with a pool name but no cluster name
					// matches no branch and makes no bounce call.
					if (clusterName == null && poolName == null) 
					{
						m_bounceService.bounce(sendingUser, clientHost);
					}
					else if (clusterName != null && poolName == null)
					{
						m_bounceService.bounce(sendingUser, clientHost, clusterName); 
					}
					
					if (clusterName != null && poolName != null)
					{
						m_bounceService.bounce(sendingUser, clientHost, clusterName, poolName); 
					}
					
					// Clearing follows the bounce, so when a bounce throws, the cache is not
					// cleared for that message; clear is always given null.
					if (cleanSessionIndicator)
					{
						asmSessionCache.clear(null);	
					}
				}
				catch (UamsOperationException e)
				{ 
					// Service errors are logged unchanged, while JMS property read errors and any
					// other throwable are wrapped in UamsOperationException, each with its own
					// code, before logging.
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ADMINISTRATION, e); 
				}
				catch (JMSException e)
				{ 
					UamsOperationException ex = new UamsOperationException(1000013, e);
	
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ADMINISTRATION, ex); 
				}
				catch (Throwable t)
				{ 
					UamsOperationException ex = new UamsOperationException(1000014, t);

					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ADMINISTRATION, ex); 
				}
			}
			catch (Throwable t)
			{ 

			}
		}
	}

/***
 *   Create a thread to setup & listen the topic. 
 */

	private class ListenerStarter extends Thread
	{
		private String username = null;
		private String password = null;

		ListenerStarter(String username, String password)
		{
			this.username = username;
			this.password = password;
		}

		/**
		 * Runs once. It waits m_connTimeOut seconds, then loops building the naming context,
		 * connection, session and subscriber until one attempt completes or the budget runs out.
		 * The listener is attached before connection.start, so delivery begins only once it is in
		 * place.
		 */
		public void run()
		{
			boolean connected 	= false;
			int 	counter 	= 0;
			int 	counterStep = 10; // in sec
			
			try
			{
				// An interrupt here, from terminate, logs and ends the thread before any
				// connection is tried.
				Thread.sleep(m_connTimeOut * 1000);
			}
			catch (InterruptedException e) 
			{
				DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_ADMINISTRATION, e);
				return;
			}

			Properties env = new Properties();

			env.put(javax.naming.Context.SECURITY_PRINCIPAL, username );
			env.put(javax.naming.Context.SECURITY_CREDENTIALS, password );
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, m_initialFactory);
			env.put(javax.naming.Context.PROVIDER_URL, m_providerUrl);

			// Each failed attempt sleeps counterStep seconds and adds them to counter. With the
			// default of 300, the first attempt comes after 300 seconds and attempts run at
			// counter 0, 10, ... 290, so at most 30 are made before counter reaches 300 and the
			// loop ends.
			while(!connected && counter < m_connTimeOut)
			{
				try
				{
					InitialContext ctx = new InitialContext(env);
					TopicConnectionFactory	conFactory	= (TopicConnectionFactory) 	ctx.lookup (m_connFactoryJNDI);
					m_connection 						= conFactory.createTopicConnection(username, password);
					m_session   						= m_connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
					Topic topic 						= (Topic)ctx.lookup (m_topicJNDI);
					m_subscriber 						= m_session.createSubscriber(topic);
					m_listener 							= new JMSListener();

					m_subscriber.setMessageListener(m_listener);
					m_connection.start();

					connected = true;
				}
				catch (Exception e)
				{
					DebugLog.log(UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_ADMINISTRATION, e);

					// A partly built attempt is torn down by closing the connection and clearing
					// the fields, so the next attempt and terminate start from nulls; if the
					// failure came before the connection existed, there is nothing to clear.
					if (m_connection != null)
					{
						try { m_connection.close(); } catch (JMSException ce) {}
						m_subscriber = null;
						m_session = null;
						m_connection = null;
					}
					
					try
					{
						// An interrupted sleep means the module is terminating, so the thread
						// stops.
						Thread.sleep(counterStep * 1000);
						
						counter += counterStep;
					} 
					catch (InterruptedException ee)
					{ 
						return;
					}
				}
			}
			
			// Giving up is reported both through DebugLog and on standard output, and no further
			// attempt is made.
			if (!connected)
			{
				UamsOperationException ex = new UamsOperationException(1000012);
					
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ADMINISTRATION, ex); 
				
				System.out.println("Uams Error:" + ex.getMessage());
			}
		}
	}
}

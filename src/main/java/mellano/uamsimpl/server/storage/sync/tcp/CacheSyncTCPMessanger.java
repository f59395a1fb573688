/*
 * Sync messenger built on a TCPMessanger, whose addresses, ports, retry count, delays and
 * keep-alive interval come from properties. The constructor retries creating the TCPMessanger and
 * then starts a pool of daemon sender threads. sendMessage only adds to a shared queue. Each
 * sender thread takes messages from the queue and sends them with retries and connection resets,
 * and sends a keep-alive when the queue stays empty for the interval. receiveMessage reads through
 * the same TCPMessanger, skips keep-alives, and retries with resets. When all attempts fail, both
 * the send and the receive paths end with an Error.
 */
package mellano.uamsimpl.server.storage.sync.tcp;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.storage.sync.IMHereSyncMessage;
import mellano.uamsimpl.server.storage.sync.ServerDownSyncMessage;
import mellano.uamsimpl.server.storage.sync.ServerUpSyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessanger;

import java.util.Vector;

public class CacheSyncTCPMessanger extends SyncMessanger implements Runnable
{
	public static String UAMS_CACH_COORDINATOR_PORT =
		"cache.syncronization.messanger.send.port";
	public static int DEFAULT_UAMS_CACH_COORDINATOR_PORT = 8888;
	public static String UAMS_CACH_COORDINATOR_ADDR = 
	  "cache.syncronization.messanger.send.url";
	public static String DEFAULT_UAMS_CACH_COORDINATOR_ADDR = "localhost";

	public static String UAMS_CACH_COORDINATOR_MULTICAST_PORT =
		"cache.syncronization.messanger.receive.port";
	public static int DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_PORT = 7778;
	
	public static String UAMS_CACH_COORDINATOR_MULTICAST_ADDR = 
	  "cache.syncronization.messanger.receive.url";
	public static String DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_ADDR = "localhost";
	
	public static String UAMS_CACH_SYNC_RETRIES =
		"cache.syncronization.messanger.retries";
	public static int DEFAULT_UAMS_CACH_SYNC_RETRIES = 3;

	public static String UAMS_CACH_SYNC_RETRANSMITS_POOL =
		"cache.syncronization.messanger.retransmit.pool";
	public static int DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_POOL = 1;

	public static String UAMS_CACH_SYNC_RETRANSMITS_DELAY =
		"cache.syncronization.messanger.retransmit.delay";
	public static int DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_DELAY = 1;
	
	public static String UAMS_COORD_IMHERE_MSG_INTERVAL =
		"cache.syncronization.imhere.timeout";
	public static int DEFAULT_UAMS_COORD_IMHERE_MSG_INTERVAL = 60;
	
	int retries;
	long delay;
	long imHereTimeout;
	
	TCPMessanger tcpMessanger;
	Vector toBeSent = null;

	
	public CacheSyncTCPMessanger()
		throws UamsException
	{
		int sendPort = UamsSystem.getPropertyInt(UAMS_CACH_COORDINATOR_PORT,
												 DEFAULT_UAMS_CACH_COORDINATOR_PORT);
		String sendAddr = UamsSystem.getProperty(UAMS_CACH_COORDINATOR_ADDR,
														   DEFAULT_UAMS_CACH_COORDINATOR_ADDR);
												   
		int receivePort = UamsSystem.getPropertyInt(UAMS_CACH_COORDINATOR_MULTICAST_PORT,
											   DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_PORT);
		String receiveAddr = UamsSystem.getProperty(UAMS_CACH_COORDINATOR_MULTICAST_ADDR,
												   DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_ADDR);
		
		retries = UamsSystem.getPropertyInt(UAMS_CACH_SYNC_RETRIES,
											DEFAULT_UAMS_CACH_SYNC_RETRIES);
		// Used directly as the Thread.sleep argument, so the value is in milliseconds; the default
		// is 1 ms.
		delay = UamsSystem.getPropertyInt(UAMS_CACH_SYNC_RETRANSMITS_DELAY,
										  DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_DELAY);
		int poolSize = UamsSystem.getPropertyInt(UAMS_CACH_SYNC_RETRANSMITS_POOL,
										  DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_POOL);

		// The property is in seconds; the default of 60 gives 60000 ms.
		imHereTimeout = 1000 * UamsSystem.getPropertyInt(UAMS_COORD_IMHERE_MSG_INTERVAL,
								  DEFAULT_UAMS_COORD_IMHERE_MSG_INTERVAL);
		
		int i = 0;
		// With retries at zero or below, no attempt is made, tcpMessanger stays null and the check
		// below throws.
		for(; i < retries; i++)
		{
			try
			{
				tcpMessanger = new TCPMessanger(sendAddr, sendPort, receivePort);
			}
			catch(Exception Ex)
			{
				System.out.println(i+1 + " attempt: Failed to initiate TCPMessanger" + Ex.toString());
				Ex.printStackTrace();
				// Cleared so that, if the last attempt fails, the null check below sees the
				// failure.
				tcpMessanger = null;
				try
				{
					Thread.sleep(delay);
				}
				catch(InterruptedException ie)
				{
				}
				continue;
			}
			break;
		}
		if(tcpMessanger == null)
		{
			throw new UamsOperationException("Finally failed to start TCPMessanger");
		}
		
		toBeSent = new Vector();
		
		Thread th;
		// Starts poolSize sender threads, one by default, all draining the same queue.
		while(poolSize != 0)
		{
			th = new Thread(this);
			th.setDaemon(true);
			th.start();
			
			--poolSize;
		}
	}
	
	/**
	 * Only queues the ServerDown message; a sender thread still has to pick it up and transmit it.
	 */
	public void finalize()
	{
		try
		{
			sendMessage(new ServerDownSyncMessage());
		}
		catch(Exception ex)
		{
			System.out.println("Failed to send SerVerDown message");
		}
		try
		{
			super.finalize();
		}
		catch(Throwable t)
		{
			System.out.println("Failed to finalize " + getClass().getName());
		}
	}

	public void sendMessage(SyncMessage msg)
	{
		synchronized(toBeSent)
		{
			toBeSent.addElement(msg);
			// Wakes one sender thread waiting on the queue.
			toBeSent.notify();
		}
		
		return;
	}

	public void run()
	{
		SyncMessage msg = null;
			
		int j;
		do
		{
			boolean msgAvailable = false;
			
			synchronized(toBeSent)
			{
				int waitings = toBeSent.size();
				if(waitings == 0)
				{
					try
					{
						// A wake-up from notify, like a timeout, leaves msgAvailable false. This
						// pass then sends a keep-alive, and the queued message is taken on the
						// next pass.
						toBeSent.wait(imHereTimeout);
					}
					catch(Exception e)
					{
						msgAvailable = true;
					}
				}
				else
				{	
					msgAvailable = true;
				}

				if(msgAvailable)
				{
					msg = (SyncMessage)toBeSent.elementAt(0);
					toBeSent.removeElementAt(0);
				}
				else
				{
					msg = new IMHereSyncMessage();
				}
			}
			
			// Tries each message up to retries times. With 3 retries, failures at j = 0, 1 and 2
			// leave j at 3, which ends the outer loop. Any success breaks out with j below
			// retries, so the thread goes on to the next message.
			for(j = 0; j < retries; j++)
			{
				try
				{
					tcpMessanger.sendMessage(msg);
				}
				catch(Exception e)
				{
					System.out.println(j+1 + " attempt: Failed to send message: " + e.toString());
					e.printStackTrace();
					try
					{
						Thread.sleep(delay);
					}
					catch(InterruptedException ie)
					{
					}
					try
					{
						// Reset failures are ignored; the next attempt shows whether the
						// connection works again.
						tcpMessanger.resetConnection();
					}
					catch(Exception resetEx)
					{
					}
					continue;
				}
				break;
			}			
		}
		while(j != retries);
		
		System.out.println("Finally failed to send message");
		
		// Only this sender thread dies; the queue and any other sender threads carry on.
		throw new Error("\n===========================================\n" +
						"Running interrupted: due to consistent error \n" +
						"===========================================");
	}

	public SyncMessage receiveMessage()
	{
		int i = 0;
		SyncMessage msg = null;
		for(; i < retries; i++)
		{
			try
			{
				do
				{
					// Keep-alives are read and dropped, so callers see only real messages.
					msg = tcpMessanger.receiveMessage();
				}
				while(msg instanceof IMHereSyncMessage);
			}
			catch(Exception e)
			{
				msg = null;
				System.out.println(i+1 + " attempt: Failed to receive message: " + e.toString());
				e.printStackTrace();
				try
				{
					Thread.sleep(delay);
				}
				catch(InterruptedException ie)
				{
				}
				try
				{
					tcpMessanger.resetConnection();
				}
				catch(Exception resetEx)
				{
				}
				continue;
			}
			break;
		}
		// msg is still null when every attempt failed, or when the last read returned null.
		if(msg == null)
		{
			System.out.println("Finally failed to receive message");
			throw new Error("Finally failed to receive message");
		}
		
		return msg;
	}

		
	/**
	 * Manual test that starts a thread printing every received message and then queues one
	 * ServerUp message.
	 */
	public static void main(String[] args)
		throws Exception
	{
		int sleepTime = 1000 * Integer.parseInt(args[0]);
		
		CacheSyncTCPMessanger msger = new CacheSyncTCPMessanger();
		new Thread(msger.getRunner()).start();
		
		SyncMessage msg = new ServerUpSyncMessage();
		msger.sendMessage(msg);
		System.out.println("main sent msg : " + msg);
	}

	private Runnable getRunner()
	{
		return new Runnable()
		{
			public void run()
			{
				while(true)
				{
					SyncMessage msg = receiveMessage();
					System.out.println("main: " + " : GOT MSG #" + msg);
				}
			}
		};
	}

}

/*
 * SyncMessanger that carries cache-sync messages over UDP through a UDPMessanger configured from
 * UamsSystem properties. With a retransmit count of 1, sendMessage sends at once on the caller's
 * thread. With a higher count, messages go into the shared toBeSent queue, and a pool of threads
 * running run() sends each message that many times, pausing between copies. receiveMessage reads
 * straight from the UDPMessanger.
 */
package mellano.uamsimpl.server.storage.sync.udp;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.storage.sync.SyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessanger;

import java.util.Vector;

public class CacheSyncUDPMessanger extends SyncMessanger implements Runnable{

	public static String UAMS_CACH_COORDINATOR_PORT = "cache.syncronization.messanger.send.port";
	public static int DEFAULT_UAMS_CACH_COORDINATOR_PORT = 7777;
	public static String UAMS_CACH_COORDINATOR_ADDR = "cache.syncronization.messanger.send.url";
	public static String DEFAULT_UAMS_CACH_COORDINATOR_ADDR = "localhost";

	public static String UAMS_CACH_COORDINATOR_MULTICAST_PORT = "cache.syncronization.messanger.receive.port";
	public static int DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_PORT = 7778;
	public static String UAMS_CACH_COORDINATOR_MULTICAST_ADDR = "cache.syncronization.messanger.receive.url";
	public static String DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_ADDR = "localhost";

	public static String UAMS_CACH_SYNC_RETRIES = "cache.syncronization.messanger.retries";
	public static int DEFAULT_UAMS_CACH_SYNC_RETRIES = 3;
	
	public static String UAMS_CACH_SYNC_RETRANSMITS_NUMBER = "cache.syncronization.messanger.retransmit.times";
	public static int DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_NUMBER = 1;

	public static String UAMS_CACH_SYNC_RETRANSMITS_DELAY = "cache.syncronization.messanger.retransmit.delay";
	public static int DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_DELAY = 1;

	public static String UAMS_CACH_SYNC_RETRANSMITS_POOL = "cache.syncronization.messanger.retransmit.pool";
	public static int DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_POOL = 1;

	/**
	 * Queue backlog above which sender threads halve their pause between copies.
	 */
	private static int MAX_QUEUE_LEN = 10;
	
	int retransmission;
	long delay;
	UDPMessanger udpMessanger;

	Vector toBeSent = null;

	public CacheSyncUDPMessanger () throws UamsException
	{
		// Configure the messages transmission.
		int sendPort = UamsSystem.getPropertyInt (UAMS_CACH_COORDINATOR_PORT, DEFAULT_UAMS_CACH_COORDINATOR_PORT);
		String sendAddr = UamsSystem.getProperty (UAMS_CACH_COORDINATOR_ADDR, DEFAULT_UAMS_CACH_COORDINATOR_ADDR);
		int receivePort = UamsSystem.getPropertyInt (UAMS_CACH_COORDINATOR_MULTICAST_PORT, DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_PORT);
		String receiveAddr = UamsSystem.getProperty (UAMS_CACH_COORDINATOR_MULTICAST_ADDR, DEFAULT_UAMS_CACH_COORDINATOR_MULTICAST_ADDR);
		int retries = UamsSystem.getPropertyInt (UAMS_CACH_SYNC_RETRIES, DEFAULT_UAMS_CACH_SYNC_RETRIES);
		
		retransmission = UamsSystem.getPropertyInt (UAMS_CACH_SYNC_RETRANSMITS_NUMBER, DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_NUMBER);
		// Used as milliseconds in Thread.sleep between retransmitted copies, and as the ceiling
		// for the adaptive pause.
		delay = UamsSystem.getPropertyInt (UAMS_CACH_SYNC_RETRANSMITS_DELAY, DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_DELAY);

		int poolSize = UamsSystem.getPropertyInt (UAMS_CACH_SYNC_RETRANSMITS_POOL, DEFAULT_UAMS_CACH_SYNC_RETRANSMITS_POOL);
	
		try {
			udpMessanger = new  UDPMessanger (sendAddr, sendPort, receiveAddr, receivePort, retries);
		}
		catch(Exception Ex){
			String msg = UamsException.getNestedMessage("Failed initiate UDPMessanger ",Ex);
			System.out.println(msg);
			throw new UamsOperationException(msg);
		}
		
		// The queue and sender threads exist only when each message is sent more than once;
		// poolSize threads are started, all sharing toBeSent.
		if (retransmission > 1){
			toBeSent = new Vector();
			for (int i=poolSize; i != 0; i--) new Thread(this).start();
		}
	}


	public void sendMessage(SyncMessage msg){
		if(retransmission == 1) {
			udpMessanger.sendMessage(msg);
		} else {
			synchronized(toBeSent){
				// notify wakes one waiting sender thread, which is enough since one message was
				// added.
				toBeSent.addElement(msg); toBeSent.notify(); 
			}
		}
	}

	public void run(){
		
		long curr_delay = delay;
		SyncMessage msg = null;
			
		while (true){
			int waitings;
			synchronized(toBeSent){
				 // Waits in a loop so a thread woken without a message goes back to waiting;
				 // waitings records the queue size before this message is taken off.
				 while ((waitings = toBeSent.size()) == 0){
					try{toBeSent.wait();}catch (Exception e){};
				}
				msg = (SyncMessage) toBeSent.elementAt(0);
				toBeSent.removeElementAt(0);
			}
			
			// Adapts the pause to the backlog: with delay 1000 and 12 messages waiting, curr_delay
			// halves to 500; with 3 waiting, it doubles back up, capped at 1000.
			curr_delay = (waitings > MAX_QUEUE_LEN) ? curr_delay /= 2 : Math.min(curr_delay*2, delay);
			
			// Each message is sent retransmission times, with a sleep of curr_delay after every
			// copy, including the last.
			for (int i=0; i< retransmission; i++){
				udpMessanger.sendMessage(msg);
				try { Thread.sleep(curr_delay);}
				catch(InterruptedException in){};
			}
		}
	}

	public SyncMessage receiveMessage(){
		return(udpMessanger.receiveMessage());
	}
}

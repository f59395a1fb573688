/*
 * Runs an endless background pass that closes sessions whose expiration lies at least the
 * post-expiration timeout in the past. main builds the cleaner, whose constructor reads the
 * session control service, the timeout and the sleep interval once, then starts a thread on
 * getRunnable. Each pass builds an expiration filter from the clock, asks the service for at most
 * 5000 matching sessions, closes each one by name and then sleeps.
 */
package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsSystem;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.server.sessionctrl.ConstantsAccessor;
import mellano.uamsimpl.shared.utils.Clock;

import java.util.Date;

public class StorageCleaner {
	
	public static final String SESSION_STORAGE_CLEANER_SLEEP_PN = "session.cleaner.sleep";
	protected static final int DEFAULT_SESSION_STORAGE_CLEANER_SLEEP = 60;	// in seconds
	public static final String CLEANER_IS_DAEMON_PN = "session.cleaner.isdaemon";
	protected static boolean DEFAULT_CLEANER_IS_DAEMON = false;
	protected long expirationTimeout;
	protected long sleepTime = -1;
	protected UamsSessionCtrlService service = null;
	/**
	 * Caps the number of sessions closed per pass; any sessions left over still match and are
	 * closed on a later pass.
	 */
	protected static final int max = 5000;
	
	public static void main( String args[] ) throws Exception
	{
		StorageCleaner cleaner = new StorageCleaner();
		Thread cleanerThread = new Thread(cleaner.getRunnable());
		
		boolean isDaemon = UamsSystem.getPropertyBoolean( CLEANER_IS_DAEMON_PN, DEFAULT_CLEANER_IS_DAEMON ); 
		// The default is false, so the thread keeps the JVM running after main returns.
		if ( isDaemon ) cleanerThread.setDaemon( true );
			 
		cleanerThread.start();
	}
	
	public StorageCleaner() throws Exception
	{
		service = UamsSessionCtrl.getSessionCtrlService();
		expirationTimeout = ConstantsAccessor.getPostExpirationTimeout();
		// Converts seconds to milliseconds in int arithmetic, e.g. 60 gives 60000; values above
		// 2147483 overflow before the result is widened to long.
		sleepTime = 1000 * UamsSystem.getPropertyInt( SESSION_STORAGE_CLEANER_SLEEP_PN, DEFAULT_SESSION_STORAGE_CLEANER_SLEEP );
	}
	
	public Runnable getRunnable()
	{
		final long local_expirationTimeout = expirationTimeout;
		final long local_sleepTime = sleepTime;
		final UamsSessionCtrlService local_service = service;
		
		return new Runnable(){
			public void run()
			{
				while ( true )
				{
					final long currTime = Clock.getTimeMillis();
					// Matches sessions that expired at least expirationTimeout ago. For example,
					// now 1000000 and timeout 300000 give "(expiration <= 700000)".
					final String filter = "(expiration <= " + ( currTime - local_expirationTimeout ) + ")";
					
					System.out.println("Session storage cleaner: cleaning for: " + new Date(currTime - local_expirationTimeout ));
					
					// An exception from the query or from any single close ends the rest of this
					// pass; the loop then sleeps and tries again.
					try
					{
						UamsEnumeration sessions = service.getSessions(null, filter,max);
						while (sessions.hasMore()){
							UamsSession sess  = (UamsSession)sessions.next();
							local_service.closeSession(null, sess.getName());
						}
					}
					catch ( Exception e )
					{
						// keeps going on, no matter what happens
						System.out.println("#--#--#--#--#--#--#--#--#--#--#--#--#");
						System.out.println("StorageCleaner: " + e);
						e.printStackTrace();
						System.out.println(" Trying to keep.. ");
						System.out.println("#--#--#--#--#--#--#--#--#--#--#--#--#");
					}
					
					// Interrupts are swallowed, so interrupting the thread does not stop the loop.
					try { Thread.sleep( local_sleepTime ); }
					catch ( Exception e ) {}
				}					
			}
		};	
	}

}

/*
 * Test variant of the sync manager that logs the key and role of each message it sends or
 * receives, both to a log file and to standard output. The file sits under the directory named by
 * a property. In the receiving thread, run first builds a fresh messenger, which replaces the one
 * made by the parent constructor. Log writes are synchronized on the stream, so sender and
 * receiver lines do not interleave.
 */
package mellano.uamsimpl.server.storage.sync;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Test_StorageSyncManager extends StorageSyncManager
{
	public static final String LOG_FILE_NAME = "synchronization.log";
	public static final String WWW_ROOT = "webserwer.document.root";

	public static final String SENDER_ROLE = "sender";
	public static final String RECEIVER_ROLE = "receiver";


	PrintStream log;

	public Test_StorageSyncManager(SyncStorage synchedStor, String groupName)
	{
		super(synchedStor, groupName);

		try
		{			
			String logPath =
				UamsSystem.getProperty(WWW_ROOT, null);
			if (logPath == null)
			{
				// An Error is not an Exception, so this one escapes the catch below unwrapped.
				throw new Error("Test_StorageSyncManager: " +
								WWW_ROOT + " should be defined");
			}

			// A root of "/var/www" gives "/var/www/synchronization.log".
			String logFileName = new StringBuilder().append(logPath).append("/").append(LOG_FILE_NAME).toString();

			log = new PrintStream(new BufferedOutputStream(
				new FileOutputStream(new File(logFileName))));
		} catch (Exception anyEx) {
			String msg = UamsException.getNestedMessage("Failed to init Test_StorageSyncManager: ", anyEx);
			System.err.println(msg);
			throw new Error(msg);
		}
	}
	
	public void run()
	{
		// This runs on the receiver thread, so the messenger used for receiving is a different
		// instance from the one used for sending.
		initRunner();
		
		SyncMessage msg = null;
		
		while(true)
		{
			msg = msgAgent.receiveMessage();
			msg.doOn(stor);
			synchronized(log)
			{
				// Each line is the key followed by the role, for example "123/1700 receiver".
				log.println(new StringBuilder().append(msg.getKey().toString()).append(" ").append(RECEIVER_ROLE).toString());
				log.flush();
			}
			System.out.println(new StringBuilder().append(msg.getKey().toString()).append(" ").append(RECEIVER_ROLE).toString());
		}
	}

	/**
	 * Unlike the parent, this sends without checking for a recorded failure in the inner thread.
	 */
	public void reportDelete(Object obj)
	{
		SyncMessage msg = new DelSyncMessage(obj);
		msgAgent.sendMessage(msg);
		synchronized(log)
		{
			log.println(new StringBuilder().append(msg.getKey().toString()).append(" ").append(SENDER_ROLE).toString());
			log.flush();
		}
		System.out.println(new StringBuilder().append(msg.getKey().toString()).append(" ").append(SENDER_ROLE).toString());
	}
}

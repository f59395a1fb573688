/*
 * Keeps a storage in step with its peers through a messenger, which is loaded by class name.
 * Changes and deletions reported locally go out as delete messages. A daemon thread receives
 * messages and applies each one to the storage. The thread runs in a group that records any
 * uncaught failure and its time. Once a failure is recorded, reportDelete refuses to send and
 * throws. reportNew sends nothing, and reportChange is handled as a delete, so peers drop their
 * copy.
 */
package mellano.uamsimpl.server.storage.sync;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;

import java.util.Date;

public class StorageSyncManager implements Runnable
{
	class InnerRunnersGroup extends ThreadGroup
	{
		public InnerRunnersGroup(String name)
		{
			super(name);

			return;
		}
		
		public InnerRunnersGroup(ThreadGroup parent, String name)
		{
			super(parent, name);

			return;
		}

		/**
		 * Runs on the failing receiver thread; it stores the cause and time that reportDelete
		 * later reports to callers.
		 */
		public void uncaughtException(Thread t, Throwable e)
		{
			failureTime = System.currentTimeMillis();
			System.out.println("Failure in thread " + t + " : " + e);
			e.printStackTrace();
			innerThrown = e;
			destroy();
		}
	}


	protected SyncStorage stor = null;
	protected SyncMessanger msgAgent = null;
	String messangerName = null;
	/**
	 * Volatile because the failing receiver thread writes these fields and the threads calling
	 * reportDelete read them.
	 */
	volatile Throwable innerThrown = null;
	volatile long failureTime = -1;
	
	static final String INNER_GROUP_NAME = "Sync.Inner.Group";
	
	public StorageSyncManager(SyncStorage i_synchedStor, String i_messangerName)
	{
		stor = i_synchedStor;
		messangerName = i_messangerName;
		// the messanger exists before the first report is sent through it
		initRunner();
		
		ThreadGroup InnerRunnersGroup1 = new InnerRunnersGroup(INNER_GROUP_NAME);
		// The receiver runs in the failure-recording group, so an exception escaping run reaches
		// uncaughtException.
		Thread th = new Thread(InnerRunnersGroup1, this);

		th.setDaemon(true);
		th.start();
	}
	
	protected void initRunner()
	{
		try {
			msgAgent = (SyncMessanger)Class.forName(messangerName).newInstance();
			
			return;
		} catch (ClassNotFoundException cnfe) {
			String msg = UamsException.getNestedMessage("Failed to intialialize messanger class " + messangerName + " : not found.", cnfe);
			System.err.println(msg);
			// Every kind of load failure becomes an Error, which ends the constructor and any run
			// that calls this.
			throw new Error(msg);
		} catch (InstantiationException ie) {
			String msg = UamsException.getNestedMessage("Failed to intialialize messanger class " + messangerName + " : instantiation.", ie);
			System.err.println(msg);
			throw new Error(msg);
		} catch (IllegalAccessException iae) {
			String msg = UamsException.getNestedMessage("Failed to intialialize messanger class " + messangerName + " : illegal access.", iae);
			System.err.println(msg);
			throw new Error(msg);
		} catch (Exception genEx) {
			String msg = UamsException.getNestedMessage("Failed to intialialize messanger class " + messangerName, genEx);
			System.err.println(msg);
			throw new Error(msg);
		}
	}
	
	public void run()
	{
		SyncMessage msg = null;
		
		while(true)
		{
			msg = msgAgent.receiveMessage();
			// Any exception thrown here ends the loop and is recorded by the group handler.
			msg.doOn(stor);
		}		
	}
	
	public void reportNew(Object obj)
		throws UamsException
	{
	}

	public void reportChange(Object obj)
		throws UamsException
	{
		// A change is sent as a deletion, so peers discard their copy rather than receive the new
		// state.
		reportDelete(obj);
	}

	public void reportDelete(Object obj)
		throws UamsException
	{
		if(innerThrown != null)
		{
			String text = UamsException.getNestedMessage(getClass().getName() + ": failed in inner thread at " + new Date(failureTime).toString(),
														 innerThrown);
			System.out.println(text);
			throw new UamsOperationException(text);
		}

		SyncMessage msg = new DelSyncMessage(obj);
		msgAgent.sendMessage(msg);
	}
}

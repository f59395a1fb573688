package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.ResourcePool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extended module of BaseRdbmsSessionStorageModule.
 * This module provides same SessionStorageService as provided by base module
 * but with extended functionality of update sessions staleness time.
 * This time not updates in common session flow at the particular
 * session verification, but in asynchronously way.
 * That allows to save resources, while a changed time is important
 * only for sessions garbage collector.
 *
 */

public class AsyncBaseRdbmsSessionStorageModule extends BaseRdbmsSessionStorageModule
{

	/** config. prop. maximum timeout (seconds) between each sync with session storage*/
	public static final String PN_REFRESH_TIME = "queue.max.timeout";
	/** default queue.max.timeout */
	protected static int DEFAULT_REFRESH_TIME = 15;
	/** current refresh time */
	protected int refreshTime;
	/** config. prop. maximum count of resources should be stored before sync with DB */
	public static final String PN_RESET_TABLE_SIZE = "queue.max.size";
	/** default synchronized resources count */
	protected int DEFAULT_RESET_TABLE_SIZE = 30;
	/** current synchronized resources count */
	protected int resetTableSize;

	/** statement to perform the idle time reset */
	protected String updateIdleTimeStm = null;
	/** set of session resources should be flush to the DB*/
	protected Set toResetSet = null;
	/** list of session resources should be flush to the DB*/
	protected List toResetList = null;


	public UamsModuleDescriptor introduce()
	{
		return null;
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException
	{
		super.init(ctx, props);

		// Configured in seconds and stored in ms, so the default 15 becomes 15000.
		refreshTime = (1000) * props.getInt(PN_REFRESH_TIME, DEFAULT_REFRESH_TIME);
		// When the queue reaches exactly this size, the writer is woken early. The default is 30.
		resetTableSize = props.getInt(PN_RESET_TABLE_SIZE, DEFAULT_RESET_TABLE_SIZE);

		// A row is updated only while its idle timestamp is newer than the cutoff bound to the
		// third parameter.
		updateIdleTimeStm = new StringBuilder().append("update ").append(TABLE_NAME).append(" set ").
				append(IDLE_COLUMN_NAME).append(" = ?").append(" where ").
				append(SID_COLUMN_NAME).append(" = ?").append(" and ").
				append(IDLE_COLUMN_NAME).append(" > ?").toString();

		toResetList = (List) new ArrayList();
		// The set gives quick duplicate checks and the list keeps queue order. Both are changed
		// only under the list's lock.
		toResetSet = (Set) new HashSet();
	}

	public void activate() throws UamsOperationException
	{
		super.activate();
		((AsyncSinglePoolSessionStorage) service).startRun();
	}

	protected UamsService createService()
	{
		return new AsyncSinglePoolSessionStorage();
	}

	protected class AsyncSinglePoolSessionStorage
			extends BaseRdbmsSessionStorageModule.SinglePoolSessionStorage
	{
		protected AsyncSinglePoolSessionStorage()
		{
			super();
		}

		public void resetIdleTime(Object reserved, String sessionID)
				throws UamsException
		{
			// An id already queued is skipped, so each session is written at most once per flush.
			//don't use defensive copy
			synchronized(toResetList){
				if(toResetSet.contains(sessionID))
					return;
				toResetList.add(sessionID);
				toResetSet.add(sessionID);
				// Uses == rather than >=, so only the add that reaches the size sends the wake-up.
				if(toResetList.size() == resetTableSize)
					toResetList.notify();
			}
		}

		protected void startRun()
		{
			// Daemon thread, so it never holds up JVM shutdown.
			Thread th = new Thread(createRunner());
			th.setDaemon(true);
			th.start();
		}

		protected Runnable createRunner()
		{
			return new AsyncUpdateRunner();
		}

		protected class AsyncUpdateRunner implements Runnable
		{
			public void run()
			{
				while (isActive())
				{
					//sync here just to avoid additional exception handlers
					while(isActive() && toResetList.isEmpty())
					synchronized (toResetList)
					{
						try{
							// Wakes on notify when the queue fills, or after refreshTime ms. It
							// keeps waiting while the queue is empty.
							toResetList.wait(refreshTime);
						}catch(InterruptedException itex){}
					}

					if (!isActive())
						break;

					Connection con = null;
					PreparedStatement prstm = null;
					boolean autoComm = false;
					try
					{
						con = (Connection) pool.getIndividualResource();
						autoComm = con.getAutoCommit();
						// Each batch row commits on its own. The previous auto-commit mode is
						// restored before the connection goes back to the pool.
						con.setAutoCommit(true);
						prstm = con.prepareStatement(updateIdleTimeStm);
					}
					catch(Exception ex)
					{
						DebugLog.log("Session storage reset idle", ex);
						if (con != null)
							pool.releaseResource(con, ex instanceof SQLException && ResourcePool.checkErrorCode((SQLException) ex));
						continue;
					}
					// Only entries queued up to this point are written this round; later ones wait
					// for the next.
					int len = toResetList.size();
					long curr = System.currentTimeMillis();
					// Sessions idle for idleTimeout minus 1 s or longer are not refreshed. With
					// idleTimeout 1800000, only sessions idle under 1799 s get the new time.
					long delta = curr - idleTimeout + 1000;

					boolean deleteResource = false;
					try
					{
						for(int i = 0; isActive() && i < len; i++)
						{
							String name = null;
							synchronized (toResetList)
							{
								// Entries are taken one at a time under the lock, so callers can
								// keep queueing during the batch.
								name = (String)toResetList.remove(0);
								toResetSet.remove(name);
							}

							prstm.setLong(1, curr);
							prstm.setString(2, name);
							prstm.setLong(3, delta);
							prstm.addBatch();
						}

						prstm.executeBatch();

					}
					catch(SQLException e)
					{
						// Certain SQL error codes make the pool discard the connection instead of
						// reusing it. Ids taken for a failed batch are not queued again.
						if (ResourcePool.checkErrorCode(e))
						{
							deleteResource = true;
						}
						DebugLog.log("Session storage reset idle", e);
					}
					finally
					{
						if (prstm != null){try{prstm.close();}catch(Exception ex){}}
						if (con != null)
						{
							try{con.setAutoCommit(autoComm);}catch(Exception edx){}
							pool.releaseResource(con, deleteResource);
						}
					}

					if (!isActive())
						break;

				}
			}
		}
	}
}

package mellano.uamsimpl.server.sessionctrl.storage;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This module provides same functionality as BaseSessionCacheModule
 * but with extended functionality of update sessions staleness time.
 * This time not updates in common session flow at the particular
 * session verification, but in asynchronously way.
 * Assume that session storages have same types of session storage service
 * (AsyncCacheModule or BaseSessionCacheModule) or are able to work with
 * asynchronous type of time stamp updating.
 * 
 */


public class AsyncCacheModule extends BaseSessionCacheModule
{
	/** config. prop. seconds between each sync with session storage*/
	public static final String PN_REFRESH_TIME = "idle.refresh.time";
	/** default idle.refresh.time */
	protected static int DEFAULT_REFRESH_TIME = 5;
	/** current refresh time */
	protected int refreshTime;

	protected Object m_secret = null;

	protected UamsService createService()
	{
		return new AsyncSessionCacheService();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException
	{
		super.init(ctx, props);

		// Seconds converted to ms, so the default 5 gives 5000 ms between passes.
		refreshTime = (1000) * props.getInt(PN_REFRESH_TIME, DEFAULT_REFRESH_TIME);
	}

	public void activate() throws UamsOperationException
	{
		super.activate();
		((AsyncSessionCacheService) m_service).startRun();
	}

	protected class AsyncSessionCacheService extends BaseSessionCacheModule.BaseSessionCacheService
	{

		/** set of session ids should be flush to the storage*/
		Set toReset = null;

		protected AsyncSessionCacheService()
		{
			super();
			// Synchronized because resetIdleTime callers and the runner thread share this set.
			toReset = Collections.synchronizedSet(new HashSet());
		}

		public void resetIdleTime(Object reserved, String sessionID)
				throws UamsException
		{
			// Duplicate ids collapse into one pending reset.
			if(toReset.contains(sessionID))
				return;
			toReset.add(sessionID);
		}

		protected void startRun()
		{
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
				while (m_active)
				{
					// Works on a snapshot so callers can add ids during the pass. New ids wait for
					// the next pass.
					Object[] arrList = toReset.toArray().clone();
					int arrLen = arrList.length;
					for(int i = 0; m_active && i < arrLen; i++)
					{
						String sessionID = (String)arrList[i];
						try
						{
							session_storage.resetIdleTime(m_secret, sessionID);
							// Removed after a successful reset or a not-found session, so other
							// failed ids stay queued and are retried on the next pass.
							toReset.remove(sessionID);
						}
						catch(UamsNotFoundException nfe)
						{
							toReset.remove(sessionID);
						}
						catch(Exception ex)
						{
							System.out.println(":::: Session reset idle failed : " + ex.getMessage());
							ex.printStackTrace();
						}
					}

					try{
						// A fixed pause after each pass; nothing wakes the runner early.
						Thread.sleep(refreshTime);
					}catch(InterruptedException iex){}
				}
				//for additional cleanup correctness
				toReset.clear();
			}
		}
	}
}

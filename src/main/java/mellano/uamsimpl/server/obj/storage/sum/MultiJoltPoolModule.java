/*
 * Presents several configured ResourcePools as one Jolt connection pool service. init resolves the
 * names in "pool.list", skipping missing ones unless "mandatory.init" is set, and builds a
 * MultiPool as the module's service. MultiPool hands out sessions from its member pools, either
 * trying them in list order or rotating through them with a shared counter when round robin is on.
 * It records which pool supplied each resource, so that a release reaches that same pool. Its
 * remaining JoltConnectionPool hooks do nothing or return constants.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.ResourcePool;

import bea.jolt.JoltSession;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

public class MultiJoltPoolModule extends UamsAbstractModule
{
	public static final String PN_POOL_LIST = "pool.list";
	public static final String PN_ROUND_ROBIN = "round.robin";
	public static final boolean DEFAULT_ROUND_ROBIN = false;
	public static final String PN_MANDATORY_INIT = "mandatory.init";
	public static final boolean DEFAULT_MANDATORY_INIT = false;

	protected boolean roundRobin = DEFAULT_ROUND_ROBIN;
	protected ResourcePool [] pools = null;
	protected UamsService service = null;
	/**
	 * Index of the next pool for round robin; read and advanced only while holding the module's
	 * lock.
	 */
	protected int current = 0;

	@Override
	public UamsModuleDescriptor introduce()
	{
		return null;
	}

	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		boolean mandatoryInit = props.getBoolean(PN_MANDATORY_INIT, DEFAULT_MANDATORY_INIT);

		String[] poolNames = props.getStringArray(PN_POOL_LIST, null);

		if(poolNames == null)
		{
			throw new UamsConfigurationException("Not configured " + PN_POOL_LIST);
		}

		ArrayList list = new ArrayList();

		for(int i = 0; i < poolNames.length; i++)
		{
			String poolName = poolNames[i];

			ResourcePool pool = (ResourcePool)ctx.lookup(poolName);

			if(pool == null && mandatoryInit)
			{
				throw new UamsConfigurationException("Pool " + poolName + " was not found");
			}

			if(pool != null)
			{
				list.add(pool);
			}
		}

		// Fails when none of the pools in pool.list was found.
		if(list.isEmpty())
		{
			throw new UamsConfigurationException("No pools were initialized");
		}

		pools = (ResourcePool[])list.toArray(new ResourcePool[list.size()]);
		roundRobin = props.getBoolean(PN_ROUND_ROBIN, DEFAULT_ROUND_ROBIN);
		current = 0;

		// Built at the end of init, after pools and roundRobin are set, and returned unchanged by
		// getService until terminate.
		service = createService();
	}

	@Override
	public void terminate() throws UamsOperationException
	{
		service = null;
		pools = null;
	}

	@Override
	public UamsService getService()
	{
		return service;
	}

	@Override
	protected UamsService createService()
	{
		return new MultiPool();
	}

	protected class MultiPool extends JoltConnectionPool implements UamsService
	{
		/**
		 * Maps each handed-out resource to its supplying pool by object identity; the entry is
		 * removed on release.
		 */
		protected java.util.Map m_owners = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap());

		/**
		 * In round-robin mode index is ignored and each call takes the next pool; with 3 pools and
		 * current 2, pools[2] is used and current becomes 0.
		 */
		protected Object myGetIndividualResource(int index) throws RemoteException
		{
			if(roundRobin)
			{
				int curr;
				// Reading and advancing the counter under one lock gives concurrent callers
				// different pools.
				synchronized(MultiJoltPoolModule.this)
				{
					curr = current;
					current = (current + 1) % pools.length;
				}

				Object res = pools[curr].getIndividualResource();
				m_owners.put(res, pools[curr]);
				return res;
			}

			Object res = pools[index].getIndividualResource();
			m_owners.put(res, pools[index]);
			return res;
		}

		@Override
		public Object getIndividualResource() throws RemoteException
		{
			int i = 0;
			RemoteException lastError = null;
			// Makes at most pools.length attempts; in round-robin mode each attempt advances the
			// shared counter, so successive attempts usually hit different pools.
			for(; i < pools.length; i++)
			{
				JoltSession res = null;
				try
				{
					res = (JoltSession)myGetIndividualResource(i);
				}
				catch(RemoteException e)
				{
					// in case of exception try all available pools
					lastError = e;
					// Only the final attempt rethrows; earlier errors are kept as the cause for
					// the failure thrown after the loop.
					if(i < pools.length - 1)
					{
						continue;
					}
					throw e;
				}

				if(res != null && res.isAlive())
				{
					return res;
				}
				if(res != null)
				{
					// A dead session is released with deletion through the owner map, and the next
					// attempt follows.
					releaseResource(res, true);
				}
			}
			// Example with two pools: pool 0 throws and pool 1 returns a dead session, so the
			// session is deleted and this exception carries pool 0's error as its cause.
			throw new RemoteException("Failed to obtain resource.", lastError);
		}

		/**
		 * releaseResource
		 * 
		 * @param resource
		 *          Object
		 */
		@Override
		public void releaseResource(Object resource)
		{
			releaseResource(resource, false);
		}

		/**
		 * releaseResource
		 * 
		 * @param resource
		 *          Object
		 * @param deleteResource
		 *          boolean
		 */
		@Override
		public void releaseResource(Object resource, boolean deleteResource)
		{
			// Release goes to the pool that supplied the resource (the others would expire it),
			// or to every pool if it is unknown.
			ResourcePool owner = (ResourcePool)m_owners.remove(resource);
			if(owner != null)
			{
				owner.releaseResource(resource, deleteResource);
				return;
			}
			// A resource with no recorded owner is released to every member pool.
			for(int i = 0; i < pools.length; i++)
			{
				pools[i].releaseResource(resource, deleteResource);
			}
		}

		/**
		 * closeAll
		 */
		@Override
		public synchronized void closeAll()
		{
			for(int i = 0; i < pools.length; i++)
			{
				pools[i].closeAll();
			}
		}

		@Override
		protected void finalize() throws Throwable
		{
			// Runs only while this object is still the module's service; after terminate has set
			// service to null, finalization closes nothing.
			if(service == this)
			{
				closeAll();
				pools = null;
			}
		}

		/**
		 * Each method from here on does nothing or returns a constant; resources come only from
		 * the member pools through the methods above.
		 */
		@Override
		protected synchronized void checkResources()
		{
		}

		@Override
		public void init(Properties env)
		{
		}

		@Override
		public boolean validateResource(Object resource)
		{
			return true;
		}

		@Override
		public Object createResource() throws RemoteException
		{
			return null;
		}

		@Override
		public void expireResource(Object resource)
		{
		}

		@Override
		protected String getPropVal(Properties props, String key)
		{
			return null;
		}

		@Override
		protected void init()
		{
		}
	}
}

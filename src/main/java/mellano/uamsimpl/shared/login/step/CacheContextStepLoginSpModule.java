package mellano.uamsimpl.shared.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsx.external.login.SecurityLoginContext;

import java.util.Hashtable;

/**
 * This LoginSP implementation allow to cache the login context state of the previous login request when the login
 * request was ended with callback.
 * When the login request ends with callback the module stores the context in the cache and the key and timestamp
 * to retrieve it again are stored in the sharedData.
 * On the next login request with callback status the cached context is retrieved, checked against the timestamp
 * and put back into the sharedData.
 * 
 * Current assumption is that the cached object is SecurityLoginContext.
 */
public class CacheContextStepLoginSpModule extends UamsAbstractModule
{
	public static final String PN_LOGIN_SP = "loginsp.service";
	public static final String PN_CACHE_SIZE = "cache.size";
	public static final String PN_CACHE_TTL = "cache.ttl";
	public static final String PN_ENABLE_CACHE = "enable.cache";
	
	public static final int DEFAULT_CACHE_SIZE = 100;
	public static final int DEFAULT_CACHE_TTL = 15*60;
	public static final boolean DEFAULT_ENABLE_CACHE = false;

	protected LRUTable m_contextCache = null;
	protected int m_cacheSize;
	protected int m_ttl;
	protected boolean m_enableCache;
	/**
	 * This is a static counter, so every instance of the module shares it.
	 */
	protected static int m_key = 0;

	protected UamsLoginSP m_delegator = null;
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		// The delegate service is required, and it must be found before the cache is built and
		// super.init runs.
		String delegateServiceName = props.getString(PN_LOGIN_SP, null);
		if (delegateServiceName == null)
		{
			throw new UamsConfigurationException("Not configured: "+PN_LOGIN_SP);
		}
		m_delegator = (UamsLoginSP)ctx.lookup(delegateServiceName);
		if(m_delegator==null)
		{
			throw new UamsOperationException("Service not found: " + delegateServiceName);
		}
		
		// The TTL (default 15*60 = 900) and the size (default 100) are passed unchanged to
		// LRUTable.
		m_ttl = props.getInt(PN_CACHE_TTL, DEFAULT_CACHE_TTL);
		m_cacheSize = props.getInt(PN_CACHE_SIZE , DEFAULT_CACHE_SIZE);
		m_enableCache = props.getBoolean(PN_ENABLE_CACHE , DEFAULT_ENABLE_CACHE);
		m_contextCache = new LRUTable(m_cacheSize, m_ttl);
	
		super.init(ctx, props);
	}
	
	public void terminate() throws UamsOperationException
	{
		super.terminate();
		m_contextCache = null;
		m_delegator = null;
	}
	
	/**
	 * The mode is chosen when the service is created. With caching disabled, every call passes
	 * straight to the delegate, although the LRUTable is still allocated in init.
	 */
	protected UamsService createService()
	{
		if (m_enableCache)
			return new CacheContextStepLoginSP();
		else
			return new DelegatedStepLoginSP();
	}
	
	protected class DelegatedStepLoginSP implements UamsLoginSP
	{
		public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
		{
			return m_delegator.login(ctx,data);
		}

		public boolean isValidTicket(String ticket)
		{
			return m_delegator.isValidTicket(ticket);
		}
		public boolean logout(String ticket)
		{
			return m_delegator.logout(ticket);
		}
}
	
	protected class CacheContextStepLoginSP implements UamsLoginSP
	{

		public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
		{
			// The logic here:
			// 1) if the incoming context is in callback status, the cached context is looked up by the key
			// stored in the shared state, validated by its timestamp, put into the shared state and removed from the cache.
			// 2) after delegating, if the response is in callback status, the context is stored in the cache
			// under the ticket (or a generated key) and the key and timestamp are put into the shared state.
			
			
			if (ctx != null) // ctx != null means that client send back the login request for example after callback
			{
				if (!(ctx instanceof StepLoginContext)) 
				{
					UamsIllegalArgumentException e = new UamsIllegalArgumentException(100001);
					DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,e);
					return new SPResponse(LoginContext.FAILURE_CTX,e);
				}
				StepLoginContext context = (StepLoginContext)ctx;
				Hashtable state = context.getSharedState();
				
				// Only a context in callback status is restored. The cache entry must still exist,
				// and its "login.timestamp" must equal the one in the shared state. Otherwise the
				// call fails with 100032.
				if (context.getStatus() == 2)
				{
					String contextKey = (String)state.get("login.cache.key");
					String contextTimestamp = (String)state.get("login.timestamp");
					CacheResult res = m_contextCache.get(contextKey);
					SecurityLoginContext secLoginContext = (SecurityLoginContext)(res != null ? res.getObject() : null);
					if (secLoginContext == null || !contextTimestamp.equals(secLoginContext.getProperties().get("login.timestamp")))
					{
						UamsOperationException oe = new UamsOperationException(100032);
						DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,oe);
						return new SPResponse(LoginContext.FAILURE_CTX,oe);
					}
					state.put("callback.context", secLoginContext);
					// Removing the entry lets each cached context be restored once only.
					m_contextCache.remove(contextKey);
				}
			}
			
			UamsLoginSPResponse response = m_delegator.login(ctx,data);
			if (!(response.getLoginCtx() instanceof StepLoginContext)) 
			{
				UamsIllegalArgumentException e = new UamsIllegalArgumentException(100001);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,e);
				return new SPResponse(LoginContext.FAILURE_CTX,e);
			}
			StepLoginContext context = (StepLoginContext)response.getLoginCtx();
			Hashtable state = context.getSharedState();

			//Storing context in the cache
			if (context.getStatus() == 2)
			{
				// The ticket is used as the key when there is one. Generated keys cycle modulo the
				// cache size: with size 100 they run "0".."99" and then "0" again. A reused key
				// replaces an older pending entry, and that older client then fails the timestamp
				// check.
				String key = context.getTicket();
				if (key == null)
					key = generateKey();
				
				SecurityLoginContext secLoginContext = (SecurityLoginContext)state.get("callback.context");
				long timestamp = System.currentTimeMillis();
				// The same timestamp string goes into the cached object and into the shared state.
				// This is the pair compared on the next request.
				secLoginContext.getProperties().put("login.timestamp", String.valueOf(timestamp));
				m_contextCache.put(key, secLoginContext);
				// On both branches, the callback context leaves the shared state, so it travels
				// between requests only through the cache.
				state.remove("callback.context");
				state.put("login.timestamp", String.valueOf(timestamp));
				state.put("login.cache.key", key);
			}
			else
				state.remove("callback.context");
			
			return response;
		}

		private String generateKey()
		{
			synchronized (CacheContextStepLoginSpModule.class)
			{
				return String.valueOf((m_key++) % m_cacheSize);
			}
		}

		public boolean isValidTicket(String ticket)
		{
			return m_delegator.isValidTicket(ticket);
		}
		public boolean logout(String ticket)
		{
			return m_delegator.logout(ticket);
		}
	}
}

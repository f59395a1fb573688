package mellano.uamsimpl.server.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.external.MultiBackendUtils;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.login.step.UamsLoginSPStep;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <p> This module extends The Step Login SP by an advanced caching mechanism.
 * <p> This module requires the configuration of the following properties :
 * <ul>
 * <li> <b> cache.size </b> : Int
 * <li> <b> cache.ttl </b> : Int
 * <li> <b> ticket.attr.helper </b> : String
 * <li> <b> include.users.list </b> : List
 * <li> <b> exclude.users.list </b> : List
 * <li> <b> indata.cache.list </b> : List
 * </ul>
 *
 * <p> This module extends StepLoginSpModule and thus requires all
 * parameters defined in {@link StepLoginSpModule}.
 *
 */
public class StepCacheLoginSpModule extends StepLoginSpModule
{

	public static final String PN_CACHE_SIZE="cache.size";
	public static final String PN_CACHE_TTL="cache.ttl";			

	public static final int	DEFAULT_CACHE_SIZE=10001;
	public static final int	DEFAULT_CACHE_TTL=900;
	public static final String PN_TICKET_ATTRIBUTE_HELPER = "ticket.attr.helper";
	
	/**
	 * Ticket Attribute Helper for adding and removing user attributes from ticket
	 */
	static UamsTicketAttrHelper ticketAttrHelper = null;
	
	/**
	 * The List of all cacheable users.
	 */	
	public static final String PN_INCLUDE_USERS_LIST = "include.users.list";
	/**
	 * With the default include list "NONE", nothing is cached until include.users.list is
	 * configured.
	 */
	public static final String DEFAULT_INCLUDE_USERS_LIST = "NONE";
	public static final String PN_EXCLUDE_USERS_LIST = "exclude.users.list";	
	public static final String DEFAULT_EXCLUDE_USERS_LIST = "NONE";
	
	/**
	 * The list of names in the indata Hashtable that should be used by the cache HashCode creation.
	 */
	public static final String PN_INDATA_CACHE_LIST = "indata.cache.list";
	public static final String [] DEFAULT_INDATA_CACHE_LIST = 
		new String [] { "default.env", "appId" };
	
	
	public static final String PN_MULTI_BACKEND_MANAGER = "multi.backend.manager";
	public static final String PN_MASTER_NAME = "master.name";
	
	public static final String PN_CALLBACK_LOGIN = "callback.login";
	
	/**
	 * A list of security callback names to be checked by login.
	 */
	public static final String PN_CALLBACK_LOGIN_LIST = "callback.login.list";
	
	/**
	 * A properties list which overrides the activity types for login
	 */
	public static final String PN_CALLBACK_LOGIN_TYPES = "callback.login.types";
		
	/**
	 * The Names of all callback which should be checked.
	 * This list will be retrieved from the PN_CALLBACK_LOGIN_LIST property.
	 */
	protected String [] m_callbackLoginList = null;
	
	protected Properties m_callbackLoginTypes = null;
	
	public static final String PN_TRACE = "trace";	
	public static final boolean DEFAULT_TRACE = false;	
	protected boolean toTrace = false;
	
	/**
	 * The Cache of successful Login Responses.
	 */	
	protected LRUTable m_result_cache = null;
	
	protected int cacheSize;
	
	protected int TTL;
	
	/**
	 * Static, so shared by every instance of this module. Each cache hit takes the next value for
	 * the "count" ticket attribute.
	 */
	protected static long counter = 0; 
	
	/**
	 * The List of cacheable users.
	 * This list consists of usernames.
	 * The creation is configured by the include.users.list configuration property.
	 * @see #init(UamsModuleManagmentContext, UamsConfigProperties)
	 */
	protected List include_users = null;	
	
	/**
	 * The List of NON-cacheable users.
	 * This list consists of usernames.
	 * The creation is configured by the exclude.users.list configuration property.
	 * @see #init(UamsModuleManagmentContext, UamsConfigProperties)
	 */
	protected List exclude_users = null;
	
	/**
	 * The list of Names in the indata Hashtable that should be used by the Cache HashCode creation.
	 */
	protected String [] indata_cache_list = null;
	
	protected SecurityCallbackHandler m_master = null;
	
	protected SecurityCallbackManagementService m_multiBackendManager = null;
	
	public static final boolean DEFAULT_CALLBACK_LOGIN = false;
	
	protected boolean m_callbackLogin = false;
	
	
	
	/**
	 * Initialises the Step Login Service Provider.
	 * <ol>
	 * <li> Create the Result Cache with the values of cache.size and cache.ttl
	 * <li> Depending on the <code>trace</code> configuration properties the
	 * detailled trace ist enabled or disabled.
	 * <li> Set the ticket attr helper.
	 * <li> Create the include_user list depending on the value of include.users.list.
	 * If that value is 'ALL' then all users can be cached. If that value is 'NONE' then
	 * no user can be cached.
	 * <li> Create the exclude_user list depending on the value of exclude.users.list.
	 * If that value is 'ALL' then no user can be cached. If that value is 'NONE' then
	 * no user is excluded.
	 * <li> Create the indata_cache_list depending on the value of indata.cache.list.
	 * <li> Look up the login steps and, if callback login is enabled, the security callbacks.
	 * </ol>
	 * @param	ctx	The non null module Management Context
	 * @param	props	The non null properties
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		super.init(ctx,props);
		TTL = props.getInt(PN_CACHE_TTL, DEFAULT_CACHE_TTL);
		cacheSize = props.getInt(PN_CACHE_SIZE, DEFAULT_CACHE_SIZE);
		// Built with the defaults 10001 entries and a TTL of 900 when the properties are absent.
		m_result_cache = new LRUTable(cacheSize,TTL);

		toTrace = props.getBoolean(PN_TRACE,DEFAULT_TRACE);				
		
		// Collect TicketAttributeHelper Service
		String tmp = props.getString(PN_TICKET_ATTRIBUTE_HELPER, null);
		// The helper is mandatory. The field is static, so the helper from the most recently
		// initialised instance is used by all instances.
		if(tmp != null) {
			ticketAttrHelper = (UamsTicketAttrHelper)ctx.lookup(tmp);
			if(ticketAttrHelper == null){
			throw new UamsConfigurationException("Ticket attribute helper service "
					+ tmp + " not found.");
			}
		}else{
			throw new UamsConfigurationException("Ticket attribute helper service "
					+ tmp + " not configured.");
		}
		
		
		
		// Find Out Include and Exclude lists		
		include_users = Arrays.asList(props.getStringArray(PN_INCLUDE_USERS_LIST, new String [] {DEFAULT_INCLUDE_USERS_LIST}));
		exclude_users = Arrays.asList(props.getStringArray(PN_EXCLUDE_USERS_LIST, new String [] {DEFAULT_EXCLUDE_USERS_LIST}));
		
		// Find The List of Indata Entries To Use by the Hash Code
		indata_cache_list = props.getStringArray(PN_INDATA_CACHE_LIST,
				DEFAULT_INDATA_CACHE_LIST);
				
		
		// The Default Init Call.	
		String [] names = props.getStringArray("login.steps", null);
		// Every configured step name must resolve, so login_step never holds a null entry after
		// init.
		if (names == null || names.length == 0) {
			throw new UamsConfigurationException("No login steps congifured.");
		}

		login_step = new UamsLoginSPStep[names.length];
		for (int i = 0; i < names.length; i ++) {
			login_step[i] = (UamsLoginSPStep)ctx.lookup(names[i]);
			if (login_step[i] == null) {
			    throw new UamsConfigurationException("Login step "+names[i]+" was not found.");
			}
		}

			
		m_callbackLogin = props.getBoolean(PN_CALLBACK_LOGIN, DEFAULT_CALLBACK_LOGIN);
		// The callback fields are set only when callback.login is true. Otherwise m_master and
		// m_multiBackendManager stay null, and login reads them only under m_callbackLogin.
		if(m_callbackLogin) {

			tmp = props.getString(PN_MULTI_BACKEND_MANAGER,null);
			if (tmp == null) throw new UamsConfigurationException("Not configured: "+PN_MULTI_BACKEND_MANAGER);
			m_multiBackendManager = (SecurityCallbackManagementService)ctx.lookup(tmp);
			if (m_multiBackendManager == null) throw new UamsOperationException("Service "+tmp+" not found");
			tmp = props.getString(PN_MASTER_NAME,null);
			if (tmp == null) throw new UamsConfigurationException("Not configured: "+PN_MASTER_NAME);
			m_master = m_multiBackendManager.getHandler(tmp);
			if (m_master == null) throw new UamsOperationException("Callback not found: "+tmp);

			// The empty defaults mean no further callbacks are called and no activity types are
			// overridden.
			m_callbackLoginList = props.getStringArray(PN_CALLBACK_LOGIN_LIST,new String[0]);
			m_callbackLoginTypes = props.getPropertyList(PN_CALLBACK_LOGIN_TYPES,new Properties());			
		}

	}
	
	
	
	/**
	 * Creates a new StepLoginSP Cache Service Provider.
	 * @return	An Instance of CacheStepLoginSP.
	 */
	protected UamsService createService()
	{
		return new CacheStepLoginSP();
	}
	
	
	
	/**
	 * Terminates this Service Provider.
	 * <ol>
	 * <li> Releases the Result Cache.
	 * </ol>
	 */	
	public void terminate() throws UamsOperationException
	{
		super.terminate();
		m_result_cache = null;
	}
	
	
	
	/**
	 * Extends StepLoginSp.StepLoginSP by the Caching Mechanism.
	 * <p> The HashCode of the current credential attributes and <i>in</i>-data
	 * is calculated and the cache is searched to get a <i>hit</i> on a previous
	 * successful login. If the cache has an entry, that entry is returned as result
	 * instead of the real <code>login</code> process and a <i>count ticket attribute</i>
	 * is set on the ticket of the cached Login Context.
	 * <p> If no cache hit on a previous successful login occurs, the current
	 * login request is sent to the super implementation of the login mechanism.
	 * A successful Login Response is added to the Cache if the user is cacheable.
	 */
	protected class CacheStepLoginSP extends StepLoginSP
	{
	
		/**
		 * Processes the caching login mechanism.
		 * <ol>
		 * <li> If the <code>ctx</code> is not null and the status of the Login Context
		 * <code>ctx</code> is STATUS_INPROGRESS, then super.login will be called.
		 * This is done to secure that multiple calls to the login module will use
		 * the login method of StepLoginSpModule. 
		 * <li> If not then if the <code>data</code> is not null, then Hash Code will
		 * be created and the cache will be searched.
		 * <li> If the cache has an entry, then a new count TicketAttribute will be set
		 * in the ticket of the cached <code>LoginResponse</code>.
		 * <li> Then the modified LoginResponse will be returned.
		 * <li> Otherwise  the super implementation will be called and the
		 * response will be cached for later reuse.
		 * </ol>
		 * @param	ctx	The Login Context of the the Login Process.
		 * @param	data	The Login Input Data
		 * @return	Login Service Provider Response
		 */
	
		public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
		{
			
			UamsLoginSPResponse response=null;
			
			//1. Check if the current login is an continuation of another login
			if(ctx != null && ctx.getStatus() == 2){
				return super.login(ctx, data);
			}
					
			// 2. First Check Existence And Retrieve The Entry in the Cache 
			String cacheKey = null;
			
			// With null data no key is built, the cache is not read, and the result below is not
			// stored.
			if(data != null){
				cacheKey = createCacheKey(data);
				CacheResult cres=m_result_cache.get(cacheKey);
				response = (UamsLoginSPResponse)((cres != null) ? cres.getObject() : null);
			}
			
			if(response != null){
				// A hit reuses the cached response object itself. Its context gets a rewritten
				// ticket with a fresh count on every hit, so the stored entry changes with each
				// reuse.
				String ticket = response.getLoginCtx().getTicket();
				if(isValidTicket(ticket)){
					UamsTicketAttribute ticketAttr =
						new UamsTicketAttributeImpl("count");
					StepLoginContext oldCtx = null;
					try{
						// The first hit after class load sets count "0", the next "1", and so on.
						long count;
						synchronized (StepCacheLoginSpModule.class) {
							count = counter++;
						}
						ticketAttr.add(new Long(count).toString());	
											
						oldCtx = (StepLoginContext)response.getLoginCtx();	
						
						ticket = ticketAttrHelper.setAttributes(null, ticket,
								new UamsTicketAttribute[] { ticketAttr }, null);				
						setTicketOnContext(oldCtx, ticket);	
						
						//<<Security Callbacks>> Update Security Callbacks
						//On Login Step
						if(m_callbackLogin){
							try{
								callSecurityCallbacks(oldCtx,data);
							}catch(ActivityNotSupportedException e) {
								String [] params = new String []{"login",m_master.getName()};
								UamsOperationException oe = new UamsOperationException(1800003,params,e);
								DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,oe);
								m_result_cache.remove(cacheKey);
								return new SPResponse(setStatus(oldCtx,3),oe);
							}
						}	
						if(toTrace){
							String msg = "Login response entry found in cache for user "+data.getName();
							DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, msg);
						}																								 										 										
						return response;														
					}catch(UamsException e){
						if(toTrace){
							DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, e.getMessage());
						}
					}					
				}else{//validTicket
					// An invalid cached ticket also falls through to a full login. The old entry
					// stays until a successful, cacheable login overwrites it.
					if(toTrace){
						String msg = "Login response cache entry is not valid for ticket "+ticket;
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, msg);
					}
				}
			}
			
			// 3. Add User to Cache
			UamsLoginSPResponse res = super.login(ctx, data); 
			
			// Add the Response with the hash code to the cache
			if(res.getLoginCtx().getStatus() == 1 && data != null)
			{			
				if(includeUser(data))
				{
					// Same key as cacheKey above, since data is non-null here. put replaces any
					// entry already stored under it.
					m_result_cache.put(createCacheKey(data), res);
					if(toTrace){
						String msg = "Login response cached for user "+data.getName()+" with ticket "+res.getLoginCtx().getTicket();
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, msg);
					}
				}else
				{
					if(toTrace){
						String msg = "Login response not cached for user "+data.getName()+
						" because the user was recognized as non cacheable.";
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, msg);
					}
				}
			}
			
			//4. Return the response of the step login (non-cache) implementation.		
			return res;
		}
		
		
		
		
		/**
		 * Sets the Module with the given status.
		 * <p> An internal call to <code>SetStatus(status)</code> is made.
		 * The method returns the parameter <code>ctx</code> object.
		 * @param	ctx	The Login Context,the new status should be set to.
		 * @param	status	One of the Status Values.
		 * @return	The given ctx.
		 */
		protected StepLoginContext setStatus(StepLoginContext ctx,int status)
		{
			ctx.setStatus(status,false);
			return ctx;
		}
		
		
		/**
		 * Calls Security Callbacks.
		 * If a callback is of lazy activity type, the method does not call
		 * it.
		 * @param	oldCtx	The Login Context
		 * @param	data	The Login Input Data
		 * @throws ActivityNotSupportedException	If the activity is not supported at
		 * all. 
		 */
		private void callSecurityCallbacks(StepLoginContext oldCtx,
				UamsLoginInputData data)
				throws ActivityNotSupportedException {
			// Collects the user profiles returned by the master first, then by each further
			// callback in order. Each callback receives what earlier ones returned, and a later
			// profile overwrites equal keys.
			Hashtable accumulated_data = new Hashtable();
			
			SecurityLoginInputData loginInputData =
				MultiBackendUtils.convertLoginData(oldCtx.getTicket(), data,
						accumulated_data, m_master.getFilterLoginInputData(),
						m_master.getAllowedList());

			// The master is called first with a fresh context. Any exception from it other than
			// ActivityNotSupportedException propagates out of login.
			SecurityLoginResponse response = m_master.getCallback().login(
					new SecurityLoginContext(), loginInputData);
			SecurityLoginContext context = response.getLoginContext();		
			// Add data from the context into the accumulated data
			Map profile = context.getUserProfile();
			if (profile != null) {
				accumulated_data.putAll(profile);
			}
	
			// Call the rest of the callbacks, the master was already handled
			SecurityCallbackHandler[] handlers = m_multiBackendManager
					.getHandlers(m_callbackLoginList);
			for (int i = 0; i < handlers.length; i++) {
				String name = handlers[i].getName();
				
				// A missing or unparsable override leaves type 0, so that callback is called.
				String temp = (String)m_callbackLoginTypes.get(name);
				int type = 0;
				if (temp != null) {
				    try { type = Integer.parseInt(temp); }
				    catch (Exception e) {}
				}
				
				// The master is skipped even when it appears in callback.login.list, because it
				// already ran above.
				if (!name.equals(m_master.getName())) {
					// Type 2 marks a lazy callback
					if (type == 2) {
					    DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"Callback "+" "+name+" is lazy. Continue.");
					} else {
    					SecurityCallback tmpCallback = handlers[i].getCallback();				
    					response = tmpCallback.login(null,MultiBackendUtils.convertLoginData(
    							oldCtx.getTicket(), data, accumulated_data,
    							handlers[i].getFilterLoginInputData(), handlers[i].getAllowedList()));
    					context = response.getLoginContext();				
    					// Add data from the context into the accumulated data
    					profile = context.getUserProfile();
    					if (profile != null) {
    						accumulated_data.putAll(profile);
    					}					
					}
				}
			}
		}
		
		
		
		
		/**
		 * @param data
		 * @return	<code>true</code> if the current login user is included,
		 * otherwise <code>false</code>
		 */
		protected boolean includeUser(UamsLoginInputData data)
		{	
			// Exclusion is checked first, so a user in both lists is not cached. "ALL" in the
			// exclude list disables caching for everyone. "NONE" in the include list wins over
			// "ALL" or names in the same list. For example, include [ALL] with exclude [userA]
			// caches everyone except userA.
			String username = data.getName().trim();
			
			if(exclude_users.contains("ALL") || exclude_users.contains(username)){
				return false;
			}
						
			if (include_users.contains("NONE"))
				return false;

			if(include_users.contains("ALL") || include_users.contains(username))
				return true;

			return false;
		}
		
		
		
		
		/**
		 * Creates The HashCode of the Login Request.
		 * <p> Generates a HashCode for the credential of the
		 * Login Request. The hashcode is depended on the type of credential.		 
		 * Using the indata hashcode the method appends all indata elements to the
		 * StringBuffer, which has specified names in the indata_cache.list configuration.
		 * @param	data	The Login Input Data
		 * @return	The HashCode of the Login Input Data
		 */
	    protected int createHashCode(UamsLoginInputData data)
		{
		    // Equal keys give equal hash codes, but different keys may collide.
		    return createCacheKey(data).hashCode();			
		}

		/**
		 * Creates the full cache key of the Login Request, built from the
		 * same elements as {@link #createHashCode(UamsLoginInputData)}.
		 * @param	data	The Login Input Data
		 * @return	The cache key of the Login Input Data
		 */
	    private String createCacheKey(UamsLoginInputData data)
		{
		    // Key layout: name, secret, access host, client host, then each configured indata
		    // entry. For example, name "ab" with no credential gives "2:ab;-;…".
		    StringBuffer buf = new StringBuffer();
		    appendKeyPart(buf, data.getName().trim());
		    
			UamsCredential cred = data.getCredential();
		    if (cred != null) {
		        // Credentials of other types leave pwd null and add "-;", the same as having no
		        // credential.
		        String pwd = null;
		        if (cred instanceof UamsPasswordCredential) {		            
		            // Trimmed, so passwords differing only in leading or trailing spaces give the
		            // same key.
		            pwd = ((UamsPasswordCredential)cred).getPassword().trim();

		        } else if (cred instanceof ClientTokenCredential) {		 
					pwd = ((ClientTokenCredential)cred).getSignatureString().trim();
		        }
			
				appendKeyPart(buf, pwd);
	        } else {
	        	appendKeyPart(buf, null);
	        }
			
		    // We add more information - Two logins will be the same only if 
		    // Name, Password, Access Host, Client HostName and the configured
		    // indata entries are all the same.
		    appendKeyPart(buf, data.getAccessPointHost());
		    
		    appendKeyPart(buf, data.getClientHost());
		    
		    Hashtable indata = data.getIndata();
		    // Null indata adds no parts at all. A present indata adds one part per configured
		    // name, "-;" when absent. So null and empty indata give different keys when the list
		    // is non-empty.
		    if(indata != null)
		    {
		    	for(int i=0;i<indata_cache_list.length;i++)
		    	{
		    		Object tmp = indata.get(indata_cache_list[i]);
		    		if((tmp != null))
		    		{
		    			String key = tmp.toString().trim();
		    			appendKeyPart(buf, key);
		    		} else {
		    			appendKeyPart(buf, null);
		    		}
		    	}		    	
		    }		    		    
		    return buf.toString();			
		}

	    /**
	     * The length prefix keeps part boundaries unambiguous: "ab","c" gives "2:ab;1:c;" but
	     * "a","bc" gives "1:a;2:bc;". Null gives "-;" while "" gives "0:;", so the two stay
	     * distinct.
	     */
	    private void appendKeyPart(StringBuffer buf, String part)
	    {
	    	if (part == null) {
	    		buf.append("-;");
	    	} else {
	    		buf.append(part.length()).append(':').append(part).append(';');
	    	}
	    }
	}
}

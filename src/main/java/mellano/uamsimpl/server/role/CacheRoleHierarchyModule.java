package mellano.uamsimpl.server.role;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.service.CacheObjectInvalidator;
import mellano.uamsimpl.shared.utils.ExpirableCacheResult;
import mellano.uamsimpl.shared.utils.FieldLengthValidator;
import mellano.uamsimpl.shared.utils.collection.OrderedMap;
import mellano.uamsimpl.shared.utils.collection.StringOrderedEntry;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Role hierarchy module which caches the retrieved role lists.
 *
 * Configuration Properties accepted:<ul>
 * <li>cache.size - the number of the roles in role cache
 * <li>cache.ttl - the time to live of the cached objects. After this time, they
 * will be expired and automatically retrieved when the cache will be referenced again.
 * <li>init.filter - the filter used to read roles in the initialization.
 * <li>init.size - the maximum number of roles read in the initialization.
 * </ul>
 *
 */
public class CacheRoleHierarchyModule extends RoleHierarchyModule {

    /**
     * In the configuration properties, this is the name of the property which defines the maximum number of
     * roles to keep on cache.
     */
    public static final String PN_CACHE_SIZE = "cache.size";


    /**
     * default value of the cache size, if the value is not defined in the configuration properties.
     */
    public static final int DEFAULT_CACHE_SIZE = 100;


    /**
     * In the configuration properties, this is the name of the property which defines the TTL (time to live)
     * of the cached data.
     */
    public static final String PN_CACHE_TTL = "cache.ttl";


    /**
     * default value of the cache ttl, if the value is not defined in the configuration properties.
     */
    public static final int DEFAULT_CACHE_TTL = 0;


    /**
     * In the configuration properties, this is the name of the property which defines the filter to be used while initializing the cache. If undefined, no filter will be used.
     */
    public static final String PN_INIT_FILTER = "init.filter";


    /**
     * In the configuration properties, this is the name of the property which defines the maximum roles to be kept in the initialization stage. If undefined, all the roles (or all the roles matching the filter) will be kept.
     */
    public static final String PN_INIT_SIZE = "init.size";


    /**
     * the cache size.
     */
    protected int cacheSize;

    /**
     * the cache ttl.
     */
    protected int cacheTtl;


    /**
     * the ordered map of the role cache entries
     *  - the keys in the map are of type StringOrderedEntry, and the values
     * are the lists of the granted roles
     */
    protected OrderedMap map;

    /**
     * the filter to use in initialization.
     */
    protected String filter;

    /**
     * the maximum number of entries to be kept in the initialization stage of the cache.
     */
    protected int init_size;


    /**
     * passed on as the session param when an expired entry is invalidated.
     */
    protected Object m_secret;


    /**
     * Get the configuration properties.
     *
     * Recognizes the following properties:<ul>
     * <li>PN_CACHE_SIZE -  the cache size (max number of roles to keep). default is CacheRoleHiearchyModule.DEFAULT_CACHE_SIZE
     * <li>PN_CACHE_TTL -  the time to live config. default is CacheRoleHiearchyModule.DEFAULT_CACHE_TTL
     * <li> PN_INIT_FILTER - filter to use in initialization
     * <li> PN_INIT_SIZE -  maximum size in the initialization
     *
     * @param manager UAMS manager context
     * @param props properties.
     * @throws UamsOperationException error thrown by role module base class
     */
    public void init(UamsModuleManagmentContext manager, UamsConfigProperties props) throws UamsOperationException
    {
        super.init(manager, props);
        this.cacheSize = props.getInt(PN_CACHE_SIZE,DEFAULT_CACHE_SIZE);
        this.cacheTtl = props.getInt(PN_CACHE_TTL,DEFAULT_CACHE_TTL);
        this.filter = props.getString(PN_INIT_FILTER, null);
        // If init.size is not set, it defaults to Integer.MAX_VALUE, so the preload in activate
        // reads every name the filter returns. A value of 0 skips the preload entirely.
        this.init_size = props.getInt(PN_INIT_SIZE, Integer.MAX_VALUE);

        // The configured TTL is multiplied by 1000 before it reaches OrderedMap; for example,
        // cache.ttl of 30 gives 30000. With the default of 0, the value passed is 0.
        this.map = new OrderedMap(cacheTtl * 1000);
    }


    /**
     * override the base class method in order to terminate the base class and release the cache map
     *
     * @throws UamsOperationException error thrown by base class
     */
    public void terminate() throws UamsOperationException
    {
        super.terminate();

        // Any cache call made on the service after terminate reaches a null map.
        this.map = null;

    }


    /**
     * Activate the module.
     *
     * @throws UamsOperationException error thrown by base class.
     */
    public void activate() throws UamsOperationException
    {
        super.activate();


        // With init.size set to 0, activation performs only the base class work, and the cache
        // starts empty.
        if (init_size == 0) // nothing to do
            return;

        // This cast holds because createService returns TraceCacheRoleHierarchy, which is a
        // subclass of CacheRoleHierarchy. Any override of createService must keep returning a
        // CacheRoleHierarchy.
        CacheRoleHierarchy helper = (CacheRoleHierarchy)this.m_service;
        try
        {
            // A null session is passed here and in the calls below, because the preload runs
            // before any client session exists.
            UamsEnumeration e = role_manager.getNames(null, filter, init_size);

            UamsRole role;
            while (e.hasMore())
            {
				//The initial retrieving of the roles is the first time when the getRoles method is called so no need to provide here session.
                try
				{
                    // A role whose name was listed but which can no longer be fetched is skipped,
                    // so a single missing role does not abort the preload.
                    role = (UamsRole)role_manager.getObject(null, (String)e.next());
	                // Depth 0 and an empty set make each preloaded role a depth-0 cache entry, the
	                // same key that invalidate removes.
	                helper.listRoles(null, role,0, new HashSet());
			   	}
   			catch (UamsNotFoundException exUamsNotFound)
   			{
   			}
            }
        }
        catch(UamsOperationException ex)
        {
            // Operation errors propagate unchanged, while any other UAMS error is wrapped with
            // code 400001, so activate only ever throws UamsOperationException.
            throw ex;
        }
        catch(UamsException ex)
        {
            throw new UamsOperationException(400001, ex);
        }

    }


    /**
     * create the caching functionality for the UAMS service
     *
     * @return an instance of TraceCacheRoleHierarchy, which extends RoleHierarchyService and also implements CacheObjectInvalidator
     */
    protected UamsService createService() throws UamsOperationException
    {
        return new TraceCacheRoleHierarchy();
    }



    /**
     * extends the RoleHierarchyService to provide exact same services but also adds the caching of the roles.
     */
    protected class CacheRoleHierarchy extends RoleHierarchyModule.RoleHierarchyService implements CacheObjectInvalidator
    {

        /**
         * c'tor
         */
        protected CacheRoleHierarchy()
        {
        }


        /**
         * check if a role is in it's owner's roles
         *
         * @param session - session object
         * @param owner the role player who owns the roles - a UamsRolePlayer object.
         * @param role the name of the role to be checked - String
         * @return true if role is included in the owner's roles and false,
         *         otherwise
         * @throws UamsException
         */
        public boolean isInRole(Object session, UamsRolePlayer owner,
                String role) throws UamsException
        {
           //IN_PARAM_START
           	//check all the String fields
           	if(FieldLengthValidator.checkStrMaxLen(role))
           	{
				// checkStrMaxLen returns true when the string exceeds the allowed length, and in
				// that case the call is rejected before any lookup.
				throw new UamsVerificationException("Role string is too long.");
			}

			//session is Object, so in case a Wrapper is passed:
			if(session instanceof String)
			{
				if(FieldLengthValidator.checkStrMaxLen((String)session ))
				{
					throw new UamsVerificationException("Session string is too long.");
				}
			}

         //IN_PARAM_END

            if (!doesExist(session,role))
            {
                // The parameter table is built only when logging is enabled, so the disabled path
                // does no allocation.
                if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
                {
                    Hashtable params = new Hashtable();
                    params.put("role",role==null?"null":role);
                    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE,  "Role is not present in the database", params);
                }
                return false;
            }
            // The owner's direct roles are checked before the full enumeration, so a direct grant
            // never triggers the recursive listing.
            if (isInImmediateRole(owner,role))
                return true;

            UamsEnumeration roles = getRoles(session,owner);
            while (roles.hasMore())
            {
                // The comparison is role.equals(...), so it needs a non-null role name.
                if (role.equals(roles.next()))
                {
                    return true;
                }
            }

            return false;

        }

        /**
         * This is the implementation of the recursive role retrieval.
         *
         * @param session - session object
         * @param role the role to return the enumaration for
         * @param depth the depth of the role locations - used as an entry in
         *        the cache
         * @param enteredRoles a set of the roles that were:
         *           1. already checked
         *           2. will not be replaced because of the performance loss
         * @return the enterable subroles
         */
        protected List listRoles(Object session, UamsRole role, int depth, Set enteredRoles)
                throws UamsException
        {
            String name = role.getName();
            // The cache key is the role name together with the depth, so the same role reached at
            // different depths is cached under separate entries.
            StringOrderedEntry entry = new StringOrderedEntry(name,depth);
            List res;
            synchronized(this)
            {
                // Both the lookup and the expiry check happen under the lock, so a hit returns the
                // list that is stored at that moment.
                ExpirableCacheResult cacheres = (ExpirableCacheResult) map.get(entry);
                if (cacheres!=null)
                {
                    if (!cacheres.isExpired())
	                {
                    	return(List)cacheres.getObject();
                    }
					else
					/*
	                 * the entry has expired.	
	                 */ 
					{
						// Goes through invalidate so the trace subclass sees the expiry. That
						// method removes the name's depth-0 key and may throw a verification error
						// for an over-long name. It locks this again, which is allowed because
						// Java monitors are reentrant.
						invalidate(m_secret,name);
					}
                }
            }

            // The lock is released while the hierarchy is walked, so two threads that miss on the
            // same entry may both compute it; the later put simply overwrites the earlier one. A
            // fresh set is passed rather than enteredRoles, so the cached list never depends on
            // what one caller had already visited.
            res = super.listRoles(session, role,depth, new HashSet());

            synchronized(this)
            {
                if (map.size() >= cacheSize)
                {
                    StringOrderedEntry key = (StringOrderedEntry) map.lastKey();
                    // A new entry that sorts after the current last key is returned to the caller
                    // without being cached, so a full cache never evicts to make room for it.
                    // Otherwise the last key is evicted first, which keeps the size at cacheSize
                    // or below.
                    if (entry.compareTo(key) > 0)
                        return res;
                    remove(key);
                }
                put(entry,res);
                return res;
            }
        }

        /**
         * Removing through this hook lets the trace subclass log each eviction. The lock is
         * reentrant, so callers that already hold it can use this method.
         */
        protected void remove(StringOrderedEntry key)
        {
            synchronized(this)
            {
                map.remove(key);
            }
        }

        /**
         * Every cache insertion from listRoles goes through this hook, so an override sees each
         * stored list.
         */
        protected void put(StringOrderedEntry entry,List res)
        {
            synchronized(this)
            {
                map.put(entry, res);
            }
        }


		/**
		 * invalidate the role from the cache.
		 * 
		 * @param session session object
		 * @param name the name of the role to remove.
		 * @throws UamsException undefined
		 */
        public void invalidate(Object session, String name) throws UamsException
        {
           //IN_PARAM_START
           	//check all the String fields
           	if(FieldLengthValidator.checkStrMaxLen(name))
           	{
				throw new UamsVerificationException("Role string is too long.");
			}

			//session is Object, so in case a Wrapper is passed:
			if(session instanceof String)
			{
				if(FieldLengthValidator.checkStrMaxLen((String)session ))
				{
					throw new UamsVerificationException("Session string is too long.");
				}
			}

           //IN_PARAM_END

            StringOrderedEntry entry = new StringOrderedEntry(name,0); // depth = 0
            synchronized(this)
            {
                map.remove(entry);
            }
        }


        /**
         * remove all the entries from the cache.
         *
         * @param session session object
         * @throws UamsException if the session string is too long.
         */
        public void clear(Object session) throws UamsException
        {
           //IN_PARAM_START

			//session is Object, so in case a Wrapper is passed:
			if(session instanceof String)
			{
				if(FieldLengthValidator.checkStrMaxLen((String)session ))
				{
					throw new UamsVerificationException("Session string is too long.");
				}
			}

           //IN_PARAM_END


            synchronized(this)
            {
                // All depths and all names are dropped at once, and later lookups rebuild the
                // entries on demand.
                map.clear();
            }
        }


		/**
		 * remove all the entries from the cache all entries which starts with some string.
		 * 
		 * @param session session object
		 * @param prefix The string to be used.
		 * @param toffset the offset in which the test should start.
		 * @throws UamsException undefined.
		 */
        public void invalidateStartingWith(Object session, String prefix,int toffset) throws UamsException
        {
           //IN_PARAM_START
           	//check all the String fields
           	if(FieldLengthValidator.checkStrMaxLen(prefix))
           	{
				throw new UamsVerificationException("Prefix string is too long.");
			}

			//session is Object, so in case a Wrapper is passed:
			if(session instanceof String)
			{
				if(FieldLengthValidator.checkStrMaxLen((String)session ))
				{
					throw new UamsVerificationException("Session string is too long.");
				}
			}

           //IN_PARAM_END

            synchronized(this)
            {
                // The whole scan runs under the lock, so no put or remove from another thread can
                // interleave with it.
                Iterator iter = map.keySet().iterator();
                StringOrderedEntry entry;
                while(iter.hasNext())
                {
                    entry = (StringOrderedEntry) iter.next();
                    // String.startsWith with an offset compares from position toffset in the name.
                    // For example, name "ABC" with prefix "B" and toffset 1 matches. A negative
                    // offset, or one past the end of the name, never matches.
                    if (entry.getName().startsWith(prefix,toffset))
                    {    
                        map.remove(entry);
                    } 
                }
            }

        }

    }

	/**
	 * Subclass of CacheRoleHierarchy that puts trace 
	 * statements on entry and exit of this class's methods.
	 *
	 *
	 */
    protected class TraceCacheRoleHierarchy extends CacheRoleHierarchy
    {
		
		/**
		 * c'tor
		 */
        protected TraceCacheRoleHierarchy()
        {
        }


		/**
		 * add the entry to the cache
		 * 
		 * @param entry the entry to keep on cache.
		 * @param res the roles to associate with the entry.
		 */
        protected void put(StringOrderedEntry entry,List res)
        {
	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("entry",entry==null ? "null" : entry);
                params.put("res",res==null ? "null" : res);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry",params);
            }

            // The entry and result are logged before the store and nothing is logged afterward, so
            // the exit record carries no values.
            super.put(entry,res);


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit",params);
            }
        }

		/**
		 * Remove the entry from the cache.
		 * 
		 * @param key the key used in the cache.
		 */
        protected void remove(StringOrderedEntry key)
        {
	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("key",key==null ? "null" : key);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry",params);
            }

            super.remove(key);


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit",params);
            }
        }


		/**
		 * Remove all items from the cache.
		 * 
		 * @param session the session object.
		 * @throws UamsException undefined.
		 */
        public void clear(Object session) throws UamsException
        {
           //IN_PARAM_START

			//session is Object, so in case a Wrapper is passed:
			if(session instanceof String)
			{
				// The trace subclass validates the session before logging, so an over-long session
				// is rejected without being written to the log. The base method then checks it
				// again.
				if(FieldLengthValidator.checkStrMaxLen((String)session ))
				{
					throw new UamsVerificationException("Session string is too long.");
				}
			}

           //IN_PARAM_END


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("session",session==null ? "null" : session);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry",params);
            }

            super.clear(session);


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit",params);
            }
        }

		/**
		 * Invalidate the role in the cache.
		 * 
		 * @param session the session object.
		 * @param name the name of the role to remove.
		 * @throws UamsException undefined.
		 */
        public void invalidate(Object session, String name) throws UamsException
        {
           //IN_PARAM_START
           	//check all the String fields
           	if(FieldLengthValidator.checkStrMaxLen(name))
           	{
				// The name is validated here before it is logged, and super.invalidate performs
				// the same checks a second time.
				throw new UamsVerificationException("Role string is too long.");
			}

			//session is Object, so in case a Wrapper is passed:
			if(session instanceof String)
			{
				if(FieldLengthValidator.checkStrMaxLen((String)session ))
				{
					throw new UamsVerificationException("Session string is too long.");
				}
			}

           //IN_PARAM_END


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("session",session==null ? "null" : session);
                params.put("name",name==null ? "null" : name);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry",params);
            }

            super.invalidate(session,name);


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit",params);
            }
        }

		/**
		 * Invalidate all of the entries starting with a certain string.
		 * 
		 * @param session the session object.
		 * @param prefix the preffix string to use.
		 * @param toffset the offset where to start the comparison.
		 * @throws UamsException undefined.
		 */
        public void invalidateStartingWith(Object session, String prefix,int toffset) throws UamsException
        {
           //IN_PARAM_START
           	//check all the String fields
           	if(FieldLengthValidator.checkStrMaxLen(prefix))
           	{
				throw new UamsVerificationException("Prefix string is too long.");
			}

			//session is Object, so in case a Wrapper is passed:
			if(session instanceof String)
			{
				if(FieldLengthValidator.checkStrMaxLen((String)session ))
				{
					throw new UamsVerificationException("Session string is too long.");
				}
			}

           //IN_PARAM_END


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("session",session==null ? "null" : session);
                params.put("prefix",prefix==null ? "null" : prefix);
                params.put("toffset",new Integer(toffset));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry",params);
            }

            super.invalidateStartingWith(session,prefix,toffset);


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit",params);
            }
        }


		/**
		 * Retrieve list of the specified role's subroles from the cache.
		 * 
		 * @param session the session object.
		 * @param role the role to check.
		 * @param depth the depth of the roles (used as a key).
		 * @see super class for more information.
		 * @param enteredRoles the set of roles already checked.
		 * @return the list of the subroles for the base role.
		 * @throws UamsException undefined.
		 */
        protected List listRoles(Object session, UamsRole role, int depth, Set enteredRoles)
                throws UamsException
        {

	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("session",session==null ? "null" : session);
                params.put("role",role==null ? "null" : role);
                params.put("depth",new Integer(depth));
                params.put("enteredRoles",enteredRoles==null ? "null" : enteredRoles);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry",params);
            }

            // The caller's enteredRoles is forwarded unchanged, but the caching method does not
            // pass it further into the hierarchy walk.
            List returnObject = super.listRoles(session,role,depth,enteredRoles);


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("returnObject",returnObject==null ? "null" : returnObject);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit",params);
            }

            return returnObject;
        }

        /**
         * Check if a role is in it's owner's roles.
         * 
         * @param session - session object
         * @param owner the role player who owns the roles - a UamsRolePlayer object.
         * @param role the name of the role to be checked - String
         * @return true if role is included in the owner's roles and false,
         *         otherwise
         * @throws UamsException undefined.
         */
        public boolean isInRole(Object session, UamsRolePlayer owner,
                String role) throws UamsException
        {
           //IN_PARAM_START
           	//check all the String fields
           	if(FieldLengthValidator.checkStrMaxLen(role))
           	{
				throw new UamsVerificationException("Role string is too long.");
			}

			//session is Object, so in case a Wrapper is passed:
			if(session instanceof String)
			{
				if(FieldLengthValidator.checkStrMaxLen((String)session ))
				{
					throw new UamsVerificationException("Session string is too long.");
				}
			}

           //IN_PARAM_END


	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("session",session==null ? "null" : session);
                params.put("owner",owner==null ? "null" : owner);
                params.put("role",role==null ? "null" : role);
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry",params);
            }

            // The logged return value is the result of the full base check, which includes the
            // existence test and the immediate-role shortcut.
            boolean returnObject = super.isInRole(session,owner,role);
	    //  PICK_FOR_MEASUREMENT
            if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
            {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit",params);
            }

            return returnObject;
        }

    }
}

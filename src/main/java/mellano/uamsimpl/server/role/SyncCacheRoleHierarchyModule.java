package mellano.uamsimpl.server.role;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsService;
import mellano.uamsimpl.shared.utils.collection.StringOrderedEntry;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
* SyncCacheRoleHeirarchy extends CacheRoleHierarchy. 
* This class uses a HashMap 'depend' to track which cached entries depend
* on a role name, so that they are invalidated together.
*
*/
public class SyncCacheRoleHierarchyModule extends CacheRoleHierarchyModule

{
	
	/**
	 * method to create the service.
	 * @return Uams service
	 * @throws UamsOperationException
	 */
   protected UamsService createService() throws UamsOperationException{

   // The tracing subclass is returned, so every service call passes through entry and exit logging
   // before reaching the synchronized put and invalidate.
   return new TraceSyncCacheRoleHierarchy();

   }
    /**
     * SyncCacheRoleHierarchy is a cache role hierarchy whose put and
     * invalidate operations are synchronized.
     */

   protected class SyncCacheRoleHierarchy extends CacheRoleHierarchyModule.CacheRoleHierarchy
   {
      /**
       * Maps a role name to the set of cached entry names that depend on it.
       */
      private java.util.HashMap depend = new java.util.HashMap() ;

      /**
       *SyncCacheRoleHierarchy constructor
       */

      protected SyncCacheRoleHierarchy()
      {
          super();
      }
      /**
       * This method invalidates a user from the cache.
       * @param session UamsSession
       * @param name String user name
       * @return void
       */
      public void invalidate( Object session, String name )
      throws UamsException
      {
         // This is the same monitor put uses, so no entry can be cached or recorded in depend
         // between invalidating a name and invalidating its dependents.
         synchronized( this )
         {
            // The name itself is always invalidated, even when nothing was recorded as depending
            // on it.
            super.invalidate( session, name );
            java.util.Set set = (java.util.Set) depend.get( name );
            // No set means no put has listed this name in its result since the name was last
            // invalidated, so there are no dependents to clear.
            if( set == null )
            {
               return;
            }
            java.util.Iterator iter = set.iterator();

            while( iter.hasNext() )
            {
               // Calling super rather than this means the dependents' own sets in depend are not
               // followed. Only one level is cleared, and the keys for those dependent names stay
               // in the map.
               super.invalidate( session, (String) iter.next() );
            }
            // The key is removed only after all its dependents were invalidated. Other keys whose
            // sets list the same dependents keep them, and invalidating such a key later
            // invalidates those names again.
            depend.remove( name );
         }
      }
      /**
       * This method puts a user in the cache.
       * @param entry StringOrderedEntry
       * @param res List
       * @return void
       */
      protected void put( StringOrderedEntry entry, List res )
      {
         synchronized( this )
         {
            // The cache is filled before the dependencies are recorded. Both happen under the
            // lock, so invalidate never sees one without the other.
            super.put( entry, res );
            java.util.Iterator iter = res.iterator();

            while( iter.hasNext() )
            {
               // Every element of res must be a String. Any other type throws ClassCastException
               // after super.put has already stored the entry, and the remaining dependencies are
               // not recorded.
               String name = (String) iter.next();
               // Example: a put of entry "A" with res ["B", "C"] leaves depend as {B: {A}, C:
               // {A}}. invalidate("B") then clears B and A and removes key B, while C still maps
               // to {A}.
               java.util.Set set = (java.util.Set) depend.get( name );
               if( set == null )
               {
                  // Sets are created on first use, so every set stored in depend holds at least
                  // one name.
                  set = new java.util.HashSet();
                  depend.put( name, set );
               }
               // A HashSet keeps repeated puts of the same entry from listing it twice under one
               // name.
               set.add( entry.getName() );
            }
         }
      }
   }

      
 /**
  * TraceSyncCacheRoleHierarchy extends SyncCacheRoleHierarchy and is a trace
  * class of SyncCacheRoleHierarchy for debugging purposes.
  */


   protected class TraceSyncCacheRoleHierarchy extends SyncCacheRoleHierarchy
   {
       /**
        * TraceSyncCacheRoleHierarchy constructor
        */

      protected TraceSyncCacheRoleHierarchy()
      {

         super();

      }

      /**
       * This method puts a user in the cache.
       * @param entry StringOrderedEntry
       * @param res List
       * @return void
       */

      protected void put( StringOrderedEntry entry, List res )
       {
           // The params table is built only when this log level is enabled, so the disabled path
           // costs one check per call.
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              // Hashtable rejects null values with NullPointerException, so null arguments are
              // logged as the string "null".
              params.put("entry", (entry == null ? (Object)"null" : (Object)entry));
              params.put("res", (res == null ? (Object)"null" : (Object)res));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
           // The lock is taken inside super.put, not here. Log lines from concurrent callers can
           // interleave and do not show the order in which the cache was changed.
           super.put(entry, res);
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              // Void methods log their exit with an empty table.
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
       }
			 /**
        * This method invalidates a user from the cache.
        * @param session UamsSession
        * @param name String user name
        * @return void
        */
       public void invalidate( Object session, String name )
         throws UamsException
       {
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("session", (session == null ? (Object)"null" : session));
              params.put("name", (name == null ? (Object)"null" : (Object)name));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
           // Exit is logged only on a normal return. If super.invalidate throws, the entry line
           // has no matching exit line.
           super.invalidate(session, name);
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
       }
			 /**
        * This method checks whether a user object is in the specified role.
        * @param session UamsSession
        * @param ticket String ticket
        * @param role String role
        * @return boolean true or false for role credentials
        */
       public boolean isInRole( Object session, String ticket, String role )
         throws UamsException
       {
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("session", (session == null ? (Object)"null" : session));
              params.put("ticket", (ticket == null ? (Object)"null" : (Object)ticket));
              params.put("role", (role == null ? (Object)"null" : (Object)role));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
            // isInRole is not overridden by SyncCacheRoleHierarchy, so this call does not take the
            // lock used by put and invalidate.
            boolean returnObject = super.isInRole(session, ticket, role);

           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              // The primitive result is boxed because Hashtable holds only objects.
              params.put("returnObject", new Boolean(returnObject));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
           return returnObject;
       }
			 /**
        * This method checks whether a user object is in the specified role.
        * @param session UamsSession
        * @param owner UamsRolePlayer
        * @param role String role
        * @param depth int depth
        * @return boolean true or false for role credentials
        */
       protected boolean isInRole( Object session, UamsRolePlayer owner, String role, int depth )
         throws UamsException
       {
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("session", (session == null ? (Object)"null" : session));
              params.put("owner", (owner == null ? (Object)"null" : (Object)owner));
              params.put("role", (role == null ? (Object)"null" : (Object)role));
              // depth is boxed for the same reason; a primitive int cannot be stored in the table.
              params.put("depth", new Integer(depth));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
           boolean returnObject = super.isInRole(session, owner, role, depth);
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("returnObject", new Boolean(returnObject));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
           return returnObject;
       }
			 /**
        * This method checks whether a user object is in the specified role.
        * @param session UamsSession
        * @param owner UamsRolePlayer
        * @param role String role
        * @return boolean true or false for role credentials
        */
       public boolean isInRole( Object session, UamsRolePlayer owner, String role )
         throws UamsException
       {
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("session", (session == null ? (Object)"null" : session));
              params.put("owner", (owner == null ? (Object)"null" : (Object)owner));
              params.put("role", (role == null ? (Object)"null" : (Object)role));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
           boolean returnObject = super.isInRole(session, owner, role);

           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {

              Hashtable params = new Hashtable();
              params.put("returnObject", new Boolean(returnObject));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
           return returnObject;
       }
			 /**
        * This method checks whether a role exists.
        * @param session UamsSession
        * @param role String role
        * @return boolean true or false for role credentials
        */
       protected boolean doesExist( Object session, String role )
         throws UamsException
       {
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("session", (session == null ? (Object)"null" : session));
              params.put("role", (role == null ? (Object)"null" : (Object)role));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
           boolean returnObject = super.doesExist(session, role);
           // This extra line is written only when the role is not found and logging is enabled. It
           // does not change the returned value.
           if (!returnObject && DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {

              Hashtable params = new Hashtable();
              params.put("role", (role == null ? (Object)"null" : (Object)role));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "Role is not present in the database", params);
           }

           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("returnObject", new Boolean(returnObject));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
           return returnObject;
       }
			 /**
        * This gets method returns the Enumeration Object containing the role
        * list of the owner object supplied by the client through the
        * argument owner.
        * @param session UamsSession
        * @param owner UamsRolePlayer
        * @return UamsEnumeration object of Role within the role hierarchy
        * of the UamsRolePlayer owner.
        */
       public UamsEnumeration getRoles( Object session, UamsRolePlayer owner )
         throws UamsException
       {
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("session", (session == null ? (Object)"null" : session));
              params.put("owner", (owner == null ? (Object)"null" : (Object)owner));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
           UamsEnumeration returnObject = super.getRoles(session, owner);

           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {

              Hashtable params = new Hashtable();
              params.put("returnObject", (returnObject == null ? (Object)"null" : (Object)returnObject));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
           return returnObject;
       }
			 /**
        * This gets method returns the Enumeration Object containing the role
        * list of the owner object supplied by the client through the
        * ticket.
        * @param session UamsSession
        * @param ticket String
        * @return UamsEnumeration object of Role within the role hierarchy
        * of the UamsRolePlayer owner.
        */
       public UamsEnumeration getRoles( Object session, String ticket )
         throws UamsException
       {
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {

              Hashtable params = new Hashtable();
              params.put("session", (session == null ? (Object)"null" : session));
              params.put("ticket", (ticket == null ? (Object)"null" : (Object)ticket));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
           UamsEnumeration returnObject = super.getRoles(session, ticket);

           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("returnObject", (returnObject == null ? (Object)"null" : (Object)returnObject));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
           return returnObject;
       }
       /**
        * This isInImmediateRole method checks whether a role is an immediate
        * role of the user.
        * @param rolePlayer UamsRolePlayer
        * @param role String main role
        * @return boolean true or false for role credentials
        */
       protected boolean isInImmediateRole( UamsRolePlayer rolePlayer, String role )
       {
           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("rolePlayer", (rolePlayer == null ? (Object)"null" : (Object)rolePlayer));
              params.put("role", (role == null ? (Object)"null" : (Object)role));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
           }
           boolean returnObject = super.isInImmediateRole(rolePlayer, role);

           if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
           {
              Hashtable params = new Hashtable();
              params.put("returnObject", new Boolean(returnObject));
              DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
           }
           return returnObject;
       }
       /**
       * This method creates a role list by iterating through the role objects
       * contained in polymorphic Relation object child of the role object
       * sent to the method.
       * @param session UamsSession
       * @param role UamsRole
       * @param depth int
       * @param enteredRoles Set
       * @return List
       */
      protected List listRoles( Object session, UamsRole role, int depth, Set enteredRoles )
      throws UamsException
      {
          if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
          {
             Hashtable params = new Hashtable();
             params.put("session", (session == null ? (Object)"null" : session));
             params.put("role", (role == null ? (Object)"null" : (Object)role));
             params.put("depth", new Integer(depth));
             params.put("enteredRoles", (enteredRoles == null ? (Object)"null" : (Object)enteredRoles));
             DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
          }
          List returnObject = super.listRoles(session, role, depth, enteredRoles);

          if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
          {
             Hashtable params = new Hashtable();
             params.put("returnObject", (returnObject == null ? (Object)"null" : (Object)returnObject));
             DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
          }
          return returnObject;
      }
      /**
       * CopyList method creates hierarchical list and adds it to 'res' object
       * to be sent back to the server.
       * @param res List
       * @param roleList List
       * @return void
       */
      protected void copyList( List res, List roleList )
      {
          if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
          {
             Hashtable params = new Hashtable();
             params.put("res", (res == null ? (Object)"null" : (Object)res));
             params.put("roleList", (roleList == null ? (Object)"null" : (Object)roleList));
             DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method entry", params);
          }
          // copyList is not overridden by SyncCacheRoleHierarchy, so this call runs without the
          // lock held by put and invalidate.
          super.copyList(res, roleList);
          if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
          {
             Hashtable params = new Hashtable();
             DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "method exit", params);
          }
      }
   }
}

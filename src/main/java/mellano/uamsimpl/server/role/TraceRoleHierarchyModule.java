package mellano.uamsimpl.server.role;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

/**
 * This class is the delegate for basic role hierarchy services module. It delegates service methods as
 * well instrumentes them with log/traces.
 */
public class TraceRoleHierarchyModule extends UamsAbstractModule

{

   /**
    * Configuration property naming the delegate service
    */
   public static final String PN_DELEGATE_SERVICE = "delegate.service";
   
   /**
    * Reference to delegate role hierarchy service
    */
   protected UamsRoleHierarchyService delegate = null;
   
   
   
   /**
    * Initializes module.
    * 
    * @param context Module management context
    * @param cfg Configuration and service properties
    * @exception UamsOperationException
    */
   public void init(UamsModuleManagmentContext context,UamsConfigProperties cfg) throws UamsOperationException{
      
      // Base initialisation runs first. A missing or unknown delegate then fails init with a
      // UamsConfigurationException.
      super.init(context, cfg);
      
      // The null default lets a missing property be detected here instead of failing on the first
      // service call.
      String delegateService = cfg.getString(PN_DELEGATE_SERVICE,null);
      if (delegateService == null){
         throw new UamsConfigurationException("Service "+PN_DELEGATE_SERVICE
            +" was not configured.");
      }
      // The configured value is a service name resolved through the management context. A service
      // of another type fails the cast with ClassCastException.
      delegate = (UamsRoleHierarchyService)context.lookup(delegateService);
      // A name that resolves to nothing is reported separately from a missing property.
      if (delegate == null){
         throw new UamsConfigurationException("Service "+delegateService
            + " was not found.");
      }
      
   }
   
   /**
    * Terminates module.
    * @exception UamsOperationException
    */
   public void terminate() throws UamsOperationException{
      super.terminate();
      // After terminate, every delegating method throws NullPointerException until init runs
      // again.
      delegate = null;
   }

   // UamsAbstractModule's method implementation
   protected UamsService createService() throws UamsOperationException{
      // The tracing subclass is returned, so every call is logged after it has been delegated.
      return new TraceDelegateRoleHierarchyService();
   }
   
   /**
    * DelegateRoleHierarchyService is the delegate for Role Hierarchy service.
    */
   protected class DelegateRoleHierarchyService implements UamsRoleHierarchyService
   {

      /**
       * DelegateRoleHierarchyService constructor.
       */
      protected DelegateRoleHierarchyService()
      {
      }
		
       /**
        * This method checks whether a user object is in the specified role.
        * @param session UamsSession
        * @param owner UamsRolePlayer
        * @param role String role
        * @return boolean true or false for role credentials
        */
      public boolean isInRole( Object session, UamsRolePlayer owner, String role )
         throws UamsException{

         // delegate is read on every call, so the service always uses whatever init last set.
         return delegate.isInRole(session,owner,role);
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
         throws UamsException{

         return delegate.getRoles(session,owner);
      }
     /**
      * This gets method returns the Enumeration Object containing the role
      * list of the owner object supplied by the client through the
      * ticket.
      * @param session UamsSession
      * @param ticket String
      * @return UamsEnumeration object of Role within the role hierarchy of
      * the UamsRolePlayer owner.
      */
      public UamsEnumeration getRoles( Object session, String ticket )
         throws UamsException{

         return delegate.getRoles(session,ticket);
      }
      
      /**
       * This method checks whether a user object is in the specified role.
       * @param session UamsSession
       * @param ticket String ticket
       * @param role String role
       * @return boolean true or false for role credentials
       */

      public boolean isInRole( Object session, String ticket, String role )
         throws UamsException{

         return delegate.isInRole(session,ticket,role);

      }

   }
   
   /**
    * TraceDelegateRoleHierarchyService is the trace class of DelegateRoleHierarchyService.
    */


   protected class TraceDelegateRoleHierarchyService extends DelegateRoleHierarchyService
   {
      protected TraceDelegateRoleHierarchyService()
      {
         super();
      }

	      /**
       * This method checks whether a user object is in the specified role.
       * @param session UamsSession
       * @param ticket String ticket
       * @param role String role
       * @return boolean true or false for role credentials
       */
      public boolean isInRole( Object session, String ticket, String role )
         throws UamsException{
		
			// The delegate runs first and the record is written afterwards with the result,
			// although its message says "method entry". When the delegate throws, nothing is
			// logged.
			boolean returnObject = super.isInRole(session, ticket, role);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
	        {
	            Hashtable params = new Hashtable();
	            // Hashtable rejects null values, so null arguments are stored as the string
	            // "null".
	            params.put("session", (session == null ? (Object)"null" : session));
	            params.put("ticket", (ticket == null ? (Object)"null" : (Object)ticket));
	            params.put("role", (role == null ? (Object)"null" : (Object)role));
	            params.put("returnObject", new Boolean(returnObject));
	            DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_AUTHORIZATION_SERVICE,"method entry",params);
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
         throws UamsException{
	 	
		// The same ordering applies: one record per successful call, written after the delegate
		// returns.
		boolean returnObject = super.isInRole(session, owner, role);
		
		if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
		{
			Hashtable params = new Hashtable();
			params.put("session", (session == null ? (Object)"null" : session));
			params.put("owner", (owner == null ? (Object)"null" : (Object)owner));
			params.put("role", (role == null ? (Object)"null" : (Object)role));
			params.put("returnObject", new Boolean(returnObject));            
			DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_AUTHORIZATION_SERVICE,"method entry",params);
		}
		return returnObject;
         
      }
      /**
       * This gets method returns the Enumeration Object containing the role
       * list of the owner object supplied by the client through the
       * ticket.
       * @param session UamsSession
       * @param ticket String
       * @return UamsEnumeration object of Role within the role hierarchy of
        * the UamsRolePlayer owner.
       */
	  
      public UamsEnumeration getRoles( Object session, String ticket )
         throws UamsException{

         // An exception from the delegate passes straight through, and no record is written for
         // that call.
         UamsEnumeration returnObject = super.getRoles(session, ticket);
		 
		if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
		{
			Hashtable params = new Hashtable();
			params.put("session", (session == null ? (Object)"null" : session));
			params.put("ticket", (ticket == null ? (Object)"null" : (Object)ticket));
			// A null enumeration from the delegate is logged as the string "null" and returned
			// unchanged.
			params.put("returnObject", (returnObject == null ? (Object)"null" : (Object)returnObject));
			DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_AUTHORIZATION_SERVICE,"method entry",params);
		}
		return returnObject;
      }
      /**
       * This gets method returns the Enumeration Object containing the role
       * list of the owner object supplied by the client through the
       * argument owner.
       * @param session UamsSession
       * @param owner UamsRolePlayer
       * @return UamsEnumeration object of Role within the role
       * hierarchy of the UamsRolePlayer owner.
       */
      
      public UamsEnumeration getRoles( Object session, UamsRolePlayer owner )
         throws UamsException{

         // This has the same behaviour as the ticket variant. The result is logged only after a
         // normal return, under the same "method entry" message.
         UamsEnumeration returnObject = super.getRoles(session,owner);
		 
		 if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_AUTHORIZATION_SERVICE))
		 {
			 Hashtable params = new Hashtable();
			 params.put("session", (session == null ? (Object)"null" : session));
			 params.put("owner", (owner == null ? (Object)"null" : (Object)owner));           
			 params.put("returnObject", (returnObject == null ? (Object)"null" : (Object)returnObject));
			 DebugLog.log(UamsLog.S_UAMS_TRACE,UamsLog.F_UAMS_AUTHORIZATION_SERVICE,"method entry",params);
		 }
		 return returnObject;
		 
      }

   }
   
}

/*
 * Supplies a WebLogic role database service whose five role methods are wrapped in debug logging.
 * init and terminate only delegate to the base module. createService returns the tracing subclass,
 * so callers reach the inherited role database methods through the logging overrides. Each
 * override logs its arguments on entry and its result on exit, and returns whatever the inherited
 * method returns, unchanged.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.roles;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Arrays;
import java.util.Hashtable;

import weblogic.security.spi.Resource;

/**
 * UAMS implementation of the Weblogic role database.
 */
public class UamsWLRoleDatabaseModule extends UamsAbstractModule
{

	/**
	 * No module properties are read here; all setup is left to the base module.
	 */
	public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props ) throws UamsOperationException
	{
		super.init(ctx, props);
	}

	public void terminate() throws UamsOperationException
	{
		super.terminate();
	}

	protected UamsService createService() throws UamsOperationException
	{
		// Returning the tracing subclass makes the logging apply to every service instance this
		// module creates.
		return new TraceUamsWLRoleDatabase();
	}

	/**
	 * Tracing version of the UAMS Weblogic role database.
	 */
	protected class TraceUamsWLRoleDatabase extends UamsWLRoleDatabase
	{
		/**
		 * Tracing version of getPrincipalsForRole.
		 */
		public UamsEnumeration getPrincipalsForRole( Resource resource, String roleName )
		{
			// The level check comes before the map is built, so disabled logging costs only the
			// check. Nulls are logged as the string "null" because Hashtable rejects null values.
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				params.put("role", roleName==null?"null":roleName);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			UamsEnumeration returnObject = super.getPrincipalsForRole(resource, roleName);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				// Only the enumeration reference is logged, so its elements are left unread for
				// the caller.
				params.put("returnObject", (returnObject==null)?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
			return returnObject;
		}

		/**
		 * Tracing version of getRoles.
		 */
		public UamsEnumeration getRoles( Resource resource )
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			UamsEnumeration returnObject = super.getRoles(resource);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("returnObject", (returnObject==null)?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
			return returnObject;
		}

		/**
		 * Tracing version of removeRole.
		 */
		public void removeRole( Resource resource, String roleName )
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				params.put("role", roleName==null?"null":roleName);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			// The exit entry is logged with an empty map; it marks completion only.
			super.removeRole(resource, roleName);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
		}

		/**
		 * Tracing version of roleExists.
		 */
		public boolean roleExists( Resource resource, String roleName )
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				params.put("role", roleName==null?"null":roleName);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			boolean returnObject = super.roleExists(resource, roleName);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				// The result is boxed because Hashtable stores objects only.
				params.put("returnObject", new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
			return returnObject;
		}

		/**
		 * Tracing version of setRole.
		 */
		public void setRole( Resource resource, String roleName, String[] principals )
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				params.put("role", roleName==null?"null":roleName);
				// Arrays.asList wraps the array so the log prints its elements rather than the
				// array's identity. The list is a view of the array, not a copy.
				params.put("principalNames", principals==null?"null":Arrays.asList(principals));
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			super.setRole(resource, roleName, principals);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
		}
	}
}

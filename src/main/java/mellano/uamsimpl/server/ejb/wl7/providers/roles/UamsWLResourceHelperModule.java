/*
 * Keeps WebLogic role assignments for a resource as properties on a stored UAMS resource object,
 * and offers them through a helper service. init looks up the object manager and the object
 * factory by their configured names, activate resolves the resource type id, and createService
 * hands out a tracing helper, so the helper methods rely on init and activate having run first.
 * Each helper method turns the WebLogic Resource into a template object to get its storage name,
 * loads the stored object by that name, and reads or rewrites its property set. The properties
 * hold the role list, one principal array per role, and two flattened arrays kept in step with
 * them.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.roles;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.ejb.wl7.util.UamsEjbWL7ResourceSpec;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import weblogic.security.spi.Resource;

/**
 * Weblogic resource helper module.
 */
public class UamsWLResourceHelperModule extends UamsAbstractModule
{
	/**
	 * Property key of the Vector holding the name of every role set on the resource, in the order
	 * the roles were first added.
	 */
	public static final String KEY_RESOURCE_WLROLES = "wlroles";
	/**
	 * Prefix of the per-role property key: a role "admin" keeps its principal names under
	 * "wlrole.admin".
	 */
	public static final String KEY_RES_WLROLE_PREFIX = "wlrole.";

	/**
	 * Configuration property naming the object manager service that init looks up in the module
	 * context.
	 */
	public static final String PN_RESOURCE_MANAGER = "resource.manager";
	/**
	 * Configuration property naming the object factory service used to build template resource
	 * objects.
	 */
	public static final String PN_OBJECT_FACTORY = "object.factory";

	protected UamsObjectManager res_manager = null;
	protected UamsObjectFactory object_factory = null;
	/**
	 * Type id of UamsResource as known to the object factory. It stays -1 until activate resolves
	 * it, and every helper call passes it to newObject.
	 */
	protected int resourceType = -1;
	/**
	 * Passed as the first argument to every factory and manager call the helper makes.
	 */
	protected Object m_secret = null;

	/**
	 * Both service names are mandatory. A missing property, or a name the context cannot resolve,
	 * fails initialisation with a configuration exception, so after a successful init neither
	 * reference is null.
	 */
	public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props ) throws UamsOperationException
	{
		super.init(ctx, props);
		String name = props.getString(PN_RESOURCE_MANAGER,null);
		if( name == null ) throw new UamsConfigurationException("Not configured: "+PN_RESOURCE_MANAGER);
		this.res_manager = (UamsObjectManager) ctx.lookup(name);
		if( this.res_manager == null ) throw new UamsConfigurationException("Service not found: "+name);
		name = props.getString(PN_OBJECT_FACTORY,null);
		if( name == null ) throw new UamsConfigurationException("Not configured: "+PN_OBJECT_FACTORY);
		this.object_factory = (UamsObjectFactory) ctx.lookup(name);
		if( this.object_factory == null ) throw new UamsConfigurationException("Service not found: "+name);
	}

	public void activate() throws UamsOperationException
	{
		super.activate();
		try
		{
			// The type id is resolved here rather than in init. A failure is wrapped in an
			// operation exception that carries the module name.
			this.resourceType = this.object_factory.getTypeId(UamsResource.class.getName());
		}
		catch( UamsException e )
		{
			throw new UamsOperationException(1400002, new String[] { getName() }, e );
		}
	}

	public void terminate() throws UamsOperationException
	{
		super.terminate();
		// Drops the object manager reference. The helper methods dereference it, so they must not
		// be called after termination.
		this.res_manager = null;
	}

	protected UamsService createService() throws UamsOperationException
	{
		// The tracing subclass is returned, so every service call passes through its debug logging
		// before it reaches WLResourceHelper.
		return new TraceWLResourceHelper();
	}

	/**
	 * Weblogic resource helper implementation.
	 */
	protected class WLResourceHelper implements UamsWLResourceHelper
	{
		/**
		 * Adds or replaces one role on the resource and stores the result. role and principalNames
		 * must not be null, because both are dereferenced.
		 */
		public void setRole( Resource resource, String role, String[] principalNames ) throws UamsException
		{
			boolean notFound = false;
			// The template is built from the WebLogic resource only to derive the storage name. If
			// no stored object has that name, the template itself becomes the new object and is
			// added at the end instead of updated.
			UamsResource res = (UamsResource) object_factory.newObject(m_secret, null, new UamsEjbWL7ResourceSpec(resource), resourceType);
			try
			{
				res = (UamsResource) res_manager.getObject(m_secret, res.getName());
			}
			catch( UamsNotFoundException e )
			{
				notFound = true;
			}
			// The role is trimmed after the lookup, so " admin " and "admin" name the same role.
			role = role.trim();
			// A new template may have no property set yet, so one is created and attached before
			// roles are written.
			UamsProperties props = res.getProperties();
			if( props == null )
			{
				props = new UamsProperties();
				res.setProperties(props);
			}
			Vector roles = (Vector) props.get(KEY_RESOURCE_WLROLES);
			if( roles == null ) roles = new Vector();
			// Setting a role that already exists keeps its position in the Vector; only its
			// principal array is replaced.
			if( !roles.contains(role) ) roles.add(role);
			props.put(KEY_RESOURCE_WLROLES, roles);
			props.put(KEY_RES_WLROLE_PREFIX+role, principalNames);
			
			// roleList is rebuilt as the union of its old entries and the new principals, without
			// duplicates: old {a, b} with principals {b, c} gives {a, b, c}. Principals that a
			// later setRole drops from a role stay in roleList.
			String[] roleArr = (String[]) props.get("roleList");
			ArrayList uamsRoles = new ArrayList();
			for( int i=0; roleArr != null && i<roleArr.length; i++ ) {
				if( !uamsRoles.contains(roleArr[i]) )
					uamsRoles.add(roleArr[i]);
			}
			for( int i=0; i<principalNames.length; i++ ) {
				if( !uamsRoles.contains(principalNames[i]) )
					uamsRoles.add(principalNames[i]);
			}
			// WeblogicRoleList mirrors the role Vector as a String array.
			props.put("WeblogicRoleList", roles.toArray(new String[roles.size()]));
			props.put("roleList", uamsRoles.toArray(new String[uamsRoles.size()]));
			
			// A new resource is added and a stored one is overwritten.
			if( notFound )
			{
				res_manager.addObject(m_secret, res);
			}
			else
			{
				res_manager.setObject(m_secret, res);
			}
		}

		/**
		 * Removes one role and its principal array. If the resource, its property set, its role
		 * list or the role itself is missing, the method returns quietly and leaves storage
		 * untouched.
		 */
		public void removeRole( Resource resource, String role ) throws UamsException
		{
			UamsResource res = (UamsResource) object_factory.newObject(m_secret, null, new UamsEjbWL7ResourceSpec(resource), resourceType);
			try
			{
				res = (UamsResource) res_manager.getObject(m_secret, res.getName());
			}
			catch( UamsNotFoundException e )
			{
				// The miss goes through traceException, which does nothing here and logs in the
				// tracing subclass.
				traceException("Resource not found: " + res.getName(), e);
				return;
			}
			role = role.trim();
			UamsProperties props = res.getProperties();
			if( props == null ) return;
			Vector roles = (Vector) props.get(KEY_RESOURCE_WLROLES);
			if( roles == null ) return;
			if( !roles.contains(role) ) return;
			roles.remove(role);
			
			// The principals are read before their key is removed, because the roleList filter
			// below needs them.
			String[] principalNames = (String[]) props.get(KEY_RES_WLROLE_PREFIX+role);
			props.put(KEY_RESOURCE_WLROLES, roles);
			props.remove(KEY_RES_WLROLE_PREFIX+role);
			
			// Filtering is by value: with roleList {a, b, c} and removed principals {b}, the
			// result is {a, c}, even if b also belongs to another role that is still set.
			String[] uamsArr = (String[]) props.get("roleList");
			ArrayList uamsRoles = new ArrayList();
			// keep every entry that is not one of the removed role's principals
			for( int j=0; uamsArr != null && j<uamsArr.length; j++ ) {
				boolean removed = false;
				for( int i=0; principalNames != null && i<principalNames.length; i++ ) {
					if( uamsArr[j].equals(principalNames[i]) )
						removed = true;
				}
				if( !removed )
					uamsRoles.add(uamsArr[j]);
			}
			props.put("WeblogicRoleList", roles.toArray(new String[roles.size()]));
			props.put("roleList", uamsRoles.toArray(new String[uamsRoles.size()]));

			// The object is written back only when the role was present; the early returns above
			// skip the write.
			res_manager.setObject(m_secret, res);
		}

		/**
		 * Returns false rather than failing when the resource, its properties or its role list are
		 * absent.
		 */
		public boolean roleExists( Resource resource, String role ) throws UamsException
		{
			UamsResource res = (UamsResource) object_factory.newObject(m_secret, null, new UamsEjbWL7ResourceSpec(resource), resourceType);
			try
			{
				res = (UamsResource) res_manager.getObject(m_secret, res.getName());
			}
			catch( UamsNotFoundException e )
			{
				traceException("Resource not found: " + res.getName(), e);
				return false;
			}
			role = role.trim();
			UamsProperties props = res.getProperties();
			if( props == null ) return false;
			Vector roles = (Vector) props.get(KEY_RESOURCE_WLROLES);
			if( roles == null ) return false;
			return roles.contains(role);
		}

		public UamsEnumeration getPrincipalsForRole( Resource resource, String role ) throws UamsException
		{
			// This empty enumeration is returned on every miss, so callers never get null.
			UamsEnumeration keys = new UamsEnumeration()
			{
				public boolean hasMore() throws UamsException
				{
					return false;
				}

				public Object next() throws UamsException
				{
					return null;
				}
			};

			UamsResource res = (UamsResource) object_factory.newObject(m_secret, null, new UamsEjbWL7ResourceSpec(resource), resourceType);
			try
			{
				res = (UamsResource) res_manager.getObject(m_secret, res.getName());
			}
			catch( UamsNotFoundException e )
			{
				traceException("Resource not found: " + res.getName(), e);
				return keys;
			}
			role = role.trim();
			UamsProperties props = res.getProperties();
			if( props == null ) return keys;
			// Principals are read straight from the per-role key, without checking the role list.
			// An empty array also yields the empty enumeration.
			String[] princNames = (String[]) props.get(KEY_RES_WLROLE_PREFIX+role);
			if( princNames == null || princNames.length == 0 ) return keys;
			return new UamsArrayEnumeration(princNames);
		}

		public UamsEnumeration getRoles( Resource resource ) throws UamsException
		{
			UamsEnumeration keys = new UamsEnumeration()
			{
				public boolean hasMore() throws UamsException
				{
					return false;
				}

				public Object next() throws UamsException
				{
					return null;
				}
			};
			// A null resource gives the empty enumeration before any factory call.
			if( resource == null ) return keys;
			UamsResource res = (UamsResource) object_factory.newObject(m_secret, null, new UamsEjbWL7ResourceSpec(resource), resourceType);
			try
			{
				res = (UamsResource) res_manager.getObject(m_secret, res.getName());
			}
			catch( UamsNotFoundException e )
			{
				traceException("Resource not found: " + res.getName(), e);
				return keys;
			}
			UamsProperties props = res.getProperties();
			if( props == null ) return keys;
			Vector roles = (Vector) props.get(KEY_RESOURCE_WLROLES);
			if( roles == null ) return keys;
			// Copies the Vector into an array, in insertion order, for UamsArrayEnumeration.
			String[] rr = new String[roles.size()]; int j = 0;
			for( Iterator i = roles.iterator(); i.hasNext(); j++ ) rr[j] = (String) i.next();
			return new UamsArrayEnumeration(rr);
		}

		/**
		 * Hook for the not-found cases. It is empty here, so the plain helper stays silent.
		 */
		protected void traceException( String string, UamsNotFoundException e )
		{
		}
	}

	/**
	 * Tracing implementation of Weblogic resource helper.
	 */
	protected class TraceWLResourceHelper extends WLResourceHelper
	{
		/**
		 * Each override logs its arguments on entry and its result on exit only when connectivity
		 * debugging is on. The level is checked before the parameter map is built, so nothing is
		 * built otherwise. Nulls are logged as the string "null" because Hashtable rejects null
		 * values.
		 */
		public void setRole( Resource resource, String role, String[] principalNames ) throws UamsException
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				params.put("role", role==null?"null":role);
				params.put("principalNames", principalNames==null?"null":principalNames);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			super.setRole(resource, role, principalNames);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
		}

		public void removeRole( Resource resource, String role ) throws UamsException
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				params.put("role", role==null?"null":role);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			super.removeRole(resource, role);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
		}

		/**
		 * Logs the not-found message and exception, then calls the empty base hook.
		 */
		protected void traceException( String string, UamsNotFoundException e )
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("string", string==null?"null":string);
				params.put("e", e==null?"null":e);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			super.traceException(string, e);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
		}

		public boolean roleExists( Resource resource, String role ) throws UamsException
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				params.put("role", role==null?"null":role);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			boolean returnObject = super.roleExists(resource, role);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				// The result is wrapped in a Boolean because Hashtable holds objects only.
				params.put("returnObject", new Boolean(returnObject));
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
			return returnObject;
		}

		public UamsEnumeration getPrincipalsForRole( Resource resource, String role ) throws UamsException
		{
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				params.put("resource", resource==null?"null":resource);
				params.put("role", role==null?"null":role);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method entry",params);
			}
			UamsEnumeration returnObject = super.getPrincipalsForRole(resource, role);
			if( DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY) )
			{
				Hashtable params = new Hashtable();
				// Only the enumeration object is logged, not its elements, so logging does not
				// consume it before the caller reads it.
				params.put("returnObject", (returnObject==null)?"null":returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_CONNECTIVITY,"method exit",params);
			}
			return returnObject;
		}

		public UamsEnumeration getRoles( Resource resource ) throws UamsException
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

	}
}

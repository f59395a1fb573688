/*
 * Keeps roles in nested Hashtables. key() turns a resource into a string, roles() finds or creates
 * that resource's role table, and the synchronized public methods read or change it. Role names
 * are trimmed, so padded and plain names match.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.roles;

import mellano.uams.UamsEnumeration;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;

import java.util.Hashtable;
import java.util.Vector;

import weblogic.security.spi.Resource;

/**
 * Weblogic role database kept in memory: resource -> role -> principal names. The null resource
 * holds the roles of every resource.
 */
public class UamsWLRoleDatabase implements UamsWLResourceHelper
{
	/**
	 * Maps each string built by key() to a Hashtable that maps a trimmed role name to a String[]
	 * of principal names.
	 */
	protected Hashtable resources = new Hashtable();

	protected String key( Resource resource )
	{
		// The null resource maps to the empty key. Otherwise the key is the type followed by
		// ",key=value" for each resource key. A key with no matching value appends the text null,
		// so type T with keys a,b and value x gives "T,a=x,b=null".
		if( resource == null ) return "";
		StringBuffer sb = new StringBuffer(resource.getType());
		String[] keys = resource.getKeys();
		String[] vals = resource.getValues();
		for( int i=0; i<keys.length; i++ )
			sb.append(',').append(keys[i]).append('=').append(i<vals.length ? vals[i] : null);
		return sb.toString();
	}

	protected Hashtable roles( Resource resource, boolean create )
	{
		Hashtable r = (Hashtable) resources.get(key(resource));
		// When create is false a missing table comes back as null, and every reader treats that as
		// having no roles.
		if( r == null && create )
		{
			r = new Hashtable();
			resources.put(key(resource), r);
		}
		return r;
	}

	public synchronized void setRole( Resource resource, String roleName, String[] principals )
	{
		// Replaces any earlier principal list for the same trimmed role name.
		roles(resource, true).put(roleName.trim(), principals);
	}

	public synchronized void removeRole( Resource resource, String roleName )
	{
		Hashtable r = roles(resource, false);
		if( r != null ) r.remove(roleName.trim());
	}

	public synchronized boolean roleExists( Resource resource, String roleName )
	{
		Hashtable r = roles(resource, false);
		return r != null && r.containsKey(roleName.trim());
	}

	public synchronized UamsEnumeration getPrincipalsForRole( Resource resource, String roleName )
	{
		Hashtable r = roles(resource, false);
		String[] p = r == null ? null : (String[]) r.get(roleName.trim());
		// An unknown resource or role yields an empty enumeration, never null.
		return new UamsArrayEnumeration(p == null ? new String[0] : p);
	}

	public synchronized UamsEnumeration getRoles( Resource resource )
	{
		Hashtable r = roles(resource, false);
		// Role names come out in the Hashtable's own order, not in the order they were added.
		return new UamsArrayEnumeration(r == null ? new String[0] : new Vector(r.keySet()).toArray());
	}
}

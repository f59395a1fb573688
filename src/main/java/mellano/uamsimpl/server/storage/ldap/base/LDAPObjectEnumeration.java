package mellano.uamsimpl.server.storage.ldap.base;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Helper class. Wraps LDAP search results as a <code>UamsEnumeration</code>.
 * 
 */

class LDAPObjectEnumeration implements UamsEnumeration
{
	protected NamingEnumeration m_enum;

	public LDAPObjectEnumeration(NamingEnumeration elements)
	{
		m_enum = elements;
	}

	/**
	* @see UamsEnumeration#hasMore
	*/
	public boolean hasMore()
	{
		boolean ret = false;
		try
		{
			// Naming errors are rethrown as unchecked exceptions.
			ret = m_enum.hasMore();
		}
		catch(NamingException e)
		{
			throw new IllegalStateException(e.toString(), e);
		}
		return ret;
	}

	/**
	 * @see UamsEnumeration#next
	 */
	public Object next() 
		throws UamsException
	{
		Object obj = null;
		try
		{
			// Returns null when the results are exhausted and throws on a naming error.
			// Otherwise it returns the search result's bound object.
			if (m_enum.hasMore())
			{
				SearchResult sr = (SearchResult)m_enum.next();
				obj =  sr.getObject();
			} 
		}
		catch(NamingException e) 
		{
			System.out.println(e);
			e.printStackTrace();
			throw new UamsException(e.toString());
		}
		return obj;
	}

}

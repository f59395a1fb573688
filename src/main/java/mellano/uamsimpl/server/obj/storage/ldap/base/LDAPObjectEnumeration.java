package mellano.uamsimpl.server.obj.storage.ldap.base;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 *   uamsimpl/server/obj/storage/ldap/base/LDAPObjectEnumeration.java
 *
 *	 Class LDAPObjectEnumeration works over LDAP Naming Enumeration to control 
 *	 schema object enumeration.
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
   * A NamingException while checking counts as no more elements.
   */
  public boolean hasMore() 
  {
    boolean ret = false;

    try 
    {
      ret = m_enum.hasMore();
    } 
    catch(NamingException e) 
    {
    }

    return ret;
  }

  /**
   * Returns the bound object of the next search result, or null when the enumeration is exhausted.
   * A failed read throws UamsException.
   */
  public Object next() throws UamsException 
  {
    Object obj = null;

    try 
    {
      if(m_enum.hasMore()) 
      {
        SearchResult sr = (SearchResult) m_enum.next();

        obj = sr.getObject();
        
        System.out.println("in base obj = " + obj);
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

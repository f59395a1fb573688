/*
 * Base for standard-schema LDAP links. Each instance reads the LDAP attribute and object-class
 * names it works with from UamsSystem properties when it is constructed, and uses the built-in
 * defaults where a property is not set. It can also load a ProjectExtender named by a property.
 * Subclasses then use buildObjRdn to form a uid-based relative name and convertAttribToStringArray
 * to turn a multi-valued attribute into a string array.
 */
package mellano.uamsimpl.server.storage.ldap.standard;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.storage.ldap.base.LDAPObjectSchemaLink;
import mellano.uamsimpl.server.storage.ldap.base.LDAPObjectSchemaLinkBase;
import mellano.uamsimpl.server.storage.ldap.general.ProjectExtender;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public abstract class DefObjectSchemaLinkStandard extends LDAPObjectSchemaLinkBase
                                                  implements LDAPObjectSchemaLink{
  /**
   * Configuration parameters
   */
  protected static final String LDAP_SCHEMA_ENTRY_KEY = "cn";
  protected static final String LDAP_SCHEMA_USERID_KEY = "uid";
  protected static final String OBJECTCLASS = "objectclass";

  protected static final String DEFAULT_LDAP_PROJECT = "";
  protected static final String PN_LDAP_PROJECT = "ldap.manager.project";
  
  protected static final String PN_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_UAMSROLES ="ldap.manager.shemalink.attributes.uamsroles";
  protected static final String PN_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_PARAMETERS="ldap.manager.shemalink.attributes.parameters";
  protected static final String PN_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_OBJECTCLASS = "ldap.manager.shemalink.attributes.objectclass";
  protected static final String DEFAULT_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_UAMSROLES = "doxuamsroles";
  protected static final String DEFAULT_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_PARAMETERS = "doxattr1";
  protected static final String DEFAULT_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_OBJECTCLASS ="doxobject";
  
  /**
   * Stays null when the project property resolves to an empty string, so subclass code has to test
   * it before use.
   */
  protected ProjectExtender m_projectParamsProcessor = null;
  protected String m_projectClassName  = null;
  
  /**
   * These three names are set per instance in the constructor, unlike the static names in the
   * general-schema classes.
   */
  protected String m_doxUamsRolesAttrName = null;
  protected String m_doxAttrName = null;
  protected String m_doxObjectName = null;
  
  public DefObjectSchemaLinkStandard()
  {
    m_doxUamsRolesAttrName = UamsSystem.getProperty(
                           PN_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_UAMSROLES,
                           DEFAULT_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_UAMSROLES);
    m_doxAttrName = UamsSystem.getProperty(
                           PN_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_PARAMETERS,
                           DEFAULT_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_PARAMETERS);
    m_doxObjectName = UamsSystem.getProperty(
                           PN_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_OBJECTCLASS,
                           DEFAULT_LDAP_MANAGER_SHEMALINK_ATTRIBUTES_OBJECTCLASS);
                           
    m_projectClassName = UamsSystem.getProperty(PN_LDAP_PROJECT, DEFAULT_LDAP_PROJECT);
    // An empty class name means no project extension. Any other value must name a class that has
    // an accessible no-argument constructor and is a ProjectExtender.
    if (!m_projectClassName.equalsIgnoreCase(""))
    {
      try 
      {
        m_projectParamsProcessor = (ProjectExtender)Class.
                                          forName(m_projectClassName).newInstance();
      }
      catch (Exception e)
      {
        // Any failure to load, instantiate or cast the class becomes an Error, so an instance is
        // never built without its configured extender.
        throw new Error("DefObjectSchemaLinkStandard fatal error: Could\tnot\tinstantiate\tproject\tclass.\n"
           + e.getMessage());
      }
    }
  }
/**
   * Builds an object LDAP-directory relative name (RDN). This function
   * concatenates the user id key (defined by symbolic constant LDAP_SCHEMA_USERID_KEY)
   * and object name.
   *
   * @param <code>name</code> an object name for which the RDN is created.
   * @return RDN for given object, or an empty string if the name is empty.
   */
  protected String buildObjRdn(String name)
  {
    // For example, the name "jdoe" gives "uid=jdoe". A null or "" name gives "", which callers
    // check for to leave out the object part.
    String rdn = "";
    if (name != null && !name.equals(""))
      rdn = LDAP_SCHEMA_USERID_KEY+ "=" + name;

    return rdn;
  }
  

 /**
  * Returns null, not an empty array, both for a missing attribute and for one with no values, so
  * callers only need to test for null.
  */
 protected String[] convertAttribToStringArray(Attribute attr) throws NamingException
  {
    if (attr == null)
      return null;

    int qnt = attr.size();
    if (qnt == 0)
      return null;

    // Exactly size() values are read from the enumeration.
    String[] ar = new String[attr.size()];

    NamingEnumeration ne = attr.getAll();
    for (int cnt = 0; cnt < qnt;++cnt)
    {
        // Each value must be a String, or the cast throws ClassCastException.
        ar[cnt] = (String)ne.next();
    }

    return ar;
  }
}

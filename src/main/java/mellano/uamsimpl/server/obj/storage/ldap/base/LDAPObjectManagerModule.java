/*
 * Exposes add, remove, get, set and listing operations on objects as a UamsObjectManager service.
 * That service checks each request and forwards it to a pluggable schema link. init creates the
 * link from a configured class name and initialises it with the same context and configuration,
 * then builds the MyObjectManager returned by getService. terminate drops these references, after
 * which getService returns null.
 */
package mellano.uamsimpl.server.obj.storage.ldap.base;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.storage.ldap.base.LDAPConnectionPool;
import mellano.uamsimpl.shared.utils.Tracer;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;

/**
 *   uamsimpl/server/obj/storage/ldap/base/LDAPObjectManagerModule.java
 *
 *	 Class LDAPObjectManagerModule is a default implementation for the 
 *	 schema LDAP base manager module.
 *
 */

public class LDAPObjectManagerModule extends UamsAbstractModule
{
  protected static final String PN_LDAP_SCHEMA_LINK_CLASS	= "schema.link.class";
  protected static final String DEFAULT_LDAP_SCHEMA_LINK_CLASS	= "";
  protected static final int MAX_OBJ_ENUM			= 512;

  protected UamsService m_manager = null;
  protected LDAPObjectSchemaLink m_schemaLink = null;
  protected LDAPConnectionPool m_readPool = null;
  protected LDAPConnectionPool m_writePool = null;

	public UamsModuleDescriptor introduce() {
		return null;
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties config) throws UamsOperationException
  {
    String linkClass = null;

    // The default is the empty string, which Class.forName cannot load, so an unset property ends
    // in the catch below rather than in the null check.
    linkClass = config.getString(PN_LDAP_SCHEMA_LINK_CLASS, DEFAULT_LDAP_SCHEMA_LINK_CLASS);

    if(linkClass == null) {
      throw new UamsConfigurationException("LDAP Object schema link not configured.");
    }

    try {
      // The class needs an accessible no-argument constructor and must implement
      // LDAPObjectSchemaLink; a class that is missing, fails to construct or has the wrong type is
      // reported as a configuration error.
      m_schemaLink = (LDAPObjectSchemaLink) Class.forName(linkClass).newInstance();
    } 
    catch(Exception e) {
      throw new UamsConfigurationException(UamsException.getNestedMessage("Failed to intialialize LDAP schema link object", e));
    }

    // Link initialisation runs before m_manager is set, so if it throws, getService still returns
    // null.
    m_schemaLink.init(ctx, config);

    m_manager = new MyObjectManager();
  }

	public void terminate() throws UamsOperationException
  {
    m_readPool = null;
    m_writePool = null;
    m_schemaLink = null;
    m_manager = null;
  }

	public UamsService getService()
  {
    return m_manager;
  }

// Embedded classes

  protected class MyObjectManager implements UamsObjectManager
  {
    public void addObject(Object session, UamsObject obj) throws UamsException
    {
      Tracer.TRACE(this, "addObject", obj);

      // Every operation calls activeCheck before touching the schema link; add and set also call
      // verify first, so an object that fails verify never reaches the link.
      activeCheck();

      obj.verify();

      m_schemaLink.addObject(session, obj);
    }

    public void removeObject(Object session, String name) throws UamsException
    {
      Tracer.TRACE(this, "removeObject", name);

      activeCheck();

      m_schemaLink.removeObject(session, name);
    }

    public UamsObject getObject(Object session, String name) throws UamsException
    {
      Tracer.TRACE(this, "getObject", name);

      activeCheck();

      return (UamsObject) m_schemaLink.getObject(session, name);
    }

    public void setObject(Object session, UamsObject obj) throws UamsException
    {
      Tracer.TRACE(this, "setObject", obj);

      activeCheck();

      obj.verify();

      m_schemaLink.setObject(session, obj);
    }

    public UamsEnumeration getObjects(Object session) throws UamsException
    {
      return getObjects(session, null, MAX_OBJ_ENUM);
    }

    public UamsEnumeration getObjects(Object session, long max)  throws UamsException
    {
      return getObjects(session, null, max);
    }

    public UamsEnumeration getObjects(Object session, String filter, long max)  throws UamsException
    {
      Tracer.TRACE(this, "getObjects", "");

      activeCheck();

      // max is kept within 1 to 512: a value of 0, a negative value or 1000 becomes 512, while 100
      // stays 100.
      long maxQnt = ((max >= 1) && (max <= MAX_OBJ_ENUM))? max : MAX_OBJ_ENUM;

      // Object listings are wrapped in UamsSerializableEnumeration, while getNames returns the
      // link's enumeration as it is.
      return new UamsSerializableEnumeration(m_schemaLink.enumObjects(session, filter, maxQnt));
    }

    public UamsEnumeration getNames(Object session) throws UamsException
    {
      return getNames(session, null, MAX_OBJ_ENUM);
    }

    public UamsEnumeration getNames(Object session, long max)  throws UamsException
    {
      return getNames(session, null, max);
    }

    public UamsEnumeration getNames(Object session, String filter, long max)  throws UamsException
    {
      Tracer.TRACE(this, "getNames", "");

      activeCheck();

      long maxQnt = ((max >= 1) && (max <= MAX_OBJ_ENUM))? max : MAX_OBJ_ENUM;

      return m_schemaLink.getObjectsNames(session, filter, maxQnt);
    }
  }
}

/*
 * Builds a JNDI environment for an LDAP connection pool from module configuration and exposes the
 * pool as a UamsService. init fills the Properties with the context factory, provider URL plus
 * base context, LDAP version, referral, authentication and manager credentials, most with built-in
 * defaults. It copies optional pool settings only when they are configured, then initialises the
 * pool and opens its connections. terminate closes all connections and drops the pool.
 */
package mellano.uamsimpl.server.obj.storage.ldap.base;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.storage.ldap.base.LDAPConnectionPool;

import java.util.Properties;

import javax.naming.Context;

/**
 *   uamsimpl/server/obj/storage/ldap/base/LDAPObjectPoolModule.java
 *
 *	 Class LDAPObjectPoolModule is a default implementation for the 
 *	 schema LDAP connection pool module.
 *
 */

public class LDAPObjectPoolModule extends UamsAbstractModule
{
  public static final String BASE_CONTEXT	= "ldap.base.context";
  public static final String LDAP_VERSION	= "java.naming.ldap.version";

  protected Pool m_pool = null;

	public UamsModuleDescriptor introduce() {
		return null;
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties config) throws UamsOperationException
  {
    m_pool = new Pool();

    Properties p = new Properties();

// predefined properties with defaults

    String tempProp = null;

    if((tempProp = config.getString("ldap.context.factory", "com.sun.jndi.ldap.LdapCtxFactory")) != null)
      p.put(Context.INITIAL_CONTEXT_FACTORY, tempProp);

// URL & base context

    String baseContext = null;

    if((baseContext = config.getString("ldap.manager.base.context", "o=example,c=il")) != null)
      p.put(BASE_CONTEXT, baseContext);

    String providerUrl		= config.getString("ldap.manager.provider.url", "ldap://localhost:389/");
    String providerServer	= config.getString("ldap.manager.provider.server", "localhost");
    String providerPort		= config.getString("ldap.manager.provider.port", "389");

    // The base context is appended directly after the URL from buildProviderURL, which always ends
    // in a slash: a configured URL with no trailing slash and a base context of o=sample gives
    // that URL, a slash, then o=sample.
    p.put(Context.PROVIDER_URL, buildProviderURL(providerUrl, providerServer, providerPort) + baseContext);

    if((tempProp = config.getString("ldap.naming.version", "3")) != null)
      p.put(LDAP_VERSION, tempProp);

    if((tempProp = config.getString("ldap.naming.referral", "follow")) != null)
      p.put(Context.REFERRAL, tempProp);

    if((tempProp = config.getString("ldap.manager.security.authentication", "simple")) != null)
      p.put(Context.SECURITY_AUTHENTICATION, tempProp);

// manager basic properties

    if((tempProp = config.getString("ldap.manager.dn", "cn=manager")) != null)
      p.put(Context.SECURITY_PRINCIPAL, tempProp);

    if((tempProp = config.getString("ldap.manager.password", "manager")) != null)
      p.put(Context.SECURITY_CREDENTIALS, tempProp);

// optional properties can be controlled

    if((tempProp = config.getString("resource.limit", null)) != null)
      p.put("resource.limit", tempProp);

    if((tempProp = config.getString("cleaner.sleep.time", null)) != null)
      p.put("cleaner.sleep.time", tempProp);

    if((tempProp = config.getString("expiration.time", null)) != null)
      p.put("expiration.time", tempProp);

    if((tempProp = config.getString("granted.free", null)) != null)
      p.put("granted.free", tempProp);

    if((tempProp = config.getString("idle.time", null)) != null)
      p.put("idle.time", tempProp);

    if((tempProp = config.getString("wait.time", null)) != null)
      p.put("wait.time", tempProp);

    if((tempProp = config.getString("track.resource", null)) != null)
      p.put("track.resource", tempProp);

    if((tempProp = config.getString("pool.quiet", null)) != null)
      p.put("pool.quiet", tempProp);

    if((tempProp = config.getString("pool.name", null)) != null)
      p.put("pool.name", tempProp);

    // Settings must reach the pool through init before createConnections opens any connection.
    m_pool.init(p);

    m_pool.createConnections();
  }

  /**
   * An empty providerUrl is replaced by one built from the ldap scheme, server and port, so server
   * host1 and port 389 give the scheme followed by host1:389/. A non-empty one is used as given,
   * with a slash added if missing. providerUrl must not be null, since equals is called on it.
   */
  protected static String buildProviderURL(String providerUrl, String providerServer, String providerPort)
  {
    final String PROTOCOL	= "ldap://";
    String ldapProvider = null;

    if(providerUrl.equals("")) {
      ldapProvider = PROTOCOL + providerServer + ":" + providerPort + "/";
    } else {
      ldapProvider = providerUrl;

      if(!ldapProvider.endsWith("/")) {
        ldapProvider = ldapProvider + "/";
      }
    }

    return ldapProvider;
  }

	public void terminate() throws UamsOperationException
  {
    // Once the pool is dropped here, getService returns null.
    m_pool.closeAll();

    m_pool = null;
  }

	public UamsService getService()
  {
    return m_pool;
  }

// Embedded classes

  protected class Pool extends LDAPConnectionPool implements UamsService
  {
    /**
     * Only delegates to LDAPConnectionPool.init; the subclass exists so the pool can be handed out
     * as a UamsService.
     */
    protected void init(Properties env)
    {
      super.init(env);
    }
  }
}

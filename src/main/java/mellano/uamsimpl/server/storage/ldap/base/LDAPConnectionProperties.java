/*
 * Builds and caches the JNDI environment for one LDAP connection setting, identified by a
 * property-name extension. Each value is read from the suffixed property, then from the unsuffixed
 * property, then from a built-in default. The finished set is stored once per extension in a
 * static table shared by all instances. Instances hand out copies of the cached set, and equals
 * compares two such copies entry by entry.
 */
package mellano.uamsimpl.server.storage.ldap.base;

import mellano.uams.UamsSystem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

/**
 * LDAP connection properties encapsulates knowledge for all relevant property names and 
 * calculation rules per given semantic needed to create a connection.
 * 
 */

public class LDAPConnectionProperties
{
	public static final String PN_LDAP_CONTEXT_FACTORY = "ldap.context.factory";
	public static final String PN_LDAP_VERSION = "ldap.naming.version";
	public static final String PN_LDAP_REFERRAL = "ldap.naming.referral";
	public static final String PN_LDAP_PROVIDER_URL = "ldap.manager.provider.url";
	public static final String PN_LDAP_PROVIDER_SERVER = "ldap.manager.provider.server";
	public static final String PN_LDAP_PROVIDER_PORT = "ldap.manager.provider.port";
	public static final String PN_LDAP_SECURITY_AUTHENTICATION = "ldap.manager.security.authentication";
	public static final String PN_LDAP_BASE_CONTEXT = "ldap.manager.base.context";
	public static final String PN_LDAP_MANAGER_DN = "ldap.manager.dn";
	public static final String PN_LDAP_MANAGER_PASSWORD = "ldap.manager.password";

	public static final String DEFAULT_LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String DEFAULT_LDAP_VERSION = "3";
	public static final String DEFAULT_LDAP_REFERRAL = "follow";
	public static final String DEFAULT_LDAP_PROVIDER_URL = "ldap://localhost:389/";
	public static final String DEFAULT_LDAP_PROVIDER_SERVER = "localhost";
	public static final String DEFAULT_LDAP_PROVIDER_PORT = "389";
	public static final String DEFAULT_LDAP_SECURITY_AUTHENTICATION = "simple";
	public static final String DEFAULT_LDAP_BASE_CONTEXT = "o=amdocs,c=il";
	public static final String DEFAULT_LDAP_MANAGER_DN = "cn=manager";
	public static final String DEFAULT_LDAP_MANAGER_PASSWORD = "manager";

	public static final String DEFAULT_LDAP_USER_SCHEMA_LINK_CLASS = "mellano.uamsimpl.server.storage.ldap.LDAPUserObjectSchemaLink";
	public static final String DEFAULT_LDAP_ROLE_SCHEMA_LINK_CLASS = "mellano.uamsimpl.server.storage.ldap.LDAPRoleObjectSchemaLink";
	
	//name extension to add the above defaults for connection not specifying theirs on input
	public static String PN_DEF_LDAP_PROP_NAME_EXTENSION = "ldap.property.default.extension";
	public static String DEFAULT_DEF_LDAP_PROP_NAME_EXTENSION = "";

	/**
	 * A non-JNDI key stored in the environment, so callers can read back the base DN that was
	 * appended to the provider URL.
	 */
	public static final String BASE_CONTEXT = "ldap.base.context";
        
	/**
	 * Maps each normalized extension to its finished Properties. Entries are added and never
	 * removed in this class, so later property changes are not picked up for an extension that is
	 * already built.
	 */
	private static Hashtable connPropTable = new Hashtable();
	private Properties ldapConnProp = null;
        /**
         * Evaluated once at class initialization, so the no-argument constructor uses the
         * extension in effect at that time.
         */
        protected static String defaultNameExtension = UamsSystem.getProperty(PN_DEF_LDAP_PROP_NAME_EXTENSION, DEFAULT_DEF_LDAP_PROP_NAME_EXTENSION);

	public LDAPConnectionProperties()
	{
		this(defaultNameExtension);
	}

	public LDAPConnectionProperties(String i_nameExtension)
	{
		// Null and empty both map to one cache key. Other extensions are trimmed, so " .read" and
		// ".read" share an entry.
		String nameExtension = ((i_nameExtension == null) || (i_nameExtension.length() == 0)) ? "" : i_nameExtension.trim();
		Properties connProp = (Properties)connPropTable.get(nameExtension);
		if (connProp == null)
		{
			synchronized (connPropTable)
			{
				// Checked again under the lock, so two threads that both missed the first lookup
				// build the set only once.
				connProp = (Properties)connPropTable.get(nameExtension);
				if (connProp == null)
				{
					connProp = new Properties();
					// For extension ".read" the factory comes from ldap.context.factory.read, else
					// from ldap.context.factory, else from the built-in default. Every setting
					// below resolves the same way.
					connProp.put(Context.INITIAL_CONTEXT_FACTORY,
						UamsSystem.getProperty(PN_LDAP_CONTEXT_FACTORY + nameExtension, UamsSystem.getProperty(PN_LDAP_CONTEXT_FACTORY, DEFAULT_LDAP_CONTEXT_FACTORY)));

					String baseContext = UamsSystem.getProperty(PN_LDAP_BASE_CONTEXT + nameExtension, UamsSystem.getProperty(PN_LDAP_BASE_CONTEXT, DEFAULT_LDAP_BASE_CONTEXT));
					connProp.put(BASE_CONTEXT, baseContext);
					connProp.put(Context.PROVIDER_URL, buildProviderURL(nameExtension) + baseContext);

					connProp.put("java.naming.ldap.version",
							UamsSystem.getProperty(PN_LDAP_VERSION + nameExtension, UamsSystem.getProperty(PN_LDAP_VERSION, DEFAULT_LDAP_VERSION)));

					connProp.put(Context.REFERRAL,
							UamsSystem.getProperty(PN_LDAP_REFERRAL + nameExtension, UamsSystem.getProperty(PN_LDAP_REFERRAL, DEFAULT_LDAP_REFERRAL)));

					connProp.put(Context.SECURITY_AUTHENTICATION,
						UamsSystem.getProperty(PN_LDAP_SECURITY_AUTHENTICATION + nameExtension, UamsSystem.getProperty(PN_LDAP_SECURITY_AUTHENTICATION, DEFAULT_LDAP_SECURITY_AUTHENTICATION)));
					connProp.put(Context.SECURITY_PRINCIPAL,
						UamsSystem.getProperty(PN_LDAP_MANAGER_DN + nameExtension, UamsSystem.getProperty(PN_LDAP_MANAGER_DN, DEFAULT_LDAP_MANAGER_DN)));
					String passwd = UamsSystem.getProperty(PN_LDAP_MANAGER_PASSWORD + nameExtension, UamsSystem.getProperty(PN_LDAP_MANAGER_PASSWORD, DEFAULT_LDAP_MANAGER_PASSWORD)); 
					connProp.put(Context.SECURITY_CREDENTIALS, passwd);
					// Stored only after every key is set, so a lookup in the table never returns a
					// partly filled set.
					connPropTable.put(nameExtension, connProp);
				}
			}
		}
		ldapConnProp = connProp;
	}
	// returns a copy of the cached connection property set
	public Properties getLdapConnectionProperties()
	{
		try
			{
				// Hashtable clone copies the entries into a new table, so callers can modify the
				// result without touching the shared cached set. Null is returned only if cloning
				// throws.
				return (Properties)ldapConnProp.clone();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		return null;
	}
	public boolean equals(Object obj)
	{
		if (!(obj instanceof LDAPConnectionProperties))
		{
			return false;
		}

		Properties prop = ((LDAPConnectionProperties)obj).getLdapConnectionProperties();
		Properties propMy = this.getLdapConnectionProperties();
		// Equal sizes plus a match for every key of the other set mean both sets hold the same
		// entries, so one pass in one direction is enough.
		if (prop.size() != propMy.size())
		{
			return false;
		}
		Enumeration keys = prop.keys();
		while (keys.hasMoreElements())
		{	
			String key = (String)keys.nextElement();
			if (!(propMy.get(key)).equals(prop.get(key)))
			{
				return false;
			}
		}
		return true;
	}
	protected static String buildProviderURL(String i_nameExtension)
	{
		final String PROTOCOL = "ldap://";
		String ldapProvider = null;
		String ldapProviderServer = null;
		String ldapProviderPort = null;
		String nameExtension = (i_nameExtension == null || i_nameExtension.length() == 0) ? "" : i_nameExtension; 

		// get definitions from properties
		String ldap_provider_URL = UamsSystem.getProperty(PN_LDAP_PROVIDER_URL + nameExtension, UamsSystem.getProperty(PN_LDAP_PROVIDER_URL, ""));
		// Empty is the fallback when neither the suffixed nor the plain URL property is set, and
		// it selects the server-and-port form.
		if (ldap_provider_URL.equals(""))
		{
			ldapProviderServer = UamsSystem.getProperty(PN_LDAP_PROVIDER_SERVER + nameExtension, UamsSystem.getProperty(PN_LDAP_PROVIDER_SERVER, DEFAULT_LDAP_PROVIDER_SERVER)); 
			ldapProviderPort = UamsSystem.getProperty(PN_LDAP_PROVIDER_PORT + nameExtension, UamsSystem.getProperty(PN_LDAP_PROVIDER_PORT, DEFAULT_LDAP_PROVIDER_PORT));
			ldapProvider = PROTOCOL + ldapProviderServer + ":" + ldapProviderPort + "/";
		}
		else //ldap_provider_URL is specified
		{
			ldapProvider = ldap_provider_URL;
			if (!ldapProvider.endsWith("/"))
				ldapProvider += "/";
		}
		return ldapProvider;	
	}// buildProviderURL
}

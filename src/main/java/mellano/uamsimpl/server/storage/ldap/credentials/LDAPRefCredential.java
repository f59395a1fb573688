package mellano.uamsimpl.server.storage.ldap.credentials;

import mellano.uams.UamsCredential;
import mellano.uamsimpl.server.storage.ldap.base.LDAPManagerImpl;

import java.util.Properties;

import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Base class for referential UamsCredentials implementation for LDAP storage. 
 * 
 */
public abstract class LDAPRefCredential implements UamsCredential
{
	/**
	 * Supported property name which denotes read pool name.
	 * Used to get LDAP connection to directory server.
	 */
	public static final String PN_LDAP_CONNECTION_NAME = "credential.LDAPRefCredential.connection";
	
	/**
	 * Default read pool name. 
	 * Used to get LDAP connection to directory server.
	 */
	public static final String DEFAULT_LDAP_CONNECTION_NAME = LDAPManagerImpl.READ_POOL_PROPERTIES_EXTENSION;

	/** Predefined serial version UID */
	static final long serialVersionUID = -8240764212704270657L;

	/**
	 * The user's RDN name under ldap server
	 */
	protected String m_userRDN;
	
	/**
	 * Ldap Schema key value which is going to be look for in the user's name
	 */
	protected static final String LDAP_SCHEMA_USERID_KEY = "uid";

	/**
	 * Verify user credential against LDAP-centric storage 
	 * 
	 * @param cp	Properties object, cannot be null
	 * 
	 * @return true in case of successful LDAP bind, false otherwise
	 */
	protected boolean connectToDirectory(Properties cp)
	{
		DirContext ctx = null;
		
		try
		{
			ctx = new InitialDirContext(cp);
			ctx.close();
			ctx = null;
			
			return true;
		}
		catch(Throwable e)
		{
			return false;
		}
	}
	
	/**
	 * Overriding the <i>clone</i> method.
	 * 
	 * @return Object cloned object
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}
}

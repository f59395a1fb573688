package mellano.uamsimpl.server.storage.ldap.credentials;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.storage.ldap.base.LDAPConnectionProperties;

import java.util.Properties;

import javax.naming.Context;

/**
 * Password-based objects of this class, implements UamsCredential interface
 * and stores user's identity information. 
 * A varifier of these credentials should be a LDAP server.
 */
public class PwdLDAPRefCredential extends LDAPRefCredential
{
	/** Predefined serial version UID. */
	static final long serialVersionUID = 317222149902948910L;
/** 
	 * Object constructor.
	 * Creates new referential (i.e. not self-contained) as a wrapper around
	 * user's LDAP DN.
	 * 
	 * @param userRDN	User's LDAP DN without 'ou'
	 * 
	 */
	public PwdLDAPRefCredential(String userRDN)
	{
		super();
		
		m_userRDN = userRDN;
	}
	
	// Completes the user's RDN with the base context and
	// verifies the given password by binding to the directory with it.
	/** 
	 * Verifies given object against this credential
	 * 
	 * @param cred	Password-based credential object with specified password	
	 * 
	 * @return Result of verification, either <i>PASS</i> or <i>FAIL</i>
	 *  
	 * @see mellano.uams.UamsCredential
	 */
	public int check(UamsCredential cred)
	{
		// FAIL
		int result = 2;
		
		if(!(cred instanceof UamsPasswordCredential))
			return result;
		
		//getting a set of properties which will be used for connection to the LDAP manager
		Properties cp = new LDAPConnectionProperties(UamsSystem.getProperty(PN_LDAP_CONNECTION_NAME,
												DEFAULT_LDAP_CONNECTION_NAME)).getLdapConnectionProperties();
		String baseCtx = (String)cp.get("ldap.base.context"); 
		StringBuffer sb = new StringBuffer(m_userRDN);
		if(baseCtx != null && baseCtx.length() != 0)
			sb.append(',').append(baseCtx);
		cp.put(Context.SECURITY_PRINCIPAL, sb.toString());
		String pwd = ((UamsPasswordCredential)cred).getPassword();
		if("".equals(pwd))
			return result;
		cp.put(Context.SECURITY_CREDENTIALS, pwd);
		
		if(connectToDirectory(cp) == true)
			result = 0; // PASS
				
		return result; 
	}
	
	// prototypes
	public boolean isExpired() {return false;}
	public boolean isExpiring() {return false;}
	public String getDN() {return null;}
	public long getExpiration() {System.out.println("This method is not implemented yet"); return 0L;}
	public void setExpiration(long expiration) {System.out.println("This method is not implemented yet");}
}

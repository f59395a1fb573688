package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.AuthReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

public class LdapAuthStepModule extends AbstractStepModule
{

	public static final String PN_LDAP_CONTEXT_FACTORY = "ldap.context.factory";
	public static final String PN_LDAP_VERSION = "ldap.provider.version";
	public static final String PN_LDAP_REFERRAL = "ldap.provider.referral";
	public static final String PN_LDAP_SECURITY_AUTHENTICATION = "ldap.security.authentication";
	public static final String PN_LDAP_PROVIDER_URL = "ldap.provider.url";
	public static final String PN_LDAP_PROVIDER_SERVER = "ldap.provider.server";
	public static final String PN_LDAP_PROVIDER_PORT = "ldap.provider.port";
	public static final String PN_LDAP_BASE_CONTEXT = "ldap.base.context";
	public static final String PN_LDAP_MANAGER_DN = "ldap.security.principal";
	public static final String PN_LDAP_MANAGER_PASSWORD = "ldap.security.password";
	public static final String PN_LDAP_USER_REPOSITORY = "ldap.users.repository";
	public static final String PN_LDAP_USER_ATTR = "ldap.user.attr";

	public static final String DEFAULT_LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String DEFAULT_LDAP_VERSION = "3";
	public static final String DEFAULT_LDAP_REFERRAL = "follow";
	public static final String DEFAULT_LDAP_SECURITY_AUTHENTICATION = "simple";
	public static final String DEFAULT_LDAP_PROVIDER_URL = "ldap://localhost:389/";
	public static final String DEFAULT_LDAP_PROVIDER_SERVER = "localhost";
	public static final String DEFAULT_LDAP_PROVIDER_PORT = "389";
	public static final String DEFAULT_LDAP_BASE_CONTEXT = "";
	public static final String DEFAULT_LDAP_MANAGER_DN = ""; //anonymous binding
	public static final String DEFAULT_LDAP_USER_REPOSITORY = "";
	public static final String DEFAULT_LDAP_USER_ATTR = "uid";
	public static final String BASE_CONTEXT = "ldap.base.context";

	Properties connProp = null;
    protected String userRepository;
    protected String userAttr;
	

	public LdapAuthStepModule()
	{
	}

	public UamsModuleDescriptor introduce() {
		return null;
	}

	/*
	 * Initializes this module from the configuration properties.
	 * 
	 * @throws UamsOperationException
	 */

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		super.init(ctx, props);

		/* Create the Connection Properties Object */
		connProp = new Properties();

		/* set the Java Naming Factory */
		connProp.put(Context.INITIAL_CONTEXT_FACTORY, props.getString(PN_LDAP_CONTEXT_FACTORY, DEFAULT_LDAP_CONTEXT_FACTORY));

		/* set the Base Context to be used */
		String baseContext = props.getString(PN_LDAP_BASE_CONTEXT, DEFAULT_LDAP_BASE_CONTEXT);
		connProp.put(BASE_CONTEXT, baseContext);

		/* Build the Provider URL that is required to access the LDAP server */
		connProp.put(Context.PROVIDER_URL, buildProviderURL(props));

		/* set the LDAP Version Number */
		connProp.put("java.naming.ldap.version", props.getString(PN_LDAP_VERSION, DEFAULT_LDAP_VERSION));

		/* set the way referrals are followed */
		connProp.put(Context.REFERRAL, props.getString(PN_LDAP_REFERRAL, DEFAULT_LDAP_REFERRAL));

		/* set the way clients will authenticate to the LDAP server */
		connProp.put(Context.SECURITY_AUTHENTICATION, props.getString(PN_LDAP_SECURITY_AUTHENTICATION, DEFAULT_LDAP_SECURITY_AUTHENTICATION));

		/*
		 * Set the Manager DN and its password that will be used to access the
		 * user repository
		 */
		String managerDN = props.getString(PN_LDAP_MANAGER_DN, DEFAULT_LDAP_MANAGER_DN);
		/* check if a non empty ManagerDN was supplied */
		if (!managerDN.trim().equals(""))
		{
			/* set the Mnager DN to be used for authentication */
			connProp.put(Context.SECURITY_PRINCIPAL, managerDN);

			/* set the Manager Password to be used for authentication */
			connProp.put(Context.SECURITY_CREDENTIALS, props.getSensitiveString(PN_LDAP_MANAGER_PASSWORD, null));
		}

		/* set the Repository where users are kept */
		userRepository = props.getString(PN_LDAP_USER_REPOSITORY, DEFAULT_LDAP_USER_REPOSITORY);

		/* set the attribute that names the users */
		userAttr = props.getString(PN_LDAP_USER_ATTR, DEFAULT_LDAP_USER_ATTR);

	}

	protected UamsService createService() 
	{
		return new LdapAuthStep();
	}

	/**
	 * @throws UamsOperationException
	 */
	public void terminate() throws UamsOperationException
	{
		super.terminate();
	}

	protected class LdapAuthStep extends AbstractStep
	{
		protected LdapAuthStep()
		{
		}

		/**
		 * login - This method authenticates the user's login name and password
		 * against the LDAP repository
		 * 
		 * @return SPResponse
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data)
		{

			/* get the password supplied by the user from the login informatio */
			UamsCredential uamsCredential = data.getCredential();
			if (!(uamsCredential instanceof UamsPasswordCredential))
			{
				UamsOperationException oe = 
					new UamsOperationException( "The Uams credential is not an instance of the UamsPasswordCredential class.");
		         //log the message
		         DebugLog.log((String)getSharedState(ctx).get("login.username"), oe);
		         return new SPResponse(setStatus(ctx, 3), oe);
			}
			String password = ((UamsPasswordCredential) data.getCredential()).getPassword();
			String loginName = (String)getSharedState(ctx).get("login.username");
			getSharedState(ctx).put("login.username", data.getName());

			/* authenticate the user against the LDAP server */
			try
			{
				authenticate( loginName, password);
			}
			catch (AuthenticationException authEx)
			{
				setStatus(ctx, 4);
				getSharedState(ctx).put("login.wrong.password.value", Boolean.TRUE);
				return new SPResponse(ctx, new AuthReason(0L));
			}
			catch (NamingException e)
			{
				UamsOperationException oe = new UamsOperationException( "Unexpected failure for LDAP Authentication: " + e.getMessage());
			    //log the message
			    DebugLog.log((String)getSharedState(ctx).get("login.username"), oe);   
			    return new SPResponse(setStatus(ctx, 3), new UamsOperationException(e.getMessage()));
			}
			/* We got here which means the user was successfully authenticated */
			setStatus(ctx, 1);
			return new SPResponse(ctx, null);
		}

		/**
		 * authenticate(). This method authenticates the given
		 * user name and password against the LDAP server
		 * 
		 * @param name - the user name to authenticate
		 * @param password - the password to authenticate
		 * @throws NamingException -
		 *             authentication failed
		 */

		protected void authenticate( String name, String password) throws NamingException
		{
            if (password == null || password.length() == 0) {
                throw new AuthenticationException("Empty password is not accepted for LDAP authentication");
            }
            String baseCtx = (String) connProp.get(LdapAuthStepModule.BASE_CONTEXT);
            StringBuffer sb = new StringBuffer(buildObjRdn(name));
            sb.append(",").append(userRepository);
            if (baseCtx != null && baseCtx.length() != 0) {
                sb.append(",").append(baseCtx);
            }
            Properties cp = (Properties) connProp.clone();
            cp.put(Context.SECURITY_PRINCIPAL, sb.toString());
            cp.put(Context.SECURITY_CREDENTIALS, password);
            connectToDirectory(cp);
		}

		protected void connectToDirectory(Properties cp) throws NamingException {
            DirContext ctx = new InitialDirContext(cp);
            ctx.close();
		}
		         
        protected String buildObjRdn(String name) {
            String rdn = "";
            
            if (name == null || name.equals("")) {
                return rdn;
            }

            // escape DN special characters in the user supplied name
            rdn = userAttr + "=" + Rdn.escapeValue(name);
            
            return rdn;
        }
	
	}

	protected String buildProviderURL(UamsConfigProperties props) throws UamsOperationException 
	{
		String PROTOCOL = "ldap://";
		String ldapProvider = null;

		String ldap_provider_URL = props.getString(PN_LDAP_PROVIDER_URL, DEFAULT_LDAP_PROVIDER_URL);

		if (ldap_provider_URL.equals(""))
		{
			String ldapProviderServer = props.getString(PN_LDAP_PROVIDER_SERVER, DEFAULT_LDAP_PROVIDER_SERVER);
			String ldapProviderPort = props.getString(PN_LDAP_PROVIDER_PORT, DEFAULT_LDAP_PROVIDER_PORT);
			ldapProvider = PROTOCOL + ldapProviderServer + ":" + ldapProviderPort;
		}
		else
			ldapProvider = ldap_provider_URL;

		return ldapProvider;
	}

	

}

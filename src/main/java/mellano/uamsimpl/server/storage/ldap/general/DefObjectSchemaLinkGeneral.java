package mellano.uamsimpl.server.storage.ldap.general;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.server.storage.ldap.base.LDAPObjectSchemaLink;
import mellano.uamsimpl.server.storage.ldap.base.LDAPObjectSchemaLinkBase;
import mellano.uamsimpl.shared.filter.HashSymbolTable;
import mellano.uamsimpl.shared.filter.LDAPFilterParser;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * <b>Base</b> implementation of the LDAP object schema link
 * (sub)system. This layer is to translate "Objects" in UAMS terms to 
 * directory entries and vice versa.
 *
 */
public abstract class DefObjectSchemaLinkGeneral extends LDAPObjectSchemaLinkBase implements LDAPObjectSchemaLink
{
	/**
	 * Supported property name which denotes user repository name.
	 * Used to make qualified name for directory objects that correspond
	 * to UAMS users.
	 */
	public static final String PN_LDAP_SCHEMA_USERS_REPOSITORY = "ldap.manager.schemalink.users.repository";

	/**
	 * Default user repository name. Used to make qualified name for directory objects
	 * that correspond to UAMS users.
	 */
	public static final String DEFAULT_LDAP_SCHEMA_USERS_REPOSITORY = null; 
	
	/**
	 * Supported property name which denotes roles repository name.
	 * Used to make qualified name for directory objects that correspond
	 * to UAMS roles.
	 */
	public static final String PN_LDAP_SCHEMA_ROLES_REPOSITORY = "ldap.manager.schemalink.roles.repository";

	/**
	 * Default roles repository name. Used to make qualified name for directory objects
	 * that correspond to UAMS 	roles.
	 */
	public static final String DEFAULT_LDAP_SCHEMA_ROLES_REPOSITORY = null; 

	/**
	 * Ldap Schema key value which is going to be look for in the user's name
	 */
	protected static final String LDAP_SCHEMA_USERID_KEY = "uid";
	
	/**
	 * Ldap Schema key value which is going to be look for in the  role name
	 */
	protected static final String LDAP_SCHEMA_ROLEID_KEY = "rid";
	
	/**
	 * Ldap Schema key value which is going to be look for in the  entry name
	 */
	protected static final String LDAP_SCHEMA_ENTRY_KEY = "cn";
	
	/**
	  * Property name object class attribute
	  */
	protected static final String OBJECTCLASS = "objectclass";

	/**
	 * Supported property name which denotes name of the 
	 * property with "project" class name for this configuration.
	 * Used to make tuning in the most "high level" way.
	 */
	protected static final String PN_LDAP_PROJECT = "ldap.manager.project";

	/**
	 * Default value for property name "project".
	 */
	protected static final String DEFAULT_LDAP_PROJECT = "";

	/**
	 * Maximum number of tries of LDAP operation which can fail because
	 * of short-time network problems.
	 */
	protected static final int MAX_ATTEMPTS = 5;

	/**
	 * Sub-DN of user repository for the current context.
	 */
	protected String m_userRepository = null;

	/**
	 * Sub-DN of roles repository for the current context.
	 */
	protected String m_rolesRepository = null;

	/**
	 * Instance of class derived from <i>ProjectExtender</i>.
	 */
	protected ProjectExtender m_projectParamsProcessor = null;

	/**
	 * Name of the class to instantiate as 'project'.
	 */
	protected String m_projectClassName = null;

	/**
	 * Object constructor.
	 * Reads configuration params from property file first.
	 * Initializes 'project' class.
	 * 
	 * @throws Error	If fails to initialize 'project' class
	 */
	public DefObjectSchemaLinkGeneral()
	{
		// Get repository names for users and roles
		m_userRepository = UamsSystem.getProperty(PN_LDAP_SCHEMA_USERS_REPOSITORY, DEFAULT_LDAP_SCHEMA_USERS_REPOSITORY);
		m_rolesRepository = UamsSystem.getProperty(PN_LDAP_SCHEMA_ROLES_REPOSITORY, DEFAULT_LDAP_SCHEMA_ROLES_REPOSITORY);

		// Create project specific processor
		m_projectClassName = UamsSystem.getProperty(PN_LDAP_PROJECT, DEFAULT_LDAP_PROJECT);
		if(m_projectClassName.equalsIgnoreCase("") == false)
		{
			try
			{
				m_projectParamsProcessor = (ProjectExtender)Class.forName(m_projectClassName).newInstance();
			}
			catch(Exception e)
			{
				throw new Error("DefObjectSchemaLinkStandard fatal error: Could\tnot instantiate project\tclass.\n" + e.getMessage());
			}
		}
	}

	/**
	 * Build full DN for object, given its name, repository DN and
	 * object identification RDN (either 'uid' or 'rid'). 
	 * 
	 * @param name		Object name
	 * @param repository Object repository
	 * @param objId		Object RDN - either 'uid' or 'rid'.
	 * 
	 * @return Full DN for object
	 */
	protected String buildRdn(String name,
							  String repository,
							  String objId)
	{
		String rdn  = buildObjRdn(name, objId);
			
		if (!rdn.equals("")) rdn += ","; 
		rdn += repository;
		
		return rdn;
	}

	/**
	 * Build RDN for object, given its name and object identification
	 * RDN (either 'uid' or 'rid'). 
	 * 
	 * @param name		Object name
	 * @param objId		Object RDN - either 'uid' or 'rid'.
	 * 
	 * @return RDN for object - se,e as in let`s say <i>uid=casio</i>
	 */
	
	protected String buildObjRdn(String name,
							  String objId)
	{
		String rdn = "";
		
		if(name != null && !name.equals(""))
			rdn = objId+"="+name;
		
		return rdn;
	}

	

	/**
	 *  check that the 'objectclass' attribute contains the objectName
	 *  @param attr, Atribute
	 *  @param objName, string
	 *  @return boolean
	 */
	 protected boolean checkObjectClass(Attribute attr, String objName) throws NamingException
	 {
	 	if (attr == null) return false;
	        boolean present = false;
			NamingEnumeration e = attr.getAll();
			while(e.hasMore())
			{
				String objectName = (String)e.next();
				if(objectName.equalsIgnoreCase(objName))
				{
					present = true;
					break;
				}
			}
		   return present;
	 }


	protected boolean isObjectClassSet(String rdn, String objectName) throws NamingException, UamsException
	{
		String []attrNames = new String[]{OBJECTCLASS};

		Attribute attr = null;
		Attributes attrs = super.getAttributes(rdn, attrNames);
		attr = attrs.get(OBJECTCLASS);
		return checkObjectClass(attr, objectName);

	}


	/**
	 *
	 * @param rdn, name of the repository
	 * @param filter, string
	 * @param ctls, search controls
	 * @return UamsEnumeration
	 * @throws UamsException
	**/
	protected UamsEnumeration searchObjects(String rdn,	String filter,	SearchControls ctls) throws UamsException
	{
		UamsException exception = null;
		NamingEnumeration sRes = null;
		int attemps = 0;

		boolean ctxFlag = false;

		DirContext ctx = null;

		ctx = getConnection(0);
		while(attemps < MAX_ATTEMPTS)
		{
			attemps++;
			try
			{
				sRes = ctx.search(rdn,
								  buildLDAPFilter(filter, rdn),
								  ctls);
				// read while the connection is still held
				sRes = mellano.uamsimpl.server.obj.storage.ldap.general.DefObjectSchemaLinkGeneral.copyResults(sRes);
			}
			catch(NoPermissionException np)
		 	{
				exception = new UamsVerificationException("Insufficient access rights") ;
				break;
			}
			catch(InvalidSearchFilterException sfe)
			{
				exception = new UamsOperationException(-1, UamsException.getNestedMessage(sfe.getExplanation(), sfe));
				break;
			}
			catch(InvalidSearchControlsException sce)
			{
				exception = new UamsOperationException(-1, UamsException.getNestedMessage(sce.getExplanation(), sce));
				break;
			}
			catch(NamingException ce)
			{
				if(attemps < MAX_ATTEMPTS)
				{
					System.out.println(ce.getExplanation());
					read_pool.releaseResource(ctx, true);
					ctx = null;
					ctxFlag = true;
					ctx = getConnection(0);
				}
				else
				{
					read_pool.releaseResource(ctx, true);
					ctx = null;
					System.out.println("Connection failure.");
					ce.printStackTrace();
					exception = new UamsOperationException(-1, UamsException.getNestedMessage(ce.getExplanation(),
																					  		  ce));
					break;
				}
			}
			catch(Exception e)
			{
				exception = new UamsOperationException(-1, UamsException.getNestedMessage(e.getMessage(), e));
				break;
			}
			finally
			{
				// A fresh connection was taken: retry the search
				if(ctxFlag) ctxFlag = false;
				else
				{
					if(ctx != null) read_pool.releaseResource(ctx);
					if(exception != null) throw exception;
					break;
				}
			}
		}

		return (new LDAPObjectEnumeration(sRes));
	}

	/**
	 * translate UAMS filter syntax string into LDAP filter syntax string.
	 * @param filter		string for translation
	 * @param rdn		to be matched to rolesRepository or usersRepository
	 * @return			translated filter
	 */
	private String buildLDAPFilter(String filter, String rdn) throws UamsOperationException{
		if (filter == null){
			return getAllFilter(rdn);
		}
		if (filter.trim().equals("")){
			return getAllFilter(rdn);
		}
		HashSymbolTable symTab = null;
		if (m_projectParamsProcessor != null){
			symTab = m_projectParamsProcessor.getMapping();
		}
		LDAPFilterParser filterParser = new LDAPFilterParser(symTab);
		try{
			if (filterParser != null)
				 return filterParser.convert(filter);
			else return filter;
		}catch(UamsIllegalArgumentException e){
			throw new UamsOperationException("DefObjectSchemaLinkGeneral : >>> Failed converting uams filter into LDAP filter");
		}
	}

	private String getAllFilter(String rdn){
		if (rdn.indexOf(m_userRepository) != -1){
			return "uid=*";
		}
		else if (rdn.indexOf(m_rolesRepository) != -1){
			return "rid=*";
		}
		return null;
	}

	class LDAPObjectEnumeration implements UamsEnumeration
	{
		protected NamingEnumeration m_enum;
		public LDAPObjectEnumeration(NamingEnumeration elements)
		{
			m_enum = elements;
		}

		public boolean hasMore()
		{
			boolean ret = false;

			try
			{
				ret = m_enum.hasMore();
			}
			catch(NamingException e) {};

			return ret;
		}

		public Object next() throws UamsException
		{
			Object obj = null;
			Attributes attrs = null; 
			
			try
			{
				if (m_enum.hasMore())
				{

					SearchResult sr = (SearchResult) m_enum.next();
					attrs = sr.getAttributes();
					NamingEnumeration e = attrs.getIDs(); boolean uid = false;
					while (e.hasMoreElements()){
						if (((String)e.nextElement()).equals(LDAP_SCHEMA_USERID_KEY))
							uid = true;

					}
					if (uid){
						obj = getObject((String)attrs.get(LDAP_SCHEMA_USERID_KEY).get());
					}
					else obj = getObject((String)attrs.get(LDAP_SCHEMA_ROLEID_KEY).get());
				}
			}
			catch(NamingException e)
			{
				System.out.println(e);
				e.printStackTrace();
				throw new UamsOperationException(-1, UamsException.getNestedMessage(e.getExplanation(), e));
			}
			
			return obj;
		}
	}
}

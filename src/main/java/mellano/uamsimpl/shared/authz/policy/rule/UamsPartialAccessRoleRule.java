package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;

/**
 * The Policy rule that defines a role that gives partial access to a protected resource.
 * If the subject belongs to this role, the access level is taken from the role's access level property.
 */
public class UamsPartialAccessRoleRule extends UamsDirectionRule
{
	static final long serialVersionUID = -3173560844238280712L;
	/**
	 * property name for Access Level determining the resource part available by the role
	 */
	public static final String PR_ACCESS_LEVEL = "access_level";	
	/**
	 * Rule name
	 */
	protected String name;
	/**
	 * Rule description
	 */
	protected String description = "Defines a role that gives partial access to a protected resource";
	/**
	 * Role name
	 */
	protected String m_role = null;
	
	
	/**
	 * Default constructor reguired for dynamic incepntiation of the class
	 */
	public UamsPartialAccessRoleRule()
	{
		//nop
	}
	/**
	 * Constructor allows to set rule name
	 * @param name - rule name
	 */
	public UamsPartialAccessRoleRule(String name)
	{
		this.name = name;
	}
	/**
	 * Constructor allows to set rule name and description
	 * @param name - rule name
	 * @param description - rule description
	 */
	public UamsPartialAccessRoleRule(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
	/**
	 * Get rule name
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Get rule description
	 */
	public String getDescription()
	{
		return description;
	}
	/**
	 * Set description
	 * @param decription - rule description
	 */
	public void setDescription(String decription)
	{
		this.description = decription;
	}
	/**
	 * Sets role which stands here for rule
	 * @param rolename - role name
	 */
	public void setRole(String rolename)
	{
		m_role = rolename;
	}
	/**
	 * Returns role name which stands here for rule
	 * @return role name
	 */
	public String getRole()
	{
		return m_role;
	}
	
	/**
	 * Checks UamsAuthorizationContext against this rule using crisp logic. As expected rule can be based on fuzzy logic too. In 
	 * this case it should calculate truth value (fuzzy measure) and return corresponding holder object
	 * @param authzCtx - object that contains all parameters to be checked
	 * @param policyCtx  policy operational context
	 * @throws UamsSecurityException  in case of errors
	 * @return  UamsAuthorizationResult - represents a value of authorization for the rule
	 */
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx) throws UamsSecurityException, UamsException
	{
		if (!hasAuthzDirection(authzCtx.getDirection()))
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
			
		// Without a configured role the rule denies rather than abstains.
		if (m_role==null)
			return UamsAuthorizationResultImpl.DENY_RESULT;
			
		boolean useTicket = true;
		String ticket = null;
		UamsRolePlayer player = null;
			
		Object subject = authzCtx.getSubject();
		// A String subject is passed on as a ticket and a UamsRolePlayer is checked directly. Any
		// other type throws.
		if (subject instanceof String)
		{
			//it is the ticket
			ticket = ((String)subject);
				
		}else if (subject instanceof UamsRolePlayer){
			
			player = (UamsRolePlayer)subject;
			useTicket = false;
		}	
		else
		{
			throw new UamsOperationException("Illegal subject " + subject.getClass().getName()+ " for UamsRoleRule");
		}
			
		UamsRoleHierarchyService role_hier = policyCtx.getRoleHierarchyService();
			
		boolean isInRole = false;
			
		if (useTicket)
			isInRole = role_hier.isInRole(authzCtx.getCaller(), ticket, m_role);
		else
			isInRole = role_hier.isInRole(authzCtx.getCaller(), player, m_role);
			
			
		// A subject not in the role is denied before the role object is loaded.
		if(!isInRole)
			return UamsAuthorizationResultImpl.DENY_RESULT;
		
		UamsObjectManager role_manager = policyCtx.getRoleManagerService();
		
		UamsRole role = null;
		try
		{
			// If the role passes the membership check but cannot be loaded, access is denied with
			// a trace instead of propagating the not-found error.
			role = (UamsRole) role_manager.getObject(authzCtx.getCaller(),m_role );
		}
		catch (UamsNotFoundException e)
		{
			traceAuthorizationDeny(policyCtx, "Role not found access DENY - role '" + m_role +
					"' not found");
			
			return UamsAuthorizationResultImpl.DENY_RESULT;
		}

		// default access level; a role property of 2 or more overrides it
		int lev = 2;
		
		// Level 2 is set before the property is read, so every grant from this rule carries at
		// least level 2.
		authzCtx.getResult().setAccessLevel(2);	
		Object level = role.getProperty(PR_ACCESS_LEVEL);
		
		if (level!=null)
		{
			// Only an Integer or a numeric String is used. An unparseable string or any other type
			// leaves the level at 2.
			if(level instanceof Integer) lev = ((Integer)level).intValue();
			if(level instanceof String)
				try
				{
					lev = Integer.parseInt((String)level);
				}
				catch (NumberFormatException e )
				{
					//ignore, not a number
				}
				
			// The property can only raise the level. For example, "5" sets 5, while 1 or "-3"
			// leave it at 2.
			if (lev >= 2)
				authzCtx.getResult().setAccessLevel(lev);	
		}
		
		// Membership alone grants; the access level never turns a grant into a deny.
		return UamsAuthorizationResultImpl.GRANT_RESULT;
	
	}
}

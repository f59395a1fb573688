package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.authz.policy.UamsExtendedPolicyContext;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Allows access only to specific set of roles.
 * The user roles in context should be a superset of roles(one of) which 
 * are allowed to access the resource.
 */
public class UamsRoleRule extends UamsDirectionRule
{	
	/** Serial version number */
	static final long		serialVersionUID	= 878342650021567987L;

	/** The name of the rule */
	protected String		name;

	/** Description of the rule */
	protected String description	= "Defines list of roles that allows access to resource";

	/** The roles that allows access to resources */
	protected Vector<String> m_roles	= new Vector<String>(1, 1);
 
	//---------------------------------------------------------------------------------------------
	// constructors
	//---------------------------------------------------------------------------------------------
	/** General constructor */
	public UamsRoleRule()
	{
		super();
	}

	/** Creates rule with specific name  */
	public UamsRoleRule(String name)
	{
		super();
		this.name = name;
	}

	/** Creates rule with specific name and description */
	public UamsRoleRule(String name, String description)
	{
		super();
		this.name = name;
		this.description = description;
	}
	
	//---------------------------------------------------------------------------------------------
	// additional methods
	//---------------------------------------------------------------------------------------------
	/** 
	 * @see mellano.uams.authz.policy.UamsPolicyRule#getName()
	 */
	public String getName()
	{
		return this.name;
	}

	/** 
	 * @see mellano.uams.authz.policy.UamsPolicyRule#getDescription()
	 */
	public String getDescription()
	{
		return this.description;
	}
		
	/** Sets the rule description */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Add role name of rule.
	 * @param rolename role name to add.
	 * @return <code>true</code> if role added successfully, <code>false</code> 
	 *         if role with same name already exists.
	 */
	public boolean addRole(String rolename)
	{
		// Duplicates are rejected, so each name is held at most once and tested at most once in
		// check.
		if (m_roles.contains(rolename) == true)
		{
			return false;
		}
		m_roles.addElement(rolename);
		
		return true;
	}
	
	/**
	 * Remove role name of rule.
	 * @param rolename role name to remove.
	 * @return <code>true</code> if role removed successfully, <code>false</code> 
	 *         if role with such name doesn't exists.
	 */
	public boolean removeRole(String rolename)
	{
		// A null name is reported as not removed, without touching the list.
		if (rolename == null)
		{
			return false;
		}
		
		return m_roles.removeElement(rolename);
	}
	
	/**
	 * Checks if specific role is inside rule's roles.
	 * @param rolename role name to check.
	 */
	public boolean isInRole(String rolename)
	{
		return m_roles.contains(rolename);
	}

	/**
	 * Retrieves rule's roles.
	 * @return rule's roles
	 */
	public String[] getRoles() 
	{
		// Returns a new array; changing it does not change the rule's roles.
		return m_roles.toArray(new String[m_roles.size()]);
	}
	
	//---------------------------------------------------------------------------------------------
	// overriden methods
	//---------------------------------------------------------------------------------------------
	/**
	 * @see mellano.uams.authz.policy.UamsPolicyRule#check(mellano.uams.authz.pdp.UamsAuthorizationContext, mellano.uams.authz.policy.UamsPolicyOperationalContext)
	 */
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx) 
	throws UamsSecurityException, UamsException
	{
		// check rule direction
		if (super.hasAuthzDirection(authzCtx.getDirection()) == false)
		{
			// Outside its directions the rule abstains so that other rules decide.
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		}
		
		UamsAuthorizationResult result = UamsAuthorizationResultImpl.DENY_RESULT;
		 
		// With no roles configured the rule denies rather than abstaining, and traces the reason.
		if (m_roles == null || m_roles.size() == 0)
		{
		    String denyReason = "Role access DENY - no roles defined for this resource";
		    traceAuthorizationDeny(policyCtx, denyReason);
			
			return result;
		}
		
		// The strategy is chosen once from the subject type, before any role is tested, so an
		// unsupported subject type fails the whole check with an exception even when roles are
		// configured.
		Object subject = authzCtx.getSubject();
		// delegate isInRole checking to Strategy object according to subject type
		RoleRuleAuthzContextSubject authzContexSubject = createSubject(subject, authzCtx, policyCtx);

		String role;

        // Roles are tried in insertion order and the loop stops at the first GRANT, so the subject
        // needs only one listed role. If no role grants, the result is whatever the last role
        // tested returned, which from both shown strategies is DENY.
        for (Iterator<String> iter = m_roles.iterator(); iter.hasNext();) 
        {
            role = iter.next();

            result = authzContexSubject.isInRole(subject, role);

            // finish as soon as true was retrieved
            if (result == UamsAuthorizationResultImpl.GRANT_RESULT) {
                break;
            }
        }

		return result;
	}
	
	/**
	 * Creates subject according to subject type.
	 * @param subject Object
	 * @param authzCtx UamsAuthorizationContext
	 * @param policyCtx UamsPolicyOperationalConterxt
	 * @return RoleRuleAuthzContextSubject
	 * @throws UamsOperationException in case of error
	 */
	private RoleRuleAuthzContextSubject createSubject (Object subject, UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx) 
	throws UamsOperationException
	{
		RoleRuleAuthzContextSubject retVal = null;

		if (subject instanceof String)
		{
			retVal = new TicketAuthzContextSubject(authzCtx, policyCtx);
		}
		else if (subject instanceof UamsRolePlayer)
		{
			retVal = new RolePlayerAuthzContextSubject(authzCtx, policyCtx);			
		}
		else
		{
			// Only String (ticket) and UamsRolePlayer subjects are supported; the subject's class
			// name goes into the error parameters.
			String[]params = {subject.getClass().getName(), "UamsRoleRule"};
			// incompatible subject type
			throw new UamsOperationException(400006, params);		
		}
		
		return retVal;
	}
	
	//---------------------------------------------------------------------------------------------
	// inner classes
	//---------------------------------------------------------------------------------------------
	/** Used as strategy object for checking appropriate subject type */
	private abstract class RoleRuleAuthzContextSubject
	{
		private UamsAuthorizationContext m_authzCtx	= null;
		private UamsPolicyOperationalContext m_policyCtx = null;
		private boolean m_extendedPolicyCtx = false;
		
		/** Checks if subject in role */
		public abstract UamsAuthorizationResult isInRole(Object subject, String role) 
		throws UamsException;
		
		/** C'tor */
		public RoleRuleAuthzContextSubject(UamsAuthorizationContext mAuthzCtx, UamsPolicyOperationalContext mPolicyCtx)
		{
			m_authzCtx = mAuthzCtx;
			m_policyCtx = mPolicyCtx;
			// Computed once here, so the choice between the session path and the direct-ticket
			// path is fixed for the life of this strategy object.
			m_extendedPolicyCtx = m_policyCtx instanceof UamsExtendedPolicyContext;
		}		
		
		/** Returns comma separated list of player's roles, enclosed by brackets **/
		protected String formatPlayerRoles (UamsRolePlayer player)
		{
			// Roles a and b give "[a,b]"; a player with no roles gives "[]".
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			Enumeration<?> roles = player.getRoles();
			while(roles.hasMoreElements())
			{
				builder.append(roles.nextElement());
				if (roles.hasMoreElements())
				{
					builder.append(",");
				}
			}
			builder.append("]");
			
			return builder.toString();
		}
		
		/** Returns authorization context */
		public UamsAuthorizationContext getAuthzCtx()
		{
			return m_authzCtx;
		}

		/** Returns policy context */
		public UamsPolicyOperationalContext getPolicyCtx()
		{
			return m_policyCtx;
		}
		
		/** Returns extended policy context state */
		public boolean isExtendedPolicyCtx()
		{
			return m_extendedPolicyCtx;
		}

	}
	
	/** Used for authorization checking if subject of context is string */
	private class TicketAuthzContextSubject extends RoleRuleAuthzContextSubject
	{
		/** C'tor */
		public TicketAuthzContextSubject(UamsAuthorizationContext mAuthzCtx, UamsPolicyOperationalContext mPolicyCtx)
		{
			super(mAuthzCtx, mPolicyCtx);
		}
		
		/** @see mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule.RoleRuleAuthzContextSubject#isInRole(java.lang.Object, java.lang.String) */
		public UamsAuthorizationResult isInRole (Object subject, String role) 
		throws UamsException
		{
			UamsAuthorizationResult result = UamsAuthorizationResultImpl.DENY_RESULT;
			
			UamsRoleHierarchyService role_hier = getPolicyCtx().getRoleHierarchyService();
			
            // With an extended policy context the ticket is turned into a role player, so the
            // check and its deny trace follow the role-player path. This runs once per rule role,
            // so the session is read again for every role tested.
            if (isExtendedPolicyCtx())
            {
               	UamsRolePlayer playerSubject = getPlayerFromTicket(subject);
               	RolePlayerAuthzContextSubject rolePlayerSubject = new RolePlayerAuthzContextSubject(getAuthzCtx(), getPolicyCtx());
               	result = rolePlayerSubject.isInRole(playerSubject, role);
            }
            else
            {
    			// Without an extended context the ticket string goes straight to the role
    			// hierarchy, and a denial on this path is not traced.
    			if (role_hier.isInRole(getAuthzCtx().getCaller(), (String)subject, role)) 
    			{
    				result = UamsAuthorizationResultImpl.GRANT_RESULT;
    			}
            }

			return result;
		}

       /** 
        * Extracts all session data and transfers it to UamsRolePlayer object. 
        * @throws UamsException
        */
       private UamsRolePlayer getPlayerFromTicket(Object subject) 
       throws UamsException
       {
          UamsRolePlayer player = null;
          // The cast holds because this method is only reached when isExtendedPolicyCtx() is true.
          UamsSessionCtrlService sessService = ((UamsExtendedPolicyContext)getPolicyCtx()).getSessionService();
           
          // Theoretically we can reach session by ticket only, but... 
          UamsSession session = sessService.getSession(subject, (String)subject);
          // fill up player
          player = new UamsRoleImpl();
          Enumeration<?> roles =  session.getRoles();
          while (roles.hasMoreElements())
          {
             // Only the session's roles are copied; the new player carries nothing else from the
             // session.
             player.addRole((String)roles.nextElement());
          }

          return player;  
       }
	} 
		
	/** Used for authorization checking if subject of context is role player */
	private class RolePlayerAuthzContextSubject extends RoleRuleAuthzContextSubject
	{
		/** C'tor */
		public RolePlayerAuthzContextSubject(UamsAuthorizationContext mAuthzCtx, UamsPolicyOperationalContext mPolicyCtx)
		{
			super(mAuthzCtx, mPolicyCtx);
		}

		/** @see mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule.RoleRuleAuthzContextSubject#isInRole(java.lang.Object, java.lang.String) */
		public UamsAuthorizationResult isInRole (Object subject, String role) 
		throws UamsException
		{
			UamsAuthorizationResult result = UamsAuthorizationResultImpl.DENY_RESULT;
			
			UamsRoleHierarchyService role_hier = getPolicyCtx().getRoleHierarchyService();
            
            if (role_hier.isInRole(getAuthzCtx().getCaller(), (UamsRolePlayer)subject, role))
            {
                result = UamsAuthorizationResultImpl.GRANT_RESULT;
            }
            else
            {
        	    String denyReason = "Role access DENY - role [" + role + "] is not in role hierarchy of " + formatPlayerRoles((UamsRolePlayer)subject);
        	    traceAuthorizationDeny(getPolicyCtx(), denyReason);
            }

			return result;
		}
	} 

}

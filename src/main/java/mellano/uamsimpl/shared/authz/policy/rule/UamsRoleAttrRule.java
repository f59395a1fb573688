package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsEnumeration;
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

import java.util.Enumeration;
import java.util.Vector;

/**
 * Policy rule that collects and propagates predefined collection of attributes from role hierarchy starting from 
 * most derived role upward. The value of the first found attribute will be setted.
 */
public class UamsRoleAttrRule extends UamsDirectionRule
{
	static final long serialVersionUID = -715789510655000449L;
	/**
	 * Rule name
	 */
	protected String name;
	/**
	 * Rule description
	 */
	protected String description = "Gathers predefined attribute values from subject role hierarchy. First attribute appearance defines its value.";
	/**
	 * Collection of attribute names that has to be surched in role hierarchy
	 */
	protected Vector m_attrs = null;
	
	
	/**
	 * Constructor allows to set rule name
	 */
	public UamsRoleAttrRule(String name)
	{
		this.name = name;
	}
	
	/**
	 * Constructor allows to set rule name and description
	 */
	public UamsRoleAttrRule(String name, String description)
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
			
		// With no attributes configured, the rule abstains without loading any roles.
		if (m_attrs==null || m_attrs.size()==0)
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
			
		UamsObjectManager role_manager = policyCtx.getRoleManagerService();
		UamsRoleHierarchyService role_hier = policyCtx.getRoleHierarchyService();
			
		UamsEnumeration roles = null;
		
		String ticket = null;
		UamsRolePlayer player = null;
		Object subject = authzCtx.getSubject();
		// A String subject is a ticket. A UamsRolePlayer is queried directly, and any other type
		// throws.
		if (subject instanceof String)
		{
			//it is the ticket
			ticket = ((String)subject);
			//get role hierarchy from context
			roles = role_hier.getRoles(authzCtx.getCaller(), ticket);
		}				
		else if (subject instanceof UamsRolePlayer)
		{
			player = (UamsRolePlayer)subject;
				
			//get role hierarchy from context
			roles = role_hier.getRoles(authzCtx.getCaller(), player);
		}
		else
		{
			throw new UamsOperationException("Illegal subject " + subject.getClass().getName()+ " for UamsRoleAttrRule");
		}
		
		UamsRole role = null;	
		// The search works on a copy, so removing found names does not alter the configured list
		// for later checks.
		Vector attrs = (Vector)m_attrs.clone();
			
		//iterate trough roles and collect attr that looking for
		while (roles.hasMore())
		{
			role = null;
			try
			{
				role = (UamsRole) role_manager.getObject(authzCtx.getCaller(),(String)roles.next() );
			}
			catch (UamsNotFoundException e)
			{
				// A role name that cannot be loaded is skipped, and the search continues with the
				// next role.
				continue; //should not occur!
			}
				
			// The array is rebuilt for each role because earlier roles may have removed names.
			// This also lets removal happen without disturbing the loop over params.
			String [] params = (String[])attrs.toArray(new String[attrs.size()]);
			for (int i=0; i<params.length; i++)
			{
				Object val = role.getProperty(params[i]);
				if (val!=null)
				{
					// Found values go into the policy context properties, not into the
					// authorization result.
					policyCtx.setProperty(params[i], val);
					attrs.remove(params[i]);
						
				}
			}
		}
		
		// Names left in the copy were found on no role. They are only traced, and the rule
		// abstains either way.
		if (isTraceInabled(policyCtx))
		{
			Enumeration notFoundAttrs = attrs.elements();
			while (notFoundAttrs.hasMoreElements())
				traceAuthorizationIndifferent(policyCtx, "Value for role attribute '" + notFoundAttrs.nextElement() + "' was not found");
		}
		return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
	}
	
	/**
	 * Add to the filter the role object attribute name that has to be surched in role hierarchy
	 * @return boolean flag indicating if this ojject already in the attibuted bag
	 */
	public boolean addAttribute(String attrname)
	{
		// The first add creates the collection. Later adds reject a name already present and
		// return false.
		if (m_attrs==null)
			m_attrs = new Vector(1,1);
		else if (m_attrs.contains(attrname))	
			return false;
			
		m_attrs.addElement(attrname);
		return true;
	}
	/**
	 * Removes role object attribute from colection
	 * @return boolean flag indicating if this ojject was found in the attibuted bag
	 */
	public boolean removeAttribute(String attrname)
	{
		if (attrname==null || m_attrs==null)
			return false;
		
		boolean res = m_attrs.removeElement(attrname);
		
		// An emptied collection is reset to null so that check abstains and getAttributes returns
		// an empty array, as before any add.
		if (m_attrs.isEmpty())
			m_attrs = null;
			
		return res;
	}
	/**
	 * Get current attributes names that has to be surched in role hierarchy
	 * @return array of attributed names
	 */
	public String [] getAttributes()
	{
		// Never returns null; callers get an empty array when nothing is configured.
		if (m_attrs==null)
			return new String [0];
			
		return (String[])m_attrs.toArray(new String[m_attrs.size()]);
	}
}

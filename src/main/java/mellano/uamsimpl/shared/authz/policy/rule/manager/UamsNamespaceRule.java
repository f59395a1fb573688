package mellano.uamsimpl.shared.authz.policy.rule.manager;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsDirectionRule;

/**
 * This is direction rule that decides on relations between subject and object namespaces. The caller
 * which is represented by the subject (the subject principal ticket) should
 * meet object (received within authorization context Parameter2 field) in some specific relations.
 * These relations can be expressed either as node-to-node, or as
 * inheritance, when some object namespace always contains or always is contained within the subject
 * namespace. The allowed relations are configured by this module as one of more access types
 * that represent the namespace relations defined by <code>UamsObjectNameHelper</code>.
 * The helper check the relation and the rule grants access if the result matches some of allowed
 * relations.
 * It is used to check whether the component or user are allowed to access the object within their namespace.
 * 
 * For example, it can be configured for user access only to the objects within their namespace, with
 * 
      <pre>
      &lt;policy_rule type="direction" name="usernamespace" version="1.0" description="Checks subject and Uams object namespace relation.">
      <strong>  &lt;class_name&gt;mellano.uamsimpl.shared.authz.policy.rule.manager.UamsNamespaceRule&lt;/class_name&gt;</strong>
        &lt;direction&gt;
          &lt;source&gt;Local&lt;/source&gt;
          &lt;source&gt;Remote&lt;/source&gt;
          &lt;source&gt;All&lt;/source&gt;
          &lt;target&gt;Local&lt;/target&gt;
          &lt;target&gt;Remote&lt;/target&gt;
          &lt;target&gt;All&lt;/target&gt;
        &lt;/direction&gt;
        &lt;property key="allowed_relations"  access_type="string">Inherit</property>
       &lt;/policy_rule&gt; 
       </pre>
 * or it can be reversed so the component is allowed to access also objects outside their namespace as well
 * with
 * 
      <pre>
      &lt;policy_rule type="direction" name="componentnamespace" version="1.0" description="Checks subject and Uams object namespace relation.">
      <strong>  &lt;class_name&gt;mellano.uamsimpl.shared.authz.policy.rule.manager.UamsNamespaceRule&lt;/class_name&gt;</strong>
        &lt;direction&gt;
          &lt;source&gt;Local&lt;/source&gt;
          &lt;source&gt;Remote&lt;/source&gt;
          &lt;source&gt;All&lt;/source&gt;
          &lt;target&gt;Local&lt;/target&gt;
          &lt;target&gt;Remote&lt;/target&gt;
          &lt;target&gt;All&lt;/target&gt;
        &lt;/direction&gt;
        &lt;property key="allowed_relations"  access_type="string">Contain</property>
       &lt;/policy_rule&gt; 
       </pre>
 *
 */
public class UamsNamespaceRule extends UamsDirectionRule
{
    static final long serialVersionUID = -3071221230400506206L;
    
    /**
     * Default rule name; the one-argument constructors replace it.
     */
    protected String        name            = "namespace";        // default rule name;
    protected String        description     = "Checks subject and Uams object namespace relation.";
    protected int[]         allowedRelations = null;            // default allowed relations

    public UamsNamespaceRule()
    {
        super();
        // By default only relation code 1 grants access.
        allowedRelations = new int[1];
        allowedRelations[0] = 1;
    }

    public UamsNamespaceRule(String name)
    {
        super();
        allowedRelations = new int[1];
        allowedRelations[0] = 1;
        this.name = name;
    }
    
    public UamsNamespaceRule(String name, int[] allowedRelations)
    {
        super();
        // The array is kept by reference, so later changes to it by the caller change which
        // relations grant.
        this.allowedRelations = allowedRelations;
        this.name = name;
    }


    /**
     * Provides the relations that are allowed to grant access between user or component
     * and Uams object. Defined by relations from <code>UamsObjectNameHelper</code>.
     * @return the relations that grnt access between user or component and object.
     */
    public int[] getAllowedRelations()
    {
        return allowedRelations;
    }
    
    /**
     * Sets the relations that are allowed to grant access between user or component
     * and Uams object. Defined by relations from <code>UamsObjectNameHelper</code>.
     * @param allowedRelations the relations that grnt access between user or component and object.
     */
    public void setAllowedRelations(int[] allowedRelations)
    {
        this.allowedRelations = allowedRelations;
    }
    /* (non-Javadoc)
     * @see mellano.uams.authz.policy.UamsPolicyRule#getName()
     */
    public String getName()
    {
        return name;
    }
    
    /* (non-Javadoc)
     * @see mellano.uams.authz.policy.UamsPolicyRule#getDescription()
     */
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;        
    }
    
    /* (non-Javadoc)
     * @see mellano.uamsimpl.shared.authz.policy.rule.UamsDirectionRule#check(mellano.uams.authz.pdp.UamsAuthorizationContext, mellano.uams.authz.policy.UamsPolicyOperationalContext)
     */
    public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx,
    		UamsPolicyOperationalContext policyCtx)
    		throws UamsSecurityException, UamsException
    {
        
        // First return the indifferent result if the direction is not matching
        // I.e. if rules are not applicable for the current direction
        if (!hasAuthzDirection(authzCtx.getDirection()))
            return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
        
        // This check comes after the direction check: inapplicable directions still give
        // indifferent, while applicable ones with no configured relations are always denied.
        if ( (allowedRelations == null) || (allowedRelations.length == 0) )
            return UamsAuthorizationResultImpl.DENY_RESULT;
            
        // Get ticket and authorization context 
        String ticket = null;
        
        Object  subject = authzCtx.getSubject();
        
        // Only a ticket string is accepted as subject; any other subject type ends in an operation
        // exception.
        if (subject instanceof String)
        {
            ticket = (String)subject;
            
            UamsTicketHelper t_helper = policyCtx.getUamsTicketHelper();
            String userName = t_helper.getPrincipalName(null, ticket);
            
            UamsAccessContext context = authzCtx.getAccessContext();
            
            // The object may arrive either as its full name or as a UamsObject carrying that name.
            Object obj = context.getValue("Parameter2");
            String objName = null;
            
            if (obj instanceof String)
                objName = (String)obj;
            else if (obj instanceof UamsObject)
            	objName = ((UamsObject)obj).getName();
            else
            	throw new UamsOperationException("Illegal input object "+
            			(obj == null ? "null" : obj.getClass().getName()) + " for UamsNamespaceRule");
            
            // Set the subject and object full names to policy context attributes in case
            // if they are needed by other rules
            policyCtx.setProperty("subject.fullname", userName);
            // Other rules in the same flow read these names, for example SharedObjectSwitchRule
            // requires object.fullname.
            policyCtx.setProperty("object.fullname", objName);
            
            UamsObjectNameHelper helper = policyCtx.getUamsObjectNameHelper();
            // The relation is computed on the namespaces of the two names, not on the full names
            // themselves.
            int res = helper.isRelatedNamespaces(helper.getObjectNamespace(userName), 
            		helper.getObjectNamespace(objName));
            
            // Granted on the first matching relation, so the order of configured relations does
            // not affect the result.
            for (int i = 0; i < allowedRelations.length; i++)
            {
            	if (allowedRelations[i] == res)
            		return UamsAuthorizationResultImpl.GRANT_RESULT;
            }
            // A relation not in the allowed list is a denial, never indifferent.
            return UamsAuthorizationResultImpl.DENY_RESULT;
        }
        
        throw new UamsOperationException("Illegal subject "+
        		subject.getClass().getName()+ " for UamsNamespaceRule");
    }
}

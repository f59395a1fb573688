package mellano.uamsimpl.shared.authz.policy.rule.manager;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.storage.UamsObjectView;
import mellano.uamsimpl.shared.authz.policy.rule.UamsSwitchRule;

/**
 * This is a classification switch policy rule intended to check whether given object is declared
 * as shared Uams object. The object properties should indicate it by setting the value
 * <i>1</i> under <code>UamsSharedObject</code> key. If the corresponding property value is
 * <i>0</i>, the object is treated as local one. If the property is not set at all, the object
 * is treated as shared one.
 * 
 * The switch is intended to be used as part of more complex policy rule flow, or at least after some
 * authorization rule which can immediately grant or deny the access.
 *  
 *  
      <pre>
      &lt;policy_rule type="classification_switch" name="<i>shared_object</i>" version="1.0" description="Switch whether object is defined as shared object.">
      <strong>  &lt;class_name&gt;mellano.uamsimpl.shared.authz.policy.rule.manager.SharedObjectSwitchRule&lt;/class_name&gt;</strong>
        &lt;switch_length&gt;2&lt;/switch_length&gt;
        &lt;condition_index&gt;0&lt;/condition_index&gt;
        &lt;rule_flow&gt;none&lt;/rule_flow&gt;
          &lt;rule_flow&gt;<i>buddy_list</i>&lt;/rule_flow&gt;
       &lt;/policy_rule&gt; 
       </pre>
 * 
 * This rule will be called after some authorization rule which can pass results (grant or deny) immediately.
 * 
 *
 */
public class SharedObjectSwitchRule extends UamsSwitchRule
{
    /**
     * Serialized form identifier; keep it unchanged while the serialized fields stay compatible.
     */
    static final long serialVersionUID = -9090012833660003358L;
    
    // Flow definitions
    public static final int NOT_SHARED_SWITCH = 0 ;
    /**
     * Switch values match the stored property values: 0 selects the local branch and 1 the shared
     * branch.
     */
    public static final int SHARED_SWITCH = 1; 
    
    public static final int SHARED_SWITCH_LENGTH = 2;
    
    // Property keys
    public static final String OBJECT_SHARED_KEY    = "UamsSharedObject"; 
    
    protected String        name            = "shared_object_switch";
    protected String        description     =   
        "Switch whether object is defined as shared object.";

    public SharedObjectSwitchRule()
    {
        super();
        // One rule-flow slot per switch value, so the array length must stay equal to
        // SHARED_SWITCH_LENGTH.
        ruleFlow = new UamsPolicyRule[SHARED_SWITCH_LENGTH][];
    }

    public SharedObjectSwitchRule(String name)
    {
        super();
        ruleFlow = new UamsPolicyRule[SHARED_SWITCH_LENGTH][];
        this.name = name;        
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
     * @see mellano.uamsimpl.shared.authz.policy.rule.UamsSwitchRule#setAllowedSwithLength(int)
     */
    public void setAllowedSwithLength(int switchLength)
        throws UamsIllegalArgumentException
    {
        // Only two branches exist, so any other configured switch_length is rejected when the
        // policy is loaded.
        if (switchLength != SHARED_SWITCH_LENGTH)
            throw new UamsIllegalArgumentException ("Switch length should be " 
                    + SHARED_SWITCH_LENGTH);
    }
    
    /* (non-Javadoc)
	 * @see mellano.uamsimpl.shared.authz.policy.rule.UamsSwitchRule#getSwitch(mellano.uams.authz.pdp.UamsAuthorizationContext, mellano.uams.authz.policy.UamsPolicyOperationalContext)
	 */
	protected int getSwitch(UamsAuthorizationContext authzCtx,
			UamsPolicyOperationalContext policyCtx)
            throws UamsSecurityException, UamsException
    {
    	// Filled in by an earlier rule in the flow, such as UamsNamespaceRule, which publishes the
    	// object's full name; without it this switch cannot run.
    	String objName = (String)policyCtx.getProperty("object.fullname", null);
    	if (objName == null)
    		throw new UamsOperationException("Failed to obtain object name");
    	// Must hold an Integer; a value of another type fails the cast here.
    	Integer int_type = (Integer)policyCtx.getProperty("object.type", null);
    	if (int_type == null)
    		throw new UamsOperationException("Failed to obtain object type");
    	int obj_type = int_type.intValue();
    	UamsObject object = getUamsObject(authzCtx, policyCtx, objName, obj_type);
    	// Objects that expose no properties have no flag to read and fall through to the shared
    	// branch.
    	if (object instanceof UamsPropertiesReader)
    	{
    		// The stored value is returned unchanged as the branch index, so the property must
    		// hold an Integer, normally 0 or 1.
    		Integer shared = (Integer)((UamsPropertiesReader)object).getProperty(OBJECT_SHARED_KEY);
    		if (shared != null)
    			return shared.intValue();
    	}
        // An absent property means shared, as the class description states.
        return SHARED_SWITCH;
    }

	/**
	 * Provides the object to get the property from. If the object stored under the policy context property
	 * <i>filtered.object</i> is complete (not view), it is used. Otherwise (no object stored, or only
	 * an object view stored), the object is taken from the data manager.
	 * @param authzCtx
	 * @param policyCtx
	 * @param objName
	 * @param obj_type
	 * @return Uams object to check properties in.
	 */
	protected UamsObject getUamsObject(UamsAuthorizationContext authzCtx,
			UamsPolicyOperationalContext policyCtx, String objName, int obj_type) 
			throws UamsException, UamsNotFoundException
	{
		// A full object already placed in the context saves a data manager lookup; a view is never
		// used as the property source.
		UamsObject obj = (UamsObject)policyCtx.getProperty("filtered.object");
		if ((obj != null) && (!(obj instanceof UamsObjectView)) )
			return obj;
		// Fetched on behalf of the caller taken from the authorization context.
		obj = policyCtx.getUamsDataManager().
			getObject(authzCtx.getCaller(), objName, obj_type);
		return obj;
	}
}

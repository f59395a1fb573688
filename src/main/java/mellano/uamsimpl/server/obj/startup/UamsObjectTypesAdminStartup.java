package mellano.uamsimpl.server.obj.startup;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.UamsOrRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.ObjectTypeSwitchRule;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;

/**
 * This class serves as a Startup Callback mechanism, which on the event of the starup 
 * gets the list of registered Object types and upgrade the Admin Policy to be able to handle
 * these objects using an <code>ObjectTypeSwitchRule</code> based on a UamsRoleRule per type.
 * This way the UAMS Manager can allow the client
 * to manage all registered object types.
 */
public class UamsObjectTypesAdminStartup
    implements UamsStartupCallback
{
    /**
     * Name of the policy that receives the type switch rule. It must already exist, because
     * onStartup reads it with getObject and never creates it.
     */
    public static final String AdminPolicyFromObject1XML = "AdminPolicy";
    /**
     * Example: type "mellano.uams.UamsRole" gives role "UamsRoleAdminRole" and rule
     * "UamsRoleAdminRoleRoleRule". A name without '.' is used whole.
     */
    public static final String AdminRoleSuffix     = "AdminRole";
    public static final String AdminRoleRuleSuffix = "RoleRule";

    protected UamsDataManager manager = null;
    protected UamsService service = null;

    /**
     * Default constructor
     */
    public UamsObjectTypesAdminStartup()
    {
    }
 
    /**
     * @see mellano.uamsimpl.shared.startup.UamsStartupCallback#onStartup(UamsProperties, UamsConfigProperties)
     */
    public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props)
        throws UamsOperationException, UamsSecurityException
    {

    	// obtain the data manager
        UamsDataManager manager = (UamsDataManager)uamsServicesTable.get("UamsDataManager");
        if(manager == null)
        {
            throw new UamsConfigurationException("Failed to obtain UAMS Data Manager.");
        }

        try
        {
        	Object caller = null;
        	// caller stays null, so every data manager call here is made without a caller object.
        	String classNames[] = manager.getTypes();
        	
        	ObjectTypeSwitchRule typeSwitchRule = new ObjectTypeSwitchRule();
        	// One slot for each registered type; the loop below sets a flow for every type.
        	typeSwitchRule.setSwitchLength(classNames.length);
        	//
        	// pre-fetch the Ids of the following registered classes:
        	//		UamsRole, UamsPolicy.
        	// 
            int roleType = manager.getTypeId(UamsRole.class.getName());
            int policyType = manager.getTypeId(UamsPolicy.class.getName());
            
            for (int i=0;i<classNames.length;i++){
            	// Add a <class>AdminRole per class, if doesn't allready exit
            	UamsRole role = (UamsRole)manager.newObject(
            			caller, classNames[i].substring(classNames[i].lastIndexOf(".")+1)+AdminRoleSuffix, roleType);
            	// The role is added only when absent; an existing role is left unchanged.
            	try{
            		manager.getObject(caller, role.getName(), roleType);
            	}
            	catch (UamsNotFoundException ex){
            		//	store it into the DB. 
            		manager.addObject(caller, role, roleType);
            	}
            	// Add a <class>AdminRole rule/flow to adjudicate for the <role>.
            	UamsRoleRule rule = new UamsRoleRule(role.getName()+AdminRoleRuleSuffix);
            	rule.addRole(role.getName());
            	try{
            		// Each type id routes to a single rule that requires that type's admin role.
            		typeSwitchRule.setFlow(manager.getTypeId(classNames[i]), new UamsPolicyRule[]{rule});
            	}
            	catch (UamsIllegalArgumentException ex){
            		throw new UamsOperationException("Failed to setFlow "+ex.getMessage());
            	}
            	catch (UamsVerificationException ex){
            		throw new UamsOperationException("Failed to setFlow "+ex.getMessage());
            	}
            }
            
            // Get the "AdminPolicy" object,
            // and add to this policy the new switch rule
            UamsRulePolicyImpl AdminPolicy =
            	(UamsRulePolicyImpl) manager.getObject(caller, AdminPolicyFromObject1XML, policyType);

            // Just in case:
            AdminPolicy.setPolicyAdjudicationStrategy(new UamsOrRulePolicyStrategy());
            // If the policy already holds this rule, the duplication is ignored and the policy is
            // still written back below.
            try{
            	AdminPolicy.addRule(typeSwitchRule);
            }
            catch (UamsDuplicationException ude){
            	// Do nothing if it exists.
        	}
            
            // Writes back the policy so that both the strategy change and the new rule persist.
            manager.setObject(caller, AdminPolicy, policyType);
        }
        catch(UamsOperationException x)
        {
            // Rethrown as is, so the UamsException handler below does not wrap it a second time.
            throw x;
        }
        catch(UamsException x)
        {
            throw new UamsOperationException(UamsException.getNestedMessage(x));
        }

   	}

}

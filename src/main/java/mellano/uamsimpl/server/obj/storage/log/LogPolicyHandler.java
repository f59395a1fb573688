package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsObject;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.authz.policy.UamsRulePolicy;

import java.util.Arrays;

/**
 * Handler for policy objects; RULES_UPDATED is the only change flag it can report.
 */
public class LogPolicyHandler extends LogObjectHandlerImpl{

	/******
	  The rules of the Policy have been updated.
	  This value is used in the policyHistory calculated by the bringHistory method.
	******/
	public static final long RULES_UPDATED=0x01;

	/*
	   String object type
	*/
	public static final String POLICY_OBJECT_TYPE="PO";


	/*
	  User constructor
	*/
	public LogPolicyHandler(){
		super();
	}


	/*
	  The method compares the old and the new policy object
	  and returns the policy modifications details as long, a list of binary
	  options. Returns 0 if either object is null.
	*/
	public long bringHistory(UamsObject newObject,UamsObject oldObject){
		// Without both versions there is nothing to compare, so this path reports no changes.
		if (oldObject==null || newObject==null){
			return 0;
		}
        long policyHistory = 0;
		// Both objects must be UamsRulePolicy instances; anything else throws ClassCastException
		// here.
		UamsRulePolicy newPolicy = (UamsRulePolicy)newObject;
		UamsRulePolicy oldPolicy = (UamsRulePolicy)oldObject;
		UamsPolicyRule[] newRules = newPolicy.getRules();
		UamsPolicyRule[] oldRules = oldPolicy.getRules();
		// Arrays.equals compares element by element using equals and is order-sensitive. The same
		// rules in a new order therefore count as an update. Two null arrays compare equal; a
		// single null array does not.
		if (!Arrays.equals(newRules,oldRules)){
			policyHistory |= RULES_UPDATED;
		}
		return policyHistory;
	}
	
	/*
	  Sets the detailed object type.
	  The value "PO" representing policy object is set in the "objectType" field.
	*/
	public void setObjectType(){
	  	// Overwrites the inherited objectType field with "PO".
	  	objectType = POLICY_OBJECT_TYPE;
	}
	

}

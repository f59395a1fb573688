/*
 * Rewrites the return value of an enumeration call so that it keeps only the objects the sub-rule
 * flow does not deny. For each enumerated object it builds a temporary authorization context
 * holding the session, the object and its type. It publishes the object's name, and for UamsObject
 * entries the object itself, in the shared policy context, then runs UamsMultiRule's check.
 * Surviving objects, or replacements a sub-rule leaves in ReturnValue, are collected into a new
 * enumeration stored back into the original access context.
 */
package mellano.uamsimpl.shared.authz.policy.rule.manager;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.obj.UamsContextEntry;
import mellano.uamsimpl.shared.authz.pdp.UamsAccessContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsMultiRule;
import mellano.uamsimpl.shared.utils.UamsVectorEnumeration;

import java.util.Vector;

/**
 * Filters a UAMS enumeration result through the sub-rules.
 *
 */
public class EnumObjectFilterRule extends UamsMultiRule {

	static final long serialVersionUID = -2342117205378758645L;

	/**
	 * Each constructor enables only the requested-based direction, so the rule has no effect
	 * during policy static or dynamic evaluation.
	 */
	public EnumObjectFilterRule() {
		authzDirections = new boolean[3];
		authzDirections[0] = false; // Policy static
		authzDirections[1] = false; // Policy dynamic
		authzDirections[2] = true; // Requested-based
	}

	public EnumObjectFilterRule(String name) {
		authzDirections = new boolean[3];
		authzDirections[0] = false; // Policy static
		authzDirections[1] = false; // Policy dynamic
		authzDirections[2] = true; // Requested-based
		this.name = name;
		this.description = "Filter UAMS Enumeration result.";
	}
	
	public EnumObjectFilterRule(String name, UamsPolicyRule[] flow) {
		
		super(name, "Filter UAMS Enumeration result.", flow);
		authzDirections = new boolean[3];
		authzDirections[0] = false; // Policy static
		authzDirections[1] = false; // Policy dynamic
		authzDirections[2] = true; // Requested-based
		this.name = name;
	}

	/**
	 * Filters the enumerated objects, dropping those denied by the sub-rules.
	 * 
	 * @param authzCtx
	 *            The {@link UamsAuthorizationContext} to check.
	 * @param policyCtx
	 *            The {@link UamsPolicyOperationalContext} to check.
	 * @return Indifferent authorization result.
	 * @throws UamsSecurityException,
	 *             UamsException
	 */
	@Override
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx,
										 UamsPolicyOperationalContext policyCtx)
			throws UamsSecurityException, UamsException {

		if (!hasAuthzDirection(authzCtx.getDirection())) {
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		}

		// getting listed objects
		UamsAccessContext context = authzCtx.getAccessContext();
		// The returned entries follow the key order: index 0 is the enumeration, 1 the session, 2
		// the object type.
		UamsContextEntry[] entries = context.getValues(new String[] {
				"ReturnValue", "Parameter1", "Parameter4" });
		Object session = entries[1].getValue();
		Integer type = (Integer) entries[2].getValue();
		if (type == null) {
			throw new UamsOperationException("Failed to obtain object type.");
		}

		// The loop below consumes this enumeration and then replaces it, so callers later see only
		// the filtered one.
		UamsEnumeration objects = (UamsEnumeration) entries[0].getValue();

		Vector filteredObjects = new Vector();
		Object obj;
		while (objects.hasMore()) {
			obj = objects.next();

			// getting object name
			String objName = null;
			if (obj instanceof String) {
				objName = (String) obj;
				// Cleared for plain names so that a sub-rule cannot see the object left over from
				// a previous iteration.
				policyCtx.removeProperty("filtered.object");
			} else if (obj instanceof UamsObject) {
				objName = ((UamsObject) obj).getName();
				policyCtx.setProperty("filtered.object", obj);
			} else {
				throw new UamsOperationException("Illegal input object "
						+ obj.getClass().getName() + " for EnumObjectFilterRule");
			}

			// creating temporary authorization context with object as
			// parameter2 and performing check against multi-rule
			String keys[] = { "Parameter1", "Parameter2", "Parameter3",
					"ReturnValue" };
			// The type moves from Parameter4 to Parameter3, and ReturnValue starts null so that a
			// replacement made by a sub-rule can be detected after the check.
			Object vals[] = { session, obj, type, null };
			UamsAccessContext accessCtx = new UamsAccessContextImpl(keys, vals);
			UamsAuthorizationContext tempContext = new UamsAuthorizationContextImpl(
					authzCtx.getCaller(), authzCtx.getResource(), authzCtx
							.getAction(), authzCtx.getSubject(), accessCtx,
					authzCtx.getDirection());
			// Set before the sub-rule check because sub-rules such as SeparateNamespaceSwitchRule
			// read the object name from the policy context.
			policyCtx.setProperty("object.fullname", objName);
			UamsAuthorizationResult res = super.check(tempContext, policyCtx);

			// decision 2 means deny
			if (res.getDecision() == 2) {
				continue;
			}

			accessCtx = res.getAccessContext();

			// trying to get modified object from access context
			Object retval = accessCtx.getValue("ReturnValue");
			// A non-null ReturnValue set by a sub-rule takes the place of the original object in
			// the result.
			if (retval != null) {
				filteredObjects.add(retval);
				continue;
			}

			filteredObjects.add(obj);
		}

		// An empty or fully denied enumeration becomes an empty one; the result stays indifferent
		// either way, so filtering does not change the decision itself.
		entries[0].setValue(new UamsVectorEnumeration(filteredObjects));
		return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
	}
}

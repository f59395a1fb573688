/*
 * Chooses one of four rule branches from how the subject's namespace relates to the object's
 * namespace. getSwitch takes the object from Parameter2 and its type from the object.type
 * property, then computes the relation with the name helper. It leaves the object name and the
 * relation in the policy context, where SeparateNamespaceSwitchRule reuses the relation instead of
 * recomputing it.
 */
package mellano.uamsimpl.shared.authz.policy.rule.manager;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uamsimpl.shared.authz.policy.rule.UamsSwitchRule;

/**
 * Basic rule.
 * 
 */
public class NamespaceSwitchRule extends UamsSwitchRule {

	static final long serialVersionUID = 7999221787703189685L;
    protected String name = "namespace_switch";
    protected String description = "Switch according to subject-object namespaces relation.";

	public NamespaceSwitchRule() {
		// Four branches, matching the only length setAllowedSwithLength accepts.
		ruleFlow = new UamsPolicyRule[4][];
	}

	public NamespaceSwitchRule(String name) {
		ruleFlow = new UamsPolicyRule[4][];
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void setAllowedSwithLength(int switchLength)
			throws UamsIllegalArgumentException {

		if (switchLength != 4) {
			throw new UamsIllegalArgumentException("Switch length should be 4");
		}
	}

	/**
	 * Return the result of 
     * {@link UamsObjectNameHelper#isRelatedNamespaces(String, String)}
	 * 
	 * @param authzCtx
	 *            The {@link UamsAuthorizationContext} to check.
	 * @param policyCtx
	 *            The {@link UamsPolicyOperationalContext} to check.
	 * @return The result of 
	 * {@link UamsObjectNameHelper#isRelatedNamespaces(String, String)}
	 * @throws UamsSecurityException,
	 *             UamsException
	 */
	@Override
	protected int getSwitch(UamsAuthorizationContext authzCtx,
							UamsPolicyOperationalContext policyCtx)
			throws UamsSecurityException, UamsException {

		// subject.fullname must already be in the policy context; without it the switch fails
		// instead of picking a branch.
		String userName = (String) policyCtx
				.getProperty("subject.fullname");
		if (userName == null) {
			throw new UamsOperationException(
					"Failed to obtain subject name");
		}
		
		UamsAccessContext context = authzCtx.getAccessContext();
		Object obj = context.getValue("Parameter2");
		
		// getting object name
		String objName = null;
		if (obj instanceof String) {
			objName = (String) obj;
		} else if (obj instanceof UamsObject) {
			objName = ((UamsObject) obj).getName();
		} else {
			throw new UamsOperationException("Illegal input object "
					+ (obj == null ? "null" : obj.getClass().getName()) + " for UamsNamespaceRule");
		}
		
		boolean isNamespace = false;
		// object.type must have been stored earlier, for example by ObjectTypeSwitchRule; it is
		// compared with the type id of UamsNamespace.
		Integer type = (Integer) policyCtx
				.getProperty("object.type");
		if (type != null) {
			isNamespace = policyCtx
					.getObjectFactoryService()
					.getTypeId(UamsNamespace.class.getName())
					== type.intValue();
		} else {
			throw new UamsOperationException(
					"Object type was not found in the policy context");
		}
		
		UamsObjectNameHelper helper = policyCtx.getUamsObjectNameHelper();
		
		String obj_ns = helper.getObjectNamespace(objName);
		// A namespace object is compared as itself rather than as a member of its parent: if
		// getObjectNamespace gives "a" and getObjectName gives "b", obj_ns becomes "a.b".
		if (isNamespace) {
			obj_ns = obj_ns.concat(".").concat(helper.getObjectName(objName));
		}

		// Only the subject's namespace, not its full name, is compared; the same value is returned
		// as the switch value and stored as namespace.relation.
		int res = helper.isRelatedNamespaces(helper
				.getObjectNamespace(userName), obj_ns);
		policyCtx.setProperty("object.fullname", objName);
		policyCtx.setProperty("namespace.relation", new Integer(
				res));
		return res;
	}
}

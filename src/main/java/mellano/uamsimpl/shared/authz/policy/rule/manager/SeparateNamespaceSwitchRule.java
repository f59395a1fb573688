/*
 * Decides between two branches, not separated and separated, by whether a namespace between the
 * subject's and the object's namespaces is marked separated. getSwitch reads the object name,
 * subject name and object type from the policy context and reuses namespace.relation when it is
 * present. For the two nested relations it walks the namespace chain through getSeparateSwitch,
 * which loads each namespace from the namespace manager and checks its UamsSeparateNamespace
 * property.
 */
package mellano.uamsimpl.shared.authz.policy.rule.manager;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.authz.policy.rule.UamsSwitchRule;

/**
 * Basic rule.
 * 
 */
public class SeparateNamespaceSwitchRule extends UamsSwitchRule {

	static final long serialVersionUID = -8679076973269834809L;
    protected String name = "separate_namespace_switch";
    protected String description = "Switch whether object resides in seperate namespace according to subject.";

	/**
	 * These two values serve both as switch results and as the stored value of the
	 * separated-namespace property.
	 */
	public static final int NOT_SEPARATED_NAMESPACE_SWITCH = 0;

	public static final int SEPARATED_NAMESPACE_SWITCH = 1;

	public static final int SEPARATE_SWITCH_LENGTH = 2;

	public static final String SEPARATED_NAMESPACE_KEY = "UamsSeparateNamespace";

	public SeparateNamespaceSwitchRule() {
		// One branch per switch value, so SEPARATE_SWITCH_LENGTH must stay in step with the two
		// constants above.
		ruleFlow = new UamsPolicyRule[SEPARATE_SWITCH_LENGTH][];
	}

	public SeparateNamespaceSwitchRule(String name) {
		ruleFlow = new UamsPolicyRule[SEPARATE_SWITCH_LENGTH][];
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

		if (switchLength != SEPARATE_SWITCH_LENGTH) {
			throw new UamsIllegalArgumentException("Switch length should be "
					+ SEPARATE_SWITCH_LENGTH);
		}
	}

	/**
	 * Checks whether certain object or some of its super namespaces is
	 * separated from subject.
	 * 
	 * @param authzCtx
	 *            The {@link UamsAuthorizationContext} to check.
	 * @param policyCtx
	 *            The {@link UamsPolicyOperationalContext} to check.
	 * @return Namespace switch result: 0 if object and/or some of its super
	 *         namespaces is not separated from subject; 1 if object and/or some
	 *         of its super namespaces is separated from subject.
	 * @throws UamsSecurityException,
	 *             UamsException
	 */
	@Override
	protected int getSwitch(UamsAuthorizationContext authzCtx,
							UamsPolicyOperationalContext policyCtx)
			throws UamsSecurityException, UamsException {

		String objName = (String) policyCtx
				.getProperty("object.fullname", null);
		if (objName == null) {
			throw new UamsOperationException(
					"Failed to obtain object name");
		}

		String subName = (String) policyCtx.getProperty(
				"subject.fullname", null);
		if (subName == null) {
			throw new UamsOperationException(
					"Failed to obtain subject name");
		}
		boolean isNamespace = false;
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
		String sub_ns = helper.getObjectNamespace(subName);
		// A namespace object's own name is appended so that it counts as its own namespace, except
		// when its namespace is the root one.
		if (isNamespace && !obj_ns.equals(helper.getRootNamespace())) {
			obj_ns = obj_ns.concat(".").concat(helper.getObjectName(objName));
		}

		// NamespaceSwitchRule sets this when it ran earlier on the same policy context; otherwise
		// the relation is computed here from the two namespaces.
		Integer int_res = (Integer) policyCtx
				.getProperty("namespace.relation");
		int res = NOT_SEPARATED_NAMESPACE_SWITCH;
		if (int_res != null) {
			res = int_res.intValue();
		} else {
			res = helper.isRelatedNamespaces(sub_ns, obj_ns);
		}

		int sw;
		switch (res) {
		// Relation 2 walks from the object's namespace up to the subject's, relation 3 the other
		// way; 1 counts as not separated, and any other value counts as separated.
		case 2: {
			sw = getSeparateSwitch(authzCtx, policyCtx, sub_ns, obj_ns);
			break;
		}
		case 3: {
			sw = getSeparateSwitch(authzCtx, policyCtx, obj_ns, sub_ns);
			break;
		}
		case 1: {
			sw = NOT_SEPARATED_NAMESPACE_SWITCH;
			break;
		}
		default: {
			sw = SEPARATED_NAMESPACE_SWITCH;
		}
		}

		return sw;
	}

	/**
	 * Walks upward from secondNs, taking the namespace of its canonical name at each step, until
	 * it equals firstNs, so secondNs is expected to lie beneath firstNs. Each namespace on the way
	 * is loaded with the caller's identity, and its separated property, which defaults to not
	 * separated, is checked; firstNs itself is not checked. For example, with firstNs "a",
	 * secondNs "a.b.c" and parents "a.b" then "a", only "a.b.c" and "a.b" are examined.
	 */
	protected int getSeparateSwitch(UamsAuthorizationContext authzCtx,
									UamsPolicyOperationalContext policyCtx,
									String firstNs, String secondNs)
			throws UamsException, UamsNotActiveException {

		UamsObjectManager manager = policyCtx
				.getNamespaceManagerService();
		UamsObjectNameHelper helper = policyCtx.getUamsObjectNameHelper();

		// walks up from secondNs towards firstNs, looking for a separated namespace
		while (!firstNs.equals(secondNs)) {
			String canonicalName = helper
					.toCanonicalForm(secondNs);
			UamsNamespace namespace = (UamsNamespace) manager
					.getObject(authzCtx.getCaller(), canonicalName);

			Integer int_res = (Integer) namespace.getProperty(
					SEPARATED_NAMESPACE_KEY, new Integer(
					NOT_SEPARATED_NAMESPACE_SWITCH));
			// The first namespace marked separated ends the walk early.
			if (int_res != null
					&& int_res.intValue() == SEPARATED_NAMESPACE_SWITCH) {
				return SEPARATED_NAMESPACE_SWITCH;
			}
			secondNs = helper.getObjectNamespace(canonicalName);
		}

		return NOT_SEPARATED_NAMESPACE_SWITCH;
	}
}

package mellano.uamsimpl.shared.authz.policy.rule.manager;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsDirectionRule;

/**
 * A Marker rule. Sets the "Updateable" property of the input object to the
 * configured updateable mark.
 * 
 */
public class MarkUpdateableObjectRule extends UamsDirectionRule {

	/**
	 * Marker rule. It never grants or denies, and only alters the object passed as Parameter2.
	 */
	static final long serialVersionUID = -2382001417646904946L;

	private String name = "UpdateableObj";

	public String description = "Mark object whether updateable for administrator.";

	/**
	 * Defaults to false, so objects are marked not updateable unless setUpdateableMark(true) is
	 * called.
	 */
	protected boolean updateableMark = false;

	public MarkUpdateableObjectRule() {
	}

	/**
	 * Only the name changes. The description and mark keep their field defaults.
	 */
	public MarkUpdateableObjectRule(String name) {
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

	public boolean getUpdateableMark() {
		return updateableMark;
	}

	/**
	 * Sets updateable mark values for objects.
	 * 
	 * @param mark
	 */
	public void setUpdateableMark(boolean mark) {
		this.updateableMark = mark;
	}

	/**
	 * Upon invocation puts the "Updateable" property into the object
	 * properties.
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

		UamsAccessContext context = authzCtx.getAccessContext();
		// Parameter2 must hold a UamsPropertiesOwner. Any other object type aborts the check with
		// an operation exception.
		Object obj = context.getValue("Parameter2");
		// The property is set on the object itself, so holders of that object see the mark after
		// the check. It is stored as a Boolean under "Updateable".
		if (obj instanceof UamsPropertiesOwner) {
			((UamsPropertiesOwner) obj).setProperty("Updateable", new Boolean(
					updateableMark));
		} else {
			throw new UamsOperationException("Illegal input object "
					+ (obj == null ? "null" : obj.getClass().getName()) + " for "
					+ "MarkUpdateableObjectRule");
		}

		return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
	}
}

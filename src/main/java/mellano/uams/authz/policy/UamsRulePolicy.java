package mellano.uams.authz.policy;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsVerificationException;

// A policy made of rules, decided by its adjudication strategy.
public interface UamsRulePolicy extends UamsPolicy, UamsPropertiesOwner {
	/**
	 * Adding a rule can throw UamsDuplicationException and removing one can throw
	 * UamsNotFoundException, whereas setRules takes a whole array and throws
	 * UamsVerificationException.
	 */
	void addRule(UamsPolicyRule rule) throws UamsDuplicationException;
	void removeRule(UamsPolicyRule rule) throws UamsNotFoundException;
	void setRules(UamsPolicyRule[] rules) throws UamsVerificationException;
	UamsPolicyRule[] getRules();
}

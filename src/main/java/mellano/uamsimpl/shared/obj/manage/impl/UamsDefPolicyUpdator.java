/*
 * Applies a hashtable-based spec to a rule-based policy. An integer selects the policy's
 * adjudication strategy, a nested "rules" table is turned into rule objects by reflection, and the
 * remaining entries become dynamic properties. handleRules builds an array from a table keyed by
 * integer position and calls handleOneRule for each entry. handleOneRule instantiates the named
 * rule class, or UamsRoleRule when none is given, and passes every other entry to a setter found
 * by prepareMethod, recursing through handleRules for a "flow" entry. Any failure while building
 * rules reaches the caller as UamsOperationException.
 */
package mellano.uamsimpl.shared.obj.manage.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.authz.policy.UamsAndRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsOrRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsRuleAdjudicationStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class UamsDefPolicyUpdator implements UamsObjectCallbackHandler {

	/**
	 * A rule's strategy value is matched by prefix against this class name to choose the OR
	 * strategy.
	 */
	private static final String OR_STRATEGY_CLASS_NAME=UamsOrRulePolicyStrategy.class.getName();
	
	/**
	 * Spec keys consumed by update itself, and therefore kept out of the dynamic properties.
	 */
	private static final Vector classAttributes=new Vector();
	static{
		classAttributes.addElement("policyAdjudicationStrategy");
		classAttributes.addElement("rules");
		classAttributes.addElement("properties");
		classAttributes.addElement("name");
	}

	public boolean update(UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		UamsRulePolicyImpl policy=(UamsRulePolicyImpl)obj;
		UamsProperties objectProps=policy.getProperties();
		if (objectProps==null){
			objectProps=new UamsProperties();
			policy.setProperties(objectProps);
		}
		UamsObjectHashtableSpec hash=(UamsObjectHashtableSpec)spec;
		//update policy strategy
		Integer strategy=(Integer)hash.get("policyAdjudicationStrategy");
		if (strategy!=null){
			try{
				// 1 selects OR; 0 and any other number, for example 7, select AND.
				switch(strategy.intValue()){
					case 0:
						policy.setPolicyAdjudicationStrategy(new UamsAndRulePolicyStrategy());
						break;
					case 1:
						policy.setPolicyAdjudicationStrategy(new UamsOrRulePolicyStrategy());
						break;
					default:
						policy.setPolicyAdjudicationStrategy(new UamsAndRulePolicyStrategy());
						break;
				}
			}
			catch (UamsIllegalArgumentException e){
				throw new UamsOperationException(e.getMessage());
			}
		}
		//update policy rules
		Hashtable rulesHash=(Hashtable)hash.get("rules");
		if (rulesHash!=null){
			try{
				// The whole rule array is rebuilt and replaces the policy's rules.
				policy.setRules(handleRules(rulesHash));
			}
			catch (Exception e){
				throw new UamsOperationException(e.toString());
			}
		}
		// update policy dynamic properties
		UamsProperties polProps=(UamsProperties)hash.get("properties");
		if (polProps!=null){
			objectProps.putAll(polProps);
		}
		// Top-level keys are put after the nested map is merged, so they override equal keys from
		// it.
		if (hash.size()>0){
	        	Iterator keysIt=hash.keySet().iterator();
	        	while (keysIt.hasNext()){
	        		String key=(String)keysIt.next();
	        		if (!classAttributes.contains(key)){
	        			Object value=hash.get(key);
     				objectProps.put(key,value);
	        		}
	        	}
		}
		return true;
	}

	private UamsPolicyRule[] handleRules(Hashtable rulesHash) throws Exception {
		// Keys must be exactly the Integers 0 to size-1; with three entries keyed 0, 1 and 3, key
		// 3 falls outside the three-slot array and throws.
		UamsPolicyRule[] rules=new UamsPolicyRule[rulesHash.size()];
		Enumeration enmr=rulesHash.keys();
		while(enmr.hasMoreElements()){
			Object key=enmr.nextElement();
			Hashtable rule=(Hashtable)rulesHash.get(key);
			rules[((Integer)key).intValue()]=handleOneRule(rule);
		}
		return rules;
	}

	private UamsPolicyRule handleOneRule(Hashtable oneRuleHash) throws Exception {
		String className=(String)oneRuleHash.get("className");
		Class ruleClass;
		if (className==null){
			ruleClass=UamsRoleRule.class;
		}
		else{
			// The class is loaded through this class's loader without running its static
			// initializer, and it must implement UamsPolicyRule.
			ruleClass=Class.forName(className, false, UamsDefPolicyUpdator.class.getClassLoader());
			if (!UamsPolicyRule.class.isAssignableFrom(ruleClass)){
				throw new UamsOperationException("Class "+className+" is not a "+UamsPolicyRule.class.getName());
			}
		}
		String name=(String)oneRuleHash.get("name");
		Object rule;
		Class[] temp={String.class};
		//fall back to the default constructor when there is no String constructor
		Constructor nameConstructor;
		// A public constructor taking the rule name is preferred; otherwise the public no-argument
		// constructor is used.
		try{
			nameConstructor=ruleClass.getConstructor(temp);
		}
		catch (NoSuchMethodException e){
			nameConstructor=null;
		}
		if (nameConstructor!=null){
			String[] constrPar={name};
			rule=nameConstructor.newInstance(constrPar);	
		}
		else{
			rule=ruleClass.newInstance();
		}
		Enumeration enmr=oneRuleHash.keys();
		while(enmr.hasMoreElements()){
			String key=(String)enmr.nextElement();
			Object value=oneRuleHash.get(key);
			if (value==null){
				throw new UamsOperationException("Missing value for "+key+" in rule "+name);
			}
			// These two keys were already used above to create the rule.
			if (key.equals("className")||key.equals("name")){
				//do nothing
			}
			else if (key.endsWith("AdjudicationStrategy")){
				// A key such as "xAdjudicationStrategy" maps to
				// setXAdjudicationStrategy(UamsRuleAdjudicationStrategy); values starting with the
				// OR class name get an OR strategy, and all others get an AND strategy.
				Method method=prepareMethod(key, UamsRuleAdjudicationStrategy.class, ruleClass);
				if (method!=null){
					if (value.toString().startsWith(OR_STRATEGY_CLASS_NAME)){
						Object[] params={new UamsOrRulePolicyStrategy()};
						try {
							method.invoke(rule, params);
						}
						catch (InvocationTargetException e){
							throw new UamsOperationException(e.getTargetException().getMessage());
						}
					}
					else{
						Object[] params={new UamsAndRulePolicyStrategy()};
						try {
							method.invoke(rule, params);
						}
						catch (InvocationTargetException e){
							throw new UamsOperationException(e.getTargetException().getMessage());
						}
					}
				}
			}
			else if (key.equals("flow")){
				// The nested table is built recursively with the same positional rules and passed
				// to a setter taking a UamsPolicyRule array.
				UamsPolicyRule[] flowRules=handleRules((Hashtable)value);
				Method method=prepareMethod(key, flowRules.getClass(), ruleClass);
				if (method!=null){
					Object[] params={flowRules};
					method.invoke(rule, params);
				}
			}
			else if (key.equals("roles")){
				// The value is split on commas without trimming, so "a, b" adds "a" and " b"; the
				// rule must be a UamsRoleRule or the cast fails.
				String[] roles=value.toString().split(",");
				UamsRoleRule urr=(UamsRoleRule)rule;
				for (int i=0;i<roles.length;i++){
					urr.addRole(roles[i]);
				}
			}
			else{
				//any other attribute is set through its matching setter
				Class valueClass=handlePrimitiveTypes(value.getClass());
				Method method=prepareMethod(key, valueClass, ruleClass);
				if (method!=null){
					Object[] params={value};
					method.invoke(rule, params);
				}
			}
		}
		return (UamsPolicyRule)rule;
	}

	/**
	 * Returns the primitive type for each of the eight wrapper classes, and the class itself
	 * otherwise.
	 */
	private Class handlePrimitiveTypes(Class clazz) {
		String className=clazz.getName();
		if (className.equals(Integer.class.getName())){
			return Integer.TYPE;
		}
		else if (className.equals(Boolean.class.getName())){
			return Boolean.TYPE;
		}
		else if (className.equals(Double.class.getName())){
			return Double.TYPE;
		}
		else if (className.equals(Long.class.getName())){
			return Long.TYPE;
		}
		else if (className.equals(Byte.class.getName())){
			return Byte.TYPE;
		}
		else if (className.equals(Character.class.getName())){
			return Character.TYPE;
		}
		else if (className.equals(Float.class.getName())){
			return Float.TYPE;
		}
		else if (className.equals(Short.class.getName())){
			return Short.TYPE;
		}
		else{
			return clazz;
		}
	}

	private Method prepareMethod(String key, Class valueClass, Class ruleClass) throws UamsException {
		// Only the first character is capitalized, so key "timeout" becomes "setTimeout".
		String methodName="set"+key.substring(0,1).toUpperCase()+key.substring(1);
		Class[] methodPars={valueClass};
		try{
			// getMethod finds public methods only and needs the exact parameter type; the Object
			// overload is the sole fallback, and if neither exists UamsOperationException is
			// thrown.
			return ruleClass.getMethod(methodName, methodPars);
		}
		catch (NoSuchMethodException e){
			Class[] methodPars2={Object.class};
			try{
				return ruleClass.getMethod(methodName, methodPars2);
			}
			catch (NoSuchMethodException e1){
				throw new UamsOperationException("Class "+ruleClass+" doesn't have method "+methodName+" with parameter "+valueClass);
			}
		}
	}

}

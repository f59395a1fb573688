/*
 * Converts rule-based policies between objects and an XML tree of uamsObject, attributeList and
 * attribute elements. Import walks the attribute list into a Hashtable and wraps the result in a
 * UamsObjectHashtableSpec. The rules attribute becomes a nested table of per-rule Hashtables keyed
 * by position. Export writes the main nodes, then the rules and the adjudication strategy, then
 * the properties. Each rule is written by reflecting over its public getters, and rule arrays
 * returned by those getters are written recursively in the same array layout the importer reads
 * back.
 */
package mellano.uamsimpl.shared.obj.xml.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.authz.policy.UamsOrRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class UamsPolicy2XmlHandler extends Object2XmlHandlerImpl {
	
	/**
	 * Compared with an array getter's component type to decide that a rule getter returns nested
	 * rules.
	 */
	public static final String UAMS_POLICY_RULE_CLASS_NAME = UamsPolicyRule.class
	.getName();

public static final String UAMS_ROLE_CLASS_NAME = UamsRole.class.getName();
/**
 * Built as the readable Name[] form, because Class.getName on an array type gives the JVM form. It
 * must match the datatype text written by handleRulesAttribute, or nested rule arrays are not
 * recognised on import.
 */
public static final String UAMS_POLICY_RULE_ARRAY_CLASS_NAME = UamsPolicyRule.class
	.getName()
	+ "[]";

@Override
public UamsObjectSpec importObject(Element elem) throws UamsException {
	try  {
		// Only the first attributeList descendant is read, and each of its children is cast to
		// Element. Any other node fails the cast and surfaces as UamsOperationException.
		Node listNode = elem.getElementsByTagName("attributeList").item(0);
		NodeList attrList = listNode.getChildNodes();
			
			Hashtable hash = new Hashtable();
			
			for(int i = 0; i < attrList.getLength(); i++)  {
				// Read XML attributes for this object
				Element attrElement = (Element) attrList.item(i);
				
				// Get the mandatory property
				boolean mandatoryProperty = true; // 'true' by default
				String mandatory = attrElement.getAttribute("mandatory");
				// getAttribute gives an empty string when the attribute is absent, so only an
				// explicit false (any case, surrounding spaces ignored) makes the attribute
				// optional.
				if((mandatory != null) && (mandatory.trim().equalsIgnoreCase("false")))  {
					mandatoryProperty = false;
				}								
			
				// Get the attributes key, datatype and value
				String key = stringFromNode(attrElement, "key");
				String type = stringFromNode(attrElement, "datatype");
				String value = stringFromNode(attrElement, "value");
				// If mandatory property = false, then ignore the current <attribute> elem
				if(key.equals("rules")) {
					// A rules attribute with no value content throws when mandatory; when optional
					// it is only logged and skipped.
					Node valueNode=validateRulesValue(attrElement,mandatoryProperty);
					
					if(valueNode!=null){
						// The rule array is taken from the first array element anywhere under the
						// object element. It is stored as a Hashtable mapping an Integer index to
						// one Hashtable per rule.
						Node arrayNode = elem.getElementsByTagName("array").item(0);
						hash.put("rules",getRulesValue(arrayNode));
					}
				}else if(validProperty(key, type, value, mandatoryProperty))  {
					Object valueObj=null;						
					// Every other attribute that validProperty accepts is converted from its text
					// according to its datatype string.
					valueObj = createPrimitiveObject(value, type);
					hash.put(key, valueObj);
				}
			}
		
					
			// Properties are stored under the fixed key properties, next to the attribute keys.
			hash.put("properties", populateProperties(elem));
			
			return new UamsObjectHashtableSpec(hash);	
			
		} catch (UamsException e) {
			// Domain exceptions pass through unchanged. Anything else, including DOM cast and
			// null-pointer failures, is wrapped with its toString as the message.
			throw e;
		}catch(Exception e)  {
			throw new UamsOperationException(e.toString());
		}
}

/**
 * Returns the first child of the first value element under the attribute, or null when there is
 * none. A null result for a mandatory attribute throws UamsIllegalArgumentException instead.
 */
private Node validateRulesValue(Element attrElement ,boolean mandatoryProperty)throws UamsException{
	Node valueNode = null;
	NodeList tempList = attrElement.getElementsByTagName("value");
	if (tempList != null && tempList.getLength() > 0) {
		valueNode = tempList.item(0).getFirstChild();
	}
	if(valueNode==null){
		if (mandatoryProperty== true){
			throw new UamsIllegalArgumentException("Invalid type of rules attribute/property");
		}else
		//logging.
			logInfo(">>>>>>> Problem : Invalid type of rules attribute/property");
	}
	return valueNode;
}

/**
 * Each child of the array node (one array-entry per rule on export) becomes one rule table keyed
 * by its child index, so three entries give keys 0, 1 and 2. Every child must be an Element,
 * because getOneRuleValue casts it.
 */
private Hashtable getRulesValue(Node valueNode) throws Exception{
	Hashtable ruleHash = new Hashtable();
	NodeList arrEntries= valueNode.getChildNodes();
	for (int i=0 ;i<arrEntries.getLength(); i++){
		Hashtable rule=getOneRuleValue(arrEntries.item(i));
		ruleHash.put(new Integer(i),rule);
		
		
	}
	return ruleHash;
}
private Hashtable getOneRuleValue(Node node) throws Exception {
	Hashtable hash = new Hashtable();
	// Only the first uamsObject below the entry is read. Its className and objName texts are
	// trimmed and stored as className and name.
	Node objNode=((Element)node).getElementsByTagName("uamsObject").item(0);
	NodeList objNodeKids=objNode.getChildNodes();
	for (int i=0; i<objNodeKids.getLength();i++)
		if(objNodeKids.item(i).getNodeName().equals("className")){
			String dataType=objNodeKids.item(i).getFirstChild().getNodeValue().trim();
			hash.put("className",dataType);			
			
		}else if (objNodeKids.item(i).getNodeName().equals("objName")) {
			String ruleObjName=objNodeKids.item(i).getFirstChild().getNodeValue().trim();
			hash.put("name",ruleObjName);
		} else if (objNodeKids.item(i).getNodeName().equals("attributeList") ){
			NodeList attrs=objNodeKids.item(i).getChildNodes();
			for (int j=0 ;j<attrs.getLength(); j++) {
				String key=((Element)attrs.item(j)).getElementsByTagName("key").item(0).getFirstChild().getNodeValue().trim();
				String dataType=((Element)attrs.item(j)).getElementsByTagName("datatype").item(0).getFirstChild().getNodeValue().trim();
				// A nested rule array is parsed recursively into the same index-keyed layout, so
				// rules can contain rules to any depth.
				if(dataType.equals(UAMS_POLICY_RULE_ARRAY_CLASS_NAME)){
					Node nodeValue=((Element)attrs.item(j)).getElementsByTagName("value").item(0);
					Node nodeArray=((Element)nodeValue).getElementsByTagName("array").item(0);
					hash.put(key,getRulesValue(nodeArray));
				}else{
					Node nodeValue=((Element)attrs.item(j)).getElementsByTagName("value").item(0).getFirstChild();
					// A value element with no text child, such as an empty element, is skipped, so
					// that key is absent from the rule table.
					if (nodeValue instanceof Text){
						hash.put(key, createPrimitiveObject(nodeValue.getNodeValue().trim(),dataType));
				}
			}
		}
	}
	
	return hash;
}
 
	/**
	 * Builds the element in the order main nodes, attributes, properties, passing the UamsPolicy
	 * interface name rather than the runtime class name.
	 */
	@Override
	public Node exportObject(UamsObject obj, Document doc, Object2XmlContext context) throws UamsException {
		Node element = doc.createElement("uamsObject");
		
		setMainNodes(obj, doc, element, UamsPolicy.class.getName());

		setAttributes(obj,doc,element, context);

		setProperties(obj,doc,element, context);
		
		return element;
	}
/**
 * Sets policy attributes into the current UamsObject Node
 * and handle the attribute inclusion and exclusion logic 
 * @param obj
 * @param doc
 * @param element
 * @param context 
 */

private void setAttributes(UamsObject obj, Document doc,
	Node element, Object2XmlContext context) {
	List excludeAttribures=context.getExcludeAttribures();
	List includeAttributes=context.getIncludeAttributes();
	Node attrList=doc.createElement("attributeList");
	// Because of this cast, only UamsRulePolicyImpl instances can be exported; other policy types
	// fail here.
	UamsRulePolicyImpl up= (UamsRulePolicyImpl) obj;
	
	
	if(isIncluded(includeAttributes,excludeAttribures, "rules")) {
		UamsPolicyRule[] rules = up.getRules();
		handleRulesAttribute(attrList, doc, rules, "rules");
	}
	if(isIncluded(includeAttributes,excludeAttribures, "policyAdjudicationStrategy")) {
	Object strategy=up.getPolicyAdjudicationStrategy();
	String strategyInt;
	// The strategy is reduced to an Integer code: 1 for an OR strategy, 0 for any other strategy
	// object or null.
	if (strategy instanceof UamsOrRulePolicyStrategy) strategyInt = "1";
	else strategyInt = "0";
	
	
	handlePrimitiveAttribute(doc, attrList, "policyAdjudicationStrategy", strategyInt, "Integer", "attribute");
	}
	
	element.appendChild(attrList);
}

/**
 * Writes attribute, key, datatype, value and array elements, with one array-entry per rule
 * wrapping a value that holds the rule's uamsObject. getRulesValue and getOneRuleValue read this
 * nesting back, and an empty rules array yields an empty array element.
 */
private void handleRulesAttribute(Node attrList, Document doc,
	UamsPolicyRule[] rules,String key) {
	Node attrNode=doc.createElement("attribute");
	Node keyNode=doc.createElement("key");
	keyNode.appendChild(doc.createTextNode(key));
	attrNode.appendChild(keyNode);
	Node dataTypeNode=doc.createElement("datatype");
dataTypeNode.appendChild(doc.createTextNode(
		"mellano.uams.authz.policy.UamsPolicyRule[]"));
attrNode.appendChild(dataTypeNode);
Node valueNode=doc.createElement("value");
Node arrayNode=doc.createElement("array");
for (int i=0; i<rules.length;i++){
	Node arrayEntry=doc.createElement("array-entry");
	Node ruleValueNode=doc.createElement("value");
	handleRule(ruleValueNode,doc,rules[i]);
	arrayEntry.appendChild(ruleValueNode);
	arrayNode.appendChild(arrayEntry);
}
valueNode.appendChild(arrayNode);
attrNode.appendChild(valueNode);
attrList.appendChild(attrNode);
}

private void handleRule(Node parent, Document doc, UamsPolicyRule rule) {
	Node uamsObj=doc.createElement("uamsObject");
	Node nameNode=doc.createElement("objName");
	String ruleName=rule.getName();
// A null or blank name is replaced by the class name, @ and the decimal hashCode, so a rule class
// MyRule with hash 12345 gives a name ending MyRule@12345 and objName is never empty.
if (ruleName==null || ruleName.trim().equals("")){
	ruleName = rule.getClass().getName() + "@" + rule.hashCode();
	
}
nameNode.appendChild(doc.createTextNode(ruleName));
uamsObj.appendChild(nameNode);
Node classNode=doc.createElement("className");
classNode.appendChild(doc.createTextNode(rule.getClass().getName()));
uamsObj.appendChild(classNode);
Node attrList=doc.createElement("attributeList");
Class clazz=rule.getClass();
// getMethods lists public methods, inherited ones included, in no guaranteed order, so attribute
// order in the output is not fixed. Each accepted getter becomes one attribute, getName included.
Method[] methods=clazz.getMethods();
for (int i=0;i<methods.length;i++){
	
	if(isGetMethod(methods[i])){
		
		try{
			Class ret=methods[i].getReturnType();
			// Getters returning a rule array are copied element by element into a UamsPolicyRule[]
			// and written in the same nested layout as the top-level rules.
			if (ret.isArray() && ret.getComponentType().getName().equals(UAMS_POLICY_RULE_CLASS_NAME)){
				
				Object value=methods[i].invoke(rule);
				UamsPolicyRule[] rules=new UamsPolicyRule[Array.getLength(value)];
				for (int j=0;j<rules.length;j++){
					rules[j]=(UamsPolicyRule)Array.get(value,j);
					
				}
				handleRulesAttribute(attrList,doc,rules,getAttrName(methods[i]));

	
			}else if (ret.isArray() && ret.getComponentType().getName().equals(String.class.getName())){
			
				Object value=methods[i].invoke(rule);
				StringBuffer sb = new StringBuffer();
				for (int j=0; j<Array.getLength(value);j++){
					if(sb.length()>0) sb.append(",");
					sb.append(Array.get(value,j));
				}
				
				handlePrimitiveAttribute(doc,attrList,getAttrName(methods[i]),sb.toString(),"String[]","attribute");
			} else {
				
				Object value=methods[i].invoke(rule);
				// Other getters are written as their text form, with the runtime class name as
				// datatype; a null result writes nothing.
				if(value !=null)
				handlePrimitiveAttribute(doc,attrList,getAttrName(methods[i]),value+"",value.getClass().getName(),"attribute");
			}
			
		} catch (Exception e){
			// A failing getter is printed and skipped, so the remaining getters are still
			// exported.
			e.printStackTrace();
		}
	
	}
	
}
uamsObj.appendChild(attrList);
parent.appendChild(uamsObj);
}
/**
 * Drops the first three characters and lowercases the next one: getKeyLength gives keyLength and
 * getX gives x. A name shorter than four characters is returned unchanged.
 */
private static String getAttrName(java.lang.reflect.Method method) {
	if(method.getName().length() < 4) return method.getName();
	String name=method.getName().substring(3);
	if(name.length()==1)
		return name.toLowerCase();
	else
		return name.substring(0,1).toLowerCase()+name.substring(1);
}

/**
 * Do the provided parameter represent a "get"method ?
 * Methods supported examples :
 * getANumber()
 * getAString()
 * etc...
 * @param method a <CODE>java.lang.reflect.Method</CODE> to check.
 * @return whether it is a "get"method or not ?
 */
private static boolean isGetMethod(java.lang.reflect.Method method)
{
    if (!method.getName().startsWith("get")) {
		return false;
	}

    // getClass is public on every object and would otherwise be exported as an attribute.
    if (method.getName().equals("getClass")) {
		return false;
	}

    if (method.getParameterTypes().length > 0) {
		return false;
	}

    return true;
}
}

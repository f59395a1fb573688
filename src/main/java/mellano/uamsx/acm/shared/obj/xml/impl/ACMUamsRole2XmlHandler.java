package mellano.uamsx.acm.shared.obj.xml.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.obj.xml.impl.Object2XmlHandlerImpl;
import mellano.uamsx.acm.shared.obj.ACMRole;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports and exports roles. The roles attribute travels as one comma-separated string, and the
 * SECURITY_ITEMS property as comma-separated key=value pairs.
 */
public class ACMUamsRole2XmlHandler extends Object2XmlHandlerImpl {

	/*****************
	 * public methods *
	 ******************/

	/**
	 * Get UAMS object spec from xml object
	 * @param elem origin xml object
	 * @return spec that can be used to create the original uams object
	 * @throws UamsException
	 *
	 */
	public UamsObjectSpec importObject(Element elem) throws UamsException {
		try {
			// getElementsByTagName matches attribute elements at any depth under elem, in document
			// order.
			NodeList attrList = elem.getElementsByTagName("attribute");
			Hashtable hash = new Hashtable();
			for (int i = 0; i < attrList.getLength(); ++i) {
				Element attrElement = (Element) attrList.item(i);
				boolean mandatoryProperty = true;
				// mandatory of this attr. from element attribute -> look for "mandatory" attr.
				// the attribute is mandatory unless "mandatory" is explicitly "false".
				String mandatory = attrElement.getAttribute("mandatory");
				// DOM getAttribute returns "" for a missing attribute, so an absent mandatory
				// attribute leaves the entry mandatory.
				if (mandatory!=null && mandatory.trim().equalsIgnoreCase("false")) {
					mandatoryProperty = false;
				}
				String key = stringFromNode(attrElement, "key");
				String type = stringFromNode(attrElement, "datatype");
				String value = stringFromNode(attrElement, "value");
				if (validProperty(key, type, value, mandatoryProperty)){
					// "a,b" becomes {"a","b"}. String.split drops trailing empties, so "a,b," also
					// gives two roles, while "a,,b" keeps an empty middle role.
					if (key.equals("roles")){
						// in the roles case, convert the comma seperated string into an array
						String[] roles = value.split(",");
						// put as an array with key "roles"						
						hash.put("roles", roles);
					} else {
						// no need to parse. one value per attribute.
						// create the primitive object to put into the hash
						Object valueObj = createPrimitiveObject(value, type);
						hash.put(key, valueObj);
					} 
				} 
			}
			//now get the properties
			hash.put("properties", populateProperties(elem));
			// The spec is built only from this hash, so only the attributes read here and the
			// properties reach it.
			return new UamsObjectHashtableSpec(hash);
		} catch (UamsException e) {
			throw e;
		} catch (Exception e) {
			throw new UamsOperationException(e.toString());
		}
	}

	/** 
	 * Populate the object with properties
	 * @param elem The element that containes the properties
	 * @return Returns the populated object
	 * @throws Exception General exception 
	 * Typical properties structure:
	 *	  <property> 
	 *        <key>property Name</key> 
	 *        <value>Property Value</value> 
	 *        <datatype>String</datatype>
	 *    </property>.
	 */
	protected UamsProperties populateProperties(Element elem) throws Exception {
		NodeList propList = elem.getElementsByTagName("property");
		UamsProperties up = new UamsProperties();
		// Each property has its own try, so one bad property is logged and skipped without
		// stopping the rest, unless a mandatory property has an empty value or type.
		for (int i = 0; i < propList.getLength(); ++i) {
			try {
				Element attrElement = (Element) propList.item(i);
				boolean mandatoryProperty = true;
				// get mandatory property
				String mandatory = attrElement.getAttribute("mandatory");
				if (mandatory!=null && mandatory.trim().equalsIgnoreCase("false")) {
					mandatoryProperty = false;
				}
				// get the key 
				String key = attrElement.getElementsByTagName("key").item(0).getFirstChild().getNodeValue().trim();
				// now get the value
				Node valueNode = attrElement.getElementsByTagName("value").item(0).getFirstChild();
				if (valueNode==null){
					if (mandatoryProperty){
						// This throw, like the others below, is passed on by the per-property catch.
						// A mandatory property without a value therefore fails the import.
						throw new UamsIllegalArgumentException("Empty value of property " + key);
					} else {
						// property without value is not valid. skip to next 
						continue;			
					}
				}
				String value = valueNode.getNodeValue();
				if (value==null){
					if (mandatoryProperty){
						throw new UamsIllegalArgumentException("Empty value of property " + key);
					} else {
						// property without value is not valid. skip to next 
						continue;			
					}
				}
				// trim 
				value = value.trim();
				Node typeNode = attrElement.getElementsByTagName("datatype").item(0).getFirstChild();
				if (typeNode==null){
					if (mandatoryProperty){
						throw new UamsIllegalArgumentException("Empty type of property " + key);
					} else {
						// property without type is not valid. skip to next 
						continue;			
					}
				}
				String type = typeNode.getNodeValue();
				if (type==null){
					if (mandatoryProperty){
						throw new UamsIllegalArgumentException("Empty type of property " + key);
					} else {
						// property without type is not valid. skip to next 
						continue;			
					}
				}
				// trim 
				type = type.trim();
				Object valueObj = null;
				// SECURITY_ITEMS is parsed into nested UamsProperties whatever its declared
				// datatype.
				if (key.equals("SECURITY_ITEMS")){
					valueObj = parseSecurityItemsString(value);
				} else {
					valueObj = createPrimitiveObject(value, type);
				}
				up.put(key, valueObj);

			} catch (UamsIllegalArgumentException e){
				throw e;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		return up;
	}
	
	/**
	 * @param value
	 * @return UamsProperties
	 */
	private UamsProperties parseSecurityItemsString(String value) {
		UamsProperties secItems = new UamsProperties();
		// trim
		value = value.trim();
		// Example: "a=1,b=2" gives {a=1, b=2}. Pairs are not trimmed, so "a=1, b=2" yields the key
		// " b".
		String[] pairs = value.split(",");
		for (int i=0 ; i<pairs.length; i++){
			// the string is in this format "catregory q1=q2" -> need to parse the "=" that indicates key = value within the pair
			String[] pairParts = pairs[i].split("=");
			// Pairs without exactly two parts are dropped silently, such as "a" or "a=1=2". "a="
			// is dropped too, because split removes the trailing empty string.
			if (pairParts.length==2){
				secItems.put(pairParts[0], pairParts[1]);			
			} 
		}
		return secItems;
		
	}
			

	/**
	 * Export the uams object to dom
	 * @param obj origin uams object
	 * @param doc dom object
	 * @param context export/import context
	 * for example which attribute export , export properties or no...
	 * @return node that represents the exported object
	 *
	 */
	public Node exportObject(UamsObject obj, Document doc, Object2XmlContext context) {
		Node element = doc.createElement("uamsObject");
		setMainNodes(obj, doc, element, ACMRole.class.getName());
		setAttributes(obj, doc, element, context);
		setProperties(obj, doc, element, context);
		return element;
	}

	private void setAttributes(UamsObject obj, Document doc, Node element, Object2XmlContext context) {

		List excludeAttribures = context.getExcludeAttribures();

		List includeAttributes = context.getIncludeAttributes();

		//add the attribute list
		Node attrList = doc.createElement("attributeList");

		ACMRole role = (ACMRole) obj;


		// Type
		if (isIncluded(includeAttributes, excludeAttribures, "type")) {
			// The int type is written with datatype String, so 3 becomes "3".
			int value = role.getType();
			handlePrimitiveAttribute(doc, attrList, "type", value + "", "String", "attribute");
		}

		// Scope
		if (isIncluded(includeAttributes, excludeAttribures, "scope")) {
			String value = role.getScope();
			handlePrimitiveAttribute(doc, attrList, "scope", value + "", "String", "attribute");
		}

		// Roles, as a comma separated string
		if (isIncluded(includeAttributes, excludeAttribures, "roles")) {
			// Roles are joined with commas to match the split on import. A role whose text
			// contains a comma comes back as two roles.
			Enumeration enmr = role.getRoles();
			StringBuffer sbRoles = new StringBuffer();
			while (enmr.hasMoreElements()){
				if (sbRoles.length()>0){
					sbRoles.append(",");
				}
				Object object = enmr.nextElement();
				sbRoles.append(object.toString());

			}
			// With no roles, an empty string is written.
			handlePrimitiveAttribute(doc, attrList, "roles", sbRoles.toString(), "String", "attribute");
		}

		element.appendChild(attrList);

	}

	/** 
	 * Main
	 * @param args paramz
	 */
	public static void main(String[] args) {
	}
}

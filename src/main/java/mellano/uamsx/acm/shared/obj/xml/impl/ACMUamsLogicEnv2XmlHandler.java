package mellano.uamsx.acm.shared.obj.xml.impl;

import mellano.uams.UamsObject;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.obj.xml.impl.Object2XmlHandlerImpl;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMLogicEnvironment;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Export handler for logic environments. Business entity and environment go out as String
 * attributes, and import is left to the superclass.
 */
public class ACMUamsLogicEnv2XmlHandler extends Object2XmlHandlerImpl {

	public static final String ACM_ENV_CLASS_NAME = ACMEnvironment.class.getName();

	/*****************
	 * public methods *
	 ******************/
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
		setMainNodes(obj, doc, element, ACMLogicEnvironment.class.getName());
		setAttributes(obj, doc, element, context);
		setProperties(obj, doc, element, context);
		return element;
	}

	private void setAttributes(UamsObject obj, Document doc, Node element, Object2XmlContext context) {
		List excludeAttribures = context.getExcludeAttribures();
		List includeAttributes = context.getIncludeAttributes();
		//add the attribute list
		Node attrList = doc.createElement("attributeList");
		// Throws ClassCastException if obj is not an ACMLogicEnvironment.
		ACMLogicEnvironment env = (ACMLogicEnvironment) obj;
		// Business entity
		if (isIncluded(includeAttributes, excludeAttribures, "businessEntity")) {
			String value = env.getBusinessEntity();
			// A null business entity is written as the text null.
			handlePrimitiveAttribute(doc, attrList, "businessEntity", value + "", "String", "attribute");
		}
		// Environment
		if (isIncluded(includeAttributes, excludeAttribures, "environment")) {
			String value = env.getEnvironment();
			handlePrimitiveAttribute(doc, attrList, "environment", value + "", "String", "attribute");
		}
		// The attributeList is appended even when both attributes are excluded.
		element.appendChild(attrList);

	}
	/**
	 * Main
	 * @param args paramz
	 */
	public static void main(String[] args) {
	}

}

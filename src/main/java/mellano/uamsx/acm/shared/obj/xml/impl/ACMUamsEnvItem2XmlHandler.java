package mellano.uamsx.acm.shared.obj.xml.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.obj.xml.impl.Object2XmlHandlerImpl;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMEnvironmentItem;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts environment items to and from the XML uamsObject form. Export writes scope and type as
 * String attributes.
 */
public class ACMUamsEnvItem2XmlHandler extends Object2XmlHandlerImpl {
   

	public static final String ACM_ENV_CLASS_NAME = ACMEnvironment.class.getName();

	/**
     * Get UAMS object spec from xml object
     * @param elem origin xml object
     * @return spec that can be used to create the original uams object
     * @throws UamsException
     *
     */
	public UamsObjectSpec importObject(Element elem) throws UamsException {
		// A UamsException passes through unchanged. Any other failure becomes a
		// UamsOperationException that carries only its toString text, including a superclass spec
		// that is not a UamsObjectHashtableSpec.
		try {
			//first get the general attributes of object
			UamsObjectHashtableSpec spec = (UamsObjectHashtableSpec) super.importObject(elem);
			//now get the properties
			spec.put("properties", populateProperties(elem));
			return spec;
		} catch (UamsException e) {
			throw e;
		} catch (Exception e) {
			throw new UamsOperationException(e.toString());
		}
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
		// Children are added in a fixed order: main nodes, then the attribute list, then
		// properties.
		Node element = doc.createElement("uamsObject");
		setMainNodes(obj, doc, element, ACMEnvironmentItem.class.getName());
		setAttributes(obj, doc, element, context);
		setProperties(obj, doc, element, context);
		return element;
	}

	private void setAttributes(UamsObject obj, Document doc, Node element,
			Object2XmlContext context) {

		List excludeAttribures = context.getExcludeAttribures();

		List includeAttributes = context.getIncludeAttributes();

		//add the attribute list
		Node attrList = doc.createElement("attributeList");

		// Throws ClassCastException if obj is not an ACMEnvironmentItem.
		ACMEnvironmentItem env = (ACMEnvironmentItem)obj;

		// Scope
		if (
		isIncluded(includeAttributes, excludeAttribures, "scope")) {
			String value = env.getScope();
			// Concatenating with "" writes a null scope as the text null.
			handlePrimitiveAttribute(
				doc,
				attrList,
				"scope",
				value + "",
				"String",
				"attribute");
		}

		// Type
		if (
		isIncluded(includeAttributes, excludeAttribures, "type")) {
			String value = env.getType();
			handlePrimitiveAttribute(
				doc,
				attrList,
				"type",
				value + "",
				"String",
				"attribute");
		}
				
		// The list is appended even when every attribute is excluded, so an empty attributeList
		// still appears.
		element.appendChild(attrList);
	
		
	}

	/** 
     * Main
     * @param args paramz
     */
	public static void main(String[] args) {
	    
	}


}

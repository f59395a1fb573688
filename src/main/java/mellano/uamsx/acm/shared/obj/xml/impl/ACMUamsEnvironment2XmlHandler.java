package mellano.uamsx.acm.shared.obj.xml.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.obj.xml.impl.Object2XmlHandlerImpl;
import mellano.uamsx.acm.shared.obj.ACMEnvironment;
import mellano.uamsx.acm.shared.obj.ACMUamsDefEnvironmentConstructor;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts environments to and from XML. Each environment item is exported as its own numbered
 * String attribute.
 */
public class ACMUamsEnvironment2XmlHandler extends Object2XmlHandlerImpl {

	public static final String ACM_ENV_CLASS_NAME = ACMEnvironment.class.getName();

	/**
     * Get UAMS object spec from xml object
     * @param elem origin xml object
     * @return spec that can be used to create the original uams object
     * @throws UamsException
     *
     */
	public UamsObjectSpec importObject(Element elem) throws UamsException {
		// A UamsException is rethrown as is. Other failures, such as the cast of the superclass
		// spec, are wrapped with only their toString text.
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
		// Children are added in order: main nodes, attribute list, properties.
		Node element = doc.createElement("uamsObject");
		setMainNodes(obj, doc, element, ACMEnvironment.class.getName());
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

		ACMEnvironment env = (ACMEnvironment)obj;


		//env items
		if (isIncluded(includeAttributes,excludeAttribures, ACMUamsDefEnvironmentConstructor.ENVIRONMENT_ITEM_PREFIX)) {
			String[] value = env.getEnvItems();
			
			// Names are 1-based. Items {"a","b"} become the prefix followed by 1 with value a, and
			// the prefix followed by 2 with value b.
			for (int i = 0; i < value.length; i++) {
				// Item values are passed without + "", so a null entry reaches
				// handlePrimitiveAttribute as null, not as the text null.
				handlePrimitiveAttribute(
					doc,
					attrList,
					ACMUamsDefEnvironmentConstructor.ENVIRONMENT_ITEM_PREFIX + (i+1),
					value[i],
					"String",
					"attribute");				
			}
			
			
		}

		// Appended even when empty.
		element.appendChild(attrList);
		
	}

	/** 
     * Main
     * @param args paramz
     */
	public static void main(String[] args) {
	    
	}


}

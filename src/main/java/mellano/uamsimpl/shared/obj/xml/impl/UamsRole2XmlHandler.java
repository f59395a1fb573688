/*
 * Converts roles to and from XML. exportObject builds a detached "uamsObject" element that holds
 * the main nodes, an attributeList with the roles joined by commas, and the properties.
 * importObject reads the "attribute" elements under such an element back into a Hashtable wrapped
 * in a UamsObjectHashtableSpec. Both directions use the same comma format for roles: export joins
 * them and import splits them. main runs one export-import round trip and prints the serialized
 * document.
 */
package mellano.uamsimpl.shared.obj.xml.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;

import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UamsRole2XmlHandler extends Object2XmlHandlerImpl {

	public UamsObjectSpec importObject(Element elem) throws UamsException {
		try {
			// getElementsByTagName searches every descendant at any depth, in document order, so
			// each "attribute" element anywhere under elem is read.
			NodeList attrList = elem.getElementsByTagName("attribute");
			Hashtable hash = new Hashtable();
			for (int i = 0; i < attrList.getLength(); i++) {
				Element attrElement = (Element) attrList.item(i);
				// The DOM getAttribute returns an empty string when the attribute is absent, so an
				// attribute stays mandatory unless its value is "false", in any case and with
				// surrounding whitespace ignored.
				boolean mandatoryProperty = true;
				String mandatory = attrElement.getAttribute("mandatory");
				if (mandatory != null
						&& mandatory.trim().equalsIgnoreCase("false")) {
					mandatoryProperty = false;
				}
				String key = stringFromNode(attrElement, "key");
				String type = stringFromNode(attrElement, "datatype");
				String value = stringFromNode(attrElement, "value");

				// An entry that fails validProperty is left out of the hash, and the import goes
				// on with the next one.
				if (validProperty(key, type, value, mandatoryProperty)) {
					// Roles become a String[] whatever their datatype says. For example,
					// "R1,R2,R3" splits into {"R1","R2","R3"}.
					if (key.equals("roles")) {
						String roles[] = value.split(",");
						hash.put("roles", roles);
					} else {
						Object valueObj = createPrimitiveObject(value, type);
						hash.put(key, valueObj);
					}
				}
			}

			// Properties are put after the loop under the key "properties", so they replace any
			// attribute that used that key.
			hash.put("properties", populateProperties(elem));
			return new UamsObjectHashtableSpec(hash);
		} catch (UamsException e) {
			throw e;
		} catch (Exception e) {
			throw new UamsOperationException(e.toString());
		}
	}

	/*
	 * Exports a UamsRole to an XML Element to be placed into the XML document
	 * in the designated place
	 */
	public Node exportObject(UamsObject obj, Document doc,
			Object2XmlContext context) {
		// The element is not attached to doc; the caller decides where to place it. Its children
		// are, in order, the main nodes, the attributes and the properties.
		Node element = doc.createElement("uamsObject");
		setMainNodes(obj, doc, element, UamsRole.class.getName());
		setAttributes(obj, doc, element, context);
		setProperties(obj, doc, element, context);
		return element;
	}

	/*
	 * code related to generating attributes from a UamsRole; only the roles
	 * are exported, as a comma separated list
	 */
	private void setAttributes(UamsObject obj, Document doc, Node element,
			Object2XmlContext context) {
		List excludeAttribures = context.getExcludeAttribures();
		List includeAttributes = context.getIncludeAttributes();
		Node attrList = doc.createElement("attributeList");
		UamsRole uu = (UamsRole) obj;

		// Roles are written only when the include and exclude lists allow it. The type is
		// "String", and a role without any roles gives an empty string.
		if (isIncluded(includeAttributes, excludeAttribures, "roles")) {
			Enumeration enmr = uu.getRoles();
			StringBuffer sbRoles = new StringBuffer();
			while (enmr.hasMoreElements()) {
				if (sbRoles.length() > 0) {
					sbRoles.append(",");
				}
				Object object = enmr.nextElement();
				sbRoles.append(object.toString());
			}
			handlePrimitiveAttribute(doc, attrList, "roles", sbRoles.toString(),
					"String", "attribute");
		}
		// attributeList is appended even when it holds no entries.
		element.appendChild(attrList);
	}
	
	public static void main(String[] args) {
		try {
			Class clazz = Class.forName("java.lang.Integer");
			System.out.println(clazz.isPrimitive());
			
			// Builds a role with three roles and three properties of different types to exercise
			// the export and import paths.
			UamsRole2XmlHandler uu2X =new UamsRole2XmlHandler();
			UamsRole uu=new UamsRoleImpl();
			uu.setName("Benz");
			uu.addRole("R1");
			uu.addRole("R2");
			uu.addRole("R3");
			uu.setProperty("key2", new Integer(2));
			uu.setProperty("key3", "KEY3");
			uu.setProperty("key4", new Long(4));
			Object2XmlContext context = new Object2XmlContext(new Vector(), new Vector(), new Vector(), new Vector());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
			
            Node nd=uu2X.exportObject(uu,doc,context);
            // Import works on the still-detached node, because element searches do not need the
            // node to be in the document.
            UamsObjectHashtableSpec uohs=(UamsObjectHashtableSpec)uu2X.importObject((Element)nd);
            System.out.println(uohs.entrySet());
            // The node is attached only after import, and becomes the document's single root.
            doc.appendChild(nd);
            FileWriter fw2=new FileWriter("D:\\download3.xml");
            
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // A transformer created without a stylesheet copies the DOM unchanged into the writer.
            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter sw=new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
            System.out.println(sw);
            fw2.write(sw.toString());
            fw2.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

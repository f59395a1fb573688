/*
 * Handles namespace objects. Export writes objName, className, an attributeList with no children
 * and a propertyList filtered by the context. Import reuses the base attribute reading, then adds
 * the parsed properties. A main method runs a round trip on a sample role object and prints the
 * re-imported entries and the serialized XML.
 */
package mellano.uamsimpl.shared.obj.xml.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;

import java.io.FileWriter;
import java.io.StringWriter;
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

public class UamsNamespace2XmlHandler extends Object2XmlHandlerImpl
{
	/**
	 * @see mellano.uamsimpl.shared.obj.xml.Object2XmlHandler#importObject(Element)
	 */
	public UamsObjectSpec importObject(Element elem) throws UamsException
	{
		try{
			// The cast relies on the base importObject building a UamsObjectHashtableSpec; all
			// properties are stored together under the key properties as one UamsProperties value.
			UamsObjectHashtableSpec spec = (UamsObjectHashtableSpec) super.importObject(elem);
			spec.put("properties", populateProperties(elem) );

		    return spec;
		}catch(UamsException e){
			throw e;
		}catch(Exception e){
			throw new UamsOperationException(e.toString());
		}
	}

	/**
	 * @see mellano.uamsimpl.shared.obj.xml.Object2XmlHandler#exportObject(UamsObject, Document, Object2XmlContext)
	 */
	public Node exportObject(UamsObject obj, Document doc, Object2XmlContext context) {
		Node element = doc.createElement("uamsObject");

		setMainNodes(obj, doc, element, UamsNamespace.class.getName());

		setAttributes(obj,doc,element, context);

		setProperties(obj, doc, element, context);

		return element;
	}



	private void setAttributes(UamsObject obj, Document doc, Node element, Object2XmlContext context)
	{

		context.getExcludeAttribures();
		context.getIncludeAttributes();

		// No attributes are added, so the attributeList element is appended with no children.
		Node attrList = doc.createElement("attributeList");

		UamsNamespace uu= (UamsNamespace)obj;


		element.appendChild(attrList);

	}



	/**
	 * Round trip: builds a role with three roles and three properties, exports it, re-imports the
	 * resulting node, then prints the XML and writes it to a file.
	 */
	public static void main(String[] args)
	{
		try{
			// Prints false, since Integer is a wrapper class rather than a primitive type.
			Class clazz = Class.forName("java.lang.Integer");
			System.out.println(clazz.isPrimitive());

			UamsNamespace2XmlHandler uu2X = new UamsNamespace2XmlHandler();
			UamsRole uu = new UamsRoleImpl();
			uu.setName("Benz");

			uu.addRole("R1");
			uu.addRole("R2");
			uu.addRole("R3");

			uu.setProperty("key2", new Integer(2));
			uu.setProperty("key3", "KEY3");
			uu.setProperty("key4", new Long(4));
			
			// Every list handed to the context is empty.
			Object2XmlContext context = new Object2XmlContext(new Vector(),new Vector(), new Vector(), new Vector());
            
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            DocumentBuilder builder = factory.newDocumentBuilder();
            
            
            // create a document
            Document doc = builder.newDocument();
			
			Node nd = uu2X.exportObject(uu, doc, context);
            
            // The roles added above do not appear, as this handler writes no attributes; exported
            // properties come back typed because the datatype is the full class name, so
            // java.lang.Long with text 4 decodes to Long 4.
            UamsObjectHashtableSpec uohs=(UamsObjectHashtableSpec)
            	uu2X.importObject((Element)nd);
			
			System.out.println(uohs.entrySet());
			
            // The node becomes the document root only after the import, and a Document accepts a
            // single root element.
            doc.appendChild(nd);
			FileWriter fw2 = new FileWriter("D:\\download3.xml");
			try{

			//set up a transformer
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
	
			//set up the transform
			DOMSource source = new DOMSource(doc);
			StringWriter sw = new StringWriter();
			// The transform writes into a StringWriter so the same text can be printed and also
			// written to the file; the finally block closes the file writer even if the transform
			// fails.
			StreamResult result = new StreamResult(sw);
	
			//do the transform
			transformer.transform(source, result);
			System.out.println(sw);
			fw2.write(sw.toString());
			}finally{
				fw2.close();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

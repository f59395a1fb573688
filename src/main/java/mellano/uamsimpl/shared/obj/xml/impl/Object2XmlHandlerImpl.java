/*
 * Converts UAMS objects to and from a DOM layout. Each object becomes a uamsObject element holding
 * objName, className, an attributeList of attribute elements and, for some handlers, a
 * propertyList of property elements, each entry with key, datatype and value children. Subclasses
 * build the export side from setMainNodes, handlePrimitiveAttribute and setProperties, filtering
 * names through isIncluded with the context's include and exclude lists. On import, stringFromNode
 * reads each child, validProperty decides whether to keep, throw or log the entry, and
 * createPrimitiveObject turns the datatype and text back into a value. The password history
 * property instead arrives as compressed serialized bytes and is rebuilt by str2obj under a
 * class-name filter.
 */
package mellano.uamsimpl.shared.obj.xml.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.credentials.pwd.PasswordHistory;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.obj.xml.Object2XmlHandler;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Object2XmlHandlerImpl implements Object2XmlHandler
{
	
    /**
     * Property key whose value populateProperties deserializes into a PasswordHistory instead of
     * parsing it by datatype.
     */
    public static final String PASSWORD_HISTORY = "password_history";

	/**
	 * Destination for logInfo; set it through setLogger before an optional entry fails validation,
	 * otherwise the println fails and logInfo prints that exception's stack trace instead.
	 */
	protected PrintWriter importerLogger;
	
	protected UamsProperties uamsServicesTable;

	public void setLogger(PrintWriter importerLogger)
	{
		this.importerLogger = importerLogger;
	}

	public void setServicesTable(UamsProperties uamsServicesTable){
		this.uamsServicesTable=uamsServicesTable;
	}

	/**
	 * Compares the upper-cased name, so list entries must be upper case. With no lists, everything
	 * passes; a hit in included wins; otherwise a non-empty excluded list admits any name not in
	 * it; with only an included list, a miss is rejected. Example: included ["LENGTH"], excluded
	 * empty, key "flags" gives false; included empty, excluded ["FLAGS"], key "length" gives true.
	 */
	protected boolean isIncluded(List included, List excluded, String key)
	{
		if((included == null || included.size()==0) && (excluded == null || excluded.size()==0))
		{
			return true;
		}

		if(included != null && included.size() > 0)
		{
			if(included.contains(key.toUpperCase()))
			{
				return true;
			}
		}
		if(excluded != null && excluded.size() > 0)
		{
			if(excluded.contains(key.toUpperCase()))
			{
				return false;
			}
			else{
				return true;
			}
		}
		return false;
	}
	/**
	 * @see mellano.uamsimpl.shared.obj.xml.Object2XmlHandler#importObject(Element)
	 */
	public UamsObjectSpec importObject(Element elem) throws UamsException
	{
		try{
			// Collects attribute elements at any depth below elem, not just direct children;
			// property elements use a different tag and are not picked up here.
			NodeList attrList = elem.getElementsByTagName("attribute");
			Hashtable hash=new Hashtable();
			for(int i=0; i<attrList.getLength(); i++)
			{
				Element attrElement = (Element)attrList.item(i);

				// An entry is mandatory unless its mandatory XML attribute reads false (any case,
				// surrounding spaces ignored), so one bad mandatory entry aborts the whole import
				// while a bad optional one is skipped.
				boolean mandatoryProperty = true;
				String mandatory = attrElement.getAttribute("mandatory");
				if(mandatory != null && mandatory.trim().equalsIgnoreCase("false"))
				{
					mandatoryProperty = false;
				}

				String key=stringFromNode(attrElement, "key");
				String type=stringFromNode(attrElement, "datatype");
				String value=stringFromNode(attrElement, "value");
				
				if (validProperty(key, type, value, mandatoryProperty)) {
					Object valueObj = createPrimitiveObject(value, type);
					// A repeated key overwrites the earlier value, so the last attribute with that
					// key wins.
					hash.put(key, valueObj);
				}
			}
			return new UamsObjectHashtableSpec(hash);

		}catch(UamsException e){
			// Validation errors pass through unchanged; anything else, such as a
			// NumberFormatException from a malformed number, is wrapped in UamsOperationException
			// carrying only its toString text.
			throw e;
		}catch(Exception e){
			throw new UamsOperationException(e.toString());
		}
	}
	
	protected void handlePrimitiveAttribute(Document doc, Node attrList, String key, String value, String type, String nodeType){
		// Null or empty values produce no element at all, so exported XML never carries an empty
		// value that validProperty would reject on import.
		if (value == null)
			return;
		else if (value.equals(""))
			return;
			
		Node attrNode = doc.createElement(nodeType);
		setTextNode(doc, attrNode, "key", key);
		setTextNode(doc, attrNode, "datatype", type);
		setTextNode(doc, attrNode, "value", value);
		attrList.appendChild(attrNode);
	}
	
	protected void setTextNode(Document doc, Node parent, String nodeName, String text){
		Node textNode = doc.createElement(nodeName);
		textNode.appendChild(doc.createTextNode(text));
		parent.appendChild(textNode);
	}

	/**
	 * className comes from the caller rather than from obj, so each handler records the type name
	 * it exports under.
	 */
	protected void setMainNodes(UamsObject obj, Document doc, Node element, String className){
		Node nameNode = doc.createElement("objName");
		nameNode.appendChild(doc.createTextNode(obj.getName()));
		element.appendChild(nameNode);

		Node classNode = doc.createElement("className");
		classNode.appendChild(doc.createTextNode(className));
		element.appendChild(classNode);
	}
	
	public String stringFromNode(Element attrElement, String nodeName){
		// Takes the first descendant with the given tag and reads its first child's text; an empty
		// element such as <value/> yields null, which validProperty then treats as invalid.
		Node node=attrElement.getElementsByTagName(nodeName).item(0).getFirstChild();
		if (node == null)
			return null;
		String value = node.getNodeValue();
		if (value == null)
			return null;
		// check trim
		String trim = attrElement.getAttribute("trim");
		boolean toTrim = true;
		if(trim != null && trim.trim().equalsIgnoreCase("false"))
		{
			toTrim = false;
		}
		if (!toTrim)
			return value;
		return value.trim();
	}
	
	/**
	 * Import counterpart of setProperties: reads every property element below elem under the same
	 * mandatory and validity rules as importObject and returns them as UamsProperties.
	 */
	protected UamsProperties populateProperties(Element elem) throws Exception
	{
		NodeList propList = elem.getElementsByTagName("property");

		UamsProperties up = new UamsProperties();

		for(int i=0; i<propList.getLength(); i++)
		{
			Element attrElement = (Element)propList.item(i);

			boolean mandatoryProperty = true;
			String mandatory = attrElement.getAttribute("mandatory");
			if(mandatory != null && mandatory.trim().equalsIgnoreCase("false"))
			{
				mandatoryProperty = false;
			}

			String key=stringFromNode(attrElement, "key");
			String type=stringFromNode(attrElement, "datatype");
			String value=stringFromNode(attrElement, "value");
			if(validProperty(key, type, value, mandatoryProperty))
			{
				// The password history value is not converted by datatype; str2obj decodes,
				// decompresses and deserializes it, and the cast throws ClassCastException if the
				// stream holds another type.
				if ( key.equals(PASSWORD_HISTORY)){
					PasswordHistory m_hist = (PasswordHistory)str2obj(value);
					up.put(key, m_hist);
				}
				else{
					Object valueObj = createPrimitiveObject(value, type);
					up.put(key, valueObj);
				}
			}
		}
		return up;
	}

	protected void setProperties(UamsObject obj, Document doc, Node element, Object2XmlContext context){
		// Objects that are not property owners get no propertyList element; owners get one even
		// when they hold no properties or every key is filtered out.
		if (! (obj instanceof UamsPropertiesOwner))
			return;

		List excludeProperties = context.getExcludeProperties();
		List includeProperties = context.getIncludeProperties();

		Node propList = doc.createElement("propertyList");
		UamsPropertiesOwner upo = (UamsPropertiesOwner)obj;
		if (upo.getProperties()!=null){
			Enumeration enmr = upo.getProperties().keys();
			while (enmr.hasMoreElements()) {
				String key = enmr.nextElement().toString();
				if(isIncluded(includeProperties, excludeProperties, key))
				{
					setOneProperty(key, upo, propList, doc, obj);
				}
			} //while
		} //if
		element.appendChild(propList);
	}
	
	public void setOneProperty(String key, UamsPropertiesOwner upo, Node propList, Document doc, UamsObject obj) {
		 Object value = upo.getProperties().get(key);
		 // Only the wrapper types, String and Hashtable are exported; any other value is reported
		 // on standard output and left out of the XML.
		 if (!isPrimitive(value.getClass()) && !(value instanceof Hashtable) )
		 {             
			System.out.println(obj.getName() + ": Non primitive property " + key + " of " + value.getClass() + " is not exported. " +
	        												"Only primitive properties are handled." );
		 }
		 else
		 {
		 	// The datatype written is the full class name, for example java.lang.Integer for
		 	// Integer 2, which createPrimitiveObject accepts on import; a Hashtable is written as
		 	// java.util.Hashtable, which createPrimitiveObject does not list, so it comes back as
		 	// the flattened string.
		 	handlePrimitiveAttribute(doc, propList, key, valueToString(value), value.getClass().getName(), "property");
		 }
	}
	
	public String valueToString(Object value) {
		if (value == null) {
			return null;
		}
		// A Hashtable is flattened into key=value pairs joined by commas in enumeration order, so
		// {a=1, b=2} may give "a=1,b=2"; the keys must be Strings or the cast throws.
		if (value instanceof Hashtable) {
			StringBuffer sb = new StringBuffer();
			Hashtable hash = (Hashtable) value;
			Enumeration enm = hash.keys();
			while (enm.hasMoreElements()) {
				String key = (String) enm.nextElement();
				String val = hash.get(key).toString();
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(key + "=" + val);
			}
			return sb.toString();
		}
		return value.toString();
	}
	
	/**
	 * Maps a full or short datatype name to a boxed value. Short, Long and Integer use decode, so
	 * "0x1F" gives 31 and a leading zero means octal ("010" gives 8), while Byte accepts decimal
	 * text only. Character keeps only the first char, Boolean is true only for "true" in any case,
	 * and an unknown type returns the text unchanged.
	 */
	protected Object createPrimitiveObject(String value, String type) throws Exception
	{
		if(type.equals("java.lang.String") || type.equals("String"))
		{
			return value;
		}
		if(type.equals("java.lang.Boolean") || type.equals("Boolean"))
		{
			return new Boolean(value);
		}
		if(type.equals("java.lang.Character") || type.equals("Character"))
		{
			return new Character(value.charAt(0));
		}
		if(type.equals("java.lang.Short") || type.equals("Short"))
		{
			return Short.decode(value);
		}
		if(type.equals("java.lang.Long") || type.equals("Long"))
		{
			return Long.decode(value);
		}
		if(type.equals("java.lang.Float") || type.equals("Float"))
		{
			return new Float(value);
		}
		if(type.equals("java.lang.Double") || type.equals("Double"))
		{
			return new Double(value);
		}
		if(type.equals("java.lang.Integer") || type.equals("Integer"))
		{
			return Integer.decode(value);
		}
		if(type.equals("java.lang.Byte") || type.equals("Byte"))
		{
			return new Byte(value);
		}
		return value;
	}

	/**
	 * Accepts Java primitive classes plus String and the eight wrapper classes, each matched by
	 * exact class name.
	 */
	protected boolean isPrimitive(Class clazz)
	{
		if ( clazz.isPrimitive() )
		{
			return true;
		}

		String type= clazz.getName();

		if ( type.equals("java.lang.String")  ) return true;
		if ( type.equals("java.lang.Boolean")  ) return true;
		if ( type.equals("java.lang.Character")  ) return true;
		if ( type.equals("java.lang.Short")  ) return true;
		if ( type.equals("java.lang.Long")  ) return true;
		if ( type.equals("java.lang.Float")  ) return true;
		if ( type.equals("java.lang.Double")  ) return true;
		if ( type.equals("java.lang.Integer")  ) return true;
		if ( type.equals("java.lang.Byte")  ) return true;

		return false;
	}
	/**
	 * Checks key, type and value of an attribute/property. An invalid mandatory
	 * entry throws, an invalid optional one is logged and skipped.
	 *
	 * @param key attribute/property name
	 */
	public boolean validProperty(String key, String type, Object value, boolean mandatoryProperty) throws UamsIllegalArgumentException
	{

		// Checks run in the order key, type, value, so only the first problem is reported; a value
		// counts as empty when its toString is empty.
		if(key == null || key.equals(""))
		{
			if(mandatoryProperty)
			{
				throw new UamsIllegalArgumentException("Invalid key of attribute/property");
			}
			else{
				logInfo(">>>>>>> Problem : Invalid name of attribute/property");
		}
			return false;
		}
		if(type == null || type.equals(""))
		{
			if(mandatoryProperty)
			{
				throw new UamsIllegalArgumentException("Invalid type of " + key + " attribute/property");
			}
			else{
				logInfo(">>>>>>> Problem : Invalid type of " + key + " attribute/property");
		}
			return false;
		}

		if(value == null || value.toString().equals(""))
		{
			if(mandatoryProperty)
			{
				throw new UamsIllegalArgumentException("Invalid value of " + key + " attribute/property");
			}
			else{
				logInfo(">>>>>>> Problem : Invalid value of " + key + " attribute/property");
	}
			return false;
		}
		return true;
	}

	

	/**
	 * Writes a Throwable as its full stack trace and anything else through toString; a failure
	 * while logging is printed to standard error rather than thrown.
	 */
	public void logInfo(Object msg){
		try{
			if (msg instanceof Throwable) {
				StringWriter sw = new StringWriter();
				((Throwable) msg).printStackTrace(new PrintWriter(sw));
				importerLogger.println(sw.getBuffer().toString());
			} else {
				importerLogger.println(msg.toString());
	}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * @param str gzipped serialized object in NonRFCBase64
	 * @return object
	 * @throws Exception
	 */
	private Object str2obj(String str) throws Exception
	{
		// The text is decoded, then gunzipped, then read as one serialized object; the gzip stream
		// is closed in finally whether or not readObject succeeds.
		byte[] data = NonRFCBase64.decode(str);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);

		GZIPInputStream gzipStream = new GZIPInputStream(bais);
		try {

		ObjectInputStream ois = new ObjectInputStream(gzipStream) {
			// Each class descriptor in the stream is checked by name before its class is loaded; a
			// name outside the allowed prefixes throws InvalidClassException and stops
			// deserialization.
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if (!isDeserializableClass(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "Unexpected class in password history data");
				}
				return super.resolveClass(desc);
			}
		};
		return ois.readObject();
		} finally {
			gzipStream.close();
		}
	}

	/**
	 * Allows names starting with java.lang., java.util. or mellano., unwrapping array descriptors
	 * first. Example: "[[I" strips to "I", a one-letter primitive code, and passes;
	 * "[Ljava.lang.String;" strips to java.lang.String and passes.
	 */
	private static boolean isDeserializableClass(String className)
	{
		String name = className;
		boolean isArray = false;
		while (name.startsWith("["))
		{
			name = name.substring(1);
			isArray = true;
		}
		if (isArray)
		{
			if (name.length() == 1)
				return true;
			if (name.startsWith("L") && name.endsWith(";"))
				name = name.substring(1, name.length() - 1);
		}
		return name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("mellano.");
	}
}

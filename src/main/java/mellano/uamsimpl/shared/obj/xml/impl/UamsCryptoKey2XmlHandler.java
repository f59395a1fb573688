/*
 * Exports a crypto key as a uamsObject element holding objName, className and an attributeList of
 * ten fixed attributes, each written only when isIncluded lets its name through. Import is
 * inherited from the base class, which reads these attribute elements back using the short
 * datatype names written here.
 */
package mellano.uamsimpl.shared.obj.xml.impl;

import mellano.uams.UamsObject;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UamsCryptoKey2XmlHandler extends Object2XmlHandlerImpl
{
	/**
	 * @see mellano.uamsimpl.shared.obj.xml.Object2XmlHandler#exportObject(UamsObject, Document, Object2XmlContext)
	 */
	public Node exportObject(UamsObject obj, Document doc, Object2XmlContext context){
		Node element = doc.createElement("uamsObject");

		setMainNodes(obj, doc, element, UamsCryptoKey.class.getName());

		setAttributes(obj, doc, element, context);

		return element;
	}

	private void setAttributes(UamsObject obj, Document doc, Node element, Object2XmlContext context)
	{

		// isIncluded tests names upper-cased, so a filter entry of CREATIONDATE matches
		// creationDate.
		List excludeAttribures=context.getExcludeAttribures();
		List includeAttributes=context.getIncludeAttributes();

		Node attrList = doc.createElement("attributeList");

		UamsCryptoKey uu= (UamsCryptoKey)obj;

		if(isIncluded(includeAttributes, excludeAttribures, "creationDate"))
		{
			// Concatenating with an empty string turns the getter's result into text that is never
			// empty, so this attribute is written whenever it is included; "Long" and "Integer"
			// are short names that createPrimitiveObject decodes back.
			String value=uu.getCreationDate()+"";
			handlePrimitiveAttribute(doc, attrList, "creationDate", value+"", "Long", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "expiration"))
		{
			String value=uu.getExpiration()+"";
			handlePrimitiveAttribute(doc, attrList, "expiration", value+"", "Long", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "usageCounter"))
		{
			String value=uu.getUsageCounter()+"";
			handlePrimitiveAttribute(doc, attrList, "usageCounter", value+"", "Long", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "length"))
		{
			String value=uu.getLength()+"";
			handlePrimitiveAttribute(doc, attrList, "length", value+"", "Integer", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "cryptoAlgorithm"))
		{
			// If the getter returns null or empty text, handlePrimitiveAttribute writes nothing
			// for this attribute.
			String value=uu.getCryptoAlgorithm();
			handlePrimitiveAttribute(doc, attrList, "cryptoAlgorithm", value, "String", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "cryptoAlgorithmMode"))
		{
			String value=uu.getCryptoAlgorithmMode();
			handlePrimitiveAttribute(doc, attrList, "cryptoAlgorithmMode", value, "String", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "cryptoAlgorithmPadding"))
		{
			String value=uu.getCryptoAlgorithmPadding();
			handlePrimitiveAttribute(doc, attrList, "cryptoAlgorithmPadding", value, "String", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "cryptoFormat"))
		{
			String value=uu.getCryptoFormat();
			handlePrimitiveAttribute(doc, attrList, "cryptoFormat", value, "String", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "flags"))
		{
			// The flags are exported as a single long from flagsToLong rather than as separate
			// attributes.
			String value=uu.flagsToLong()+"";
			handlePrimitiveAttribute(doc, attrList, "flags", value+"", "Long", "attribute");
		}
		if(isIncluded(includeAttributes, excludeAttribures, "formattedKey"))
		{
			// The key bytes are stored as NonRFCBase64 text with type String, so importObject
			// returns the encoded string, not bytes.
			String value=NonRFCBase64.encode(uu.getFormattedKey());
			handlePrimitiveAttribute(doc, attrList, "formattedKey", value, "String", "attribute");
		}
		element.appendChild(attrList);

	}


}

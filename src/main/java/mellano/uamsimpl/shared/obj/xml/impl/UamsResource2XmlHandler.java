/*
 * Converts resources to and from the uamsObject XML layout shared with the other handlers. Export
 * always writes a type marker, <crypto> or <generic>, then the policy. For crypto resources only,
 * it adds the algorithm, key and expiry settings, each guarded by the context's include and
 * exclude lists, and it writes the properties last. Import reads every attribute element back into
 * a Hashtable, splitting the comma-joined keyHistory into a String array, then adds the properties
 * and wraps the table in a UamsObjectHashtableSpec. The main method runs one export-import round
 * trip and prints the result.
 */
package mellano.uamsimpl.shared.obj.xml.impl;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.server.crypto.UamsCryptoResourceImpl;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.xml.Object2XmlContext;

import java.io.FileWriter;
import java.io.StringWriter;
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

/**
 * XML import/export class for a UamsResource object
 * defines specific rules to handle the attribute of the object
 */
public class UamsResource2XmlHandler extends Object2XmlHandlerImpl {

    @Override
    public UamsObjectSpec importObject(Element elem) throws UamsException {
        try {
            // getElementsByTagName searches all descendants, so every attribute element under the
            // object is collected, not just the direct children of attributeList.
            NodeList attrList = elem.getElementsByTagName("attribute");
            Hashtable hash = new Hashtable();

            for (int i = 0; i < attrList.getLength(); i++) {
                // Read XML attributes for this object
                Element attrElement = (Element) attrList.item(i);

                // Get the mandatory property
                boolean mandatoryProperty = true; // 'true' by default

                String mandatory = attrElement.getAttribute("mandatory");

                // An absent mandatory attribute reads as an empty string, so the attribute stays
                // mandatory unless it says false.
                if ((mandatory != null)
                        && (mandatory.trim().equalsIgnoreCase("false"))) {
                    mandatoryProperty = false;
                }

                // Get the attributes key, datatype and value
                String key = stringFromNode(attrElement, "key");
                String type = stringFromNode(attrElement, "datatype");
                String value = stringFromNode(attrElement, "value");

                // If mandatory property = false, then ignore the current
                // <attribute> elemnt
                if (validProperty(key, type, value, mandatoryProperty)) {
                    // keyHistory was written as comma-separated text, so k1,k2 becomes {k1, k2}.
                    // Null slots dropped at export do not come back, so the array can be shorter
                    // than the original.
                    if (key.equals("keyHistory")) {
                        // String array deserialization
                        String[] splitValue = value.split(",");
                        hash.put("keyHistory", splitValue);
                    } else {
                        // Every other accepted attribute, the type marker included, is converted
                        // from its text according to its datatype string.
                        Object valueObj = createPrimitiveObject(value, type);
                        hash.put(key, valueObj);
                    }

                }
            }

            hash.put("properties", populateProperties(elem));

            return new UamsObjectHashtableSpec(hash);
        } catch (UamsException e) {
            // Domain exceptions pass through unchanged; all others are wrapped with their toString
            // as the message.
            throw e;
        } catch (Exception e) {
            throw new UamsOperationException(e.toString());
        }
    }

    /**
     * Builds the element in the order main nodes, attributes, properties, using the UamsResource
     * interface name as the object type.
     */
    @Override
    public Node exportObject(UamsObject obj, Document doc, Object2XmlContext context) {
        Node element = doc.createElement("uamsObject");
        setMainNodes(obj, doc, element, UamsResource.class.getName());
        setAttributes(obj, doc, element, context);
        setProperties(obj, doc, element, context);

        return element;
    }

    /**
     * Sets UamsObject attributes into the current Node and handle the attribute inclusion and exclusion logic
     * 
     * @param obj
     * @param doc
     * @param element
     * @param context
     */
    private void setAttributes(UamsObject obj, Document doc, Node element, Object2XmlContext context) {
        List excludeAttribures = context.getExcludeAttribures();
        List includeAttributes = context.getIncludeAttributes();
        Node attrList = doc.createElement("attributeList");
        UamsResource ur = (UamsResource) obj;

        // We can always know, in the import operation, what kind of object
        // we are dealing with thanks to this additional field "type".
        String type;

        // The marker lets import tell a crypto resource from a generic one, because the crypto
        // fields below are written only for crypto resources.
        if (ur instanceof UamsCryptoResource) {
            type = "<crypto>";
        } else {
            type = "<generic>";
        }

        // This field can NOT be excluded/included
        handlePrimitiveAttribute(doc, attrList, "type", type, "String",
                "attribute");

        if (isIncluded(includeAttributes, excludeAttribures, "policy")) {
            String value = ur.getPolicy();
            handlePrimitiveAttribute(doc, attrList, "policy", value, "String",
                    "attribute");
        }

        // These fields exist only on the crypto interface. A generic resource exports just the
        // type marker, the policy and the properties.
        if (ur instanceof UamsCryptoResource) {
            UamsCryptoResource ucr = (UamsCryptoResource) ur;

            if (isIncluded(includeAttributes, excludeAttribures, "algorithmName")) {
                String value = ucr.getAlgorithmName();
                handlePrimitiveAttribute(doc, attrList, "algorithmName", value,
                        "String", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "keyLength")) {
                int value = ucr.getKeyLength();
                // Numbers are written as decimal text with a boxed type name, so a keyLength of
                // 128 becomes 128 typed Integer. The long fields are typed Long in the same way.
                handlePrimitiveAttribute(doc, attrList, "keyLength", value + "",
                        "Integer", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "algorithmMode")) {
                String value = ucr.getAlgorithmMode();
                handlePrimitiveAttribute(doc, attrList, "algorithmMode", value,
                        "String", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "algorithmPadding")) {
                String value = ucr.getAlgorithmPadding();
                handlePrimitiveAttribute(doc, attrList, "algorithmPadding",
                        value, "String", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "messageExpiration")) {
                long value = ucr.getMessageExpiration();
                handlePrimitiveAttribute(doc, attrList, "messageExpiration",
                        value + "", "Long", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "keyExpiration")) {
                long value = ucr.getKeyExpiration();
                handlePrimitiveAttribute(doc, attrList, "keyExpiration", value
                        + "", "Long", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "keyUsageLimit")) {
                long value = ucr.getKeyUsageLimit();
                handlePrimitiveAttribute(doc, attrList, "keyUsageLimit", value
                        + "", "Long", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "keyHistoryLength")) {
                int value = ucr.getKeyHistoryLength();
                handlePrimitiveAttribute(doc, attrList, "keyHistoryLength", value
                        + "", "Integer", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "keyHistory")) {
                String[] value = ucr.getKeyHistory();
                
                // String[] to CSV
                StringBuffer sbKeys = new StringBuffer();
                // Null slots are skipped and the rest are joined with commas: {k1, null, k2} gives
                // k1,k2, and an array holding only nulls gives an empty string.
                for(int i = 0;i < value.length;i++) {
                    if(value[i] != null) {
                        if(sbKeys.length() > 0) sbKeys.append(",");
                        sbKeys.append(value[i]);
                    }
                }
                                
                handlePrimitiveAttribute(doc, attrList, "keyHistory", sbKeys
                        .toString(), "String[]", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "currentKeyId")) {
                String value = ucr.getCurrentKeyId();
                handlePrimitiveAttribute(doc, attrList, "currentKeyId", value,
                        "String", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "headerAttributes")) {
                long value = ucr.getHeaderAttributes();
                handlePrimitiveAttribute(doc, attrList, "headerAttributes", value
                        + "", "Long", "attribute");
            }

            if (isIncluded(includeAttributes, excludeAttribures, "trailerAttributes")) {
                long value = ucr.getTrailerAttributes();
                handlePrimitiveAttribute(doc, attrList, "trailerAttributes",
                        value + "", "Long", "attribute");
            }
        }

        element.appendChild(attrList);
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        try {
            // Demo round trip: a crypto resource with three typed properties is exported with four
            // empty context lists, imported straight back and printed, then serialised.
            UamsCryptoResource ucs = new UamsCryptoResourceImpl("Benz");

            // Add properties to the attributes
            ucs.setProperty("key2", new Integer(2));
            ucs.setProperty("key3", "KEY3");
            ucs.setProperty("key4", new Long(4l));

            Object2XmlContext context = new Object2XmlContext(new Vector(),
                    new Vector(), new Vector(), new Vector());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            UamsResource2XmlHandler uu2X = new UamsResource2XmlHandler();
            Node nd = uu2X.exportObject(ucs, doc, context);
            
            // Reading the freshly exported node back shows which attributes and properties survive
            // the round trip and with what types.
            UamsObjectHashtableSpec uohs = (UamsObjectHashtableSpec) uu2X.importObject((Element) nd);
            System.out.println(uohs.entrySet());

            // The node must be attached as the document element before the transformer can
            // serialise the document; a Document holds only one root element.
            doc.appendChild(nd);
            FileWriter fw2 = new FileWriter("D:\\download3.xml");

            // Create the transformer
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // A transformer made without a stylesheet copies the tree unchanged, so here it only
            // turns the DOM into XML text.
            Transformer transformer = tFactory.newTransformer();

            // Produce the transformation
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
            System.out.println(sw);

            // The same XML text printed above is also written to the file opened earlier.
            fw2.write(sw.toString());
            fw2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

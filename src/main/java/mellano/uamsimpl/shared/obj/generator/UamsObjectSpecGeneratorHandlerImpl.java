/*
 * Builds an object spec from an XML element that describes one object. The first attributeList
 * element below the node is read, and each attribute element in it supplies key, dataType and
 * value text. The value is un-escaped, converted to the Java type named by dataType and stored
 * under its key in a UamsProperties. That table then backs the returned UamsObjectHashtableSpec.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsProperties;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.utils.StringParseHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UamsObjectSpecGeneratorHandlerImpl implements UamsObjectSpecGeneratorHandler {
    /**
     * The exact, case-sensitive dataType strings that setAttributeValue accepts; any other text is
     * rejected.
     */
    private final String DT_STRING = "String";
    private final String DT_BOOLEAN = "boolean";
    private final String DT_INT = "int";
    private final String DT_LONG = "long";
    private final String DT_FLOAT = "float";
    private final String DT_DOUBLE = "double";
    private final String DT_STRING_ARRAY = "String[]";
    private final String DT_INT_ARRAY = "int[]";

    private final String LIST_DELIMITER = ",";


    public UamsObjectSpecGeneratorHandlerImpl() {
    }

    @Override
    public UamsObjectSpec handleObjectSpecCreation(Node objN) throws UamsIllegalArgumentException {
        return new UamsObjectHashtableSpec(getAttributesValuesFromNode(objN));
    }


    protected UamsProperties getAttributesValuesFromNode(Node objN) throws UamsIllegalArgumentException {
        // getElementsByTagName searches all depths, so item(0) is the first attributeList anywhere
        // below objN in document order.
        Node attrListN = ((Element) objN).getElementsByTagName("attributeList").item(0);
        NodeList attrNL = ((Element) attrListN).getElementsByTagName("attribute");
        UamsProperties objProps = new UamsProperties();
        if (attrNL != null) {
            for (int attrIdx = 0; attrIdx < attrNL.getLength(); attrIdx++) {
                Node attrN = attrNL.item(attrIdx);
                String key = getChildTagValue(attrN, "key");
                String dataType = getChildTagValue(attrN, "dataType");
                String strVal = getChildTagValue(attrN, "value");
                // A missing or empty value element gives null here. It becomes the empty string,
                // which is fine for String but makes the numeric conversions throw
                // NumberFormatException.
                if (strVal == null) {
                    strVal = "";
                }
                // Escaped angle brackets are turned back into literal characters before typing, so
                // "&lt;a&gt;" becomes "<a>".
                strVal = convertValue(strVal);
                setAttributeValue(objProps, key, strVal, dataType);
            }
        }
        return objProps;
    }

    protected String convertValue(String strVal) {
        strVal = strVal.replaceAll("&lt;", "<");
        strVal = strVal.replaceAll("&gt;", ">");
        return strVal;
    }

    /**
     * Returns the text of the first child of the first descendant named tag. When the tag is
     * absent or has no child, the chained call throws NullPointerException, which is caught,
     * reported on standard output and turned into a null result.
     */
    protected String getChildTagValue(Node n, String tag) {
        String value = null;
        try {
            value = ((Element) n).getElementsByTagName(tag).item(0).getFirstChild().getNodeValue();
        } catch (NullPointerException npe) {
            System.out.println("Missing value " + tag + " in node " + n.getFirstChild().getNodeName());
        }
        return value;
    }

    /**
     * Only a value whose dataType matches one of the constants exactly is stored. For example
     * "Int" or "integer" reach the final branch and throw, and a bad number such as "12a" with
     * "int" throws an unchecked NumberFormatException instead.
     */
    protected void setAttributeValue(UamsProperties objProps, String key, String val, String dataType) throws UamsIllegalArgumentException {
        if (dataType.equals(DT_STRING)) {
            objProps.put(key, val);
        } else if (dataType.equals(DT_BOOLEAN)) {
            // Boolean.valueOf gives true only for "true" in any letter case; every other text,
            // including "", becomes false.
            objProps.put(key, Boolean.valueOf(val));
        } else if (dataType.equals(DT_INT)) {
            objProps.put(key, Integer.valueOf(val));
        } else if (dataType.equals(DT_FLOAT)) {
            objProps.put(key, Float.valueOf(val));
        } else if (dataType.equals(DT_DOUBLE)) {
            objProps.put(key, Double.valueOf(val));
        } else if (dataType.equals(DT_STRING_ARRAY)) {
            // Both array types split the text on commas through StringParseHelper, e.g. "a,b,c"
            // for String[] or "1,2,3" for int[].
            objProps.put(key, StringParseHelper.parseStringArray(val, LIST_DELIMITER));
        } else if (dataType.equals(DT_INT_ARRAY)) {
            objProps.put(key, StringParseHelper.parseIntArray(val, LIST_DELIMITER));
        } else if (dataType.equals(DT_LONG)) {
            objProps.put(key, Long.valueOf(val));
        }  else {
            throw new UamsIllegalArgumentException("Unsupported data type argument");
        }
    }
}

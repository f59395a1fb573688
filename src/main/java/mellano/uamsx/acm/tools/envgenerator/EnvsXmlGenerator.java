/*
 * Builds a new DOM whose root is "environments". It first copies in the first overrides and
 * newObjects elements of the input, then adds one deep copy of the template's first environment
 * element for each input environment element. In each copy, names and descriptions are prefixed
 * with the input's envId, multiSession and timeRestriction are copied in, matching type entries
 * receive the input's parameter values, and the input users are added. parseInput sets
 * m_currentInputEnvNode and m_envId for each environment, and createOneEnvNode sets
 * m_currentEnvNode; createEnvironmentItemNodes and the users copy then read these fields, so the
 * helpers depend on that call order. The value helpers always act on the first matching descendant
 * element and on its first child node.
 */
package mellano.uamsx.acm.tools.envgenerator;

import mellano.uams.UamsException;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnvsXmlGenerator {
    Document m_envTemplate = null;

    Document m_generatedEnvDoc = null;

    /**
     * Holds the copied template environment that is being filled for the current input
     * environment; it is replaced on each pass of parseInput's loop.
     */
    Node m_currentEnvNode = null;
    
    Node m_currentInputEnvNode = null;

    Node m_generatedEnvsRoot = null;

    /**
     * Used as a prefix for names and descriptions; it is empty when the input environment has no
     * envId, so template names then stay unchanged.
     */
    String m_envId;

    /*
     * Take the template environment and create one generated environment
     * per input environment, copying the input nodes into it
     * 
     * @param inputDoc - Input
     * 
     * @param templateDoc - Environment template
     * 
     * @throws UamsException
     */

    public Document generate(Document inputDoc, Document templateDoc) throws UamsException {
        m_envTemplate = templateDoc;
        m_generatedEnvDoc = XmlToDomParser.buildDom();
        m_generatedEnvsRoot = m_generatedEnvDoc.createElement("environments");
        m_generatedEnvDoc.appendChild(m_generatedEnvsRoot);

        // add overrides to generated XML
        Node inputOverrides = inputDoc.getDocumentElement().getElementsByTagName("overrides").item(0);

        // importNode with deep=true copies the whole subtree into the generated document; a node
        // owned by another document cannot be appended directly.
        if (inputOverrides != null) {
            Node overridesN = m_generatedEnvDoc.importNode(inputOverrides, true);
            m_generatedEnvDoc.getDocumentElement().appendChild(overridesN);
        }

        // add newObjects to generated XML
        Node inputNewObjectsN = inputDoc.getDocumentElement().getElementsByTagName("newObjects").item(0);
        Node newObjects = null;

        if (inputNewObjectsN != null) {
            newObjects = m_generatedEnvDoc.importNode(inputNewObjectsN, true);
            m_generatedEnvDoc.getDocumentElement().appendChild(newObjects);
        }
	
        ACMConfigEnvStartupModule.writeLogMessage(m_generatedEnvDoc.getDocumentElement().toString());
        // Environments are appended only after this point, so any copied overrides and newObjects
        // come before them under the root.
        parseInput(inputDoc);
	
        return m_generatedEnvDoc;
    }

    void parseInput(Document inputDoc) throws UamsException {
        Element root = inputDoc.getDocumentElement();
        // getElementsByTagName matches at any depth, in document order; each matched element
        // produces one copy of the template environment.
        NodeList inEnvNL = root.getElementsByTagName("environment");
        ACMConfigEnvStartupModule.writeLogMessage("Input envs:" + inEnvNL.getLength());
        
        for (int i = 0; i < inEnvNL.getLength(); i++) {
            m_currentInputEnvNode = inEnvNL.item(i);
            
            if (m_currentInputEnvNode.getNodeName().equals("#text")) {
                continue;
            }
            
            // A missing envId is tolerated: the UamsException becomes an empty prefix instead of
            // stopping generation.
            try {
                m_envId = getlocalNodeValue(m_currentInputEnvNode, "envId");
            } catch (UamsException e) {
                m_envId = "";
            }
            
            // Must run after m_currentInputEnvNode and m_envId are set for this pass, because
            // createOneEnvNode reads both.
            createOneEnvNode();
            ((Element)m_currentInputEnvNode).getElementsByTagName("types").item(0);
            NodeList typeNL = ((Element)m_currentInputEnvNode).getElementsByTagName("type");
            
            for (int j = 0; j < typeNL.getLength(); j++) {
                Node typeN = typeNL.item(j);
               
                // The type name is taken from the first attribute of the type element.
                NamedNodeMap m = typeN.getAttributes();
                Node typeNameN = m.item(0);
                String typeName = typeNameN.getNodeValue();
                NodeList typeNodes = typeN.getChildNodes();
                Hashtable typeParams = new Hashtable();
               
                // Each non-text child becomes one parameter mapping its tag name to its first
                // child's value; for example <host>srv1</host> gives host→srv1, and a repeated tag
                // overwrites the earlier entry. If that first child is an element, its value is
                // null; Hashtable rejects the null with a NullPointerException, and the catch logs
                // it and drops that parameter.
                for (int k = 0; k < typeNodes.getLength(); k++) {
                    Node typeValueN = typeNodes.item(k);
                    
                    if (typeValueN.getNodeName().equals("#text")) {
                        continue;
                    }
                    
                    try {
                        String valVal = null;
                        String valName = typeValueN.getNodeName();
                        Node valInTag = typeValueN.getChildNodes().item(0);
                        if (valInTag != null) {
                            valVal = valInTag.getNodeValue();
                        } else {
                            valVal = "ERROR: Missing value in input.xml";
                            DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_TOOLS, "Missing parameters for environment type " + typeName);
                        }
                        
                        typeParams.put(valName, valVal);
                    } catch (Throwable e) {
                        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ALL, e);
                    }
                    
                }
                
                createEnvironmentItemNodes(typeName, typeParams);
            }
            
            // generatedUsersN comes from the copied template, so the template environment needs a
            // users element whenever the input has users; each input user is deep-copied into it.
            Node inputUsersN = ((Element)m_currentInputEnvNode).getElementsByTagName("users").item(0);

            if (inputUsersN != null) {
                NodeList inputUserNL = ((Element)inputUsersN).getElementsByTagName("user");
                Node generatedUsersN = ((Element)m_currentEnvNode).getElementsByTagName("users").item(0);
               
                for (int l = 0; l < inputUserNL.getLength(); l++) {
                    Node inputUserN = inputUserNL.item(l);
                    Node userN = m_generatedEnvDoc.importNode(inputUserN, true);
                    generatedUsersN.appendChild(userN);
                }
            }
        }
    }

    /**
     * The template's first environment is copied again on every call, so the template stays
     * unmodified and each generated environment is independent.
     */
    void createOneEnvNode() throws UamsException {
        // add ENV node named with m_envId+template_name
        Node envTemplate = m_envTemplate.getElementsByTagName("environment").item(0);
        m_currentEnvNode = m_generatedEnvDoc.importNode(envTemplate, true);
        m_generatedEnvsRoot.appendChild(m_currentEnvNode);

        //ACMEnv
        Node acmNode = ((Element)m_currentEnvNode).getElementsByTagName("acmEnv").item(0);
        String physicalEnvName = concatChildNodeValue(acmNode, "name", m_envId);
        concatChildNodeValue(acmNode, "description", m_envId);
        setTemplateNodeValue(m_currentInputEnvNode, "multiSession", acmNode, "multiSession");
        setTemplateNodeValue(m_currentInputEnvNode, "timeRestriction", acmNode, "timeRestriction");

        //ACMLE
        Node acmLENode = (
                (Element)m_currentEnvNode).getElementsByTagName("acmLE").item(0);
        // physicalEnvName is the prefixed acmEnv name; for example, envId "DEV1" and name "Env"
        // give "DEV1Env", acmLE name "LE" becomes "LEDEV1Env", and physicalEnv's text becomes
        // "DEV1Env".
        concatToChildNodeValue(acmLENode, "name", physicalEnvName);
        setLocalNodeValue(
                ((Element)acmLENode).getElementsByTagName("physicalEnv").item(0), physicalEnvName);
    }

    /**
     * Scans every type element of the current generated environment and fills only those whose
     * first attribute equals envItemTypeName. Names starting with PB_SC or PB_AR are checked for a
     * match first and then cut back to that prefix, so a template type "PB_SC_2" that matches
     * becomes "PB_SC".
     */
    void createEnvironmentItemNodes(String envItemTypeName, Hashtable params) throws UamsException {
        NodeList generatedEnvItemsNL = ((Element)m_currentEnvNode).getElementsByTagName("type");
        
        for (int i = 0; i < generatedEnvItemsNL.getLength(); i++) {
            Node typeNode = generatedEnvItemsNL.item(i);
            
            if (typeNode == null) {
                continue;
            }
            
            if (!isTypeNodeOfType(typeNode, envItemTypeName)) {
                continue;
            }
            
            if (envItemTypeName.startsWith("PB_SC")) {
                renameType(typeNode, "PB_SC");
            } else if (envItemTypeName.startsWith("PB_AR")) {
                renameType(typeNode, "PB_AR");
            }
            
            concatChildNodeValue(typeNode.getParentNode(), "name", m_envId);
            concatChildNodeValue(typeNode.getParentNode(), "description", m_envId);
            // This overwrites the existing first child of valueSet, so the template must give
            // valueSet a text child.
            setLocalNodeValue(((Element)typeNode.getParentNode()).getElementsByTagName("valueSet").item(0), "Yes");

            Iterator keysIt = params.keySet().iterator();
            Iterator valuesIt = params.values().iterator();
            
            while (keysIt.hasNext() && valuesIt.hasNext()) {
                String key = (String)keysIt.next();
                String value = (String)valuesIt.next();
                // The value is added as a new text node, so any template text already in that
                // child element is kept, and the parameter text follows it.
                setChildNodeValue(typeNode, key, value);
            }
        }
    }

    void renameType(Node typeNode, String newName) {
        typeNode.getAttributes().item(0).setNodeValue(newName);
    }

    /**
     * Compares only the first attribute's value, and the match is exact and case-sensitive.
     */
    boolean isTypeNodeOfType(Node n, String typeName) {
        return n.getAttributes().item(0).getNodeValue().equals(typeName);
    }

    /**
     * Copy value of non mandatory input parameter to Env Xml Template node
     * 
     * @return The input value prepended to the template value, or null if the
     *         template node had no value
     * @throws UamsException
     */

    String setTemplateNodeValue(Node inputN, String inputTagName, Node currentNode, String envTagName) //
            throws UamsException {
        /* Get input val. Input param must exist, but may be empty */
        String inputVal = "";
        // When inputN is not null the input tag is mandatory, and getlocalNodeValue throws if it
        // is absent.
        if (inputN != null) {
            inputVal = getlocalNodeValue(inputN, inputTagName);
        }
        Node generatedNode = ((Element)currentNode).getElementsByTagName(envTagName).item(0);
        String newVal = null;
        Node generateVal = generatedNode.getFirstChild();
        // If the template element is empty, the input value becomes its text and null is returned;
        // otherwise the input is placed in front of the template text, for example "A" plus "B"
        // gives "AB", which is returned.
        if (generateVal == null) {
            generatedNode.appendChild(m_generatedEnvDoc.createTextNode(inputVal));
        } else {
            newVal = inputVal + generateVal.getNodeValue();
            setLocalNodeValue(generatedNode, newVal);
        }

        return newVal;
    }

    /**
     * Returns string value of local node tag. This local node tag must exist,
     * otherwise a UamsException is thrown
     * 
     * @return The retrieved object value as a string. This string is not
     *         trimmed in any way.
     */

    String getlocalNodeValue(Node node, String tag) throws UamsException {
        try {
            // A missing tag or a tag with no child raises a NullPointerException, which is turned
            // into a UamsException naming the tag. A first child that is an element yields null
            // without error.
            return ((Element)node).getElementsByTagName(tag).item(0).getFirstChild().getNodeValue();
        } catch (NullPointerException npe) {
            throw new UamsException("Mandatiory parameter " + tag + " is missing");
        }
    }


    /*
     * Set the value of the node's first child to val
     */

    void setLocalNodeValue(Node node, String val) {
        // Requires an existing first child; only that child's value is replaced, and any later
        // siblings are left as they are.
        node.getFirstChild().setNodeValue(val);
    }


    /*
     * Append a text node with 'val' to the first child tag
     */
    void setChildNodeValue(Node node, String tag, String val) {
        ((Element)node).getElementsByTagName(tag).item(0).appendChild(m_generatedEnvDoc.createTextNode(val));
    }


    /*
     * Prepend 'val' string to a tag's value
     */
    String concatChildNodeValue(Node node, String tag, String val) throws UamsException {
        // Prefixes the current text; for example, val "DEV1" and text "Env" give "DEV1Env". A
        // missing tag throws before anything is changed.
        String newVal = val + getlocalNodeValue(node, tag);
        ((Element)node).getElementsByTagName(tag).item(0)
                .getFirstChild().setNodeValue(newVal);

        return newVal;
    }

    /*
     * Append 'val' string to a tag's value
     */
    String concatToChildNodeValue(Node node, String tag, String val) throws UamsException {
        // Same as concatChildNodeValue but appends instead: text "LE" with val "DEV1Env" gives
        // "LEDEV1Env".
        String newVal = getlocalNodeValue(node, tag) + val;
        ((Element)node).getElementsByTagName(tag).item(0)
                .getFirstChild().setNodeValue(newVal);

        return newVal;
    }

}

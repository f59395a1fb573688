package mellano.uamsimpl.tools.general;

import mellano.uams.UamsOperationException;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EJB container DD parser.
 * Parses the ejb-jar.xml and returns a hashtable whose keys are resources
 * in the form ejb_name;method_name and whose values are the comma separated
 * roles permitted on them.
 *
 * Roles given to all methods of an EJB (no method name or "*") are added
 * to every method resource of that EJB.
 *
 * If the display-name element is present, its value is stored under
 * DISPLAY_NAME_KEY.
 *
 * UamsOperationException is thrown when a method permission has no ejb-name.
 */
public class EJBDeploymentDescriptorParser {
    public static final String XML_METHOD_PRMSN="method-permission";
    public static final String XML_ROLE_NAME="role-name";
    public static final String XML_METHOD="method";
    public static final String XML_METHOD_NAME="method-name";
    public static final String XML_EJB_NAME="ejb-name";
    public static final String XML_DISPLAY_NAME="display-name";
    public static final String DISPLAY_NAME_KEY="display-name-key";
    public static final String ALL_METHODS_PERMITTED="all-methods-permitted";

    public static final String EJB_RES_DELIMITER=";";


    public static Hashtable parseDeploymentDescriptor(
            Element element) throws UamsOperationException {

        // the keys of this hash are ejb_name;method_name resources and the values are the roles
        Hashtable resourcesHash=new Hashtable();
        // the keys will be EJBname and the values will be the roles of the method permission
        Hashtable superRolesHash=new Hashtable();

        // This is the EJB module name
        NodeList dispNameList=element.getElementsByTagName(XML_DISPLAY_NAME);
        // getElementsByTagName searches all descendants, so a display name is taken only when
        // exactly one display-name element exists anywhere in the tree.
        if(dispNameList!=null && dispNameList.getLength()==1) {
            String displayName=elementValue(dispNameList.item(0));
            if(displayName!=null && !displayName.trim().equals("")) {
                resourcesHash.put(DISPLAY_NAME_KEY, displayName.trim());
            }
        }

        // retrieve only the permission attributes
        NodeList attrList=element.getElementsByTagName(XML_METHOD_PRMSN);
        for(int i=0; i<attrList.getLength(); i++) {
            Element permission=(Element)attrList.item(i);
            // Each role is followed by a comma; roles a and b give "a,b,".
            StringBuffer roles=readRoles(permission);

            
            // Wildcard methods go into superRolesHash under their EJB name and come back as null
            // entries, which are skipped below.
            String[] methods=readMethods(permission, roles, superRolesHash);
            
            for(int j=0; j<methods.length; j++){
                if(methods[j]==null) continue;
                StringBuffer roleEntry=(StringBuffer)resourcesHash.get(methods[j]);
                if(roleEntry==null){
                    // Each key gets its own copy of the roles buffer.
                    resourcesHash.put(methods[j], new StringBuffer(roles));
                }else{
                    roleEntry.append(roles);
                    resourcesHash.put(methods[j], roleEntry);
                }
            }
            
        }

            // If no method resource has been collected, the EJB-name map is returned instead.
            // Its keys are EJB names and its values are wildcard roles.
            if(resourcesHash.size()==0) return superRolesHash;
            
            // Assign access to all methods under a EJB
            if(superRolesHash.size() > 0) {
                Enumeration ejbNames=superRolesHash.keys();
                while(ejbNames.hasMoreElements()) {
                    String ejbName=(String)ejbNames.nextElement();
                    StringBuffer superRoles=(StringBuffer)superRolesHash.get(ejbName);

                    Enumeration methodsKeys=resourcesHash.keys();
                    while(methodsKeys.hasMoreElements()) {
                        String method=(String)methodsKeys.nextElement();
                        // A resource receives the wildcard roles when its key starts with the EJB
                        // name followed by the delimiter.
                        if(method.startsWith(ejbName + EJB_RES_DELIMITER)) {
                            StringBuffer roleEntry=(StringBuffer)resourcesHash.get(method);
                            roleEntry.append(superRoles);
                            resourcesHash.put(method, roleEntry);
                        }
                    }
                }
            }

        return resourcesHash;
    }

    /**
     * Returns one entry per method element: "ejbName;methodName", or null when the method name is
     * absent, empty or "*".
     */
    private static String[] readMethods(Element permission, StringBuffer roles, Hashtable superRolesHash) throws UamsOperationException
    {
        NodeList methods=permission.getElementsByTagName(XML_METHOD);
        String[] methodNames=new String[methods.getLength()];
        for(int i=0; i < methods.getLength(); i++) {
            Element method=(Element)methods.item(i);

            String methodName=elementValue(method.getElementsByTagName(XML_METHOD_NAME).item(0));
            String ejbName=elementValue(method.getElementsByTagName(XML_EJB_NAME).item(0));

            // Only a missing ejb-name is rejected; a missing method name means all methods of the
            // EJB.
            if(ejbName==null) throw new UamsOperationException("Invalid EJB permission: " + XML_EJB_NAME + " is missing");

            if(methodName==null || methodName.equals("") || methodName.equals("*"))
            {
                methodNames[i]=null;
                StringBuffer roleEntry=(StringBuffer)superRolesHash.get(ejbName);
                if(roleEntry==null) {
                    superRolesHash.put(ejbName, new StringBuffer(roles));
                } else {
                    roleEntry.append(roles);
                    superRolesHash.put(ejbName, roleEntry);
                }

            }
            else methodNames[i]=ejbName + EJB_RES_DELIMITER + methodName;
        }

        return methodNames;
    }

    /**
     * Role elements without a text value are skipped.
     */
    private static StringBuffer readRoles(Element permission){
        // 1. find all roles names
        StringBuffer roles=new StringBuffer();
        NodeList roleNames=permission.getElementsByTagName(XML_ROLE_NAME);
        for(int i=0; i<roleNames.getLength(); i++) {
            String roleName=elementValue((Element)roleNames.item(i));
            if(roleName!=null)
                roles.append(roleName + ",");
        }

        return roles;
    }

    /**
     * Reads only the first child node and returns its value trimmed. It returns null when the
     * node, its first child or that child's value is null, for example when the first child is
     * itself an element.
     */
    public static String elementValue(Node element) {
        if (element == null) return null;
        Node node = element.getFirstChild();
        if (node == null) return null;

        String s = node.getNodeValue();
        if (s == null) return null;
        return s.trim();
    }

}

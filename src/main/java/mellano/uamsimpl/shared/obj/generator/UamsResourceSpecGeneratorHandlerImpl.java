/*
 * Builds a resource object spec from an XML node. It reads the node's attributes into a
 * UamsProperties and a type string through getChildTagValue under the key "resourseType", then
 * picks one of five spec kinds by exact, case-sensitive match. Each kind reads its own attributes
 * under the keys held in the constants and passes them to that spec's constructor. An unknown type
 * raises UamsIllegalArgumentException.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsProperties;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsClassResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsEjbResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsGuiResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsUrlResourceSpec;
import mellano.uamsimpl.shared.utils.StringParseHelper;

import org.w3c.dom.Node;

/**
  * The concrete XmlNodeHandler used for creating resource <code>UamsObjectSpec</code>
  * @see UamsObjectSpecGenerator
  * @see UamsObjectSpecGeneratorXMLHandler
  */
public class UamsResourceSpecGeneratorHandlerImpl extends UamsObjectSpecGeneratorHandlerImpl
{
	/**
	 * These type values are compared with String.equals, so a type that differs only in case
	 * matches none of them.
	 */
	private final String GENERIC_RES_TYPE = "generic";
	private final String CLASS_RES_TYPE = "class";
	private final String EJB_RES_TYPE = "ejb";
	private final String URL_RES_TYPE = "url";
	private final String GUI_RES_TYPE = "gui";
	
	//properties for class
	private final String RES_CLASS_NAME = "ClassName";
	/**
	 * MethodName is read by both the class and ejb kinds; Delimiter is read only by the gui kind.
	 */
	private final String RES_METHOD_NAME = "MethodName";
	private final String RES_DELIMITER = "Delimiter";
	
	//properties For Ejb
    private final String RES_JNDI_NAME = "JndiName";
    private final String RES_EJB_NAME = "EjbName";
    private final String RES_ID = "Id";
    
    //properties For Url
    private final String RES_PROTOCOL = "Protocol";
    private final String RES_HOST_ADDRESS = "HostAddress";
    private final String RES_PORT = "Port";
    private final String RES_PATH = "Path";    
    
    //properties For Gui
    private final String RES_CONTAINER = "Container";
    private final String RES_COPMPONENT_TYPE = "ComponentType";
    private final String RES_COMPOUND_ID = "CompoundId";
    
    public UamsObjectSpec handleObjectSpecCreation(Node objN) throws UamsIllegalArgumentException
    {
        UamsProperties objProps = getAttributesValuesFromNode(objN);
        String resourceType = getChildTagValue(objN, "resourseType");

        if (resourceType.equals(GENERIC_RES_TYPE))
        {
            // The properties object itself becomes the spec's backing table, because that
            // constructor keeps the Hashtable it is given, so later changes to objProps also show
            // in the spec.
            UamsObjectHashtableSpec genSpec = new UamsObjectHashtableSpec(objProps);
			return genSpec;                        
        }
        else if (resourceType.equals(CLASS_RES_TYPE))        
        {
            String resClass = (String)objProps.get(RES_CLASS_NAME);
            String resMethod = (String)objProps.get(RES_METHOD_NAME);            

			// Only ClassName is required; a missing MethodName is passed on as null.
			if(resClass == null)
            {
				throw new UamsIllegalArgumentException("Parameters for UamsRecource of type CLASS are incorrect.");
            }

            UamsClassResourceSpec classSpec = new UamsClassResourceSpec(resClass, resMethod);
            
            return classSpec;            
        }       
        else if (resourceType.equals(EJB_RES_TYPE))        
        {
            String resJndiName = (String)objProps.get(RES_JNDI_NAME);
            String resMethod = (String)objProps.get(RES_METHOD_NAME);
            String resEjbName = (String)objProps.get(RES_EJB_NAME);
            String resId = (String)objProps.get(RES_ID);
            UamsEjbResourceSpec ejbSpec = null;
            
            // With an Id attribute, the four-argument constructor gets it parsed as a long, e.g.
            // Id "42" gives 42L; without one, the three-argument constructor is used.
            if (resId != null)
            {
                long id = StringParseHelper.parseLong(resId);
                ejbSpec = new UamsEjbResourceSpec(resJndiName, resEjbName, resMethod, id);
            }
            else
            {
                ejbSpec = new UamsEjbResourceSpec(resJndiName, resEjbName, resMethod);
            }

            return ejbSpec;            
        }       
        else if (resourceType.equals(URL_RES_TYPE))        
        {
            String resProtocol = (String)objProps.get(RES_PROTOCOL);
            String resHostAddress = (String)objProps.get(RES_HOST_ADDRESS);
            String resPort = (String)objProps.get(RES_PORT);
            
            // A missing Port becomes -1 before parsing, so a URL with no Port attribute is built
            // with port -1.
            if (resPort == null)
            {
                resPort = "-1";
            }
            
            String resPath = (String)objProps.get(RES_PATH);

            UamsUrlResourceSpec urlSpec = new UamsUrlResourceSpec(resProtocol, resHostAddress, StringParseHelper.parseInt(resPort), resPath);
            return urlSpec;            
        }       
        else if (resourceType.equals(GUI_RES_TYPE))
        {
            String resDelimiter = (String)objProps.get(RES_DELIMITER);       
            String resContainer = (String)objProps.get(RES_CONTAINER);
            String resComponentType = (String)objProps.get(RES_COPMPONENT_TYPE);
            String resCompoundId = (String)objProps.get(RES_COMPOUND_ID);

            UamsGuiResourceSpec guiSpec = null;
            // Only the first character of Delimiter is used, e.g. "::" gives ':'; an empty
            // Delimiter makes charAt(0) throw StringIndexOutOfBoundsException.
            if (resDelimiter == null)
            {
                guiSpec = new UamsGuiResourceSpec(resComponentType, resContainer, resCompoundId);
            }
            else            
            {    
                guiSpec = new UamsGuiResourceSpec(resComponentType, resContainer, resCompoundId, resDelimiter.charAt(0));
            }
            return guiSpec;            
        }
        else 
        {
            // Any type other than the five constants ends here.
            throw new UamsIllegalArgumentException("Resource type is not configured properly");
        }                 
    }	  
}

package mellano.uamsimpl.shared.startup;

import mellano.uams.UamsErrorCodeResource;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.UamsConfigProperties;

import java.io.File;
import java.io.InputStream;

/**
 * Impl class that initializes UAMS Error Codes file
 * <br><b>Configuration:</b>
 * <br><br>   objects.<i>EJB-Name</i>-ejb
 * <br><br>   startup.callbacks=mellano.uamsimpl.shared.startup.UamsErrorCodeStartup
 * <br><br>   mellano.uamsimpl.shared.startup.UamsErrorCodeStartup.codes.xml=[absolute path or relative]
 */

public class UamsErrorCodeStartup implements UamsStartupCallback
{

    /**
     * Property name of the Error Codes xml file path. A relative path is
     * loaded as a class path resource, an absolute one as a file.
     */    
	public static final String PN_ERR_XML_PATH       = "codes.xml";
	
	public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props) throws UamsOperationException, UamsSecurityException
	{
        // Relative paths, including the default, resolve on the class path. Absolute paths are
        // read from disk.
        String errXMLname = props.getString(PN_ERR_XML_PATH, "resource/mellano/uams/ErrorCodeResource.xml");
        File errCodeXML = new File(errXMLname);
        if(!errCodeXML.isAbsolute())
        {
        	// The resource is resolved by this class's class loader, so it must be visible to that
        	// loader.
        	InputStream xmlStream = UamsErrorCodeStartup.class.getClassLoader().getResourceAsStream(errXMLname);
        	UamsErrorCodeResource.init(xmlStream);
        }
        else
        	UamsErrorCodeResource.init(errCodeXML);
    }

}

/*
 * Runs at startup by handing the services table and configuration properties, unchanged, to a new
 * UamsObjectsImporterHelper, which does all the work; the callback keeps no state of its own.
 */
package mellano.uamsimpl.server.obj.startup;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.shared.obj.generator.UamsObjectsImporterHelper;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;

public class UamsObjectGenCtorStartup
	implements UamsStartupCallback
{

    /**
     * Default constructor
     */
    public UamsObjectGenCtorStartup()
    {
    }
 
    /**
     * @see mellano.uamsimpl.shared.startup.UamsStartupCallback#onStartup(UamsProperties, UamsConfigProperties)
     */
    public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props)
        throws UamsOperationException, UamsSecurityException
    {

    	    // A new helper is built on every onStartup call, so nothing carries over from one call
    	    // to the next.
    	    UamsObjectsImporterHelper importer = new UamsObjectsImporterHelper();
    	    // Nothing is caught here, so any exception from the import leaves onStartup as it is.
    	    importer.importUamsObjects(uamsServicesTable, props);

   	}

}

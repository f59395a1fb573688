/*
 * Startup callback that runs an object import: each startup passes the service table and
 * configuration to a new UamsObjectsImporterHelper's importUamsObjects.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;

public class UamsObjectsImporter implements UamsStartupCallback {
    @Override
    public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props)
            throws UamsOperationException, UamsSecurityException {

        UamsObjectsImporterHelper importer = new UamsObjectsImporterHelper();

        importer.importUamsObjects(uamsServicesTable, props);
    }
}

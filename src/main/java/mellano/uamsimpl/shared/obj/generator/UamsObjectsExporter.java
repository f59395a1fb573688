/*
 * Startup callback that runs an object export: each startup creates a fresh
 * UamsObjectsExporterHelper and passes it the service table and configuration.
 */
package mellano.uamsimpl.shared.obj.generator;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.shared.startup.UamsStartupCallback;

public class UamsObjectsExporter implements UamsStartupCallback {
    @Override
    public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props)
            throws UamsOperationException, UamsSecurityException {

        UamsObjectsExporterHelper exporter = new UamsObjectsExporterHelper();

        exporter.exportUamsObjects(uamsServicesTable, props);
    }
}

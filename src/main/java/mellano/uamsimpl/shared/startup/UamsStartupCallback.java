package mellano.uamsimpl.shared.startup;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.UamsConfigProperties;

/**
 * Called by the startup module on activation with the table of the services it was given
 * (uams.services) and the module's properties.
 */
public interface UamsStartupCallback
{
	public void onStartup(UamsProperties uamsServicesTable, UamsConfigProperties props)
		throws UamsOperationException, UamsSecurityException;
}

/*
 * Service interface that reads and replaces the Vector of module configurations and resolves a
 * variable either globally or within a given module context.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;

import java.util.Vector;

/**
 * Module context (configuration) loader service.
 */
public interface UamsMContextLoader extends UamsService {
	public Vector getModuleCofigurations() throws UamsOperationException;

	public void setModuleConfigurations(Vector config) throws UamsOperationException;

	public String getVariable(String propertyName);

	public String getVariable(UamsModuleContext ctx, String propertyName);
}

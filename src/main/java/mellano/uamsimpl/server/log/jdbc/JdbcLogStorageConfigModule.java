/*
 * Module whose service is a JdbcLogStorageConfig built from its properties; getService returns it
 * between init and terminate and null otherwise. Neither init nor terminate calls the superclass,
 * and introduce supplies no descriptor.
 */
package mellano.uamsimpl.server.log.jdbc;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

public class JdbcLogStorageConfigModule extends UamsAbstractModule {

	protected UamsService service = null;

	@Override
	public UamsModuleDescriptor introduce() {
		return null;
	}

	@Override
	public void init(UamsModuleManagmentContext ctx,
			UamsConfigProperties props) throws UamsOperationException {

		// A configuration error from parsing the properties propagates out of init and leaves
		// service as it was.
		service = new JdbcLogStorageConfig(props);
	}

	@Override
	public void terminate() throws UamsOperationException {
		service = null;
	}

	@Override
	public UamsService getService() {
		return service;
	}

}

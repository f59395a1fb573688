/*
 * Supplies a placeholder profile service whose three lookups each return a new empty Hashtable,
 * ignoring the ticket, session, application name and target passed in; init and terminate do
 * nothing, so the module needs no configuration.
 */
package mellano.uamsimpl.server.login.base;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsProfileService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;

import java.util.Hashtable;

//--------------------------------------------------------------------------

public class ProfileModule extends UamsAbstractModule {

	/**
	 * A new table on every call lets callers change the result without affecting later calls.
	 */
	protected UamsService service = new UamsProfileService() {
	
		public Hashtable getProfile(String ticket) {
			return new Hashtable();
		}
	
		public Hashtable getProfile(UamsSession session, String appName) {
			return new Hashtable();
		}
	
		public Hashtable getProfile(String ticket, String target) {
			return new Hashtable();
		}
	};

	//--------------------------------------------------------------------------
	public UamsModuleDescriptor introduce() {
		return null;
	}
	
	//--------------------------------------------------------------------------
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
		throws UamsOperationException {
	}
	
	//--------------------------------------------------------------------------
	public void terminate() throws UamsOperationException {
	}

	//--------------------------------------------------------------------------
	/**
	 * @return profile service, returning empty profiles
	 */
	public UamsService getService() {

		// The same instance is returned for the module's whole lifetime, since terminate does not
		// clear it.
		return service;
	}

	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------
}

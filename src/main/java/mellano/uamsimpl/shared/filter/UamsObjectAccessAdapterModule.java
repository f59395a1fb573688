/*
 * Creates the object access adapter named by the "object.adapter" setting during init and serves
 * it as the module's service until terminate drops it. The class needs a public no-argument
 * constructor and must be both a UamsService and a UamsObjectAccessAdapter.
 */
package mellano.uamsimpl.shared.filter;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * This module introduces a Uams Object Access Adapter as UAMS global service
 *
 */
public class UamsObjectAccessAdapterModule extends UamsAbstractModule {
	
	public static final String PN_OBJECT_ADAPTER_CLASS = "object.adapter";
	
	protected UamsService adapter = null;
	
	public UamsModuleDescriptor introduce(){
		// no module descriptor, no module version is needed for this module
		return null;
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException{
		String temp = null;
		temp = props.getString(PN_OBJECT_ADAPTER_CLASS,null);
		if (temp==null)
			throw new UamsConfigurationException("Object adapter class is not defined.");
		try{
			// A class that is not a UamsService fails this cast inside the try, so it is reported
			// as an instantiation failure.
			adapter = (UamsService)Class.forName(temp).newInstance();
		}catch(Exception e){
			throw new UamsConfigurationException(UamsException.getNestedMessage("Failed to instantiate adapter: " + temp, e));
		}
		if ( ! (adapter instanceof UamsObjectAccessAdapter) )
			throw new UamsConfigurationException("Illegal class for object adapter.");
	}
	
	public void terminate() throws UamsOperationException{
		// Afterwards getService returns null until init runs again.
		adapter = null;
	}
	
	public UamsService getService(){
		return adapter;
	}
	
};

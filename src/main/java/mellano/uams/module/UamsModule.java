/*
 * Declares a module's life cycle and identity: it can be given a name, describes itself, is
 * initialized with the management context and its properties, can be activated, deactivated and
 * terminated, and exposes a service.
 */
package mellano.uams.module;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;

/** A UAMS module: created, initialized and activated by the module management. */
public interface UamsModule
{
	public String getName();

	public void setName(String name);

	public UamsModuleDescriptor introduce();

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException;

	public void terminate() throws UamsOperationException;

	public UamsService getService();

	public void activate() throws UamsOperationException;

	public void deactivate() throws UamsOperationException;

	public boolean isActive();
}

package mellano.uams.module;

import mellano.uams.UamsService;

/** Context given to modules by the module management: service lookup and events. */
public interface UamsModuleManagmentContext
{
	public UamsService lookup(String name);

	public void addListener(MMEventListener listener);

	public void removeListener(MMEventListener listener);

	public void fireEvent(MMEvent event);
}

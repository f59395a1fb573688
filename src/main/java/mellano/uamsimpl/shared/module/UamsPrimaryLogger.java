package mellano.uamsimpl.shared.module;

import mellano.uams.UamsService;

/**
 * Primary (module management) log service.
 */
public interface UamsPrimaryLogger extends UamsService {
	public void log(String moduleName, String msg);
}

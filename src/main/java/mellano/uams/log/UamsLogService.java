/*
 * A one-method log sink that takes a UamsLogEvent and may reject it with
 * UamsIllegalArgumentException or fail with UamsOperationException.
 */
package mellano.uams.log;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;

public interface UamsLogService extends UamsService {
	void reportEvent(UamsLogEvent event) throws UamsIllegalArgumentException, UamsOperationException;
}

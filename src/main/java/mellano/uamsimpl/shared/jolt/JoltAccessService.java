package mellano.uamsimpl.shared.jolt;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;

/**
 * Calls a Tuxedo service with the given input data and returns its output.
 */
public interface JoltAccessService extends UamsService {

    public JoltResult callService(String serviceName, JoltDataSet data) throws UamsOperationException;
}

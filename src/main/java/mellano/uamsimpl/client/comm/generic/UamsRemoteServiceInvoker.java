package mellano.uamsimpl.client.comm.generic;

import mellano.uams.UamsConfigurationException;
import mellano.uamsimpl.shared.comm.generic.UamsGenericRequest;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;

/**
 * Sends requests to the servers that serve a named service.
 */
public interface UamsRemoteServiceInvoker
{
    public UamsRemoteTarget getRemoteTarget(String serviceName) throws UamsConfigurationException;

    public UamsGenericResponse invoke(UamsGenericRequest request, UamsRemoteTarget target);
}

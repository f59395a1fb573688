package mellano.uamsimpl.shared.comm.generic;

import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * A request sent to a UAMS server: names the service (by index or name) and the method, and is
 * served on the server side by the handler registered with its class. It travels in Java or UAMS
 * serialization (uams.serialization).
 */
public abstract class UamsGenericRequest implements Serializable, UamsSerializable
{
    public abstract boolean isIdempotent(int methodId);

    public abstract void setServiceIndex(int serviceIndex);

    public abstract int getServiceIndex();

    public abstract void setServiceName(String serviceName);

    public abstract String getServiceName();

    public abstract int getMethodId();

    public abstract UamsGenericResponse invokeServerRequestHandler();
}

package mellano.uamsimpl.client.comm.generic;

/**
 * The server entries that can serve one remote service.
 */
public abstract class UamsRemoteTarget
{
    public abstract int getSize();

    public abstract UamsGenericTargetEntry getTargetEntry(int ix) throws IndexOutOfBoundsException;

    public abstract UamsGenericTargetEntry getTargetEntry(Object serverRef);
}

package mellano.uamsimpl.client.comm.generic;

/**
 * One server of a remote target: its connection and the service's index on that server.
 */
public abstract class UamsGenericTargetEntry
{
    public abstract Object getServerConnRef();

    public abstract int getServiceID();
}

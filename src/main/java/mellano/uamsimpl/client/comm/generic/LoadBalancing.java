package mellano.uamsimpl.client.comm.generic;

/**
 * Chooses the server entry of a remote target that serves the next call.
 */
public interface LoadBalancing
{
    public void setServerNames(Object[] serversRefs);

    public UamsGenericTargetEntry getNextServer(UamsRemoteTarget uamsTarget) throws Exception;
}

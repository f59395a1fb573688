package mellano.uamsimpl.client.comm.generic;

/**
 * A connection service to one UAMS server: sends request objects and receives the responses.
 */
public interface ObjectConnection
{
    public Object getConnection() throws Exception;

    public void sendObject(Object conn, Object obj) throws Exception;

    public Object receiveObject(Object conn) throws Exception;

    public void freeConnection(Object conn);

    public String getConnectionName();

    public long getConnectionStatus();

    public void setConnectionStatus(long status);
}

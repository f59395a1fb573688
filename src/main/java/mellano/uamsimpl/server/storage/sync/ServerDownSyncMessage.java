/*
 * Sync message with no object, whose application to a storage has no effect.
 */
package mellano.uamsimpl.server.storage.sync;

public class ServerDownSyncMessage extends SyncMessage
{
	public ServerDownSyncMessage()
	{
		super(null);
	}
	
	public void doOn(SyncStorage stor)
	{
	}
}

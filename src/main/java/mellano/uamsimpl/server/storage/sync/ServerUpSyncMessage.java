/*
 * Sync message with no object, whose application to a storage does nothing.
 */
package mellano.uamsimpl.server.storage.sync;

public class ServerUpSyncMessage extends SyncMessage
{
	public ServerUpSyncMessage()
	{
		super(null);
	}
	
	public void doOn(SyncStorage stor)
	{
	}
}

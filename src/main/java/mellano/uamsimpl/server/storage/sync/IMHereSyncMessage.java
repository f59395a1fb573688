/*
 * Keep-alive sync message that carries no object; applying it changes nothing.
 */
package mellano.uamsimpl.server.storage.sync;

public class IMHereSyncMessage extends SyncMessage
{
	public IMHereSyncMessage()
	{
		super(null);
	}
	
	public void doOn(SyncStorage stor)
	{
	}
}

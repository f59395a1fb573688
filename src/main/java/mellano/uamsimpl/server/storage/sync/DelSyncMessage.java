/*
 * Sync message that, when applied to a storage, removes the object it carries.
 */
package mellano.uamsimpl.server.storage.sync;

public class DelSyncMessage extends SyncMessage
{
	public DelSyncMessage(Object obj)
	{
		super(obj);
	}
	
	public DelSyncMessage(long id, Object obj)
	{
		super(id, obj);
	}
	
	public void doOn(SyncStorage stor)
	{
		stor.removeObject(msgObj);
	}
}

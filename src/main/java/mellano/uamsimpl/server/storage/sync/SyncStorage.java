package mellano.uamsimpl.server.storage.sync;

/**
 * Storage kept in step by a {@link StorageSyncManager}: the sync messages
 * received from other nodes are applied to it.
 */
public interface SyncStorage
{
	public void addObject(Object obj);

	public void setObject(Object obj);

	public void removeObject(Object obj);
}

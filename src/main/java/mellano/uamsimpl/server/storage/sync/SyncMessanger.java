/*
 * Abstract transport that sends and receives sync messages. It also keeps two static, synchronized
 * registries: one maps group names to unique numeric ids, and a recent-message table detects
 * duplicates by message key.
 */
package mellano.uamsimpl.server.storage.sync;

import mellano.uamsimpl.shared.utils.CacheResult;
import mellano.uamsimpl.shared.utils.LRUTable;

import java.util.Hashtable;

public abstract class SyncMessanger
{
	private static Hashtable groups_t = null;
	private static int DEFAULT_KEPT_MESSAGES = 200;
	private static LRUTable messages_t = null;

	public abstract void sendMessage(SyncMessage msg);
	public abstract SyncMessage receiveMessage();
	
	public static synchronized long getGroupId(String groupName)
	{
		if(groups_t == null)
		{
			groups_t = new Hashtable();
		}
		
		Long IDLong = (Long)groups_t.get(groupName);
		if(IDLong == null)
		{
			long id = System.currentTimeMillis();
			while(groups_t.containsValue(new Long(id))) id++;
			IDLong = new Long(id);

			groups_t.put(groupName, IDLong);
		}
		
		return IDLong.longValue();
	}

	/**
	 * Returns false when an equal key (same sender id and message id) is still held in the table,
	 * which is sized with DEFAULT_KEPT_MESSAGES. Otherwise it records the key and returns true.
	 */
	public static synchronized boolean registerMessage(SyncMessage msg)
	{

		if(messages_t == null)
		{
			messages_t = new LRUTable(DEFAULT_KEPT_MESSAGES);
		}

		Object key = msg.getKey();
		CacheResult res = messages_t.get(key);
		if(res != null)
		{
			return false;
		}
			
		messages_t.put(key, key);

		return true;
	}


}

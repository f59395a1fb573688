/*
 * Base for messages exchanged between synchronized storages. Each message carries an object and a
 * key made of a sender id and its creation time in milliseconds, and the key identifies the
 * message when duplicates are checked. Subclasses define doOn to apply the message to a storage.
 */
package mellano.uamsimpl.server.storage.sync;

import java.io.Serializable;

public abstract class SyncMessage implements Serializable
{
	public class MessageKey implements Serializable
	{
		long senderID = -1;
		long messageID = -1;

		protected MessageKey(long i_senderID)
		{
			senderID = i_senderID;
			// Two messages built by the same sender in the same millisecond get equal keys.
			messageID = System.currentTimeMillis();
		}

		protected void setSenderID(long i_senderID)
		{
			senderID = i_senderID;

			return;
		}

		protected long getSenderID()
		{
			return senderID;
		}

		protected boolean isSame(MessageKey i_key)
		{
			if((senderID == i_key.senderID) &&
				(messageID == i_key.messageID))
			{
				return true;
			}

			return false;
		}

		public int hashCode()
		{
			// messageID & ~0L is the whole long, and the int cast keeps its low 32 bits, while the
			// shift gives the high 32 bits. For example, 0x100000002 splits into 2 and 1. XORing
			// all four halves keeps the hash consistent with equals, which compares both fields.
			int a_message = (int)(messageID & ~0L);
			int b_message = (int)(messageID >> 32);
			int a_sender = (int)(senderID & ~0L);
			int b_sender = (int)(senderID >> 32);

			int hash = a_message ^ b_message ^ a_sender ^ b_sender;

			return hash;
		}

		public boolean equals(Object obj)
		{
			if((obj instanceof MessageKey) && isSame((MessageKey)obj))
			{
				return true;
			}

			return false;
		}

		public String toString()
		{
			return new StringBuffer().append(senderID).append('/').append(messageID).toString();
		}
	}


	Object msgObj;
	MessageKey key;
	
	public SyncMessage(Object obj)
	{
		// The sender id stays -1 until setID assigns one.
		key = new MessageKey(-1);
		msgObj = obj;
	}

	public SyncMessage(long id, Object obj)
	{
		key = new MessageKey(id);
		msgObj = obj;
	}

	public void setID(long id)
	{
		key.setSenderID(id);
	}

	public long getID()
	{
		return key.getSenderID();
	}
	
	public MessageKey getKey()
	{
		return key;
	}
	
	public abstract void doOn(SyncStorage stor);
}

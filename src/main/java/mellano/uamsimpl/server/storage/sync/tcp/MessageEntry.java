/*
 * Pairs a sync message with a time stamp in milliseconds, which defaults to the moment the entry
 * is created.
 */
package mellano.uamsimpl.server.storage.sync.tcp;

import mellano.uamsimpl.server.storage.sync.SyncMessage;

class MessageEntry
{
	SyncMessage msg;
	long creationTime;

	MessageEntry(SyncMessage i_msg)
	{
		msg = i_msg;
		creationTime = System.currentTimeMillis();
	}

	MessageEntry(SyncMessage i_msg,
				 long i_time)
	{
		msg = i_msg;
		creationTime = i_time;
	}
}

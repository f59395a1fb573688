package mellano.uamsimpl.shared.events;

import mellano.uams.UamsOperationException;

/**
 *	Group transport of the events service: multicasts byte messages to a named group.
**/
public interface GroupCommunicator
{
	public void joinGroup(String groupName) throws UamsOperationException;

	public void leaveGroup(String groupName) throws UamsOperationException;

	public void sendMsg(String groupName, byte msg[]) throws UamsOperationException;

	/** Blocks until a message of a joined group arrives. */
	public byte[] receiveMsg() throws UamsOperationException;

	public void shutdown();
}

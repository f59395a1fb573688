/*
 * Implements the group-communication and initialization contracts without doing any work: the
 * constructor always throws, so no instance can be created, and each messaging and lifecycle
 * method except shutdown throws an error coded 1700205.
 */
package mellano.uamsimpl.shared.events.javagroup;

import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.events.GroupCommunicator;
import mellano.uamsimpl.shared.utils.UamsInitializable;

public class DummyGroupCommunicator implements GroupCommunicator,UamsInitializable{

	/**
	 * Fails unconditionally; the message names the setting that lets callers skip notification
	 * instead of building this communicator.
	 */
	public DummyGroupCommunicator() throws UamsOperationException{
		throw new UamsOperationException("ASM notification has been deprecated and removed please contact core team to activate. Set DISTRIBUTED_CACHE_SYNC_DISABLED=true in order to ignore notification.");
	}

	public void init(UamsModuleManagmentContext ctx ,UamsConfigProperties props)throws UamsOperationException{
		throw new UamsOperationException(1700205);
	}
	/**
	 * Does nothing, so shutdown never fails.
	 */
	public void shutdown(){}

	public void joinGroup(String groupName) throws UamsOperationException {
		throw new UamsOperationException(1700205);
	}

	public void leaveGroup(String groupName) throws UamsOperationException {
		throw new UamsOperationException(1700205);
	}

	public void sendMsg(String groupName , byte msg[]) throws UamsOperationException {
		throw new UamsOperationException(1700205);

	}

	public byte[] receiveMsg()throws UamsOperationException {
		throw new UamsOperationException(1700205);
	}
}

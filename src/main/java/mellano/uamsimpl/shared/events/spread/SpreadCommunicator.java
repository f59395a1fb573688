/*
 * Wraps a Spread client connection as a group communicator that multicasts byte messages to
 * members of named groups. The constructor only creates the group map. init must run next: it
 * reads user, address and port and then opens the connection that every send, receive, join and
 * leave uses. joinGroup keeps one SpreadGroup per name in a shared map so that leaveGroup can find
 * it later. Spread and host-lookup failures are logged and rethrown as operation exceptions with
 * code 1000004 or 1000006.
 */
package mellano.uamsimpl.shared.events.spread;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.events.GroupCommunicator;
import mellano.uamsimpl.shared.utils.UamsInitializable;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import spread.SpreadConnection;
import spread.SpreadException;
import spread.SpreadGroup;
import spread.SpreadMessage;

/**
 * The class is a wrapper for using the Java implementation
 * of Spread in the UAMS environment.
 *
 */
public class SpreadCommunicator implements GroupCommunicator,UamsInitializable{

	/**
	 * Spread connection user property name.
	 */
	public static final String PN_USER="user";
	/**
	 * Spread connection address property name.
	 */
	public static final String PN_ADDRESS="address";
	/**
	 * Spread connection port property name.
	 */
	public static final String PN_PORT="port";

	/**
	 * User and address have no defaults, so init rejects a configuration that lacks either one;
	 * the port defaults to 0 and is passed to the connection unchanged.
	 */
	public static final String DEFAULT_PN_USER=null;
	public static final String DEFAULT_PN_ADDRESS=null;
	public static final int DEFAULT_PN_PORT=0;

	/**
	 * The connection used.
	 */
	protected SpreadConnection connection;
	/**
	 * Map. Keys are the full group names , and the values are the SpreadGroup
	 * objects, that are returned when joining a group.
	 */
	protected HashMap groups;

	protected String user=null;
	protected String address = null;
	protected int port = 0;

	/**
	 * Constructs a new SpreadCommunicator; init connects it to the Spread daemon.
	 */
	public SpreadCommunicator() throws UamsOperationException{
		this.groups = new HashMap();
	}

	protected void connect() throws UamsOperationException{
		try{
			// Each call makes a new connection object; the last two arguments are Spread's
			// priority flag (off) and group-membership flag (on).
			this.connection = new SpreadConnection();
			this.connection.connect(InetAddress.getByName(address),
									this.port,user,false,true);
		} catch(SpreadException e){
			UamsOperationException oe = new UamsOperationException(1000004,e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_NOTIFICATION_SERVICE,oe);
			throw oe;
		} catch(UnknownHostException e) {
			UamsOperationException oe = new UamsOperationException(1000006 ,
					new String[]{ (address==null?"local host":address)},e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_NOTIFICATION_SERVICE,oe);
			throw oe;
		}
	}
	public void init(UamsModuleManagmentContext ctx ,UamsConfigProperties props)throws UamsOperationException{
		user = props.getString(PN_USER,DEFAULT_PN_USER);
		if (user == null)
			throw new UamsConfigurationException("Not configured: "+PN_USER);
		address = props.getString(PN_ADDRESS,DEFAULT_PN_ADDRESS);
		if (address == null)
			throw new UamsConfigurationException("Not configured: "+PN_ADDRESS);
		port = props.getInt(PN_PORT,DEFAULT_PN_PORT);
		connect();
	}
	public void shutdown(){
		// There is nothing to close if init never created a connection; disconnect errors are only
		// logged, so shutdown never throws.
		if (this.connection == null)
			return;
		try{
			this.connection.disconnect();
		} catch(SpreadException e){
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_NOTIFICATION_SERVICE,new UamsOperationException(1000004,e));
		}
	}

	public void sendMsg(String groupName , byte msg[])
		throws UamsOperationException {
		SpreadMessage message = new SpreadMessage();
		// SAFE is Spread's strongest delivery service level; the message goes to the single named
		// group.
		message.setSafe();
		message.addGroup(groupName);
		message.setData(msg);
		try{
			this.connection.multicast(message);
		} catch(Exception se) {
			UamsOperationException oe = new UamsOperationException(1000004,se);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_NOTIFICATION_SERVICE,oe);
			throw oe;
		}
	}

	public byte[] receiveMsg()throws UamsOperationException {
		SpreadMessage message = null;
		try{
			message = this.connection.receive();
		} catch(Exception e) {
			UamsOperationException oe = new UamsOperationException(1000004,e);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_NOTIFICATION_SERVICE,oe);
			throw oe;
		}
		// Only the payload bytes are returned; the sender and groups of the message are dropped.
		return message.getData();
	}

	public void joinGroup(String groupName) throws UamsOperationException {
		// An existing SpreadGroup for the name is reused; leaveGroup does not remove entries, so
		// joining again after leaving reuses the same object.
		SpreadGroup group = (SpreadGroup) this.groups.get(groupName);
		if(group==null){
			group = new SpreadGroup();
			synchronized(this.groups){
				this.groups.put(groupName,group);
			}
		}

		try{
			group.join(connection,groupName);
		} catch(SpreadException se) {
			UamsOperationException oe = new UamsOperationException(1000004,se);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_NOTIFICATION_SERVICE,oe);
			throw oe;
		}
	}

	public void leaveGroup(String groupName) throws UamsOperationException {
		SpreadGroup group = (SpreadGroup) this.groups.get(groupName);
		// A name never joined through this instance is ignored rather than reported.
		if(group==null)
			return;

		try{
			group.leave();
		} catch(SpreadException se) {
			UamsOperationException oe = new UamsOperationException(1000004,se);
			DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_NOTIFICATION_SERVICE,oe);
			throw oe;
		}
	}
}

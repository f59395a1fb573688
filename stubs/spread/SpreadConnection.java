// Stand-in for the Spread Toolkit Java client (spread.SpreadConnection). It talks to the SpreadDaemon
// stand-in over TCP on this machine: frames of (command, group, data); the daemon relays each
// multicast to every connection that joined the group, the sender included, as Spread does.
package spread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SpreadConnection {
	public static final int DEFAULT_PORT = 4803;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public void connect(InetAddress address, int port, String privateName, boolean priority, boolean groupMembership)
			throws SpreadException {
		try {
			socket = new Socket(address, port == 0 ? DEFAULT_PORT : port);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			send("C", privateName, null);
		} catch (IOException e) {
			throw new SpreadException("connect to " + address + ":" + port + " failed: " + e);
		}
	}

	public void disconnect() throws SpreadException {
		try {
			socket.close();
		} catch (IOException e) {
			throw new SpreadException(e.toString());
		}
	}

	public void multicast(SpreadMessage message) throws SpreadException {
		String[] groups = message.getGroupNames();
		for (int i = 0; i < groups.length; i++)
			send("M", groups[i], message.getData());
	}

	public SpreadMessage receive() throws SpreadException {
		try {
			String group = in.readUTF();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			SpreadMessage msg = new SpreadMessage();
			msg.addGroup(group);
			msg.setData(data);
			return msg;
		} catch (IOException e) {
			throw new SpreadException("receive failed: " + e);
		}
	}

	synchronized void send(String cmd, String group, byte[] data) throws SpreadException {
		if (out == null)
			throw new SpreadException("not connected");
		try {
			SpreadDaemon.writeFrame(out, cmd, group, data);
		} catch (IOException e) {
			throw new SpreadException("send failed: " + e);
		}
	}
}

// Stand-in for the Spread daemon (a host program that isn't available here): a loopback relay that
// keeps group membership per connection and forwards each multicast to the members of its group.
// Run: java spread.SpreadDaemon [port]   (default 4803), or SpreadDaemon.start(port) in a JVM.
package spread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpreadDaemon implements Runnable {
	private final ServerSocket server;
	private final Map<DataOutputStream, Set<String>> members = new ConcurrentHashMap<DataOutputStream, Set<String>>();

	public SpreadDaemon(int port) throws IOException {
		// Listens on the loopback address only, whereas the Spread daemon listens on the addresses
		// named in its configuration file.
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static SpreadDaemon start(int port) throws IOException {
		SpreadDaemon d = new SpreadDaemon(port);
		Thread t = new Thread(d, "spread-daemon");
		t.setDaemon(true);
		t.start();
		return d;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : SpreadConnection.DEFAULT_PORT;
		System.out.println("Spread daemon stand-in listening on 127.0.0.1:" + port);
		new SpreadDaemon(port).run();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "spread-client").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			Set<String> groups = new HashSet<String>();
			members.put(out, groups);
			while (true) {
				String cmd = in.readUTF();
				String group = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// Joins and leaves only change this connection's own set; unlike Spread, no
				// membership message is sent to the group's members.
				if ("J".equals(cmd))
					groups.add(group);
				else if ("L".equals(cmd))
					groups.remove(group);
				else if ("M".equals(cmd))
					for (Map.Entry<DataOutputStream, Set<String>> m : members.entrySet())
						if (m.getValue().contains(group))
							deliver(m.getKey(), group, data);
			}
		} catch (IOException e) {
			if (out != null)
				members.remove(out);
		}
	}

	private void deliver(DataOutputStream to, String group, byte[] data) {
		synchronized (to) {
			try {
				to.writeUTF(group);
				to.writeInt(data.length);
				to.write(data);
				to.flush();
			} catch (IOException e) {
				members.remove(to);
			}
		}
	}

	static void writeFrame(DataOutputStream out, String cmd, String group, byte[] data) throws IOException {
		out.writeUTF(cmd);
		out.writeUTF(group == null ? "" : group);
		out.writeInt(data == null ? 0 : data.length);
		if (data != null)
			out.write(data);
		out.flush();
	}
}

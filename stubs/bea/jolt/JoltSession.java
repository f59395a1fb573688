// Stand-in for BEA Jolt's bea.jolt.JoltSession: a TCP connection to a Tuxedo application
// (here the stand-in tuxedo.sum.SumApplication) at APPADDRESS "//host:port".
// Requests and replies are serialized Object[]s: {op, service, Hashtable}, answered by {status, Hashtable|text}.
package bea.jolt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;

public class JoltSession {
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	/**
	 * The role, pwd and appPwd arguments are ignored in this stub and only user goes to the
	 * server, unlike Jolt, which passes the password and role to Tuxedo for authentication.
	 */
	public JoltSession(JoltSessionAttributes attrs, String user, String role, String pwd, String appPwd) {
		String addr = attrs.getString("APPADDRESS");
		if (addr == null || addr.indexOf(':') < 0) throw new RuntimeException("Bad APPADDRESS " + addr);
		String a = addr.startsWith("//") ? addr.substring(2) : addr;
		int c = a.lastIndexOf(':');
		try {
			socket = new Socket(a.substring(0, c), Integer.parseInt(a.substring(c + 1)));
			socket.setSoTimeout(10000);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
			request("connect", user, null);
		} catch (IOException e) {
			endSession();
			throw new RuntimeException("Cannot connect to " + addr + ": " + e);
		}
	}

	synchronized Hashtable request(String op, String service, Hashtable data) throws IOException {
		if (socket == null) throw new IOException("Session ended");
		try {
			out.writeObject(new Object[] {op, service, data});
			out.flush();
			out.reset();
			Object[] r = (Object[]) in.readObject();
			if (!"OK".equals(r[0])) throw new RuntimeException(String.valueOf(r[1]));
			return (Hashtable) r[1];
		} catch (ClassNotFoundException e) {
			throw new IOException(e.toString());
		} catch (IOException e) {
			endSession();
			throw e;
		}
	}

	public boolean isAlive() {
		try {
			request("ping", null, null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized void endSession() {
		try { if (socket != null) socket.close(); } catch (IOException e) { }
		socket = null;
	}
}

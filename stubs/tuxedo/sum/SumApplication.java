// Stand-in for the Tuxedo "SUM" security application reached through BEA Jolt. It listens on a TCP
// port for the stand-in bea.jolt.JoltSession and answers the SUM services from the user table it is
// given (a properties file, see load()). Service names are matched without their two-letter
// "se"/"gn" prefix; field names may carry the configured field.prefix.
// Driver: java tuxedo.sum.SumApplication <port> <table.properties>
package tuxedo.sum;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.*;

public class SumApplication implements Runnable {

	public static class User {
		public int id; public String name, password, fullName, flags;
		public String[][] envs; public List hosts; public long lastLogin;
	}

	public final Map users = new Hashtable(), sessions = new Hashtable(), crmLines = new Hashtable();
	public final List audit = new Vector();
	public final Properties table = new Properties();
	private String prefix = "";
	private int nextSession = 1000, nextCrmLine = 1;
	private ServerSocket server;
	public int port;
	/** Open client connections (Jolt sessions). */
	public final List sockets = new Vector();

	/** user.NAME=id;password;full name;flags(D disabled,L locked,X expired,S single session);env:profile:market,...;hosts|* */
	public SumApplication(Properties p) {
		table.putAll(p);
		prefix = p.getProperty("field.prefix", "");
		for (Iterator i = p.keySet().iterator(); i.hasNext();) {
			String k = (String) i.next();
			if (!k.startsWith("user.")) continue;
			String[] f = (p.getProperty(k) + " ").split(";", -1);
			User u = new User();
			u.name = k.substring(5); u.id = Integer.parseInt(f[0].trim()); u.password = f[1];
			u.fullName = f[2]; u.flags = f[3];
			String[] e = f[4].trim().length() == 0 ? new String[0] : f[4].trim().split(",");
			u.envs = new String[e.length][];
			for (int j = 0; j < e.length; j++) u.envs[j] = e[j].split(":");
			u.hosts = Arrays.asList(f[5].trim().split(","));
			users.put(u.name, u);
		}
	}

	public static SumApplication load(String file) throws IOException {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		try { p.load(in); } finally { in.close(); }
		return new SumApplication(p);
	}

	public int start(int port) throws IOException {
		server = new ServerSocket(port);
		Thread t = new Thread(this, "SumApplication");
		t.setDaemon(true);
		t.start();
		return this.port = server.getLocalPort();
	}

	/** Stops listening and drops every client connection (their sessions die). */
	public void stop() {
		try { server.close(); } catch (IOException e) { }
		dropConnections();
	}

	public void dropConnections() {
		synchronized (sockets) {
			for (Iterator i = sockets.iterator(); i.hasNext();) try { ((Socket) i.next()).close(); } catch (IOException e) { }
			sockets.clear();
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				sockets.add(s);
				Thread t = new Thread(new Runnable() { public void run() { serve(s); } }, "SumApplication-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) { }
		}
	}

	private void serve(Socket s) {
		try {
			// Requests and replies travel as serialized Java object arrays over plain TCP, unlike
			// a Jolt server listener, which speaks the Jolt protocol.
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Object[] r = (Object[]) in.readObject();
				Object[] reply;
				try {
					reply = new Object[] {"OK", "call".equals(r[0]) ? call((String) r[1], (Hashtable) r[2]) : new Hashtable()};
				} catch (RuntimeException e) {
					reply = new Object[] {"ERR", e.toString()};
				}
				out.writeObject(reply);
				out.flush();
				out.reset();
			}
		} catch (Exception e) {
			try { s.close(); } catch (IOException x) { }
			sockets.remove(s);
		}
	}

	// ---- field access
	private Object in(Hashtable in, String n) {
		Vector v = (Vector) in.get(prefix + n);
		return v == null || v.isEmpty() ? null : v.get(0);
	}
	private String str(Hashtable h, String n) { Object o = in(h, n); return o == null ? null : o.toString(); }
	private void out(Hashtable out, String n, Object v) {
		Vector vec = (Vector) out.get(prefix + n);
		if (vec == null) out.put(prefix + n, vec = new Vector());
		vec.add(v);
	}
	private static Byte yn(boolean b) { return new Byte((byte) (b ? 'Y' : 'N')); }
	private static void error(Hashtable out, String text) {
		out.put("ERR_COUNTER", new Vector(Collections.singleton(new Integer(1))));
		out.put("ERR_TEXT", new Vector(Collections.singleton(text)));
	}

	private User user(Hashtable in, String idField) {
		Object id = in(in, idField);
		String name = str(in, "USER_SHORT_NAME");
		for (Iterator i = users.values().iterator(); i.hasNext();) {
			User u = (User) i.next();
			if (name != null ? u.name.equals(name) : id != null && u.id == ((Number) id).intValue()) return u;
		}
		return null;
	}

	private static String today() { return new SimpleDateFormat("yyyyMMdd").format(new Date()); }

	/** Runs one SUM service; the reply buffer holds ERR_COUNTER/ERR_TEXT on an application error. */
	public synchronized Hashtable call(String service, Hashtable in) {
		String svc = service.length() > 2 ? service.substring(2) : service;
		Hashtable out = new Hashtable();
		User u;
		if (svc.equals("GtSystDt00")) out(out, "SYSTEM_DATE", today());
		else if (svc.equals("GtLgclDt00")) out(out, "DATE", table.getProperty("logical.date", today()));
		else if (svc.equals("VerUser00")) {
			u = user(in, "USERID");
			boolean ok = u != null && u.flags.indexOf('D') < 0;
			out(out, "USERVALIDIND", yn(ok));
			out(out, "PASSVALIDIND", yn(ok && u.password.equals(str(in, "USERPASSWORD"))));
			if (ok) {
				out(out, "PASSEXPIREIND", yn(u.flags.indexOf('X') >= 0));
				out(out, "LOCKIND", yn(u.flags.indexOf('L') >= 0));
				out(out, "MORESESSIND", yn(u.flags.indexOf('S') < 0 || !hasSession(u)));
				out(out, "USERID", new Integer(u.id));
				out(out, "USERFULLNAME", u.fullName);
				Object page = in(in, "PAGE"), size = in(in, "PAGESIZE");
				int from = 0, to = u.envs.length;
				if (page != null && size != null) {
					from = ((Number) page).intValue() * ((Number) size).intValue();
					to = Math.min(to, from + ((Number) size).intValue());
				}
				out(out, "TOTALCOUNT", new Integer(u.envs.length));
				for (int i = from; i < to; i++) {
					out(out, "ENVARRAYENV_CODE", u.envs[i][0]);
					out(out, "PROFILE_ID", u.envs[i][1]);
					out(out, "ENV_MARKET_CODE", u.envs[i][2]);
					out(out, "ENV_DESCRIPTION", u.envs[i][0]);
					out(out, "ENV_WSNADDR", "");
				}
			}
		} else if (svc.equals("GtEncPwd00")) {
			if ((u = user(in, "USERID")) == null) error(out, "No such user");
			else out(out, "USER_PASSWORD", u.password);
		} else if (svc.equals("ChgPass00")) {
			u = user(in, "USERID");
			String pwd = str(in, "USERPASSWORD");
			if (u == null) error(out, "No such user");
			else {
				boolean same = u.password.equals(pwd), rule = pwd == null || pwd.length() < Integer.parseInt(table.getProperty("password.min.length", "4"));
				out(out, "PASSSUCCIND", yn(!same && !rule));
				out(out, "PASSEXSTIND", yn(same));
				out(out, "PASSRULEIND", yn(rule));
				out(out, "PASSPERIODIND", yn(false));
				if (same || rule) out(out, "ERRMSG", same ? "Password was used before" : "Password too short");
				else { u.password = pwd; u.flags = u.flags.replace('X', ' '); }
			}
		} else if (svc.equals("LoginChk00")) {
			u = user(in, "USERID");
			if (u == null || !u.password.equals(str(in, "PASSWORD"))) error(out, "Login check failed");
			else {
				String env = str(in, "ENV_CODE");
				out(out, "WP_WORK_POSITION_CODE", table.getProperty("work.position." + u.name, "WP" + u.id));
				out(out, "FUNC_DEPARTMENT_CODE", table.getProperty("department." + u.name, env == null ? "" : env));
				out(out, "FUNC_FUNCTION_CODE", table.getProperty("function." + u.name, ""));
			}
		} else if (svc.equals("GtUsrDet00")) {
			if ((u = user(in, "USER_ID")) == null) error(out, "No such user");
			else { out(out, "USER_SHORT_NAME", u.name); out(out, "USERFULLNAME", u.fullName); }
		} else if (svc.equals("ChkUsrHost00")) {
			u = user(in, "USER_ID");
			String host = str(in, "USER_LOCATION");
			out(out, "HOSTVALIDIND", yn(u != null && (u.hosts.contains("*") || u.hosts.contains(host))));
		} else if (svc.equals("CrUsrSess00")) {
			if ((u = user(in, "US_USER_ID")) == null) error(out, "No such user");
			else if (u.flags.indexOf('S') >= 0 && hasSession(u)) error(out, "User has a session already");
			else {
				Integer id = new Integer(nextSession++);
				sessions.put(id, new Object[] {new Integer(u.id), str(in, "US_LOCATION"), new Long(System.currentTimeMillis())});
				out(out, "US_SESSION_ID", id);
			}
		} else if (svc.equals("CloseSess00")) {
			if (sessions.remove(in(in, "US_SESSION_ID")) == null) error(out, "No such session");
		} else if (svc.equals("SndStamp00")) {
			Object[] s = (Object[]) sessions.get(in(in, "US_SESSION_ID"));
			if (s == null) error(out, "No such session");
			else s[2] = new Long(System.currentTimeMillis());
		} else if (svc.equals("LoginBack00")) {
			if ((u = user(in, "UI_USER_ID")) == null) error(out, "No such user");
			else u.lastLogin = System.currentTimeMillis();
		} else if (svc.equals("InsrtLog00")) {
			String line = str(in, "EFFECTED_USER_ID") + "@" + str(in, "COMPUTER_LOCATION") + " " + str(in, "APPLICATION_ID") + " " + str(in, "EVENT_DESCRIPTION");
			audit.add(line);
			System.out.println("SUM audit: " + line);
		} else if (svc.equals("GtSecPrm00")) {
			String name = str(in, "SP_PARAM_NAME");
			int rows = 0;
			for (Iterator i = new TreeSet(table.keySet()).iterator(); i.hasNext();) {
				String k = (String) i.next();
				if (k.startsWith("param.") && k.endsWith("." + name)) {
					out(out, "SP_SECTION", k.substring(6, k.length() - name.length() - 1));
					out(out, "SP_PARAM_VALUE", table.getProperty(k));
					rows++;
				}
			}
			out(out, "ROWCOUNT", new Integer(rows));
		} else if (svc.equals("GtApplic00")) {
			String apps = table.getProperty("apps." + str(in, "ENV_CODE") + "." + str(in, "PROFILEID"), "");
			StringTokenizer st = new StringTokenizer(apps, ",");
			while (st.hasMoreTokens()) out(out, "SP_APP_ID", st.nextToken().trim());
		} else if (svc.equals("SetCrmUser00")) {
			String id = str(in, "SC2C_USER_ID");
			if (!crmLines.containsKey(id)) crmLines.put(id, new Integer(nextCrmLine++));
			out(out, "SC2C_LINENO", crmLines.get(id));
		} else throw new RuntimeException("Service " + service + " is not advertised");
		return out;
	}

	private boolean hasSession(User u) {
		for (Iterator i = sessions.values().iterator(); i.hasNext();)
			if (((Integer) ((Object[]) i.next())[0]).intValue() == u.id) return true;
		return false;
	}

	public static void main(String[] args) throws Exception {
		SumApplication app = load(args[1]);
		System.out.println("SUM application listening on " + app.start(Integer.parseInt(args[0])));
		Thread.sleep(Long.MAX_VALUE);
	}
}

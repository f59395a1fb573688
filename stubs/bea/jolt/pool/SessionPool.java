// Stand-in for BEA Jolt's bea.jolt.pool.SessionPool: a named set of Jolt sessions to one Tuxedo
// application; call() takes a live session (opening one when none is free) and returns it after the call.
package bea.jolt.pool;

import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;

import java.util.Vector;

public class SessionPool {
	private final String address, user, pwd;
	private final Vector free = new Vector();

	public SessionPool(String address, String user, String pwd) {
		this.address = address;
		this.user = user;
		this.pwd = pwd;
	}

	public Result call(String service, DataSet input, Object transaction) {
		JoltSession s = null;
		synchronized (free) {
			while (s == null && !free.isEmpty()) {
				s = (JoltSession) free.remove(0);
				if (!s.isAlive()) s = null;
			}
		}
		if (s == null) {
			JoltSessionAttributes a = new JoltSessionAttributes();
			a.setString("APPADDRESS", address);
			s = new JoltSession(a, user, null, pwd, null);
		}
		JoltRemoteService rs = new JoltRemoteService(service, s);
		rs.getInputs().getHashTable().putAll(input);
		rs.call(transaction);
		free.add(s);
		Result r = new Result();
		r.putAll(rs.getOutputs().getHashTable());
		return r;
	}
}

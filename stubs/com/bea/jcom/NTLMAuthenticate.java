// Stand-in for BEA jCOM's com.bea.jcom.NTLMAuthenticate (NTLM check against a Windows domain controller).
// No domain controller here: the host's part (a test or driver) registers a controller host with its
// user table (name -> password); validate checks the name and password against that table.
package com.bea.jcom;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NTLMAuthenticate {
	private static final Map<String, Map<String, String>> controllers = new ConcurrentHashMap<String, Map<String, String>>();

	/** The domain controller's part: serve host with the given users. */
	public static void addDomainController(String host, Map<String, String> users) {
		controllers.put(host, users);
	}

	public static void validate(String host, String domain, String user, String password) throws IOException, SecurityException {
		Map<String, String> users = host == null ? null : controllers.get(host);
		if (users == null)
			throw new IOException("No domain controller reachable at " + host);
		String pwd = user == null ? null : users.get(user);
		if (pwd == null || !pwd.equals(password))
			throw new SecurityException("Logon failure: unknown user name or bad password (" + domain + "\\" + user + ")");
	}
}

// Stand-in for BEA jCOM's com.bea.jcom.NTLMAuthenticate (NTLM check against a Windows domain controller).
// No domain controller here: the host's part (a test or driver) registers a controller host with its
// user table (name -> password), or the setting jcom.ntlm.users (a JVM property) names a properties file
// (name=password per line) that is the user table of the domain controller at any other host;
// validate checks the name and password against that table.
package com.bea.jcom;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class NTLMAuthenticate {
	public static final String USERS_FILE = "jcom.ntlm.users";

	private static final Map<String, Map<String, String>> controllers = new ConcurrentHashMap<String, Map<String, String>>();

	/** The domain controller's part: serve host with the given users. */
	public static void addDomainController(String host, Map<String, String> users) {
		controllers.put(host, users);
	}

	public static void validate(String host, String domain, String user, String password) throws IOException, SecurityException {
		Map<String, String> users = host == null ? null : controllers.get(host);
		if (users == null && host != null && System.getProperty(USERS_FILE) != null)
			users = readUsers(System.getProperty(USERS_FILE));
		if (users == null)
			throw new IOException("No domain controller reachable at " + host);
		String pwd = user == null ? null : users.get(user);
		if (pwd == null || !pwd.equals(password))
			throw new SecurityException("Logon failure: unknown user name or bad password (" + domain + "\\" + user + ")");
	}

	/** The user table in a properties file (name=password). */
	private static Map<String, String> readUsers(String file) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		Map<String, String> users = new HashMap<String, String>();
		for (String name : p.stringPropertyNames())
			users.put(name, p.getProperty(name));
		return users;
	}
}

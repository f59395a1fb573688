// Stand-in for the SiteMinder agent API (netegrity.siteminder.javaagent.AgentAPI) and, through
// addPolicyServer, for the SiteMinder Policy Server it talks to (a host program not available here):
// the host's part (a test or driver) registers a policy server address with its user table
// (name -> password), or the setting siteminder.users (a JVM property) names a properties file
// (name=password per line) that is the user table of the policy server at any other address.
// login checks a name and password (UserCredentials, or SessionDef id/spec) against that table,
// or a session spec it issued to that name; createSSOToken/decodeSSOToken carry a session
// (attributes 205 = id, 209 = spec, NUL-terminated) in a token signed with the agent secret.
package netegrity.siteminder.javaagent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AgentAPI {
	public static final int SUCCESS = 0, FAILURE = -1, NOCONNECTION = -3, YES = 1, NO = 2;
	public static final int ATTR_USERNAME = 205, ATTR_SESSIONSPEC = 209;
	public static final String USERS_FILE = "siteminder.users";

	private static final Map<String, Map<String, String>> servers = new ConcurrentHashMap<String, Map<String, String>>();
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private Map<String, String> users;
	private String secret;

	/** The policy server's part: serve address with the given users. */
	public static void addPolicyServer(String address, Map<String, String> users) {
		servers.put(address, users);
	}

	public int init(InitDef def) {
		users = def.server == null ? null : servers.get(def.server.serverIpAddress);
		if (users == null && def.server != null && System.getProperty(USERS_FILE) != null) {
			try {
				users = readUsers(System.getProperty(USERS_FILE));
			} catch (IOException e) {
				return NOCONNECTION;
			}
		}
		secret = def.sharedSecret;
		return users == null ? NOCONNECTION : SUCCESS;
	}

	public int unInit() {
		users = null;
		return SUCCESS;
	}

	public int login(String clientIp, ResourceContextDef res, RealmDef realm, UserCredentials creds, SessionDef ssd, AttributeList attrs) {
		if (users == null)
			return NOCONNECTION;
		boolean byCreds = creds != null && creds.name != null && creds.name.length() > 0;
		String name = byCreds ? creds.name : ssd.id;
		String pwd = byCreds ? creds.password : ssd.spec;
		if (name == null || pwd == null || !(pwd.equals(users.get(name)) || name.equals(sessions.get(pwd))))
			return NO;
		if (byCreds) {
			byte[] b = new byte[18];
			new SecureRandom().nextBytes(b);
			ssd.id = name;
			ssd.spec = Base64.getEncoder().encodeToString(b);
			sessions.put(ssd.spec, name);
		}
		return YES;
	}

	public int createSSOToken(SessionDef ssd, AttributeList attrs, StringBuffer token) {
		if (ssd.id == null || !ssd.id.equals(sessions.get(ssd.spec)))
			return FAILURE;
		String body = Base64.getEncoder().encodeToString((ssd.id + "\0" + ssd.spec).getBytes());
		token.append(body).append('.').append(sign(body));
		return SUCCESS;
	}

	public int decodeSSOToken(String token, TokenDescriptor td, AttributeList attrs, boolean update, StringBuffer updated) {
		if (users == null)
			return NOCONNECTION;
		int dot = token == null ? -1 : token.indexOf('.');
		if (dot < 0 || !sign(token.substring(0, dot)).equals(token.substring(dot + 1)))
			return FAILURE;
		String[] s = new String(Base64.getDecoder().decode(token.substring(0, dot))).split("\0", 2);
		attrs.addAttribute(ATTR_USERNAME, 0, 0, null, (s[0] + "\0").getBytes());
		attrs.addAttribute(ATTR_SESSIONSPEC, 0, 0, null, (s[1] + "\0").getBytes());
		return SUCCESS;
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

	private String sign(String body) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
			return Base64.getUrlEncoder().encodeToString(mac.doFinal(body.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

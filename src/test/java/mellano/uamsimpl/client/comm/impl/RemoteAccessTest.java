/*
 * Checks that service calls made in this JVM travel to a UAMS server in a child JVM and come back,
 * and provides the helpers that build scratch homes and start such servers for the other remote
 * tests. boot prepares the server home first and the client home last, starts the server, and adds
 * proxy modules to the client. The tests look up services by name here and check the results
 * against server-side state, such as files under the server root and a MariaDB table. The server
 * process and its root are static and shared by all tests.
 */
package mellano.uamsimpl.client.comm.impl;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.audit.UamsAuditService;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.cred.UamsClientTokenCredentialService;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.cred.UamsPasswordGenerationService;
import mellano.uams.cred.UamsPasswordPolicyInfo;
import mellano.uams.cred.UamsPasswordVerificationService;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsProfileService;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uams.sessionctrl.UamsSessionAttributesService;
import mellano.uams.sessionctrl.UamsSessionControlService;
import mellano.uams.sessionctrl.UamsSessionStorageService;
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.client.login.direct.DirectLoginServiceWrapper;
import mellano.uamsimpl.server.sessionctrl.UamsSessionFactory;
import mellano.uamsimpl.shared.credentials.CTCFileHelper;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.service.config.UamsLocalPropertiesManager;
import mellano.uamstest.UamsTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server JVM boots a scratch copy of conf/ (its "Remote access" block listens on a free port),
 * this JVM boots a copy of conf/client/ and calls the server's services through the proxies.
 * Its static helpers start server JVMs for the other remote-access tests; its main is that server.
 */
public class RemoteAccessTest {
	static Process server;
	/**
	 * Root directory of the server home, where the tests read the text log and the client token
	 * file the server writes.
	 */
	static File serverRoot;

	@BeforeClass
	public static void boot() throws Exception {
		int port = freePort();
		// server.name=A is the value callsTravelToTheServer reads back to show that the answer
		// came from the server.
		File home = serverHome(port, "server.name=A");
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/login-cred/uams.modules", "conf/db-log/uams.modules");
		// Publishes the server's users storage as RemoteUsers, so the client's object manager
		// proxy can name it as its service.
		UamsTestHome.append(new File(home, "uams.modules"), "users.storage.access=public", "users.storage.bindname.0=RemoteUsers");
		serverRoot = UamsTestHome.root(home);
		// The server JVM receives its home as a system property, so the client home prepared after
		// this stays the one this JVM boots.
		server = startServer(home, "-Dmellano.system.home=" + home.getPath());
		String c = "mellano.uamsimpl.client.comm.impl.", inv = "comm.impl.UamsInvokerModule";
		// The invalidator proxy targets the role hierarchy service and the object manager proxy
		// targets RemoteUsers, both over the client's existing invoker module.
		UamsTestHome.append(new File(clientHome("conf/client", "uams.server.port=" + port), "uams.modules"), module("proxy.inval", c + "CacheObjectInvalidatorProxyModule", "public", "bindname.0=RemoteInvalidator",
			"dependency.0=" + inv, "property.invoker.class=" + inv, "property.servicename=UamsRoleHierarchy"),
			module("proxy.om", c + "UamsProxyObjectManagerModule", "public", "bindname.0=RemoteUsersProxy",
			"dependency.0=" + inv, "property.invoker.class=" + inv, "property.servicename=RemoteUsers"));
	}

	@AfterClass
	public static void stop() {
		server.destroyForcibly();
	}

	@Test
	public void callsTravelToTheServer() throws Exception {
		UamsSystemPropertiesReader sys = (UamsSystemPropertiesReader) UamsSystem.getService(null, "UamsSystemProperties");
		assertTrue(sys.getClass().getName(), Arrays.asList(sys.getClass().getInterfaces()).contains(UamsSystemPropertiesReader.class));
		assertEquals("3", sys.getString(null, "policy.account.lockout.count", "none"));
		assertEquals(1800, sys.getInt(null, "policy.account.expiration.time", 0));

		UamsLocalPropertiesManager lp = (UamsLocalPropertiesManager) UamsSystem.getService(null, "UamsLocalPropertiesManager");
		assertEquals("A", lp.get(null, "server.name", null));
		// The write goes to the server, and reading it back through getEntries checks the round
		// trip.
		lp.set(null, "remote.key", "v1");
		assertEquals("v1", lp.getEntries(null).get("remote.key"));
		// the client's own debug log takes the proxies' DebugLog messages (no failed look-up printed per call)
		assertNotNull(UamsSystem.getService(null, "UamsDebugLog"));
	}

	@Test
	public void objectManagerAndInvalidatorProxiesCarryACall() throws Exception {
		((mellano.uamsimpl.shared.service.CacheObjectInvalidator) svc("RemoteInvalidator")).invalidate(null, "admin");
		mellano.uams.storage.UamsObjectManager om = (mellano.uams.storage.UamsObjectManager) svc("RemoteUsersProxy");
		// root exists in the server's users storage; an unknown name must come back as
		// UamsNotFoundException rather than as a generic error.
		assertEquals("root", om.getObject(null, "root").getName());
		assertTrue(mellano.uamstest.UamsTestObjects.names(om.getNames(null, null, 100)).contains("root"));
		try {
			om.getObject(null, "nosuch");
			fail("unknown user found");
		} catch (mellano.uams.UamsNotFoundException e) {
		}
	}

	/**
	 * Shortcut for a service lookup by name in this JVM's UamsSystem.
	 */
	static Object svc(String name) throws Exception {
		return UamsSystem.getService(null, name);
	}

	@Test
	public void eachProxyCarriesACall() throws Exception {
		// Logs in as root through the direct login wrapper; the ticket is used across the other
		// proxies and logged out at the end.
		String t = ((DirectLoginServiceWrapper) svc("UamsDirectLoginWrapper")).login("root", "root").getTicket();
		// A wrong password gives status 4, the same status the basic login bean maps to
		// FailedLoginException.
		assertEquals(4, ((DirectLoginServiceWrapper) svc("UamsDirectLoginWrapper")).login("root", "bad").getStatus());
		assertTrue(((UamsLoginSP) svc("UamsLoginSP")).isValidTicket(t));
		assertEquals("root", ((UamsTicketHelper) svc("UamsTicketHelper")).getPrincipalName(null, t));
		assertNotNull(((UamsProfileService) svc("UamsProfileService")).getProfile(t));
		assertTrue(((UamsRoleHierarchyService) svc("UamsRoleHierarchy")).isInRole(null, t, "admin"));
		assertNotNull(((UamsSessionAttributesService) svc("UamsSessionAttributes")).getAttributes(null, t));
		assertTrue(((UamsSessionFactory) svc("UamsSessionFactory")).getIdleTimeout() > 0);
		UamsEnumeration sessions = ((UamsSessionControlService) svc("UamsSessionControlService")).getNames(null, "(uid = root)", 10);
		assertTrue(sessions.hasMore());
		((UamsSessionStorageService) svc("UamsSessionStorage")).resetIdleTime(null, (String) sessions.next());
		((UamsSessionUpdatableStorageService) svc("UamsSessionUpdatableStorage")).updateSessions(new ArrayList());
		// The same account through the authentication service: status 1 for the right password and
		// 4 for a wrong one.
		UamsAuthenticationContext ac = ((UamsAuthenticationService) svc("UamsAuthentication")).authenticate(null, "root",
			new UamsPasswordCredential("root"), null, 2L, 0L, null);
		assertEquals(1, ac.getStatus());
		assertEquals(4, ((UamsAuthenticationService) svc("UamsAuthentication")).authenticate(null, "root",
			new UamsPasswordCredential("wrong"), null, 2L, 0L, null).getStatus());

		int ut = ((UamsObjectFactory) svc("UamsObjectFactory")).getTypeId(UamsUser.class.getName());
		UamsDataManager dm = (UamsDataManager) svc("UamsDataManager");
		assertTrue(((UamsUser) dm.getObject(null, "root", ut)).isInRole("admin"));
		assertEquals("root", dm.getNames(null, "(user=ro*)", 0, ut).next());
		assertEquals("<a>@b", ((UamsObjectNameHelper) svc("UamsObjectNameHelper")).toCanonicalForm("<a>", "b"));
		assertFalse(((UamsAuthorizationService) svc("UamsAuthorizationService")).isProtectedResource(null, new UamsResourceImpl("<generic>.free")));
		assertFalse(((UamsEncryptionService) svc("UamsEncryptionService")).isEncrypted(null, "<crypto>.none", "plain text"));
		((UamsEvents) UamsLogEventBundle.getBundle(UamsEvents.class.getName())).reportLOGIN_FAILUREEvent("bob", "T-REMOTE", "sys",
			"acc.host", "10.1.2.4", "scope", 5L, "bob", "res2", (UamsLogService) svc("UamsLog"));
		assertTrue(((UamsLoginSP) svc("UamsLoginSP")).logout(t));
		assertFalse(((UamsLoginSP) svc("UamsLoginSP")).isValidTicket(t));
		assertTrue(UamsTestHome.read(new File(serverRoot, "uams_text0.log")).contains("T-REMOTE"));
	}

	/** The credential proxies over conf/'s Credentials block, and the audit proxy over the db-log variant's reader (MariaDB). */
	@Test
	public void credentialAndAuditProxiesCarryACall() throws Exception {
		char[] pwd = ((UamsPasswordGenerationService) svc("UamsPasswordGenerationService")).generatePassword(null);
		assertTrue(((UamsPasswordVerificationService) svc("UamsPasswordVerificationService")).verify(null, pwd, (UamsPasswordPolicyInfo) null));
		assertEquals("s3cret", ((UamsPasswordCredential) ((UamsPasswordCredentialService) svc("UamsPasswordService")).createPasswordCredential(null, "s3cret")).getPassword());
		UamsClientTokenCredentialService ctcs = (UamsClientTokenCredentialService) svc("UamsClientTokenCredentialService");
		// Creates a client token for root, stores it on the server, and checks that the server's
		// file holds the same token; the token is then removed and checked to be gone.
		ClientTokenCredential ctc = ctcs.createClientTokenCredential(null, "root", 0L);
		ctcs.changeCredentials(null, "root", null, ctc);
		assertEquals(ctc, CTCFileHelper.readCTC("root", new File(serverRoot, "uams_ctc.xml")));
		ctcs.removeClientTokenCredential(null, "root");
		assertFalse(CTCFileHelper.containsCTC("root", new File(serverRoot, "uams_ctc.xml")));

		// A unique uid per run, so the audit query finds only the row inserted here even if the
		// table keeps rows from earlier runs.
		String uid = "audit" + System.nanoTime();
		Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/uams", "uams", "uams");
		// Creates the log table from the shipped SQL script only when it does not exist yet.
		if (!c.getMetaData().getTables(null, null, "uams_log", null).next())
			UamsTestHome.runSql(c.createStatement(), UamsTestHome.read(new File("conf/sql/uams_log.sql")));
		// The row is written straight to the database, bypassing the log service, so reading it
		// back tests only the audit proxy's reader.
		PreparedStatement ps = c.prepareStatement("insert into uams_log values (0, ?, ?, ?, 64, 0, 'h', 'p', 's', 'T-AUDIT', ?, ?, '')");
		ps.setLong(1, System.currentTimeMillis());
		ps.setString(2, UamsEvents.class.getName());
		ps.setInt(3, UamsEvents.EVENT_LOGIN_FAILURE_ID);
		ps.setString(4, uid);
		ps.setString(5, uid);
		ps.executeUpdate();
		c.close();
		// The audit query filters by that uid, so the first match carries the session id T-AUDIT.
		UamsEnumeration en = ((UamsAuditService) svc("UamsAuditService")).getAuditEvents(null, "(uid=" + uid + ")", 0);
		assertEquals("T-AUDIT", ((UamsLogEvent) en.next()).getSessionID());
	}

	@Test
	public void serverExceptionIsThrownHere() throws Exception {
		UamsLocalPropertiesManager lp = (UamsLocalPropertiesManager) UamsSystem.getService(null, "UamsLocalPropertiesManager");
		try {
			// A null key fails on the server, and the proxy must rethrow the same exception type
			// with its message in this JVM.
			lp.set(null, null, "v");
			fail();
		} catch (UamsIllegalArgumentException e) {
			assertEquals("Key or value is null.", e.getMessage());
		}
	}

	/** Server JVM: boots UamsSystem from mellano.security.home, prints its services, serves until stdin closes. */
	public static void main(String[] args) throws Exception {
		// SERVER UP must appear on a line of its own, because startServer reads the output until
		// it finds exactly that line.
		System.out.println("SERVICES " + Arrays.asList(UamsSystem.publishServices(null)).size());
		System.out.println("SERVER UP");
		// Blocks on stdin; startServer never writes to it, so the server keeps serving until its
		// stdin closes or its process is destroyed.
		System.in.read();
		System.exit(0);
	}

	/** A module context for uams.modules; entries are "key=value" after the mcid (property.x=..., dependency.0=...). */
	public static String module(String mcid, String cls, String access, String... entries) {
		// Each entry line is prefixed with the mcid, so module("x", cls, "private",
		// "property.a=1") gives x.mcid=x, x.class=cls, x.access=private and x.property.a=1.
		StringBuffer sb = new StringBuffer(mcid + ".mcid=" + mcid + "\n" + mcid + ".class=" + cls + "\n" + mcid + ".access=" + access + "\n");
		for (int i = 0; i < entries.length; i++)
			sb.append(mcid).append('.').append(entries[i]).append('\n');
		return sb.toString();
	}

	public static int freePort() throws Exception {
		return mellano.uamstest.UamsTestWeb.freePort();
	}

	/** A scratch copy of conf/ whose server is enabled on port (statistics on a free port), plus uams.properties lines. */
	public static File serverHome(int port, String... props) throws Exception {
		File home = UamsTestHome.prepare("conf", null);
		// The statistics port gets its own free port, so several server homes on one machine don't
		// collide.
		UamsTestHome.append(new File(home, "uams.properties"), "uams.server.port=" + port, "uams.server.stats.port=" + freePort(),
			"uams.server.startup=enabled");
		UamsTestHome.append(new File(home, "uams.properties"), props);
		return home;
	}

	/** A scratch copy of a client setup for this JVM (prepared last, so it is the home this JVM boots). */
	public static File clientHome(String setup, String... props) throws Exception {
		File home = UamsTestHome.prepare(setup, null);
		// The client connects to this machine's address, since every server here is started
		// locally.
		UamsTestHome.append(new File(home, "uams.properties"), "uams.server.host=" + InetAddress.getLocalHost().getHostAddress());
		UamsTestHome.append(new File(home, "uams.properties"), props);
		return home;
	}

	/** Starts a server JVM on a home (-D options, then main and args; main defaults to this class), waits for "SERVER UP"; output goes to server.out in its root. */
	public static Process startServer(File home, String... mainAndArgs) throws Exception {
		// The child runs the same Java and class path, with the home and root passed as system
		// properties that end in a slash.
		List cmd = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-D" + UamsTestHome.HOME + "=" + home.getPath() + "/",
				"-D" + UamsTestHome.ROOT + "=" + UamsTestHome.root(home).getPath() + "/" }));
		cmd.addAll(Arrays.asList(mainAndArgs));
		// No arguments, or a last argument that is a -D option, means no main class was given, so
		// this class is appended; for example, with only -Dmellano.system.home=... the child runs
		// RemoteAccessTest.main.
		if (mainAndArgs.length == 0 || mainAndArgs[mainAndArgs.length - 1].startsWith("-D"))
			cmd.add(RemoteAccessTest.class.getName());
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Shared with the watchdog through a one-element array, because the anonymous class can
		// only capture final locals.
		final boolean[] up = new boolean[1];
		Thread dog = new Thread() { // a server that is not up in 120 s is stopped, so the wait below ends
			public void run() {
				try {
					Thread.sleep(120000);
				} catch (InterruptedException e) {
				}
				if (!up[0])
					p.destroyForcibly();
			}
		};
		dog.setDaemon(true);
		dog.start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		final StringBuffer out = new StringBuffer();
		String line;
		// Output before SERVER UP is kept for the failure message; a null line means the child
		// ended first.
		while ((line = in.readLine()) != null && !line.equals("SERVER UP"))
			out.append(line).append('\n');
		// The watchdog reads this after its sleep, so a server that reached SERVER UP is left
		// running.
		up[0] = line != null;
		if (line == null)
			fail("server JVM ended:\n" + out);
		// The early output goes first into server.out in the home's root, and the rest follows as
		// it arrives.
		final java.io.PrintStream log = new java.io.PrintStream(new File(UamsTestHome.root(home), "server.out"));
		log.print(out);
		// Keeps draining the child's output so that the child does not block on a full pipe, and
		// closes the log when the stream ends.
		Thread t = new Thread() {
			public void run() {
				try {
					for (String line; (line = in.readLine()) != null;)
						log.println(line);
				} catch (Exception e) {
				}
				log.close();
			}
		};
		t.setDaemon(true);
		t.start();
		return p;
	}
}

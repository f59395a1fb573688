/*
 * Tests the SPNEGO login step against a Kerberos KDC run inside the test JVM. boot creates
 * principals for kim and for the service SPN, exports their keys to a keytab, writes a JAAS file
 * with an accept entry for the service and an initiate entry for kim, points the JDK at these
 * files through system properties, and only then runs the inherited start. negotiate builds kim's
 * first context token, as a browser would. The test passes that token, a non-token and a token
 * checked under another acceptor principal to login.
 */
package mellano.uamsimpl.server.login.step.auth;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import mellano.uams.SpnegoCredential;
import mellano.uamsimpl.server.cred.CredLoginBase;
import mellano.uamstest.UamsTestHome;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** conf/spnego; Kerby's KDC issues kim's ticket and the HTTP/localhost keytab, the JDK's GSS builds the Negotiate token. */
public class SpnegoAuthStepTest extends CredLoginBase {
	/**
	 * Service principal whose key the acceptor reads from the keytab; the last assertion passes a
	 * different principal to show that a token for this one is refused there.
	 */
	static final String SPN = "HTTP/localhost@EXAMPLE.COM";
	static SimpleKdcServer kdc;

	@BeforeClass
	public static void boot() throws Exception {
		// A new directory for each run, so keytab, krb5.conf and jaas.conf files left by an
		// earlier run are not picked up.
		File dir = new File("target/uamstest/kdc-" + System.nanoTime()).getAbsoluteFile();
		dir.mkdirs();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setKdcHost("localhost");
		kdc.setAllowUdp(false);
		// TCP only, on a free port, so the run does not depend on a fixed port being available.
		kdc.setKdcTcpPort(mellano.uamstest.UamsTestWeb.freePort());
		kdc.init();
		kdc.createPrincipal("kim@EXAMPLE.COM", "kim-pw");
		kdc.createPrincipal(SPN, "svc-pw");
		File keytab = new File(dir, "uams.keytab");
		// Exported after both principals exist, so the keytab holds both keys; both JAAS entries
		// name this file.
		kdc.exportPrincipals(keytab);
		kdc.start();
		File jaas = new File(dir, "jaas.conf");
		String m = "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true storeKey=true doNotPrompt=true keyTab=\"" + keytab + "\"";
		// The accept entry is a non-initiating login for SPN. The initiate entry logs kim in from
		// the same keytab, so negotiate never needs a password prompt.
		Files.write(jaas.toPath(), ("com.sun.security.jgss.krb5.accept { " + m + " principal=\"" + SPN + "\" isInitiator=false; };\n"
				+ "com.sun.security.jgss.krb5.initiate { " + m + " principal=\"kim@EXAMPLE.COM\"; };\n").getBytes());
		// The JDK reads its Kerberos settings from krb5.conf in the KDC work directory.
		System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
		System.setProperty("java.security.auth.login.config", jaas.getPath());
		// With useSubjectCredsOnly false, GSS can log in through the JAAS entries above instead of
		// needing a Subject that already holds credentials.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		start("spnego");
		addUser("kim", "local-other");
	}

	@AfterClass
	public static void stop() throws Exception {
		kdc.stop();
	}

	/** The browser's part: kim's SPNEGO token for HTTP@localhost, base64 as in a Negotiate header. */
	static String negotiate() throws Exception {
		GSSManager m = GSSManager.getInstance();
		GSSName service = m.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
		// The OID is the SPNEGO mechanism, so the token that comes out is a Negotiate token
		// wrapping the Kerberos one.
		GSSContext c = m.createContext(service, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
		c.requestMutualAuth(true);
		// Only the first token is taken; the context stays open and is not finished with a server
		// reply.
		byte[] t = c.initSecContext(new byte[0], 0, 0);
		return Base64.getEncoder().encodeToString(t);
	}

	@Test
	public void negotiateTokenLogsTheClientPrincipalIn() throws Exception {
		assertEquals(1, login("kim", new SpnegoCredential(negotiate()), null, SPN));
		// This is valid base64, but its bytes are not a GSS token, so the login gives 3.
		assertEquals(3, login("kim", new SpnegoCredential(Base64.getEncoder().encodeToString("not a token".getBytes())), null, SPN));
		// a token for the service is refused by an acceptor for another principal
		assertEquals(3, login("kim", new SpnegoCredential(negotiate()), null, "HTTP/other@EXAMPLE.COM"));
	}
}

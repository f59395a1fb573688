/*
 * Tests client token credentials on the ctc setup started through CredLoginBase, whose home,
 * start, addUser and login this class uses. Issuing a CTC stores it signed in uams_ctc.xml under
 * the security root, where the direct CTC login reads it. Logins refuse a token whose data no
 * longer matches its signature, one past its expiration, one not yet effective, and one presented
 * for another user. Command-line tools then run in child JVMs against the same home: CTC login,
 * encryption and decryption with a CTC, and RefreshCtc renewing SysCtcUser's token.
 */
package mellano.uamsimpl.server.cred;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsClientTokenCredentialService;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uamsimpl.client.login.direct.CredDirectLoginService;
import mellano.uamsimpl.shared.credentials.CTCFileHelper;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Client token credentials of conf/ and the CTC login of conf/ctc, and the CTC tools. */
public class ClientTokenCredentialTest extends CredLoginBase {
	static UamsClientTokenCredentialService ctcs;
	static CredDirectLoginService credLogin;
	static File store;

	@BeforeClass
	public static void boot() throws Exception {
		start("ctc");
		ctcs = (UamsClientTokenCredentialService) UamsSystem.getService(null, "UamsClientTokenCredentialService");
		credLogin = (CredDirectLoginService) UamsSystem.getService(null, "UamsCredLogin");
		store = new File(UamsTestHome.root(home), "uams_ctc.xml");
	}

	/**
	 * Adds the user with password user + "-pw1", creates a CTC effective from the given time and
	 * stores it as that user's credential with a null old credential; the tests pass 0 and log in
	 * with the result straight away.
	 */
	static ClientTokenCredential issue(String user, long effective) throws Exception {
		addUser(user, user + "-pw1");
		ClientTokenCredential ctc = ctcs.createClientTokenCredential(null, user, effective);
		ctcs.changeCredentials(null, user, null, ctc);
		return ctc;
	}

	/** Re-signs a token the way the service does (UamsMacService, resource uams.ctc.sha2.crypto of conf/). */
	static ClientTokenCredential signed(ClientTokenCredential ctc) throws Exception {
		UamsEncryptionService mac = (UamsEncryptionService) UamsSystem.getService(null, "UamsMacService");
		// The MAC service's result over getSignedData() becomes the signature under the same
		// resource name, so a token whose fields were changed in the test verifies again.
		ctc.signData("uams.ctc.sha2.crypto", mac.encryptMsg(null, "uams.ctc.sha2.crypto", ctc.getSignedData()).getBytes());
		return ctc;
	}

	@Test
	public void createStoreLoginRemove() throws Exception {
		ClientTokenCredential ctc = issue("ctcowner", 0L);
		assertEquals("uams.ctc.sha2.crypto", ctc.getCryptoResourceName());
		assertEquals(ctc, CTCFileHelper.readCTC("ctcowner", store));
		assertEquals(1, credLogin.login("ctcowner", store).getStatus());
		// The password set by issue still logs in alongside the CTC.
		assertEquals(1, login("ctcowner", "ctcowner-pw1"));
		ctcs.removeClientTokenCredential(null, "ctcowner");
		// Removing the credential also takes the token out of the store file.
		assertFalse(CTCFileHelper.containsCTC("ctcowner", store));
	}

	@Test
	public void lookupInAMissingStoreLeavesItUsable() throws Exception {
		File fresh = new File(UamsTestHome.root(home), "uams_ctc_fresh.xml");
		// A store file that does not exist yet answers false, and writing to it afterwards still
		// works.
		assertFalse(CTCFileHelper.containsCTC("freshowner", fresh));
		ClientTokenCredential ctc = signed(new ClientTokenCredential("freshowner", System.currentTimeMillis()));
		CTCFileHelper.writeCTC("freshowner", ctc, fresh);
		assertEquals(ctc, CTCFileHelper.readCTC("freshowner", fresh));
	}

	@Test
	public void expiredNotYetEffectiveOrTamperedIsRefused() throws Exception {
		ClientTokenCredential ctc = issue("ctcuser", 0L);
		ClientTokenCredential tampered = new ClientTokenCredential("ctcuser", ctc.getCreationDate());
		tampered.setExpiration(ctc.getExpiration() + 1000L);
		// The tampered copy carries the genuine signature over an expiration moved 1000 ms later,
		// so its data no longer matches that signature.
		tampered.signData(ctc.getCryptoResourceName(), ctc.getSignature());
		assertFalse(1 == login("ctcuser", tampered, null, "a"));
		ClientTokenCredential expired = new ClientTokenCredential("ctcuser", System.currentTimeMillis() - 5000L);
		// Created 5 s ago and expired 1 s ago, then properly re-signed, so only the expiration can
		// cause the refusal.
		expired.setExpiration(System.currentTimeMillis() - 1000L);
		assertFalse(1 == login("ctcuser", signed(expired), null, "a"));
		// 86400000 ms is one day, so this token is not yet effective.
		ClientTokenCredential later = ctcs.createClientTokenCredential(null, "ctcuser", System.currentTimeMillis() + 86400000L);
		assertFalse(1 == login("ctcuser", later, null, "a"));
		// The genuine token still logs in after these refusals, but it fails for any user other
		// than its owner.
		assertEquals(1, login("ctcuser", ctc, null, "a"));
		assertFalse(1 == login("other", ctc, null, "a"));
	}

	@Test
	public void toolsRunAgainstTheStartedSystem() throws Exception {
		issue("tooluser", 0L);
		// System properties that point the child JVM at this home and security root; both security
		// paths end in a slash.
		String[] jvm = { "-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + UamsTestHome.root(home) + "/", "-Dmellano.system.home=" + home };
		String out = tool(jvm, "", "mellano.uamsimpl.tools.login.CtcLoginTest", "tooluser", "uams", "env", store.getPath());
		assertTrue(out, out.contains("End Test"));
		out = tool(jvm, "", "mellano.uamsimpl.tools.crypto.EncryptionWithCtcTest", "hello", "ctcdemo", "tooluser", "uams", "env", store.getPath());
		// 12 is the length of "Encrypted = " and 6 is the length of "</USE>", so enc runs from
		// just after the label through the closing tag; for example, the output "Encrypted =
		// <USE>x</USE>" gives "<USE>x</USE>".
		String enc = out.substring(out.indexOf("Encrypted = ") + 12, out.indexOf("</USE>") + 6);
		out = tool(jvm, "", "mellano.uamsimpl.tools.crypto.DecryptionWithCtcTest", enc, "ctcdemo", "tooluser", "uams", "env", store.getPath());
		assertTrue(out, out.contains("Decrypted = hello"));
		// RefreshCtc logs in at the console (root/root) and gives SysCtcUser (made at startup) a new CTC
		out = tool(jvm, "root\nroot\n\n", "mellano.uamsimpl.tools.crypto.RefreshCtc");
		assertTrue(out, out.contains("Refresh finished."));
		out = tool(jvm, "", "mellano.uamsimpl.tools.login.CtcLoginTest", "SysCtcUser", "uams", "env", store.getPath());
		assertTrue(out, out.contains("End Test"));
	}

	/** Runs a tool in a child JVM on this test's home, with the given console input. */
	static String tool(String[] jvm, String input, String... args) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		// The child uses the same Java installation and class path as the test JVM.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(java.util.Arrays.asList(jvm));
		cmd.addAll(java.util.Arrays.asList(args));
		// Standard error is merged into the output, so a single read collects both.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		// Closing stdin after writing the input ends the console input that a tool may be waiting
		// for.
		p.getOutputStream().close();
		java.util.Scanner sc = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A");
		// All output is read before waitFor, so a child that fills the pipe cannot block; empty
		// output gives "".
		String out = sc.hasNext() ? sc.next() : "";
		p.waitFor();
		return out;
	}
}

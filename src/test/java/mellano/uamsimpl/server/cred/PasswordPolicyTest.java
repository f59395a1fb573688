/*
 * Exercises the password policy of the default conf/ through its services and through the directly
 * built PwdVerifier and PwdGenerator. The verifier and generator are checked to agree, a third
 * service resolves a login ticket to its user, each rule is hit once with the error code it
 * throws, and verification against a user object is shown to keep a history. refused runs a
 * verification that must throw and returns the exception's error code, failing the test if the
 * password passes.
 */
package mellano.uamsimpl.server.cred;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.HashMap;

import mellano.uams.UamsException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordGenerationService;
import mellano.uams.cred.UamsPasswordPolicyInfo;
import mellano.uams.cred.UamsPasswordVerificationService;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.credentials.pwd.PwdGenerator;
import mellano.uamsimpl.shared.credentials.pwd.PwdVerifier;

import org.junit.BeforeClass;
import org.junit.Test;

/** The password policy of conf/ (min 6, a lower-case letter and a digit, runs, user id, history 12). */
public class PasswordPolicyTest extends CredLoginBase {
	static UamsPasswordVerificationService verifier;
	static UamsPasswordGenerationService generator;
	/**
	 * Same verification interface, but its user argument is a login ticket that it resolves to the
	 * logged-in user.
	 */
	static UamsPasswordVerificationService byTicket;

	@BeforeClass
	public static void boot() throws Exception {
		start();
		verifier = (UamsPasswordVerificationService) UamsSystem.getService(null, "UamsPasswordVerificationService");
		generator = (UamsPasswordGenerationService) UamsSystem.getService(null, "UamsPasswordGenerationService");
		byTicket = (UamsPasswordVerificationService) UamsSystem.getService(null, "UamsPasswordPolicyExtender");
	}

	static int refused(UamsPasswordVerificationService s, String pwd, String userId, UamsPasswordPolicyInfo r) throws Exception {
		try {
			s.verify(null, pwd.toCharArray(), userId, r);
		} catch (UamsVerificationException e) {
			return e.getErrorCode();
		}
		fail(pwd + " passed");
		return 0;
	}

	@Test
	public void verifyAndGenerateThroughThePublishedServices() throws Exception {
		assertTrue(verifier.verify(null, "kite7yard".toCharArray(), "carl", null));
		// Five generated passwords, each checked against the same policy for the same user, so
		// generation and verification must agree.
		for (int i = 0; i < 5; i++)
			assertTrue(verifier.verify(null, generator.generatePassword(null, "carl"), "carl", null));
		// by ticket: the extender finds the user of a login ticket and refuses a password holding its id
		String ticket = sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, "c", "a", new java.util.Hashtable())).getLoginCtx().getTicket();
		// The password contains root, the user id behind the ticket.
		assertTrue(refused(byTicket, "myroot77", ticket, null) != 0);
		assertTrue(byTicket.verify(null, "kite7yard".toCharArray(), ticket, null));
	}

	@Test
	public void eachRuleRefuses() throws Exception {
		// Three characters, under the minimum of 6.
		assertEquals(700003, refused(verifier, "ab1", null, null));
		// Letters only, no digit.
		assertEquals(700007, refused(verifier, "kiteyard", null, null));
		// Holds a run of three equal letters.
		assertEquals(700009, refused(verifier, "kiiite7", null, null));
		// Only required to be refused with some nonzero code.
		assertTrue(refused(verifier, "abcd7xyz", null, null) != 0);
		// Contains the user id passed alongside it.
		assertEquals(700010, refused(verifier, "carl7xyz", "carl", null));
		UamsPasswordPolicyInfo r = new UamsPasswordPolicyInfo();
		File bad = new File(home, "bad.txt");
		Files.write(bad.toPath(), "dragon\nletmein\n".getBytes());
		r.setBadPatternsFile(bad.getPath());
		// The file lists the pattern in lower case and the password holds it in upper case, so the
		// match must ignore case.
		assertEquals(700011, refused(verifier, "my7DRAGONx", null, r));
		r = new UamsPasswordPolicyInfo();
		r.setRegExpPattern("[a-z0-9]+");
		// The capital K falls outside [a-z0-9]+.
		assertEquals(700013, refused(verifier, "Kite7yard", null, r));
		r.setRegExpPattern("[a-z0-9]+");
		try {
			// Generation with a regexp pattern set must fail with 700014 instead of producing a
			// password.
			generator.generatePassword(null, "carl", r);
			fail("generated under a regexp");
		} catch (UamsException e) {
			assertEquals(700014, e.getErrorCode());
		}
	}

	@Test
	public void historyRefusesReuse() throws Exception {
		UamsUser u = addUser("hist", "hist-pw0");
		// Each password accepted against the user object is remembered: after two accepted
		// passwords the first one is refused as reused.
		assertTrue(verifier.verify(null, "kite7yard".toCharArray(), u, null));
		assertTrue(verifier.verify(null, "lamp8road".toCharArray(), u, null));
		try {
			verifier.verify(null, "kite7yard".toCharArray(), u, null);
			fail("reused");
		} catch (UamsVerificationException e) {
		}
	}

	@Test
	public void olderVerifierAndGenerator() throws Exception {
		// The arguments are positional; the test relies only on this policy producing 8-character
		// passwords and requiring a capital letter.
		PwdVerifier v = new PwdVerifier(8, 240, 1, 1, 1, 0, true, 3, new BitSet(), new HashMap(), null);
		String p = new PwdGenerator(v).GeneratePassword(user("root"));
		assertEquals(8, p.length());
		v.checkLength(p);
		v.countCharTypes(p);
		try {
			// No capital letter, so countCharTypes must throw.
			v.countCharTypes("alllower1");
			fail("no capital");
		} catch (UamsVerificationException e) {
		}
	}
}

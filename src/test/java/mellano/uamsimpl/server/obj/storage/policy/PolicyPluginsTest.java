/*
 * Runs policy plug-ins through PolicyObjectManagerModule wrappers over hashtable storages. t.hist
 * wraps t.clone over t.users with the credential history policy and a password digest factory.
 * t.respol, t.digest and t.keypol all wrap the same t.res storage, so each test uses its own
 * names, and t.keypol also reaches the key storage t.keys. Credential history size 2 is set as a
 * system property before the modules are prepared.
 */
package mellano.uamsimpl.server.obj.storage.policy;

import static org.junit.Assert.*;

import java.security.MessageDigest;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.crypto.UamsCryptoKeyImpl;
import mellano.uamsimpl.server.crypto.UamsCryptoResourceImpl;
import mellano.uamsimpl.shared.credentials.UamsDigestCredential;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.server.obj.storage.ObjSetup;

import org.junit.BeforeClass;
import org.junit.Test;

/** Policy plug-ins: credential history, password digests, crypto resource algorithms and key retirement. */
public class PolicyPluginsTest {
	@BeforeClass
	public static void boot() throws Exception {
		String s = "mellano.uamsimpl.server.obj.storage.";
		// With two passwords kept, passwordInHistoryIsRefused can trace a password falling out of
		// the history.
		System.setProperty("credhistory.size", "2");
		ObjSetup.prepare(ObjSetup.module("t.users", s + "hashtable.HashtableStorageModule"),
			ObjSetup.module("t.clone", s + "CloneObjectManagerModule", "delegate.service=t.users", "dep=t.users"),
			ObjSetup.module("digest.service", "mellano.uamsimpl.server.crypto.UamsSimpleDigestModule"),
			ObjSetup.module("t.hist", s + "policy.PolicyObjectManagerModule", "delegate.service=t.clone", "dep=t.clone",
				"dep=digest.service", "policy.classes=" + s + "policy.credential.UserStoragedCredentialHistoryPolicy",
				"credhistory.digest.factory=mellano.uams.UamsPasswordCredential:" + s + "policy.credential.UamsPasswordCredentialDigestFactory"),
			ObjSetup.module("t.res", s + "hashtable.HashtableStorageModule"),
			ObjSetup.module("t.respol", s + "policy.PolicyObjectManagerModule", "delegate.service=t.res", "dep=t.res",
				"policy.classes=" + s + "policy.resource.CryptoResourcePolicy"),
			ObjSetup.module("t.digest", s + "policy.PolicyObjectManagerModule", "delegate.service=t.res", "dep=t.res",
				"dep=digest.service", "policy.classes=" + s + "policy.credential.UamsPasswordDigestPolicyImpl"),
			ObjSetup.module("t.keys", s + "hashtable.HashtableStorageModule"),
			ObjSetup.module("t.keypol", s + "policy.PolicyObjectManagerModule", "delegate.service=t.res", "dep=t.res", "dep=t.keys",
				"key.manager=t.keys", "policy.classes=" + s + "policy.resource.CryptoResourceRemovingPolicy"));
	}

	/**
	 * Replaces the credentials in place and returns the same user, so calls can be nested inside
	 * setObject.
	 */
	static UamsUser withPassword(UamsUser u, String pwd) {
		u.setCredentials(new UamsPasswordCredential(pwd));
		return u;
	}

	@Test
	public void passwordInHistoryIsRefused() throws Exception {
		UamsObjectManager om = (UamsObjectManager) UamsSystem.getService(null, "t.hist");
		// Trace: p1 is stored, then p2. Setting p1 again is refused while the history holds p1 and
		// p2. After p3 the history holds p2 and p3, so p1 is accepted again.
		om.addObject(null, withPassword(new UamsUserImpl("frank"), "p1"));
		om.setObject(null, withPassword((UamsUser) om.getObject(null, "frank"), "p2"));
		try {
			om.setObject(null, withPassword((UamsUser) om.getObject(null, "frank"), "p1"));
			fail();
		} catch (UamsVerificationException e) {
		}
		om.setObject(null, withPassword((UamsUser) om.getObject(null, "frank"), "p3"));
		om.setObject(null, withPassword((UamsUser) om.getObject(null, "frank"), "p1")); // p1 fell out of the two kept
	}

	@Test
	public void passwordChangeKeepsOtherPropertyChanges() throws Exception {
		UamsObjectManager om = (UamsObjectManager) UamsSystem.getService(null, "t.hist");
		om.addObject(null, withPassword(new UamsUserImpl("hank"), "p1"));
		// The password and the "title" property change in one setObject; the assertion checks the
		// property survives the policy's password handling.
		UamsUser u = withPassword((UamsUser) om.getObject(null, "hank"), "p2");
		u.setProperty("title", "clerk");
		om.setObject(null, u);
		assertEquals("clerk", ((UamsUser) om.getObject(null, "hank")).getProperty("title"));
	}

	/**
	 * Every name passed here starts with "<crypto>.", matching the second constructor argument.
	 */
	static UamsCryptoResourceImpl res(String name, String alg, int len) {
		UamsCryptoResourceImpl r = new UamsCryptoResourceImpl(name, "<crypto>");
		r.setAlgorithmName(alg);
		r.setKeyLength(len);
		return r;
	}

	@Test
	public void cryptoResourcesNeedAnAllowedAlgorithm() throws Exception {
		UamsObjectManager om = (UamsObjectManager) UamsSystem.getService(null, "t.respol");
		om.addObject(null, res("<crypto>.ok", "AES", 128));
		// Pairs of algorithm and key length, both refused: DES with length 100 and ROT13 with 56.
		// AES at 128 was accepted above.
		String[][] bad = { { "DES", "100" }, { "ROT13", "56" } };
		for (int i = 0; i < bad.length; i++) {
			try {
				om.addObject(null, res("<crypto>.bad", bad[i][0], Integer.parseInt(bad[i][1])));
				// The failure message names the algorithm that got through.
				fail(bad[i][0]);
			} catch (UamsVerificationException e) {
			}
		}
	}

	@Test
	public void removedResourceRetiresItsKeys() throws Exception {
		UamsObjectManager keys = (UamsObjectManager) UamsSystem.getService(null, "t.keys");
		// The key lives in t.keys, and the resource refers to it only by name in its key history.
		keys.addObject(null, new UamsCryptoKeyImpl("key1"));
		UamsCryptoResourceImpl r = res("<crypto>.gone", "AES", 128);
		r.setKeyHistory(new String[] { "key1" });
		UamsObjectManager pol = (UamsObjectManager) UamsSystem.getService(null, "t.keypol");
		pol.addObject(null, r);
		pol.removeObject(null, "<crypto>.gone");
		// Removing the resource through t.keypol sets flag 8 on each key in its history; here that
		// is key1.
		assertTrue(((UamsCryptoKeyImpl) keys.getObject(null, "key1")).getFlags(8L));
	}

	@Test
	public void passwordsAreStoredAsDigests() throws Exception {
		UamsObjectManager om = (UamsObjectManager) UamsSystem.getService(null, "t.digest");
		om.addObject(null, withPassword(new UamsUserImpl("gus"), "p1"));
		UamsDigestCredential c = (UamsDigestCredential) ((UamsUser) om.getObject(null, "gus")).getCredentials();
		// Expected value: the MD5 digest of the default-charset bytes of "p1", encoded with
		// NonRFCBase64. The stored credential comes back as a UamsDigestCredential, not the
		// password.
		assertEquals(NonRFCBase64.encode(MessageDigest.getInstance("MD5").digest("p1".getBytes())), c.getDigest());
	}
}

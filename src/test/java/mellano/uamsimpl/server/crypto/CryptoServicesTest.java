/*
 * Runs the encryption services of the default conf/, plus two PBE-keyed ones whose module lines
 * are appended to uams.modules in setUp. setUp creates two roles, logs in one user with both role
 * names and one with none, and stores a crypto resource guarded by a role policy. The tests then
 * call the services with those sessions to check round trips, refusals, stored keys read back
 * through the shared data manager, and the defaults of new crypto resources.
 */
package mellano.uamsimpl.server.crypto;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestObjects.login;

import java.io.File;
import java.security.MessageDigest;

import mellano.uams.UamsException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.crypto.UamsCryptoKey;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsCryptoResourceSpec;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The crypto services of the shipped conf/, and a PBE-wrapping one. */
public class CryptoServicesTest {
	static UamsDataManager dm;
	static String alice, bob;
	/**
	 * Fixed plaintext for every round trip; the MAC test changes one figure of it to get a
	 * different message.
	 */
	static final byte[] MSG = "pay 100 to carol".getBytes();

	@BeforeClass
	public static void setUp() throws Exception {
		File mods = new File(UamsTestHome.prepare(), "uams.modules");
		// Adds a key factory with PBE enabled and two encryption modules on it with the same PBE
		// password, the second also given an iteration count of 0.
		UamsTestHome.append(mods, "pbe.factory.mcid=pbe.factory",
				"pbe.factory.class=mellano.uamsimpl.server.obj.factory.UamsObjectFactoryModule",
				"pbe.factory.dependency.0=obj.type", "pbe.factory.property.object.type.service=obj.type",
				"pbe.factory.property.object.constructor.services=mellano.uams.crypto.UamsCryptoKey:"
						+ "mellano.uamsimpl.server.obj.factory.UamsDefCryptoKeyConstructor",
				"pbe.factory.property.use.key.pbe=true",
				"crypto.pbe.mcid=crypto.pbe", "crypto.pbe.class=mellano.uamsimpl.server.crypto.UamsEncryptionModule",
				"crypto.pbe.access=public", "crypto.pbe.bindname.0=TestPbeEncryption",
				"crypto.pbe.dependency.0=crypto.marker", "crypto.pbe.dependency.1=keys.storage",
				"crypto.pbe.dependency.2=pbe.factory", "crypto.pbe.property.crypto.marker=crypto.marker",
				"crypto.pbe.property.key.manager=keys.storage", "crypto.pbe.property.key.factory=pbe.factory",
				"crypto.pbe.property.use.key.pbe=true", "crypto.pbe.property.key.pbe.password=Secret12",
				"crypto.pbe0.mcid=crypto.pbe0", "crypto.pbe0.class=mellano.uamsimpl.server.crypto.UamsEncryptionModule",
				"crypto.pbe0.access=public", "crypto.pbe0.bindname.0=TestPbeZeroCount",
				"crypto.pbe0.dependency.0=crypto.marker", "crypto.pbe0.dependency.1=keys.storage",
				"crypto.pbe0.dependency.2=pbe.factory", "crypto.pbe0.property.crypto.marker=crypto.marker",
				"crypto.pbe0.property.key.manager=keys.storage", "crypto.pbe0.property.key.factory=pbe.factory",
				"crypto.pbe0.property.use.key.pbe=true", "crypto.pbe0.property.key.pbe.password=Secret12",
				"crypto.pbe0.property.key.pbe.count=0");
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		int rt = type(UamsRole.class);
		// Both roles are created before the logins below that pass their names.
		dm.addObject(null, dm.newObject(null, "UamsCryptoUser", rt), rt);
		dm.addObject(null, dm.newObject(null, "staff", rt), rt);
		alice = login("alice", "UamsCryptoUser", "staff");
		bob = login("bob");
		// a stored crypto resource guarded by a policy that wants the staff role
		int pt = type(UamsPolicy.class);
		UamsRulePolicyImpl p = (UamsRulePolicyImpl) dm.newObject(null, "staffCrypto", pt);
		// A rule that requires the staff role, so sessions without it are refused under this
		// policy.
		UamsRoleRule staff = new UamsRoleRule("staff");
		staff.addRole("staff");
		p.addRule(staff);
		dm.addObject(null, p, pt);
		// Stored as <crypto>.secret, the resource behind the service calls on secret, so the staff
		// policy guards those calls.
		UamsCryptoResourceImpl res = new UamsCryptoResourceImpl("<crypto>.secret", "<crypto>");
		res.setPolicy("staffCrypto");
		dm.addObject(null, res, type(UamsResource.class));
	}

	static UamsEncryptionService service(String name) throws Exception {
		return (UamsEncryptionService) UamsSystem.getService(null, name);
	}

	static void refused(UamsEncryptionService s, boolean encrypt, Object session, String res, Object msg) {
		// Encrypts a byte[] or decrypts a String depending on the flag; any UamsException counts
		// as the refusal.
		try {
			if (encrypt)
				s.encryptMsg(session, res, (byte[]) msg);
			else
				s.decryptMsg(session, res, (String) msg);
			fail("not refused");
		} catch (UamsException e) {
		}
	}

	@Test
	public void simpleEncryptionWithProtectingRole() throws Exception {
		UamsEncryptionService s = service("UamsSimpleEncryptionService");
		String enc = s.encryptMsg(alice, "notes", MSG);
		assertTrue(s.isEncrypted(alice, "notes", enc));
		assertArrayEquals(MSG, s.decryptMsg(alice, "notes", enc));
		// The session without the protecting role can't decrypt.
		refused(s, false, bob, "notes", enc);
		// an expired header (E) is refused before the role check
		assertTrue(enc.contains("E=0;"));
		// Changing E=0 to E=1 in otherwise valid text is enough to make even the session that
		// encrypted it be refused.
		refused(s, false, alice, "notes", enc.replace("E=0;", "E=1;"));
		// the key was generated and stored through the object layer
		UamsCryptoKey key = (UamsCryptoKey) dm.getObject(null, "<key>.notes.0", type(UamsCryptoKey.class));
		assertEquals("DESede", key.getCryptoAlgorithm());
	}

	@Test
	public void authorizedEncryption() throws Exception {
		UamsEncryptionService s = service("UamsEncryptionService");
		String enc = s.encryptMsg(alice, "secret", MSG);
		assertArrayEquals(MSG, s.decryptMsg(alice, "secret", enc));
		// The session without the staff role is refused in both directions on the guarded
		// resource.
		refused(s, true, bob, "secret", MSG);
		refused(s, false, bob, "secret", enc);
		// a resource with no policy on its chain is not protected
		assertArrayEquals(MSG, s.decryptMsg(bob, "open", s.encryptMsg(bob, "open", MSG)));
	}

	@Test
	public void macDigestAndPbe() throws Exception {
		UamsEncryptionService mac = service("UamsMacService");
		String m1 = mac.encryptMsg(null, "sig", MSG);
		// The same input gives the same MAC, and a changed message gives a different one.
		assertEquals(m1, mac.encryptMsg(null, "sig", MSG));
		assertFalse(m1.equals(mac.encryptMsg(null, "sig", "pay 900 to carol".getBytes())));
		assertTrue(mac.isEncrypted(null, "sig", m1));
		// A MAC value can't be decrypted, so decryptMsg is refused even for a valid one.
		refused(mac, false, null, "sig", m1);
		UamsEncryptionService digest = service("UamsDigestService");
		// With no resource SHA-256 is used; otherwise the resource names the algorithm, optionally
		// prefixed by a provider as in SUN.SHA-1, and an unknown provider prefix is refused.
		assertEquals(NonRFCBase64.encode(MessageDigest.getInstance("SHA-256").digest(MSG)), digest.encryptMsg(null, null, MSG));
		assertEquals(NonRFCBase64.encode(MessageDigest.getInstance("MD5").digest(MSG)), digest.encryptMsg(null, "MD5", MSG));
		assertEquals(NonRFCBase64.encode(MessageDigest.getInstance("SHA-1").digest(MSG)), digest.encryptMsg(null, "SUN.SHA-1", MSG));
		refused(digest, true, null, "NOPE.SHA-1", MSG);
		// The digest service refuses decryption.
		refused(digest, false, null, "MD5", "x");
		// PBE: the stored key is the PBE-encrypted form, the round trip still works
		UamsEncryptionService pbe = service("TestPbeEncryption");
		assertArrayEquals(MSG, pbe.decryptMsg(null, "vault", pbe.encryptMsg(null, "vault", MSG)));
		UamsCryptoKey key = (UamsCryptoKey) dm.getObject(null, "<key>.vault.0", type(UamsCryptoKey.class));
		assertTrue(key.getFormattedKey().length > 24);
		// an iteration count the PBE spec rejects fails the call on the stored key
		refused(service("TestPbeZeroCount"), true, null, "vault", MSG);
	}

	@Test
	public void newCryptoResourcesDefaultToAes128() throws Exception {
		int rt = type(UamsResource.class);
		// One resource built from a spec that names it, one from an empty hashtable spec with a
		// <crypto> path; both must default to AES with key length 128, joined into one string so a
		// single assertion covers both.
		UamsCryptoResource a = (UamsCryptoResource) dm.newObject(null, "", new UamsCryptoResourceSpec("fresh"), rt);
		UamsCryptoResource b = (UamsCryptoResource) dm.newObject(null, "<crypto>.path", new UamsObjectHashtableSpec(), rt);
		assertEquals("AES128 AES128", a.getAlgorithmName() + a.getKeyLength() + " " + b.getAlgorithmName() + b.getKeyLength());
	}

	static int type(Class c) throws Exception {
		// Type ids are looked up by class name through dm, which setUp must already have set.
		return dm.getTypeId(c.getName());
	}
}

package mellano.uamsimpl.server.obj.storage.policy;

import static org.junit.Assert.*;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.server.obj.storage.ObjSetup;
import mellano.uamsimpl.server.obj.storage.policy.credential.CredentialDigestFactory;
import mellano.uamsimpl.server.obj.storage.policy.credential.UamsCredentialDigest;

import org.junit.BeforeClass;
import org.junit.Test;

/** The credential history policy refuses a password that is still in the user's history. */
public class CredentialHistoryPolicyTest {
	/** Test digests: the password itself. */
	public static class Digests implements CredentialDigestFactory {
		public UamsCredentialDigest createDigest(UamsCredential cred) {
			return new Digest(((UamsPasswordCredential) cred).getPassword());
		}
	}

	static class Digest implements UamsCredentialDigest {
		String d;

		Digest(String d) {
			this.d = d;
		}

		public boolean isEqual(UamsCredentialDigest o) {
			return d.equals(((Digest) o).d);
		}

		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		String s = "mellano.uamsimpl.server.obj.storage.";
		System.setProperty("credhistory.size", "2");
		ObjSetup.prepare(ObjSetup.module("t.users", s + "hashtable.HashtableStorageModule"),
			ObjSetup.module("t.clone", s + "CloneObjectManagerModule", "delegate.service=t.users", "dep=t.users"),
			ObjSetup.module("t.hist", s + "policy.PolicyObjectManagerModule", "delegate.service=t.clone", "dep=t.clone",
				"policy.classes=" + s + "policy.credential.UserStoragedCredentialHistoryPolicy",
				"credhistory.digest.factory=mellano.uams.UamsPasswordCredential:" + Digests.class.getName()));
	}

	static UamsUser withPassword(UamsUser u, String pwd) {
		u.setCredentials(new UamsPasswordCredential(pwd));
		return u;
	}

	@Test
	public void passwordInHistoryIsRefused() throws Exception {
		UamsObjectManager om = (UamsObjectManager) UamsSystem.getService(null, "t.hist");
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
}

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

/** Job 3: client token credentials of conf/ and the CTC login of conf/ctc, and the CTC tools. */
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

	static ClientTokenCredential issue(String user, long effective) throws Exception {
		addUser(user, user + "-pw1");
		ClientTokenCredential ctc = ctcs.createClientTokenCredential(null, user, effective);
		ctcs.changeCredentials(null, user, null, ctc);
		return ctc;
	}

	/** Re-signs a token the way the service does (UamsMacService, resource uams.ctc.encryption). */
	static ClientTokenCredential signed(ClientTokenCredential ctc) throws Exception {
		UamsEncryptionService mac = (UamsEncryptionService) UamsSystem.getService(null, "UamsMacService");
		ctc.signData("uams.ctc.encryption", mac.encryptMsg(null, "uams.ctc.encryption", ctc.getSignedData()).getBytes());
		return ctc;
	}

	@Test
	public void createStoreLoginRemove() throws Exception {
		ClientTokenCredential ctc = issue("SysCtcUser", 0L);
		assertEquals(ctc, CTCFileHelper.readCTC("SysCtcUser", store));
		assertEquals(1, credLogin.login("SysCtcUser", store).getStatus());
		assertEquals(1, login("SysCtcUser", "SysCtcUser-pw1"));
		ctcs.removeClientTokenCredential(null, "SysCtcUser");
		assertFalse(CTCFileHelper.containsCTC("SysCtcUser", store));
	}

	@Test
	public void expiredNotYetEffectiveOrTamperedIsRefused() throws Exception {
		ClientTokenCredential ctc = issue("ctcuser", 0L);
		ClientTokenCredential tampered = new ClientTokenCredential("ctcuser", ctc.getCreationDate());
		tampered.setExpiration(ctc.getExpiration() + 1000L);
		tampered.signData(ctc.getCryptoResourceName(), ctc.getSignature());
		assertFalse(1 == login("ctcuser", tampered, null, "a"));
		ClientTokenCredential expired = new ClientTokenCredential("ctcuser", System.currentTimeMillis() - 5000L);
		expired.setExpiration(System.currentTimeMillis() - 1000L);
		assertFalse(1 == login("ctcuser", signed(expired), null, "a"));
		ClientTokenCredential later = ctcs.createClientTokenCredential(null, "ctcuser", System.currentTimeMillis() + 86400000L);
		assertFalse(1 == login("ctcuser", later, null, "a"));
		assertEquals(1, login("ctcuser", ctc, null, "a"));
		assertFalse(1 == login("other", ctc, null, "a"));
	}

	@Test
	public void toolsRunAgainstTheStartedSystem() throws Exception {
		issue("tooluser", 0L);
		addUser("SysCtcUser2", "x-pw9");
		String[] jvm = { "-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + UamsTestHome.root(home) + "/", "-Dmellano.system.home=" + home };
		String out = tool(jvm, "mellano.uamsimpl.tools.login.CtcLoginTest", "tooluser", "uams", "env", store.getPath());
		assertTrue(out, out.contains("End Test"));
		out = tool(jvm, "mellano.uamsimpl.tools.crypto.EncryptionWithCtcTest", "hello", "ctcdemo", "tooluser", "uams", "env", store.getPath());
		System.out.println(out);
		out = tool(jvm, "mellano.uamsimpl.tools.crypto.RefreshCtc");
		System.out.println(out);
	}

	static String tool(String[] jvm, String... args) throws Exception {
		String[] a = new String[jvm.length + args.length];
		System.arraycopy(jvm, 0, a, 0, jvm.length);
		System.arraycopy(args, 0, a, jvm.length, args.length);
		return UamsTestHome.runJava(a);
	}
}

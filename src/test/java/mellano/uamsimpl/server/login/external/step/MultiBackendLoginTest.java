/*
 * Logs in through several multi-backend login SPs of conf/multibackend, where UAMS's own login SP
 * serves as each backend, and checks the native tokens each session keeps per backend. start boots
 * the system and caches the plain SP, the multi-backend SP and the data manager in static fields
 * that all tests share. login wraps a name and password into LoginInputData with fixed hosts and
 * no flags. The cases are a master plus second backend, the memory variant, a token login and a
 * refused master login.
 */
package mellano.uamsimpl.server.login.external.step;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.cred.external.UamsTokenCredential;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.external.sess.UamsNativeSessionService;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.server.login.external.WrapperRejectReason;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Master and multi-backend login through the step login SP of conf/multibackend (UAMS itself as both backends). */
public class MultiBackendLoginTest {
	/**
	 * sp is the plain UamsLoginSP, against which backend tokens are checked; mbSp is the
	 * multi-backend SP.
	 */
	public static UamsLoginSP sp, mbSp;
	public static UamsDataManager dm;

	@BeforeClass
	public static void boot() throws Exception {
		start();
	}

	/** Boots UamsSystem from a scratch copy of conf/ with conf/multibackend appended. */
	public static void start() throws Exception {
		File home = UamsTestHome.prepare();
		// Set before the first getService call so the services below come from the scratch home.
		System.setProperty("mellano.system.home", home.getPath());
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/multibackend/uams.modules");
		sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		mbSp = (UamsLoginSP) UamsSystem.getService(null, "UamsMultiBackendLoginSP");
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
	}

	/**
	 * Creates an object of the UamsUser type, gives it a password credential and stores it.
	 */
	public static void addUser(String name, String pwd) throws Exception {
		int type = dm.getTypeId("mellano.uams.UamsUser");
		UamsUser u = (UamsUser) dm.newObject(null, name, type);
		u.setCredentials(new UamsPasswordCredential(pwd));
		dm.addObject(null, u, type);
	}

	public static UamsLoginSPResponse login(UamsLoginSP s, String name, String pwd) {
		// The third argument is null and the flags are 0; the hosts are fixed strings and the
		// extra input table is empty.
		return s.login(null, new LoginInputData(name, new UamsPasswordCredential(pwd), null, 0L, "client.host", "access.host", new Hashtable()));
	}

	@Test
	public void masterAndSecondBackendTokensGoIntoTheSession() throws Exception {
		UamsLoginContext c = login(mbSp, "root", "root").getLoginCtx();
		assertEquals(1, c.getStatus());
		String t = c.getTicket();
		// The tokens are copied into a new Hashtable because the test reads them again after the
		// logout at the end.
		Map tokens = new Hashtable(((UamsNativeSessionService) UamsSystem.getService(null, "UamsNativeSessionService")).getNativeTokens(t));
		assertEquals(2, tokens.size());
		// each backend's native token is a session of the backend (here UAMS's own login SP)
		assertTrue(sp.isValidTicket((String) tokens.get("uams")));
		assertTrue(sp.isValidTicket((String) tokens.get("uams2")));
		// Each backend token is the backend's own session ticket, distinct from the multi-backend
		// ticket t.
		assertFalse(t.equals(tokens.get("uams")));
		// the profile merges the backends' profiles, the ticket is the multi-backend session's
		assertEquals(t, c.getProfile().get("UamsTicket"));
		assertNotNull(c.getProfile().get("roleList"));
		assertTrue(mbSp.isValidTicket(t));
		// Logging out the multi-backend session also ends both backend sessions.
		assertTrue(mbSp.logout(t));
		assertFalse(sp.isValidTicket((String) tokens.get("uams")));
		assertFalse(sp.isValidTicket((String) tokens.get("uams2")));
	}

	@Test
	public void memoryVariantStoresTheSessionWithTokensOnCommit() throws Exception {
		UamsLoginSP mem = (UamsLoginSP) UamsSystem.getService(null, "UamsMultiBackendMemoryLoginSP");
		// The same login through the memory variant; the session with its tokens must be stored by
		// the time the ticket is returned.
		UamsLoginContext c = login(mem, "root", "root").getLoginCtx();
		assertEquals(1, c.getStatus());
		Map tokens = ((UamsNativeSessionService) UamsSystem.getService(null, "UamsNativeSessionService")).getNativeTokens(c.getTicket());
		assertEquals(2, tokens.size());
		assertTrue(sp.isValidTicket((String) tokens.get("uams2")));
	}

	@Test
	public void tokenLoginIsCheckedByTheBackend() throws Exception {
		UamsLoginSP tsp = (UamsLoginSP) UamsSystem.getService(null, "UamsMultiBackendTokenLoginSP");
		// A ticket issued by the plain SP serves as the token, and the token SP records it as the
		// native token uams.token.
		String token = login(sp, "root", "root").getLoginCtx().getTicket();
		UamsLoginSPResponse r = tsp.login(null, new LoginInputData("root", new UamsTokenCredential(token, "root"), null, 0L, "c", "a", new Hashtable()));
		assertEquals(1, r.getLoginCtx().getStatus());
		assertEquals(token, ((UamsNativeSessionService) UamsSystem.getService(null, "UamsNativeSessionService")).getNativeTokens(r.getLoginCtx().getTicket()).get("uams.token"));
		// closing the token-login session leaves the token (the master's session) alone
		assertTrue(tsp.logout(r.getLoginCtx().getTicket()));
		assertTrue(sp.isValidTicket(token));
		// An unknown token is refused with status 4 and the backend's message. A plain password
		// login to the token SP ends with status 3, not 1.
		r = tsp.login(null, new LoginInputData("root", new UamsTokenCredential("Tksmau-no-such", "root"), null, 0L, "c", "a", new Hashtable()));
		assertEquals(4, r.getLoginCtx().getStatus());
		assertEquals("The token is not valid", ((WrapperRejectReason) r.getInteractionData()).getMessage());
		assertEquals(3, login(tsp, "root", "root").getLoginCtx().getStatus());
	}

	@Test
	public void masterRefusalGivesTheBackendsRejectReason() throws Exception {
		UamsLoginSPResponse r = login(mbSp, "root", "bad");
		// A wrong master password gives status 4 with the backend's reason wrapped in a
		// WrapperRejectReason.
		assertEquals(4, r.getLoginCtx().getStatus());
		assertTrue(r.getInteractionData() instanceof WrapperRejectReason);
	}
}

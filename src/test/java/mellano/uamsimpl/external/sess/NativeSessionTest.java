/*
 * Checks UamsNativeSessionService on the system booted by MultiBackendLoginTest.start(): native
 * tokens read from a multi-backend session by backend name, checks and invalidation of one backend
 * session, and how backend sessions follow the UAMS session. A multi-backend ticket check fails
 * once a backend session is gone, and closing the session through UamsMultiBackendSessionControl
 * logs both backends out.
 */
package mellano.uamsimpl.external.sess;

import static org.junit.Assert.*;

import java.util.Map;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.external.sess.UamsNativeSessionService;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.server.login.external.step.MultiBackendLoginTest;

import org.junit.BeforeClass;
import org.junit.Test;

import static mellano.uamsimpl.server.login.external.step.MultiBackendLoginTest.*;

/** Native tokens from the session, and the backends' sessions refreshed and ended with the UAMS session. */
public class NativeSessionTest {
	static UamsNativeSessionService nss;

	@BeforeClass
	public static void boot() throws Exception {
		MultiBackendLoginTest.start();
		nss = (UamsNativeSessionService) UamsSystem.getService(null, "UamsNativeSessionService");
	}

	@Test
	public void nativeTokenSessionAndInvalidation() throws Exception {
		String t = login(mbSp, "root", "root").getLoginCtx().getTicket();
		String token = nss.getNativeToken(t, "uams2");
		assertTrue(sp.isValidTicket(token));
		assertTrue(nss.isNativeSessionValid(t, "uams2"));
		// For backend uams the native session value equals its native token.
		assertEquals(nss.getNativeToken(t, "uams"), nss.getNativeSession(t, "uams"));
		// Invalidation is called with the backend's native token, yet the check made with the UAMS
		// ticket then reports that backend session invalid.
		assertTrue(nss.invalidateNativeSession(token, "uams2"));
		assertFalse(nss.isNativeSessionValid(t, "uams2"));
		try {
			// An unknown backend name throws UamsNotFoundException, while a null one throws
			// UamsOperationException.
			nss.getNativeToken(t, "nobackend");
			fail("unknown backend");
		} catch (UamsNotFoundException e) {
		}
		try {
			nss.getNativeToken(t, null);
			fail("null backend");
		} catch (UamsOperationException e) {
		}
	}

	@Test
	public void backendSessionsAreRefreshedAndEndedWithTheUamsSession() throws Exception {
		String t = login(mbSp, "root", "root").getLoginCtx().getTicket();
		// a ticket check refreshes the backends' sessions; once a backend session is gone it fails
		assertTrue(mbSp.isValidTicket(t));
		// Logging the uams backend out directly at the plain SP is enough to make the
		// multi-backend ticket invalid.
		assertTrue(sp.logout(nss.getNativeToken(t, "uams")));
		assertFalse(mbSp.isValidTicket(t));
		// removing the UAMS session logs the backends out
		t = login(mbSp, "root", "root").getLoginCtx().getTicket();
		// The tokens are copied into the test's own Hashtable before the session is closed, so
		// they can still be checked afterwards.
		Map tokens = new java.util.Hashtable(nss.getNativeTokens(t));
		((UamsSessionCtrlService) UamsSystem.getService(null, "UamsMultiBackendSessionControl")).closeSession(null, t);
		assertFalse(sp.isValidTicket((String) tokens.get("uams")));
		assertFalse(sp.isValidTicket((String) tokens.get("uams2")));
	}
}

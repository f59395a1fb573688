/*
 * Checks the security callback registry of the conf/multibackend setup that
 * MultiBackendLoginTest.start boots. One test counts the handlers, looks them up and checks their
 * flags. The other logs in through the uams handler, whose callback is a
 * DelegationSecurityCallbackProxy, and checks the token it issues through that callback and
 * through the uams.token callback, before and after logout.
 */
package mellano.uamsimpl.external.callback;

import static org.junit.Assert.*;

import mellano.uams.UamsSystem;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uamsimpl.server.login.external.step.MultiBackendLoginTest;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;

import org.junit.BeforeClass;
import org.junit.Test;

/** The callback registry of conf/multibackend, UAMS itself as a backend, the token callback and the delegating proxy. */
public class SecurityCallbackRegistryTest {
	static SecurityCallbackManagementService manager;

	@BeforeClass
	public static void boot() throws Exception {
		MultiBackendLoginTest.start();
		manager = (SecurityCallbackManagementService) UamsSystem.getService(null, "UamsSecurityCallbackManagement");
	}

	@Test
	public void handlersAreLoadedAndFoundByName() throws Exception {
		assertEquals(3, manager.getHandlers().length);
		// Results follow the order of the names asked for, with null where no handler has that
		// name.
		SecurityCallbackHandler[] h = manager.getHandlers(new String[] { "uams2", "none" });
		assertEquals("uams2", h[0].getName());
		assertNull(h[1]);
		assertTrue(manager.getHandler("uams").getCallback() instanceof DelegationSecurityCallbackProxy);
		// Flags are checked per handler: 16 is set for uams but not for uams2, and 17 is not set
		// for uams2 either.
		assertTrue(manager.getHandler("uams").getFlags(16L));
		assertFalse(manager.getHandler("uams2").getFlags(16L));
		assertFalse(manager.getHandler("uams2").getFlags(17L));
		assertTrue(manager.getHandler("uams.token").getCallback() instanceof UamsTokenSecurityCallback);
	}

	@Test
	public void uamsAsBackendThroughTheProxy() throws Exception {
		SecurityCallback cb = manager.getHandler("uams").getCallback();
		// Login fills a fresh context; on success its native token identifies the session for the
		// later calls.
		SecurityLoginContext ctx = cb.login(new SecurityLoginContext(), new SecurityLoginInputData("root", "root".toCharArray())).getLoginContext();
		assertEquals(SecurityLoginContext.COMPLETE, ctx.getStatus());
		String token = ctx.getNativeToken();
		assertTrue(cb.isTokenValid(token));
		assertEquals("root", cb.getUserName(token));
		// The profile holds the user name under UamsUsername.
		assertEquals("root", cb.getUserProfile(token).get("UamsUsername"));
		try {
			// This backend does not offer authorization decisions, so the call throws
			// ActivityNotSupportedException.
			cb.getAuthzDecision(token, "<generic>.x", null);
			fail("authz is not among the activities of the UAMS backend");
		} catch (ActivityNotSupportedException e) {
		}
		// A wrong password gives status 4 instead of COMPLETE.
		assertEquals(4, cb.login(new SecurityLoginContext(), new SecurityLoginInputData("root", "bad".toCharArray())).getLoginContext().getStatus());
		// the token callback checks UAMS tickets and supports no activity
		SecurityCallback tc = manager.getHandler("uams.token").getCallback();
		assertTrue(tc.isTokenValid(token));
		assertFalse(tc.checkSupportedActivities(1L));
		// Logging out through the proxy makes the token invalid for the token callback too.
		assertTrue(cb.logout(token));
		assertFalse(tc.isTokenValid(token));
	}
}

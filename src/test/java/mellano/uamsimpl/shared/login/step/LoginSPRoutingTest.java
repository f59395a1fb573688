/*
 * Registers a test client-token SP and a LoginSPDispatcherModule in the test home's uams.modules,
 * then logs in through the dispatcher by its bind name. A ClientTokenCredential must reach the
 * test SP, recognised by the "ctc" it returns, while a password login reaches the SP under
 * login.sp and yields a working ticket.
 */
package mellano.uamsimpl.shared.login.step;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** LoginSPDispatcherModule sends client-token logins to their own SP, the rest to the shipped UamsLoginSP. */
public class LoginSPRoutingTest {
	/** Test SP standing for the client-token login SP: rejects, naming itself. */
	public static class CtcSP extends UamsAbstractModule {
		/**
		 * Each login is rejected with "ctc" as interaction data, so the caller can tell this SP
		 * answered; tickets are never valid and logout always fails.
		 */
		protected UamsService createService() {
			return new UamsLoginSP() {
				public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data) {
					return new SPResponse(LoginContext.REJECT_CTX, "ctc");
				}
				public boolean isValidTicket(String ticket) {
					return false;
				}
				public boolean logout(String ticket) {
					return false;
				}
			};
		}
	}

	/**
	 * The dispatcher looked up once in boot and used by the test.
	 */
	static UamsLoginSP dispatcher;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// Points mellano.system.home at the prepared home before any service is looked up.
		System.setProperty("mellano.system.home", home.getPath());
		// The dispatcher depends on both SP modules and names them by mcid in delegate.loginsp and
		// ctc.loginsp; access=public and its bind name make it reachable through getService.
		UamsTestHome.append(new File(home, "uams.modules"),
			"test.ctc.mcid=test.ctc", "test.ctc.class=" + CtcSP.class.getName(),
			"test.disp.mcid=test.disp", "test.disp.class=mellano.uamsimpl.shared.login.step.LoginSPDispatcherModule",
			"test.disp.access=public", "test.disp.bindname.0=TestDispatcher", "test.disp.dependency.0=login.sp", "test.disp.dependency.1=test.ctc",
			"test.disp.property.delegate.loginsp=login.sp", "test.disp.property.ctc.loginsp=test.ctc");
		dispatcher = (UamsLoginSP)UamsSystem.getService(null, "TestDispatcher");
	}

	static LoginInputData data(String name, UamsCredential cred) {
		return new LoginInputData(name, cred, null, 0L, "c", "a", new Hashtable());
	}

	@Test
	public void clientTokensGoToTheirOwnSP() throws Exception {
		// A client-token credential goes to test.ctc, whose rejection carries "ctc".
		UamsLoginSPResponse r = dispatcher.login(null, data("root", new ClientTokenCredential("root", System.currentTimeMillis())));
		assertEquals("ctc", r.getInteractionData());
		r = dispatcher.login(null, data("root", new UamsPasswordCredential("root")));
		// The password login goes to login.sp: status 1, and the dispatcher both validates and
		// logs out the resulting ticket.
		assertEquals(1, r.getLoginCtx().getStatus());
		assertTrue(dispatcher.isValidTicket(r.getLoginCtx().getTicket()));
		assertTrue(dispatcher.logout(r.getLoginCtx().getTicket()));
	}
}

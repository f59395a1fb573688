/*
 * Tests authentication services picked by class name through uams.properties: the session-based
 * AuthenticationService from authentication.service.class, the ticket-switching service and
 * helper, and MultiAuthServiceImpl routing by the domain before a slash in the user name. Boot
 * appends the login-cred modules, points the data manager's users at login.cred.users, binds the
 * cred auth and session-name ticket helper modules under names, and then writes the class
 * settings. DEFAULT and d1 both map to CredAuthImpl, so names without a domain or with d1
 * authenticate, and other domains fail.
 */
package mellano.uamsimpl.server.authentication.login;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.sessionctrl.UamsSessionCtrl;
import mellano.uamsimpl.server.authentication.multi.MultiAuthServiceImpl;
import mellano.uamsimpl.server.authentication.session.base.AuthenticationService;
import mellano.uamsimpl.server.authentication.session.base.TicketHelper;
import mellano.uamsimpl.server.authentication.session.extended.TicketSwitchingAuthService;
import mellano.uamsimpl.server.authentication.session.extended.TicketSwitchingTicketHelper;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Authentication services chosen by class name (UamsAuthentication's fallback settings),
 * the ticket-switching and the multi-domain variants. Users are read
 * through the data manager, whose user manager here also finds a user by a CredAuthImpl ticket.
 */
public class AuthServicesTest {
	/**
	 * Password credential for root, made once in boot and shared by the tests.
	 */
	static UamsPasswordCredential root;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/login-cred/uams.modules");
		File mods = new File(home, "uams.modules");
		String users = null;
		for (String l : Files.readAllLines(mods.toPath()))
			if (l.startsWith("data.manager.property.object.manager.services="))
				users = l.replace("UamsUser:users.storage", "UamsUser:login.cred.users");
		// Besides the rewritten user mapping, these lines bind login.cred.auth as
		// CredAuthentication and login.ticket.helper as SessionNameTicketHelper.
		UamsTestHome.append(mods, users, "data.manager.dependency.7=login.cred.users",
			"login.cred.auth.bindname.0=CredAuthentication", "login.ticket.helper.bindname.0=SessionNameTicketHelper");
		UamsTestHome.append(new File(home, "uams.properties"),
			"authentication.service.class=" + AuthenticationService.class.getName(),
			"authentication.tickethelper.class=" + TicketSwitchingTicketHelper.class.getName(),
			"multi.authservice.classes=DEFAULT:mellano.uamsimpl.server.authentication.cred.CredAuthImpl,d1:mellano.uamsimpl.server.authentication.cred.CredAuthImpl");
		// The value read is discarded; the call is made only after both property files are
		// complete.
		UamsSystem.getProperty("x", null);
		root = new UamsPasswordCredential("root");
	}

	@Test
	public void sessionAuthenticationChosenBySettings() throws Exception {
		UamsAuthenticationService as = UamsAuthentication.getAuthenticationService(null);
		// The service class comes from authentication.service.class rather than from a module
		// binding.
		assertTrue(as instanceof AuthenticationService);
		UamsTicketHelper th = new TicketHelper(); // over session.helper.class (CredTicketHelperImpl)
		UamsAuthenticationContext c = as.authenticate(null, "root", root, null, 0L, 0L, null);
		assertEquals(1, c.getStatus());
		assertTrue(th.isValid(null, c.getTicket()));
		assertEquals("root", th.getPrincipalName(null, c.getTicket()));
		// Closing the session through the session control makes the same ticket invalid, so the
		// ticket's validity follows the live session.
		UamsSessionCtrl.getSessionCtrlService().closeSession(null, c.getTicket());
		assertFalse(th.isValid(null, c.getTicket()));
		assertEquals(4, as.authenticate(null, "root", new UamsPasswordCredential("bad"), null, 0L, 0L, null).getStatus());
	}

	@Test
	public void ticketSwitchingReplacesTicketWithSessionName() throws Exception {
		// Created directly with new rather than taken from the system.
		UamsAuthenticationContext c = new TicketSwitchingAuthService().authenticate(null, "root", root, null, 0L, 0L, null);
		assertEquals(1, c.getStatus());
		TicketSwitchingTicketHelper th = new TicketSwitchingTicketHelper();
		assertTrue(th.isTicket(null, c.getTicket()));
		assertTrue(th.isValid(null, c.getTicket()));
		assertEquals("root", th.getPrincipalName(null, c.getTicket()));
	}

	@Test
	public void multiRoutesByDomainOfTheName() throws Exception {
		MultiAuthServiceImpl m = new MultiAuthServiceImpl();
		// The name is split at the slash: d1/root goes to the d1 service, root with no domain goes
		// to DEFAULT, and d2/root finds no d2 entry and gets status 4.
		assertEquals(1, m.authenticate(null, "d1/root", root, null, 0L, 0L, null).getStatus());
		assertEquals(1, m.authenticate(null, "root", root, null, 0L, 0L, null).getStatus());
		assertEquals(4, m.authenticate(null, "d2/root", root, null, 0L, 0L, null).getStatus());
	}
}

/*
 * Exercises UamsJaasLoginModuleImpl both through JAAS and by calling it directly. boot points the
 * JVM's JAAS configuration at uams.jaas.config in the prepared home, and the LoginContext tests
 * use its UamsLogin entry. The abort test instead calls the module's methods in the order JAAS
 * would. Each successful login is checked by finding exactly one UamsPrincipalImpl in the subject,
 * whose name is the ticket.
 */
package mellano.uamsimpl.client.login.jaas;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginSP;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** JAAS login with the login configuration shipped in conf/uams.jaas.config. */
public class UamsJaasLoginTest {

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// Must be set before the first LoginContext is built, because the default JAAS
		// configuration is read from this property.
		System.setProperty("java.security.auth.login.config", new File(home, "uams.jaas.config").getPath());
	}

	@Test
	public void loginPutsTicketPrincipalIntoSubject() throws Exception {
		LoginContext lc = new LoginContext("UamsLogin", new UamsPromptCallbackHandler("root", "root", null));
		lc.login();
		assertEquals(1, lc.getSubject().getPrincipals(UamsPrincipalImpl.class).size());
		// The principal's name is the ticket, which UamsLoginSP then validates.
		String ticket = lc.getSubject().getPrincipals(UamsPrincipalImpl.class).iterator().next().getName();
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		assertTrue(sp.isValidTicket(ticket));
		// Logging out of the context ends the ticket's session.
		lc.logout();
		assertFalse(sp.isValidTicket(ticket));
	}

	@Test
	public void abortEndsTheSessionOfTheTicket() throws Exception {
		// as JAAS runs the module when another module fails the login after this one's commit
		Subject s = new Subject();
		UamsJaasLoginModuleImpl m = new UamsJaasLoginModuleImpl();
		// Empty maps stand for the shared state and the options.
		m.initialize(s, new UamsPromptCallbackHandler("root", "root", null), new HashMap(), new HashMap());
		assertTrue(m.login());
		assertTrue(m.commit());
		String ticket = s.getPrincipals(UamsPrincipalImpl.class).iterator().next().getName();
		// abort after commit must remove the principal from the subject and invalidate the ticket.
		assertTrue(m.abort());
		assertTrue(s.getPrincipals(UamsPrincipalImpl.class).isEmpty());
		assertFalse(((UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP")).isValidTicket(ticket));
	}

	@Test
	public void weblogicCallbackHandlerAnswersTheSameCallbacks() throws Exception {
		// The same JAAS entry, with the WebLogic callback handler given the same name and
		// password.
		LoginContext lc = new LoginContext("UamsLogin", new mellano.uamsimpl.client.login.jaas.wl7.UamsWLCallbackHandler("root", "root", null));
		lc.login();
		assertEquals(1, lc.getSubject().getPrincipals(UamsPrincipalImpl.class).size());
	}

	@Test(expected = LoginException.class)
	public void wrongPasswordFails() throws Exception {
		// A wrong password makes login throw LoginException.
		new LoginContext("UamsLogin", new UamsPromptCallbackHandler("root", "bad", null)).login();
	}
}

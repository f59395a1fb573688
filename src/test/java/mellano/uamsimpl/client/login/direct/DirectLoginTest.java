/*
 * Logs users in without prompts through UamsDirectLogin and the services that wrap it. boot
 * prepares a test home, appends the conf/ctc module list to its uams.modules, and fetches
 * UamsDirectLogin once into a static field the tests share. Tests cover the login and logout round
 * trip, a refused password, the name-and-password wrappers, a login from a client token credential
 * file, and an extended-ticket login whose ticket carries an application attribute. A separate JVM
 * started on the same home checks the startup command.
 */
package mellano.uamsimpl.client.login.direct;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsClientTokenCredentialService;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Direct login through UamsDirectLogin and its wrappers as the shipped conf/ publishes them (with conf/ctc's CTC auth step). */
public class DirectLoginTest {
	/**
	 * Prepared once in boot; the startup command test and the CTC file test both locate files
	 * under it.
	 */
	static File home;
	static DirectLoginService direct;

	@BeforeClass
	public static void boot() throws Exception {
		home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/ctc/uams.modules");
		direct = (DirectLoginService) UamsSystem.getService(null, "UamsDirectLogin");
	}

	@Test
	public void startCommandPrintsSuccess() throws Exception {
		// Starts a separate JVM on the same home and root directories, each passed as a system
		// property ending in a slash, and captures what it prints.
		String out = UamsTestHome.runJava("-D" + UamsTestHome.HOME + "=" + home.getPath() + "/",
			"-D" + UamsTestHome.ROOT + "=" + UamsTestHome.root(home).getPath() + "/", "mellano.uamstools.startup.UamsSystemStartupTest");
		// The output is the assertion message, so a failed startup shows what was printed.
		assertTrue(out, out.trim().endsWith("Success"));
	}

	@Test
	public void loginGivesTicketAndLogoutEndsIt() {
		// An empty Hashtable is passed as indata; if the status is wrong, the context's error
		// message is shown.
		UamsDirectLoginContext ctx = direct.login(null, "root", new UamsPasswordCredential("root"), null, 0, "localhost", "localhost", new Hashtable());
		assertEquals(ctx.getErrorMessage(), 1, ctx.getStatus());
		assertNotNull(ctx.getTicket());
		assertTrue(direct.isValidTicket(ctx.getTicket()));
		// logout must return true, and the ticket must stop being valid straight after.
		assertTrue(direct.logout(ctx.getTicket()));
		assertFalse(direct.isValidTicket(ctx.getTicket()));
	}

	@Test
	public void wrongPasswordIsRefusedWithMessage() {
		UamsDirectLoginContext ctx = direct.login(null, "root", new UamsPasswordCredential("nope"), null, 0, "localhost", "localhost", new Hashtable());
		// A rejected password yields status 4, no ticket and a non-null error message.
		assertEquals(4, ctx.getStatus());
		assertNull(ctx.getTicket());
		assertNotNull(ctx.getErrorMessage());
	}

	@Test
	public void wrappersLoginWithNameAndPassword() throws Exception {
		DirectLoginServiceWrapper w = (DirectLoginServiceWrapper) UamsSystem.getService(null, "UamsDirectLoginWrapper");
		// The wrapper takes plain strings; the three-argument form adds a third string, here app1,
		// and a bad password still gives 4.
		assertEquals(1, w.login("root", "root").getStatus());
		assertEquals(4, w.login("root", "bad", "app1").getStatus());
		// the short form passes no indata
		assertEquals(4, w.login("root", "bad").getStatus());
		// An unknown user is refused with the same status 4 as a bad password.
		assertEquals(4, w.login("nosuch", "root").getStatus());
		// UamsPropsDirectLogin is fetched as the same wrapper type and accepts the same two-string
		// login.
		DirectLoginServiceWrapper p = (DirectLoginServiceWrapper) UamsSystem.getService(null, "UamsPropsDirectLogin");
		assertEquals(1, p.login("root", "root").getStatus());
		CredDirectLoginService c = (CredDirectLoginService) UamsSystem.getService(null, "UamsCredLogin");
		assertEquals(1, c.login("root", new UamsPasswordCredential("root")).getStatus());
	}

	@Test
	public void ctcFileLogin() throws Exception {
		UamsClientTokenCredentialService ctcs = (UamsClientTokenCredentialService) UamsSystem.getService(null, "UamsClientTokenCredentialService");
		// root's credentials are replaced with a newly created client token credential before the
		// file login, which reads uams_ctc.xml from the test root directory.
		ctcs.changeCredentials(null, "root", null, ctcs.createClientTokenCredential(null, "root", 0L));
		CredDirectLoginService c = (CredDirectLoginService) UamsSystem.getService(null, "UamsCredLogin");
		UamsDirectLoginContext ctx = c.login("root", new File(UamsTestHome.root(home), "uams_ctc.xml"));
		assertEquals(ctx.getErrorMessage(), 1, ctx.getStatus());
		assertTrue(direct.isValidTicket(ctx.getTicket()));
	}

	@Test
	public void extTicketCarriesTheApplicationId() throws Exception {
		DirectLoginService ext = (DirectLoginService) UamsSystem.getService(null, "UamsExtTicketDirectLogin");
		// The appId entry in the indata must come back as an attribute of the returned ticket,
		// read through UamsTicketAttrHelper.
		Hashtable in = new Hashtable();
		in.put("appId", "billing");
		UamsDirectLoginContext ctx = ext.login(null, "root", new UamsPasswordCredential("root"), null, 0, "localhost", "localhost", in);
		assertEquals(1, ctx.getStatus());
		UamsTicketAttrHelper attrs = (UamsTicketAttrHelper) UamsSystem.getService(null, "UamsTicketAttrHelper");
		assertEquals("billing", attrs.getAttribute(null, ctx.getTicket(), "appId").get());
		// The ticket returned by getInitTicket must be one that the same ext service accepts as
		// valid.
		assertTrue(ext.isValidTicket(attrs.getInitTicket(null, ctx.getTicket())));
	}
}

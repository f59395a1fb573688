/*
 * Starts an in-process SumApplication and logs root in through the multi-backend login provider,
 * whose sum backend reaches the app at the Jolt URL written into sum_config.properties. It then
 * changes root's password through the multi-backend password service. boot sets up the app, the
 * config file and the module lines once, before the test looks up either service.
 */
package mellano.uamsx.sum;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import mellano.uams.login.UamsLoginSPResponse;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.login.UamsLoginSP;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamstest.UamsTestHome;
import tuxedo.sum.SumApplication;

import org.junit.BeforeClass;
import org.junit.Test;

/** SumSecurityCallback as the "sum" backend of the multi-backend login (conf/multibackend + conf/sum-mb). */
public class SumSecurityCallbackTest {
	static SumApplication app;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// The system home is the scratch home, where sum_config.properties is copied below.
		System.setProperty("mellano.system.home", home.getPath());
		Properties table = new Properties();
		FileInputStream in = new FileInputStream("conf/sum/sum_app.properties");
		table.load(in);
		in.close();
		app = new SumApplication(table);
		// start(0) returns the port actually bound, which then goes into joltUrl.
		int port = app.start(0);
		Files.copy(new File("conf/sum-mb/sum_config.properties").toPath(), new File(home, "sum_config.properties").toPath());
		// Appended after the copy so the file carries this run's port.
		UamsTestHome.append(new File(home, "sum_config.properties"), "joltUrl=//localhost:" + port);
		File modules = new File(home, "uams.modules");
		UamsTestHome.appendFiles(modules, "conf/multibackend/uams.modules", "conf/sum-mb/uams.modules");
	}

	@Test
	public void sumBackendLogsInAndChangesPassword() throws Exception {
		Hashtable in = new Hashtable();
		// The additional data names the environment PROD.
		in.put("environment", "PROD");
		UamsLoginSP sp = (UamsLoginSP)UamsSystem.getService(null, "UamsMultiBackendLoginSP");
		UamsLoginSPResponse r = sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, "client.host", "access.host", in));
		// The interaction data is printed if the status is not 1.
		assertEquals(String.valueOf(r.getInteractionData()), 1, r.getLoginCtx().getStatus());
		// The app's audit must record the completed login of root from client.host.
		assertTrue(app.audit.toString(), app.audit.toString().indexOf("root@client.host UAMS Login for user <root> COMPLETE") >= 0);
		UamsPasswordCredentialService ps = (UamsPasswordCredentialService)UamsSystem.getService(null, "UamsMultiBackendPasswordService");
		try {
			// A wrong old password must raise UamsVerificationException.
			ps.changePassword(r.getLoginCtx().getTicket(), "root", "wrong", "root-new");
			fail();
		} catch (UamsVerificationException e) {
		}
		ps.changePassword(r.getLoginCtx().getTicket(), "root", "root", "root-new");
		// The change reaches the app's own user table.
		assertEquals("root-new", ((SumApplication.User)app.users.get("root")).password);
	}
}

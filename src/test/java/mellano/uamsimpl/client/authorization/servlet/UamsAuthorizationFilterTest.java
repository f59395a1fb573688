/*
 * Boots UAMS with the web modules and stores a clerk role, a user ann holding it, a policy whose
 * one rule admits clerks, and a URL resource for the secure page guarded by that policy. It then
 * serves the webapp in embedded Tomcat. Each test logs in through the start page and fetches the
 * secure page with the resulting cookie, expecting the page for ann and a refusal for root.
 */
package mellano.uamsimpl.client.authorization.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.Hashtable;

import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.authz.policy.UamsStrategyPolicySpec;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;
import mellano.uamsimpl.shared.obj.impl.resource.UamsUrlResourceSpec;
import mellano.uamstest.UamsTestHome;
import mellano.uamstest.UamsTestWeb;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** UamsAuthorizationFilter (UamsAuthzFilterModule) lets a permitted user's request through and refuses another. */
public class UamsAuthorizationFilterTest {
	static Tomcat tomcat;
	static String app;

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/web/uams.modules");
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		// Added before ann, whose roles entry names this role.
		dm.addObject(null, dm.newObject(null, "clerk", dm.getTypeId(UamsRole.class.getName())), dm.getTypeId(UamsRole.class.getName()));
		Hashtable h = new Hashtable();
		h.put("credentials", "annPwd1");
		h.put("roles", new String[] { "clerk" });
		int ut = dm.getTypeId(UamsUser.class.getName());
		dm.addObject(null, dm.newObject(null, "ann", new UamsObjectHashtableSpec(h), ut), ut);
		int pt = dm.getTypeId(UamsPolicy.class.getName());
		// Named clerksOnly, the name that the resource's setPolicy uses to refer to it.
		UamsRulePolicyImpl p = (UamsRulePolicyImpl) dm.newObject(null, "clerksOnly", new UamsStrategyPolicySpec(0), pt);
		UamsRoleRule rule = new UamsRoleRule("clerk");
		rule.addRole("clerk");
		p.setRules(new UamsRoleRule[] { rule });
		dm.addObject(null, p, pt);
		int rt = dm.getTypeId(UamsResource.class.getName());
		// Only a path is given, and it must equal the path part of app below.
		UamsResourceImpl res = (UamsResourceImpl) dm.newObject(null, null, new UamsUrlResourceSpec(null, null, -1, "/uams/app/secure/index.html"), rt);
		res.setPolicy("clerksOnly");
		dm.addObject(null, res, rt);
		// Port 0 lets Tomcat pick a free port, which is read back from the connector to build the
		// URL.
		tomcat = UamsWebAppStartup.start(0, "/uams", new File(home, "web/webapp").getPath());
		app = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/uams/app/secure/index.html";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	/** Logs in at the (unprotected) start page, then asks for the secure page with the ticket cookie. */
	static String page(String user, String pwd) throws Exception {
		// A fresh cookie manager on each call, so each test starts without the previous user's
		// ticket cookie, and the login's cookie is sent with the next request.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		// Removing secure/ gives the unprotected start page; the login response is only opened and
		// closed so that its cookie is stored.
		new URL(app.replace("secure/", "") + "?USERNAME=" + user + "&PASSWORD=" + pwd).openStream().close();
		return UamsTestWeb.body((java.net.HttpURLConnection) new URL(app).openConnection());
	}

	@Test
	public void permittedUserGetsThePage() throws Exception {
		String body = page("ann", "annPwd1");
		assertFalse(body, body.contains("Error"));
		assertTrue(body, body.contains("Secure page"));
	}

	@Test
	public void userWithoutTheRoleIsRefused() throws Exception {
		// root logs in but lacks the clerk role, so the filter answers with the permissions error.
		String body = page("root", "root");
		assertTrue(body, body.contains("Insufficient permissions"));
		assertFalse(body, body.contains("Secure page"));
	}
}

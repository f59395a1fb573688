/*
 * Runs the identity provider at /UamsForms and an application at /app1 in one embedded Tomcat,
 * with web-sso and ACM module lines and LE_Prod as the default environment. Boot seeds ann, adds
 * namespace Sales with description "Sales Dept" and adds users Sales@bob and Sales@o'dan, each
 * with password name-pw and the Clerk role. Each sign-on first opens the app to get the login
 * form, then posts name, password and namespace tag to PostLogin.
 */
package mellano.uamsx.acm.client.login.sso.servlet.ip.step;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestWeb.*;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamstest.UamsTestHome;
import mellano.uamsx.acm.server.storage.AcmSetup;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ACM CredentialsStep in the identity provider (conf/web-sso + conf/acm + conf/acm/web-sso.modules). */
public class ACMCredentialsStepTest {
	static Tomcat tomcat;
	static String base;
	/**
	 * One cookie jar shared by all tests in the class, kept apart from the default handler.
	 */
	static CookieManager browser = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	@BeforeClass
	public static void boot() throws Exception {
		File home = AcmSetup.prepare();
		File modules = new File(home, "uams.modules");
		UamsTestHome.appendFiles(modules, "conf/web-sso/uams.modules", "conf/acm/uams.modules", "conf/acm/web-sso.modules");
		UamsTestHome.append(modules, "acm.step.lenv.property.default.env=LE_Prod"); // the seeded logical environment
		int port = freePort();
		// The same free port goes to Tomcat and to the uams.web.port system property.
		System.setProperty("uams.web.port", String.valueOf(port));
		File sso = new File(home, "web-sso");
		tomcat = UamsWebAppStartup.start(port, "/UamsForms", new File(sso, "idp").getPath(), "/app1", new File(sso, "app").getPath());
		base = "http://127.0.0.1:" + port;
		UamsDataManager dm = AcmSetup.seed("MultiSession=true", "ann", "LE_Prod&PB:APP1:Clerk");
		int nt = dm.getTypeId(UamsNamespace.class.getName()), ut = dm.getTypeId(UamsUser.class.getName());
		// The namespace is created, described and then added. The form selects it by its
		// description "Sales Dept", sent as "Sales+Dept", not by its name.
		UamsNamespace ns = (UamsNamespace) dm.newObject(null, "Sales", new UamsObjectHashtableSpec(new Hashtable()), nt);
		ns.setProperty("description", "Sales Dept");
		dm.addObject(null, ns, nt);
		for (String name : new String[] {"bob", "o'dan"}) {
			Hashtable h = new Hashtable();
			h.put("credentials", name + "-pw");
			// Stored names are qualified as "Sales@name", while the form sends only the short name
			// together with the namespace tag.
			UamsUser u = (UamsUser) dm.newObject(null, "Sales@" + name, new UamsObjectHashtableSpec(h), ut);
			u.addRole("LE_Prod&PB:APP1:Clerk");
			dm.addObject(null, u, ut);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Test
	public void userOfAChosenNamespaceSignsOn() throws Exception {
		String form = body(open(browser, base + "/app1/index.html", null));
		assertTrue(form, form.contains("uams_sso_password"));
		HttpURLConnection c = open(browser, base + "/UamsForms/PostLogin", "uams_sso_username=bob&uams_sso_password=bob-pw&uams_sso_namespace_tag=Sales+Dept");
		String page = body(c);
		assertTrue(page, page.contains("Hello from a single sign-on application"));
	}

	@Test
	public void userNameWithAQuoteSignsOnAsItself() throws Exception {
		// Uses a separate cookie jar so this sign-on cannot reuse the shared browser's session.
		CookieManager other = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		body(open(other, base + "/app1/index.html", null));
		// %27 encodes the quote, so the user is o'dan with password o'dan-pw.
		String page = body(open(other, base + "/UamsForms/PostLogin", "uams_sso_username=o%27dan&uams_sso_password=o%27dan-pw&uams_sso_namespace_tag=Sales+Dept"));
		assertTrue(page, page.contains("Hello from a single sign-on application"));
	}
}

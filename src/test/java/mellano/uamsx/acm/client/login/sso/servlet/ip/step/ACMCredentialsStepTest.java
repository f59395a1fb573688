package mellano.uamsx.acm.client.login.sso.servlet.ip.step;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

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

/** Job 4 (SSO): the ACM CredentialsStep in the identity provider (conf/web-sso + conf/acm + conf/acm/web-sso.modules). */
public class ACMCredentialsStepTest {
	static Tomcat tomcat;
	static String base;
	static CookieManager browser = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	@BeforeClass
	public static void boot() throws Exception {
		File home = AcmSetup.prepare();
		File modules = new File(home, "uams.modules");
		for (String f : new String[] {"conf/web-sso/uams.modules", "conf/acm/uams.modules", "conf/acm/web-sso.modules"})
			UamsTestHome.append(modules, Files.readAllLines(new File(f).toPath()).toArray(new String[0]));
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		System.setProperty("uams.web.port", String.valueOf(port));
		File sso = new File(home, "web-sso");
		tomcat = UamsWebAppStartup.start(port, "/UamsForms", new File(sso, "idp").getPath(), "/app1", new File(sso, "app").getPath());
		base = "http://127.0.0.1:" + port;
		UamsDataManager dm = AcmSetup.seed("MultiSession=true", "ann", "LE_Prod&PB:APP1:Clerk");
		int nt = dm.getTypeId(UamsNamespace.class.getName()), ut = dm.getTypeId(UamsUser.class.getName());
		UamsNamespace ns = (UamsNamespace) dm.newObject(null, "Sales", new UamsObjectHashtableSpec(new Hashtable()), nt);
		ns.setProperty("description", "Sales Dept");
		dm.addObject(null, ns, nt);
		Hashtable h = new Hashtable();
		h.put("credentials", "bob-pw");
		UamsUser bob = (UamsUser) dm.newObject(null, "Sales@bob", new UamsObjectHashtableSpec(h), ut);
		bob.addRole("LE_Prod&PB:APP1:Clerk");
		dm.addObject(null, bob, ut);
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	static HttpURLConnection open(String url, String post) throws Exception {
		while (true) {
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setInstanceFollowRedirects(false);
			c.setReadTimeout(20000);
			for (Map.Entry<String, List<String>> e : browser.get(u.toURI(), new HashMap<String, List<String>>()).entrySet())
				for (String v : e.getValue())
					c.addRequestProperty(e.getKey(), v);
			if (post != null) {
				c.setDoOutput(true);
				OutputStream o = c.getOutputStream();
				o.write(post.getBytes("UTF-8"));
				o.close();
			}
			int code = c.getResponseCode();
			browser.put(u.toURI(), c.getHeaderFields());
			if (code / 100 != 3)
				return c;
			url = new URL(u, c.getHeaderField("Location")).toString();
			post = null;
		}
	}

	static String body(HttpURLConnection c) throws Exception {
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	@Test
	public void userOfAChosenNamespaceSignsOn() throws Exception {
		String form = body(open(base + "/app1/index.html", null));
		assertTrue(form, form.contains("uams_sso_password"));
		HttpURLConnection c = open(base + "/UamsForms/PostLogin", "uams_sso_username=bob&uams_sso_password=bob-pw&uams_sso_namespace_tag=Sales+Dept");
		String page = body(c);
		assertTrue(page, page.contains("Hello from a single sign-on application"));
	}
}

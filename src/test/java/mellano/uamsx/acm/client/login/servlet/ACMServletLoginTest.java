package mellano.uamsx.acm.client.login.servlet;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestWeb.*;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.servlet.ServletLoginService;
import mellano.uamsimpl.client.login.sso.servlet.UamsWebAppStartup;
import mellano.uamstest.UamsTestHome;
import mellano.uamsx.acm.server.storage.AcmSetup;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4 (web): ACM servlet login in embedded Tomcat (conf/web + conf/acm + conf/acm/web.modules). */
public class ACMServletLoginTest {
	static Tomcat tomcat;
	static String app, base;

	/** The host page's part: keeps the 'continue' login context in the HTTP session and resumes the servlet login with it. */
	public static class Choose extends HttpServlet {
		protected void service(HttpServletRequest rq, HttpServletResponse rs) throws java.io.IOException, javax.servlet.ServletException {
			ServletLoginService s;
			try {
				s = (ServletLoginService) UamsSystem.getService(null, "UamsServletLogin");
			} catch (Exception e) {
				throw new javax.servlet.ServletException(e);
			}
			UamsLoginContext c = (UamsLoginContext) rq.getSession().getAttribute("ctx");
			c = c == null ? s.login(rq, rs) : s.login(c, rq, rs);
			if (c.getStatus() == 2)
				rq.getSession().setAttribute("ctx", c);
			if (!rs.isCommitted())
				rs.getWriter().print("status=" + c.getStatus());
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		File home = AcmSetup.prepare(UamsTestHome.read(new File("conf/acm/web.modules")));
		// conf/web goes before the ACM lines: append it, then the ACM files again
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/web/uams.modules", "conf/acm/uams.modules", "conf/acm/web.modules");
		tomcat = UamsWebAppStartup.start(0, "/uams", new File(home, "web/webapp").getPath());
		AcmSetup.seed("MultiSession=true", "ann", "LE_Prod&PB:APP1:Clerk");
		Context ctx = (Context) tomcat.getHost().findChild("/uams");
		Tomcat.addServlet(ctx, "choose", new Choose());
		ctx.addServletMappingDecoded("/choose", "choose");
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/uams/";
		app = base + "app/index.html";
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	@Test
	public void loginAsksForTheEnvironmentThenLetsTheUserIn() throws Exception {
		assertEquals("status=2", body(get(base + "choose?USERNAME=ann&PASSWORD=ann-pw&APP_ID=APP1")));
		HttpURLConnection c = get(base + "choose?APP_ID=APP1");
		assertEquals(302, c.getResponseCode());
		String loc = c.getHeaderField("Location");
		assertTrue(loc, loc.contains("/uams/APP1Forms/ChooseEnvForm.jsp?") && loc.endsWith("&envs=LE_Prod$"));
		assertEquals("status=1", body(get(base + "choose?env=LE_Prod")));
		c = get(app);
		assertEquals(200, c.getResponseCode());
		assertTrue(body(c).contains("Hello"));
	}

	@Test
	public void formsUrlFollowsTheApplication() throws Exception {
		HttpURLConnection c = get(app + "?APP_ID=APP1");
		assertTrue(c.getHeaderField("Location").contains("/uams/APP1Forms/LoginForm.jsp"));
		c = get(app + "?APP_ID=OTHER");
		assertTrue(c.getHeaderField("Location").contains("/uams/UamsForms/LoginForm.jsp"));
	}
}

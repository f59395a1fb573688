package mellano.uamsimpl.client.login.sso.servlet;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts UAMS web applications in an embedded Tomcat on 127.0.0.1.
 * Usage: UamsWebAppStartup [port [contextPath folder]...]; default: port 8080, /uams from
 * &lt;mellano.security.home&gt;/web/webapp.
 */
public final class UamsWebAppStartup {

	private UamsWebAppStartup() {
	}

	/** Starts Tomcat on port (0: any free port) with the web applications given as context path, folder pairs. */
	public static Tomcat start(int port, String... pathsAndFolders) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty("mellano.security.root", "."), "tomcat").getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.setAddDefaultWebXmlToWebapp(false);
		for (int i = 0; i < pathsAndFolders.length; i += 2) {
			Context ctx = tomcat.addWebapp(pathsAndFolders[i], new File(pathsAndFolders[i + 1]).getAbsolutePath());
			((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		}
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		String[] apps = { "/uams", new File(System.getProperty("mellano.security.home", "conf"), "web/webapp").getPath() };
		if (args.length > 2) {
			apps = new String[args.length - 1];
			System.arraycopy(args, 1, apps, 0, apps.length);
		}
		Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, apps);
		for (int i = 0; i < apps.length; i += 2)
			System.out.println("UAMS web application: http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + apps[i] + "/");
		tomcat.getServer().await();
	}
}

// Stand-in for the JDK's appletviewer (gone since JDK 11) and a browser's applet plug-in: the host of
// an applet. It creates the applet, gives it an AppletStub with the code base and the parameters of
// the applet tag, shows it in a frame, calls init and start, and stop and destroy when the frame is
// closed.
// main: <code base URL> <applet class> [name=value ...] (the applet tag's param elements).
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

public class AppletViewer implements AppletStub {
	private final URL codeBase;
	private final Properties params;
	private final Frame frame;

	public AppletViewer(URL codeBase, Properties params, Frame frame) {
		this.codeBase = codeBase;
		this.params = params;
		this.frame = frame;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
		frame.setSize(width + frame.getInsets().left + frame.getInsets().right, height + frame.getInsets().top + frame.getInsets().bottom);
	}

	/** Shows the applet in a frame titled with its class name and calls init and start. */
	public static Applet show(URL codeBase, String appletClass, Properties params) throws Exception {
		final Frame frame = new Frame(appletClass);
		final Applet applet = (Applet) Class.forName(appletClass).newInstance();
		applet.setStub(new AppletViewer(codeBase, params, frame));
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.setSize(applet.getWidth() + frame.getInsets().left + frame.getInsets().right,
			applet.getHeight() + frame.getInsets().top + frame.getInsets().bottom);
		frame.validate();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: AppletViewer <code base URL> <applet class> [name=value ...]");
			System.exit(2);
		}
		Properties params = new Properties();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0)
				params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		show(new URL(args[0]), args[1], params);
		System.out.println("Applet " + args[1] + " started from " + args[0]);
	}
}

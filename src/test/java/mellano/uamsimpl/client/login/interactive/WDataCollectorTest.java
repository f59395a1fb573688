/*
 * Answers the Swing login dialog of UamsGuiLogin with synthetic key presses. The login runs on a
 * second thread while the test thread waits, takes a screenshot, and types user name, Tab,
 * password and Enter. The test then waits for the login to return and checks its status.
 */
package mellano.uamsimpl.client.login.interactive;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.imageio.ImageIO;

import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uamstest.UamsTestHome;

import org.junit.Assume;
import org.junit.Test;

/** Interactive login in Swing: the shipped UamsGuiLogin (InteractiveLoginModule with WDataCollectorModule); the dialog is answered by key presses (run under Xvfb). */
public class WDataCollectorTest {

	@Test
	public void loginAnsweredInTheDialog() throws Exception {
		// Skipped, not failed, when no display is available.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File home = UamsTestHome.prepare(); // conf/ publishes UamsGuiLogin (gui.login over gui.collector)
		final InteractiveLoginService s = (InteractiveLoginService) UamsSystem.getService(null, "UamsGuiLogin");
		// A one-element array, so the anonymous thread can hand its result back.
		final UamsLoginContext[] ctx = new UamsLoginContext[1];
		Thread t = new Thread() {
			public void run() {
				ctx[0] = s.login();
			}
		};
		t.start();
		Robot robot = new Robot();
		// Gives the dialog two seconds to appear before the screenshot and the typing.
		robot.delay(2000);
		ImageIO.write(robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), "png",
			new File(UamsTestHome.root(home), "login-dialog.png"));
		type(robot, "root\troot\n");
		// Waits at most 20 seconds; if login has not returned by then, ctx[0] stays null and the
		// next assertion fails.
		t.join(20000);
		assertNotNull(ctx[0]);
		assertEquals(1, ctx[0].getStatus());
	}

	static void type(Robot robot, String keys) {
		for (char c : keys.toCharArray()) {
			// Tab and newline map to their own keys and other characters to their extended key
			// code; no Shift is pressed, so only characters typed without modifiers come out as
			// written.
			int k = c == '\t' ? KeyEvent.VK_TAB : c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
			robot.keyPress(k);
			robot.keyRelease(k);
			robot.delay(30);
		}
	}
}

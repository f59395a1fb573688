package mellano.uamstest;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Test support, named as surefire's listener: a test JVM still running after LIMIT seconds prints
 * its threads to the build's console and halts, so a hung test fails the build instead of holding it.
 */
public class ForkWatchdog extends RunListener {
	static final int LIMIT = 180;

	public void testRunStarted(Description description) {
		Thread dog = new Thread("ForkWatchdog") {
			public void run() {
				try {
					Thread.sleep(LIMIT * 1000L);
				} catch (InterruptedException e) {
					return;
				}
				PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
				err.println("ForkWatchdog: test JVM still running after " + LIMIT + " s; its threads:");
				for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					err.println("\"" + ((Thread) e.getKey()).getName() + "\"");
					StackTraceElement[] st = (StackTraceElement[]) e.getValue();
					for (int i = 0; i < st.length; i++)
						err.println("\tat " + st[i]);
				}
				Runtime.getRuntime().halt(1);
			}
		};
		dog.setDaemon(true);
		dog.start();
	}
}

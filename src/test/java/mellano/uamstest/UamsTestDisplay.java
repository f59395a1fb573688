package mellano.uamstest;

import java.io.File;

/** Test support for GUI jobs: the X display for a child JVM, $DISPLAY or else a fresh Xvfb that close() ends. */
public final class UamsTestDisplay {
	public final String name;
	private final Process xvfb;

	public UamsTestDisplay() throws Exception {
		String display = System.getenv("DISPLAY");
		Process started = null;
		if (display == null) {
			display = ":" + (100 + (int) (Math.random() * 400));
			started = new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24").redirectErrorStream(true)
				.redirectOutput(new File("target/xvfb" + display.substring(1) + ".log")).start();
			Thread.sleep(1500);
		}
		name = display;
		xvfb = started;
	}

	public void close() {
		if (xvfb != null)
			xvfb.destroyForcibly();
	}
}

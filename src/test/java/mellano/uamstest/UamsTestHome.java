package mellano.uamstest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Test support: copies a setup folder (default conf/) to a fresh scratch security home and points
 * the JVM properties at it, so a test class can boot UamsSystem from its own copy.
 * Layout: target/uamstest/&lt;name&gt;-&lt;time&gt;/ is the security root, its home/ subfolder the security home.
 */
public final class UamsTestHome {
	public static final String HOME = "mellano.security.home";
	public static final String ROOT = "mellano.security.root";
	public static final String PASSWORD = "mellano.uams.startup.password";

	private UamsTestHome() {
	}

	/** Copy of conf/, started with no system password ("none"). */
	public static File prepare() throws IOException {
		return prepare("conf", null);
	}

	/**
	 * Copies setup (a folder relative to the project root) and sets home, root and the startup
	 * password (null clears it, so the system starts with "none"). Returns the home folder.
	 */
	public static File prepare(String setup, String password) throws IOException {
		File src = new File(setup);
		if (!src.isDirectory())
			throw new IOException("No setup folder " + src.getAbsolutePath());
		File root = new File("target/uamstest/" + src.getName() + "-" + System.nanoTime()).getAbsoluteFile();
		File home = new File(root, "home");
		copy(src, home);
		System.setProperty(HOME, home.getPath() + "/");
		System.setProperty(ROOT, root.getPath() + "/");
		if (password == null)
			System.clearProperty(PASSWORD);
		else
			System.setProperty(PASSWORD, password);
		return home;
	}

	/** The security root of a home made by prepare. */
	public static File root(File home) {
		return home.getParentFile();
	}

	/** Appends lines to a file of a scratch home (e.g. a module block to uams.modules). */
	public static void append(File file, String... lines) throws IOException {
		StringBuffer sb = new StringBuffer("\n");
		for (int i = 0; i < lines.length; i++)
			sb.append(lines[i]).append('\n');
		Files.write(file.toPath(), sb.toString().getBytes("ISO-8859-1"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Text of a file (ISO-8859-1). */
	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	/** Appends the text of each file (paths from the project root, e.g. conf/web/uams.modules) to a file of a scratch home. */
	public static void appendFiles(File file, String... from) throws IOException {
		for (int i = 0; i < from.length; i++)
			append(file, read(new File(from[i])));
	}

	/** Runs each statement of an SQL script (-- comment lines dropped, split at ';'). */
	public static void runSql(java.sql.Statement st, String script) throws java.sql.SQLException {
		String[] parts = script.replaceAll("(?m)^--.*$", "").split(";");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].trim().length() > 0)
				st.execute(parts[i]);
	}

	/** Runs java with the test class path and the given arguments (options, main class, ...), for 240 s at most; returns its output. */
	public static String runJava(String... args) throws IOException, InterruptedException {
		java.util.List cmd = new java.util.ArrayList();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(java.util.Arrays.asList(args));
		File out = File.createTempFile("uamsjava", ".out");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(240, java.util.concurrent.TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		return new String(Files.readAllBytes(out.toPath()));
	}

	private static void copy(File src, File dst) throws IOException {
		dst.mkdirs();
		File[] files = src.listFiles();
		for (int i = 0; i < files.length; i++) {
			File to = new File(dst, files[i].getName());
			if (files[i].isDirectory())
				copy(files[i], to);
			else
				Files.copy(files[i].toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}

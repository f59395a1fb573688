package mellano.uamstools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

/** Test support for the tools: a scratch folder, javac on made-up sources and a child JVM with extra class path. */
public final class ToolRun {
	private ToolRun() {
	}

	public static File dir(String name) {
		File d = new File("target/tooltest/" + name + "-" + System.nanoTime()).getAbsoluteFile();
		d.mkdirs();
		return d;
	}

	public static File write(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Compiles the sources into out against cp (or null) and the test class path; returns javac's exit code. */
	public static int javac(File out, String cp, File... sources) {
		out.mkdirs();
		List args = new ArrayList(Arrays.asList("-nowarn", "-proc:none", "-cp", (cp == null ? "" : cp + File.pathSeparator)
			+ System.getProperty("java.class.path"), "-d", out.getPath()));
		for (int i = 0; i < sources.length; i++)
			args.add(sources[i].getPath());
		return ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0]));
	}

	/** Runs java in dir with cp prepended to the test class path (env: null or {name, value}; in: standard input or null); returns its output. */
	public static String java(File dir, String cp, String[] env, String in, String... args) throws Exception {
		List cmd = new ArrayList();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add((cp == null ? "" : cp + File.pathSeparator) + System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		if (env != null)
			pb.environment().put(env[0], env[1]);
		Process p = pb.start();
		if (in != null)
			p.getOutputStream().write(in.getBytes("UTF-8"));
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;)
			out.write(buf, 0, n);
		p.waitFor();
		return out.toString("UTF-8");
	}
}

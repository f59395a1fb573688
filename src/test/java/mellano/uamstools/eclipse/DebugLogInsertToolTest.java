/*
 * Compiles a small module source, runs DebugLogInsertTool on it in a child process to write a
 * traced copy, then compiles and loads that copy. The tool's classpath is the directory the plain
 * source was compiled into, so that compile must come first. Tracing is switched on by setting the
 * private toTrace field before createService is called. The test then checks that the service is
 * the generated trace subclass, still returns the right result, and logs entry and exit.
 */
package mellano.uamstools.eclipse;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import mellano.uams.module.UamsAbstractModule;
import mellano.uamstest.UamsTestHome;
import mellano.uamstools.ToolRun;

import org.junit.Test;

/** The tool writes the module's source with a Trace service logging method entry and exit; the result compiles and, traced, logs to UamsDebugLog. */
public class DebugLogInsertToolTest {
	/**
	 * GreetModule's createService returns an inner GreetService whose greet repeats "Hello name!"
	 * times times. So ("bob", 2) gives "Hello bob!Hello bob!".
	 */
	static final String MODULE = "package mellano.demo;\n\nimport mellano.uams.UamsOperationException;\nimport mellano.uams.UamsService;\n"
		+ "import mellano.uams.module.UamsAbstractModule;\n\npublic class GreetModule extends UamsAbstractModule\n{\n"
		+ "\tprotected UamsService createService() throws UamsOperationException\n\t{\n\t\treturn new GreetService();\n\t}\n\n"
		+ "\tpublic class GreetService implements UamsService\n\t{\n\t\tpublic String greet(String name, int times)\n\t\t{\n"
		+ "\t\t\tString s = \"\";\n\t\t\tfor (int i = 0; i < times; i++)\n\t\t\t\ts += \"Hello \" + name + \"!\";\n\t\t\treturn s;\n\t\t}\n\t}\n}\n";

	@Test
	public void traceServiceWrittenAndCompiles() throws Exception {
		File home = UamsTestHome.prepare();
		// Appends a debug log severity filter to uams.modules in the test home; the final check
		// reads uams_dbg0.log under that home's root.
		UamsTestHome.append(new File(home, "uams.modules"), "uams.debug.log.property.filter.severity=63");
		File dir = ToolRun.dir("dlit");
		File src = ToolRun.write(dir, "src/mellano/demo/GreetModule.java", MODULE);
		File classes = new File(dir, "classes");
		// A javac result of 0 means the compile succeeded.
		assertEquals(0, ToolRun.javac(classes, null, src));
		File out = new File(dir, "out/GreetModule.java");
		// The tool writes to out, so its parent directory is created first.
		out.getParentFile().mkdirs();
		// The tool receives the source path, the fully qualified class name, the output path and
		// "F_UAMS_SYSTEM", and loads the class from the compiled classes directory.
		String printed = ToolRun.java(dir, classes.getPath(), null, null, DebugLogInsertTool.class.getName(), src.getPath(), "mellano.demo.GreetModule",
			out.getPath(), "F_UAMS_SYSTEM");
		assertTrue(printed, printed.contains("Trace version was successfully created in " + out.getPath()));
		String text = ToolRun.read(out);
		assertTrue(text, text.contains("protected class TraceGreetService extends GreetService") && text.contains("return new TraceGreetService();"));

		File traced = new File(dir, "traced");
		assertEquals(0, ToolRun.javac(traced, null, out));
		// The parent is the test's class loader, so UAMS types resolve from the test classpath.
		// mellano.demo.GreetModule is not on that path, so it comes from the traced directory.
		Class c = new URLClassLoader(new URL[] {traced.toURI().toURL()}, getClass().getClassLoader()).loadClass("mellano.demo.GreetModule");
		Object module = c.newInstance();
		// toTrace is declared on UamsAbstractModule, so it must be looked up there rather than on
		// the subclass; setAccessible lets the test write it whatever its access.
		Field toTrace = UamsAbstractModule.class.getDeclaredField("toTrace");
		toTrace.setAccessible(true);
		toTrace.setBoolean(module, true);
		// createService is protected, so it is looked up as declared on GreetModule and made
		// accessible.
		Method create = c.getDeclaredMethod("createService");
		create.setAccessible(true);
		Object service = create.invoke(module);
		assertEquals("mellano.demo.GreetModule$TraceGreetService", service.getClass().getName());
		// The generated TraceGreetService is a protected inner class, so invoking its public greet
		// reflectively needs setAccessible.
		Method greet = service.getClass().getMethod("greet", String.class, int.class);
		greet.setAccessible(true);
		assertEquals("Hello bob!Hello bob!", greet.invoke(service, "bob", 2));
		// The log must hold the entry and exit lines as well as the returned string.
		String log = ToolRun.read(new File(UamsTestHome.root(home), "uams_dbg0.log"));
		assertTrue(log, log.contains("method entry") && log.contains("method exit") && log.contains("Hello bob!Hello bob!"));
	}
}

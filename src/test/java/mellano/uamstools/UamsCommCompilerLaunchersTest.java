/*
 * Tests both comm compiler launchers on the GreetService interface. The interface is compiled
 * first, because the launchers find it by class name on the child JVM's class path. Each launcher
 * run writes four sources, and each must exist and compile against the compiled interface, checked
 * by assertCompiles or, without a package, inline.
 */
package mellano.uamstools;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Both launchers run the comm compiler on a service interface; the request, response, handler and proxy sources compile. */
public class UamsCommCompilerLaunchersTest {
	static final String SERVICE = "package mellano.demo;\n\nimport mellano.uams.UamsException;\nimport mellano.uams.UamsService;\n\n"
		+ "public interface GreetService extends UamsService\n{\n\tpublic String greet(Object session, String name, int times) throws UamsException;\n}\n";
	/**
	 * These paths are relative to the base package folder; when no package is given, only the file
	 * names count.
	 */
	static final String[] GENERATED = {"shared/comm/impl/GreetServiceRequest.java", "shared/comm/impl/GreetServiceResponse.java",
		"server/comm/impl/ServerGreetServiceHandler.java", "client/comm/impl/GreetServiceProxyModule.java"};

	@Test
	public void launchersGenerateCommClasses() throws Exception {
		File dir = ToolRun.dir("comm");
		File src = ToolRun.write(dir, "src/mellano/demo/GreetService.java", SERVICE);
		File classes = new File(dir, "classes");
		assertEquals(0, ToolRun.javac(classes, null, src));

		// The child runs in dir, so -d gen lands in dir/gen. -p gives the base package, whose
		// folders hold the files.
		String out = ToolRun.java(dir, classes.getPath(), null, null, UamsCommCompiler.class.getName(), "-p", "mellano.demo.gen", "-d", "gen",
			"mellano.demo.GreetService");
		assertTrue(out, out.contains("Succeeded for mellano.demo.GreetService"));
		assertCompiles(new File(dir, "gen/mellano/demo/gen"), classes);

		// The second launcher takes the source file path instead of a class name and writes under
		// the src folder, as the package path checked next shows.
		out = ToolRun.java(dir, classes.getPath(), null, null, mellano.uamstools.eclipse.UamsCommCompiler.class.getName(), "-p", "mellano.demo.ide", "-d",
			src.getPath());
		assertTrue(out, out.contains("Succeeded for mellano.demo.GreetService"));
		assertCompiles(new File(dir, "src/mellano/demo/ide"), classes);
	}

	/** Without -p the sources are written in no package, and they compile. */
	@Test
	public void commClassesWithoutABasePackageCompile() throws Exception {
		File dir = ToolRun.dir("comm-nopkg"), classes = new File(dir, "classes");
		assertEquals(0, ToolRun.javac(classes, null, ToolRun.write(dir, "src/mellano/demo/GreetService.java", SERVICE)));
		String out = ToolRun.java(dir, classes.getPath(), null, null, UamsCommCompiler.class.getName(), "-d", "gen", "mellano.demo.GreetService");
		assertTrue(out, out.contains("Succeeded for mellano.demo.GreetService"));
		File[] files = new File[GENERATED.length];
		for (int i = 0; i < files.length; i++)
			assertTrue(GENERATED[i], (files[i] = new File(dir, "gen/" + new File(GENERATED[i]).getName())).isFile());
		assertEquals(0, ToolRun.javac(new File(dir, "out"), classes.getPath(), files));
	}

	static void assertCompiles(File pkg, File classes) {
		File[] files = new File[GENERATED.length];
		for (int i = 0; i < files.length; i++)
			assertTrue(GENERATED[i], (files[i] = new File(pkg, GENERATED[i])).isFile());
		// Each package gets its own output folder, so the two launcher runs never compile into the
		// same place.
		assertEquals(0, ToolRun.javac(new File(classes.getParentFile(), "out-" + pkg.getName()), classes.getPath(), files));
	}
}

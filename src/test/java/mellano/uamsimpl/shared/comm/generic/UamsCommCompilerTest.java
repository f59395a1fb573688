/*
 * Runs UamsCommCompiler in a child JVM on one service interface and checks its printed result,
 * then compiles the four generated sources with the system Java compiler against the test
 * classpath. The request and response sources must also carry a serialVersionUID, and the
 * generator's output must show no ClassNotFoundException.
 */
package mellano.uamsimpl.shared.comm.generic;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/** The generator writes request, response (with their serialVersionUID), proxy module and handler for an interface; they compile. */
public class UamsCommCompilerTest {
	@Test
	public void generatesFourClassesThatCompile() throws Exception {
		File dir = Files.createTempDirectory("commgen").toFile();
		// The -msgfmt pattern makes the generator print the request class and handler class joined
		// by a colon, which the second assertion matches in full.
		String out = UamsTestHome.runJava(UamsCommCompiler.class.getName(), "-p", "mellano.uamsimpl", "-d", dir.getPath(),
			"-msgfmt", "{rq.cl}:{hdl.cl}", "mellano.uamsimpl.shared.service.UamsSystemPropertiesReader");
		assertTrue(out, out.contains("Succeeded for mellano.uamsimpl.shared.service.UamsSystemPropertiesReader"));
		assertTrue(out, out.contains("mellano.uamsimpl.shared.comm.impl.UamsSystemPropertiesReaderRequest:"
			+ "mellano.uamsimpl.server.comm.impl.ServerUamsSystemPropertiesReaderHandler"));
		String[] files = { "shared/comm/impl/UamsSystemPropertiesReaderRequest", "shared/comm/impl/UamsSystemPropertiesReaderResponse",
			"client/comm/impl/UamsSystemPropertiesReaderProxyModule", "server/comm/impl/ServerUamsSystemPropertiesReaderHandler" };
		// Six fixed javac options come first, then one source path for each generated file, so the
		// array is sized files.length + 6.
		String[] args = new String[files.length + 6];
		args[0] = "-d";
		args[1] = new File(dir, "classes").getPath();
		args[2] = "-cp";
		args[3] = System.getProperty("java.class.path");
		args[4] = "-proc:none";
		args[5] = "-nowarn";
		// The classes directory is created before javac runs so that -d has an existing target.
		new File(dir, "classes").mkdirs();
		for (int i = 0; i < files.length; i++)
			args[i + 6] = new File(dir, "mellano/uamsimpl/" + files[i] + ".java").getPath();
		// Null streams let javac use the standard ones; a return value of 0 means every source
		// compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
		// request and response were compiled by the generator for their serialVersionUID
		for (int i = 0; i < 2; i++)
			assertTrue(files[i], UamsTestHome.read(new File(dir, "mellano/uamsimpl/" + files[i] + ".java")).contains("static final long serialVersionUID = "));
		// A ClassNotFoundException in the generator output fails the test even when the printed
		// result looked right.
		assertFalse(out, out.contains("ClassNotFoundException"));
	}
}

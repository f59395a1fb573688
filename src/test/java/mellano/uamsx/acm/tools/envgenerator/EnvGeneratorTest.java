/*
 * Runs the environment generator as a tool in a child JVM against a fresh ACM home that has the
 * envgen modules, then checks the tool's log and output files. generate passes the home, its
 * parent as security root and home/acm/envgen as system home. That directory is where the tests
 * find the tool's input.xml, its log and its output files.
 */
package mellano.uamsx.acm.tools.envgenerator;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import mellano.uamstest.UamsTestHome;
import mellano.uamsx.acm.server.storage.AcmSetup;

import org.junit.Test;

/** The environment generator (conf/acm + conf/acm/envgen.modules) run as its tool in a child JVM, then read back. */
public class EnvGeneratorTest {
	@Test
	public void generatesTheEnvironmentFromInputAndTemplate() throws Exception {
		// Each line of envgen.modules becomes one extra entry of uams.modules.
		File home = AcmSetup.prepare(Files.readAllLines(new File("conf/acm/envgen.modules").toPath()).toArray(new String[0]));
		File dir = new File(home, "acm/envgen/");
		String out = generate(home);
		String log = UamsTestHome.read(new File(dir, "uams_env_generator.log"));
		// The child's console output comes first in the failure message.
		assertTrue(out + log, log.contains("Created 1 users"));
		assertTrue(log, log.contains("ENVIRONMENT=ProdEnv,BUSINESS_ENTITY=Sales,LOGIN_ENVIRONMENT_ID=LE_ProdEnv"));
		// The generated role joins logical environment LE_ProdEnv with role PB:APP1:Teller.
		assertTrue(log, log.contains("roles = [LE_ProdEnv&PB:APP1:Teller]"));
		// Exactly one output*.xml file is expected.
		assertEquals(1, dir.list((d, n) -> n.startsWith("output") && n.endsWith(".xml")).length);
	}

	static String generate(File home) throws Exception {
		return UamsTestHome.runJava("-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + home.getParent() + "/",
			"-Dmellano.system.home=" + home + "/acm/envgen/", "mellano.uamsx.acm.tools.envgenerator.ACMConfigEnvStartupModule");
	}

	@Test
	public void reRunWithDeleteFirstReplacesTheObjects() throws Exception {
		File home = AcmSetup.prepare(Files.readAllLines(new File("conf/acm/envgen.modules").toPath()).toArray(new String[0]));
		// The second run uses the same home and database as the first and must still report one
		// created user.
		generate(home);
		String out = generate(home);
		String log = UamsTestHome.read(new File(home, "acm/envgen/uams_env_generator.log"));
		assertTrue(out + log, log.contains("Created 1 users"));
	}

	@Test
	public void emptyFullNameStillCreatesTheUser() throws Exception {
		File home = AcmSetup.prepare(Files.readAllLines(new File("conf/acm/envgen.modules").toPath()).toArray(new String[0]));
		File input = new File(home, "acm/envgen/input.xml");
		// Empties the full name Bob Baker in the input and rewrites the file as ISO-8859-1.
		Files.write(input.toPath(), UamsTestHome.read(input).replace("Bob Baker", "").getBytes("ISO-8859-1"));
		String out = generate(home);
		String log = UamsTestHome.read(new File(home, "acm/envgen/uams_env_generator.log"));
		assertTrue(out + log, log.contains("Created 1 users"));
	}
}

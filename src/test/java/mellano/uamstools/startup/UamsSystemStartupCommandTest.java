package mellano.uamstools.startup;

import static org.junit.Assert.*;

import mellano.uamstest.UamsTestHome;

import java.io.File;

import org.junit.Test;

/** Job 1: the README start command boots a copy of conf/ and asks for UamsDirectLogin. */
public class UamsSystemStartupCommandTest {
	@Test
	public void startCommandBootsClean() throws Exception {
		File home = UamsTestHome.prepare();
		String text = UamsTestHome.runJava("-Dmellano.security.home=" + home.getPath() + "/",
			"-Dmellano.security.root=" + UamsTestHome.root(home).getPath() + "/", UamsSystemStartupTest.class.getName());
		assertTrue(text, text.contains("<< UAMS >> Starting UAMS System..."));
		assertFalse(text, text.contains("fatal error"));
		assertFalse(text, text.contains("NOT SECURED"));
		assertTrue(text, text.contains("Success") || text.contains("Service UamsDirectLogin was not found."));
		String log = UamsTestHome.read(new File(home, "uams_mm0.log"));
		assertTrue(log.contains("UAMS successfully started"));
	}
}

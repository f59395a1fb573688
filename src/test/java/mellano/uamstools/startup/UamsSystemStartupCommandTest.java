/*
 * Boots UAMS in a child JVM by running UamsSystemStartupTest, passing home and root as system
 * properties that end in "/". It then checks the console output and uams_mm0.log. The second test
 * adds two optional modules that cannot start and expects startup to go on without them.
 */
package mellano.uamstools.startup;

import static org.junit.Assert.*;

import mellano.uamstest.UamsTestHome;

import java.io.File;

import org.junit.Test;

/** The README start command boots a copy of conf/ and asks for UamsDirectLogin. */
public class UamsSystemStartupCommandTest {
	@Test
	public void startCommandBootsClean() throws Exception {
		File home = UamsTestHome.prepare();
		// Home and root paths each get a trailing "/" before being passed.
		String text = UamsTestHome.runJava("-Dmellano.security.home=" + home.getPath() + "/",
			"-Dmellano.security.root=" + UamsTestHome.root(home).getPath() + "/", UamsSystemStartupTest.class.getName());
		assertTrue(text, text.contains("<< UAMS >> Starting UAMS System..."));
		assertFalse(text, text.contains("fatal error"));
		assertFalse(text, text.contains("NOT SECURED"));
		// Either a successful lookup or the not-found message for UamsDirectLogin is accepted;
		// only a fatal error or "NOT SECURED" fails the boot.
		assertTrue(text, text.contains("Success") || text.contains("Service UamsDirectLogin was not found."));
		String log = UamsTestHome.read(new File(home, "uams_mm0.log"));
		assertTrue(log.contains("UAMS successfully started"));
	}

	@Test
	public void failedOptionalModulesAreSkipped() throws Exception {
		File home = UamsTestHome.prepare();
		// opt.missing names a class that is not there, and opt.noinit names a real module whose
		// delegate service no.such.service does not exist. Both are optional, so "Success" is
		// still expected, and opt.noinit's bind name UamsOptNoInit must never show in the log.
		UamsTestHome.append(new File(home, "uams.modules"),
			"opt.missing.mcid=opt.missing", "opt.missing.class=mellano.uamsimpl.server.obj.storage.NoSuchModule",
			"opt.missing.type=optional", "opt.missing.access=public", "opt.missing.bindname.0=UamsOptMissing",
			"opt.noinit.mcid=opt.noinit", "opt.noinit.class=mellano.uamsimpl.server.obj.storage.policy.PolicyObjectManagerModule",
			"opt.noinit.type=optional", "opt.noinit.access=public", "opt.noinit.bindname.0=UamsOptNoInit",
			"opt.noinit.property.delegate.service=no.such.service");
		String text = UamsTestHome.runJava("-Dmellano.security.home=" + home.getPath() + "/",
			"-Dmellano.security.root=" + UamsTestHome.root(home).getPath() + "/", UamsSystemStartupTest.class.getName());
		assertTrue(text, text.contains("Success"));
		String log = UamsTestHome.read(new File(home, "uams_mm0.log"));
		assertTrue(log, log.contains("< MODULE opt.noinit > Failed to init"));
		assertFalse(log, log.contains("UamsOptNoInit"));
		assertTrue(log.contains("UAMS successfully started"));
	}
}

/*
 * Boots from conf with the startup password forced, so the boot reads the password from a replaced
 * System.in before the first service lookup. The tests then check that the credential store holds
 * a system credential entry but not the plain password. A different password must be refused for
 * stop and deactivateService, and the service must stay up afterwards. The right password must
 * drive service and system deactivation and activation, then stop and start.
 */
package mellano.uamsimpl.shared.module;

import static org.junit.Assert.*;

import mellano.uams.UamsCredential;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uamstest.UamsTestHome;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The system credential, read from the console when forced, guards stop, start and (de)activation. */
public class UamsSystemCredentialTest {
	static File home;
	static UamsCredential right;
	static UamsCredential wrong;

	@BeforeClass
	public static void boot() throws Exception {
		home = UamsTestHome.prepare("conf", null);
		// Both settings must be in place before the boot lookup, because the forced prompt reads
		// its line from the replaced System.in.
		System.setProperty("mellano.uams.startup.force.password", "true");
		System.setIn(new ByteArrayInputStream("kernel-pw\n".getBytes()));
		UamsSystem.getService(null, "UamsSystemProperties");
		right = new UamsPasswordCredential("kernel-pw");
		wrong = new UamsPasswordCredential("other-pw");
	}

	@Test
	public void promptedPasswordKeptAsDigest() throws Exception {
		// The credential store sits under the security root, not under the home.
		String store = UamsTestHome.read(new File(UamsTestHome.root(home), "uams_mm.store"));
		assertTrue(store.contains("uams.syscred"));
		assertFalse(store.contains("kernel-pw"));
	}

	@Test
	public void wrongCredentialRefused() throws Exception {
		try {
			UamsSystem.stop(wrong);
			fail();
		} catch (UamsSecurityException e) {
		}
		try {
			UamsSystem.deactivateService(wrong, "UamsSystemProperties");
			fail();
		} catch (UamsSecurityException e) {
		}
		// The refused deactivation must leave the service reachable.
		assertNotNull(UamsSystem.getService(null, "UamsSystemProperties"));
	}

	@Test
	public void stopStartAndActivateWithCredential() throws Exception {
		UamsSystem.deactivateService(right, "UamsSystemProperties");
		// Reactivation takes the service index, not its name.
		UamsSystem.activateService(right, UamsSystem.getServiceIndex(null, "UamsSystemProperties"));
		UamsSystem.deactivate(right);
		UamsSystem.activate(right);
		UamsSystem.stop(right);
		// After stop, every lookup must fail with not-found until start is called again.
		try {
			UamsSystem.getService(null, "UamsSystemProperties");
			fail("service after stop");
		} catch (UamsNotFoundException e) {
		}
		UamsSystem.start(right);
		assertNotNull(UamsSystem.getService(null, "UamsSystemProperties"));
	}
}

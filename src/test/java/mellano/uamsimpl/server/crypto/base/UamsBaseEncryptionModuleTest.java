/*
 * Boots a home prepared with a startup password and checks that a sensitive property read by a
 * test module is encrypted and written back to uams.properties, with its key in uams_mm.store.
 * Later starts in child JVMs must still read the values, and a changed key length makes new
 * encryptions move to a new key. It also covers the PBE service and a resource whose current key
 * stops matching its length. SensitiveValueModule records each value it reads in a static map that
 * main prints for restart to parse, and ModeModule lets a test change the key length of its
 * resources between calls.
 */
package mellano.uamsimpl.server.crypto.base;

import static org.junit.Assert.*;

import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uamsimpl.shared.service.crypto.UamsExtendedEncryptionService;
import mellano.uamsimpl.shared.service.crypto.UamsPBECryptoSpec;
import mellano.uams.UamsOperationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamstest.UamsTestHome;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A plain sensitive setting is encrypted by the base crypto provider with a key it
 * generates into uams_mm.store, written back marked, and read back by a later start; PBE service;
 * a current key that no longer matches its resource is replaced.
 */
public class UamsBaseEncryptionModuleTest {
	static File home;

	@BeforeClass
	public static void boot() throws Exception {
		// Prepared with the startup password that restart also hands to each child JVM.
		home = UamsTestHome.prepare("conf", "kernel-pw");
		UamsTestHome.append(new File(home, "uams.properties"), "kernel.secret=s3cret");
		// probe reads its secret through a %kernel.secret% reference to the property appended just
		// above.
		UamsTestHome.append(new File(home, "uams.modules"), "probe.mcid=probe",
			"probe.class=" + SensitiveValueModule.class.getName(), "probe.property.secret=%kernel.secret%",
			"pbe.crypto.mcid=pbe.crypto", "pbe.crypto.class=mellano.uamsimpl.shared.service.crypto.UamsPBECryptoModule",
			"pbe.crypto.access=public", "pbe.crypto.bindname.0=UamsPBECryptoService",
			"mode.crypto.mcid=mode.crypto", "mode.crypto.class=" + ModeModule.class.getName(),
			"mode.crypto.access=public", "mode.crypto.bindname.0=TestModeEncryption", "mode.crypto.dependency.0=crypto.marker",
			"mode.crypto.dependency.1=keys.storage", "mode.crypto.dependency.2=obj.factory", "mode.crypto.property.crypto.marker=crypto.marker",
			"mode.crypto.property.key.manager=keys.storage", "mode.crypto.property.key.factory=obj.factory");
		// The tests rely on this lookup having started the system, so probe is already initialized
		// and its secret already encrypted.
		UamsSystem.getService(null, "UamsSystemProperties");
	}

	@Test
	public void sensitiveValueEncryptedAndWrittenBack() throws Exception {
		assertEquals("s3cret", SensitiveValueModule.values.get("probe"));
		String props = UamsTestHome.read(new File(home, "uams.properties"));
		// The plain value is replaced by a <USE>-marked form and must not remain anywhere in the
		// file.
		assertTrue(props, props.contains("kernel.secret=<USE>") && !props.contains("s3cret"));
		String store = UamsTestHome.read(new File(UamsTestHome.root(home), "uams_mm.store"));
		assertTrue(store.contains("<key>"));
	}

	@Test
	public void keysKeptAcrossStartsAndRotated() throws Exception {
		UamsTestHome.append(new File(home, "uams.properties"), "kernel.secret2=two");
		UamsTestHome.append(new File(home, "uams.modules"), "probe2.mcid=probe2",
			"probe2.class=" + SensitiveValueModule.class.getName(), "probe2.property.secret=%kernel.secret2%");
		// a new key length makes the next encryption rotate to a new key; the old one still decrypts
		assertEquals("{probe=s3cret, probe2=two}", restart("-Ddefault.key.length=168"));
		String props = UamsTestHome.read(new File(home, "uams.properties"));
		// Written under key index 1: the new key length made the service move on from key 0.
		assertTrue(props, props.contains("kernel.secret2=<USE>K=<key>.uams.config.crypto.1;"));
		// A further start with yet another length still reads both secrets, whichever key
		// encrypted them.
		assertEquals("{probe=s3cret, probe2=two}", restart("-Ddefault.key.length=112"));
	}

	/** Starts UamsSystem from the same home in a new JVM and returns the values it read. */
	static String restart(String option) throws Exception {
		// The child gets this JVM's home and root, the startup password and the option, and runs
		// main.
		String text = UamsTestHome.runJava("-Dmellano.security.home=" + System.getProperty("mellano.security.home"),
			"-Dmellano.security.root=" + System.getProperty("mellano.security.root"),
			"-Dmellano.uams.startup.password=kernel-pw", option, UamsBaseEncryptionModuleTest.class.getName());
		int i = text.indexOf("values=");
		assertTrue(text, i >= 0);
		// 7 is the length of values=, so what is returned is the printed map text after it.
		return text.substring(i + 7).trim();
	}

	@Test
	public void pbeServiceEncryptsWithPassword() throws Exception {
		UamsExtendedEncryptionService pbe = (UamsExtendedEncryptionService) UamsSystem.getService(null, "UamsPBECryptoService");
		// Encryption and decryption use the same password, salt and count of 20; only the password
		// differs in the call that must fail.
		byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
		String enc = pbe.encryptMsg(null, "res", "hello".getBytes(), new UamsPBECryptoSpec("pw".toCharArray(), salt, 20));
		assertEquals("hello", new String(pbe.decryptMsg(null, "res", enc, new UamsPBECryptoSpec("pw".toCharArray(), salt, 20))));
		try {
			pbe.decryptMsg(null, "res", enc, new UamsPBECryptoSpec("other".toCharArray(), salt, 20));
			fail("decrypted with a wrong password");
		} catch (UamsOperationException e) {
		}
	}

	@Test
	public void currentKeyWithAModeIsReplacedWhenItsLengthDiffers() throws Exception {
		UamsEncryptionService s = (UamsEncryptionService) UamsSystem.getService(null, "TestModeEncryption");
		// The first encryption uses key index 0.
		assertTrue(s.encryptMsg(null, "m", "a".getBytes()).contains("K=<key>.m.0;"));
		// A static shared by every service ModeModule creates, so the change applies to the very
		// next call.
		ModeModule.length = 168;
		// The current key no longer matches the resource's length of 168, so a new key, index 1,
		// is used.
		assertTrue(s.encryptMsg(null, "m", "a".getBytes()).contains("K=<key>.m.1;"));
	}

	/** A later start in its own JVM (used by restart). */
	public static void main(String[] args) throws Exception {
		UamsSystem.getService(null, "UamsSystemProperties");
		System.out.println("values=" + SensitiveValueModule.values);
		// Exits once the values are printed, so the child process ends and restart can read its
		// output.
		System.exit(0);
	}

	/** Test module: reads its property "secret" through getSensitiveString when initialized. */
	public static class SensitiveValueModule extends UamsAbstractModule {
		/**
		 * TreeMap keeps the module names sorted, so the printed map has a fixed order for the
		 * string comparisons.
		 */
		public static java.util.Map values = new java.util.TreeMap();

		public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
			super.init(ctx, props);
			// null is the default returned when the property is absent.
			values.put(getName(), props.getSensitiveString("secret", null));
		}
	}

	/** Test module: its crypto resources have mode ECB and the key length set here. */
	public static class ModeModule extends UamsBaseEncryptionModule {
		static int length = 112;

		public UamsService createService() {
			return new UamsBaseEncryptionImpl() {
				protected UamsCryptoResource getUamsCryptoResource(Object session, String name, UamsProperties ctx)
						throws UamsOperationException, UamsSecurityException {
					// The base resource is fetched first and then overridden, so each call gets
					// mode ECB and whatever length holds at that moment.
					UamsCryptoResource r = super.getUamsCryptoResource(session, name, ctx);
					r.setAlgorithmMode("ECB");
					r.setKeyLength(length);
					return r;
				}
			};
		}
	}
}

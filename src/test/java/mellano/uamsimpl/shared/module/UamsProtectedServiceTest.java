/*
 * Replaces the home's uams.modules with a single module marked access=protected and checks that
 * looking up its bind name fails with an InternalError when no authorization service is
 * configured.
 */
package mellano.uamsimpl.shared.module;

import static org.junit.Assert.*;

import mellano.uams.UamsSystem;
import mellano.uamstest.UamsTestHome;

import java.io.File;

import org.junit.Test;

/** A protected service is published only behind an authorization service. */
public class UamsProtectedServiceTest {
	@Test
	public void protectedServiceNeedsAuthorizationService() throws Exception {
		File home = UamsTestHome.prepare();
		new File(home, "uams.modules").delete(); // only the modules of this test
		// The only module is protected, so no authorization service is present.
		UamsTestHome.append(new File(home, "uams.modules"), "prot.mcid=prot",
			"prot.class=mellano.uamsimpl.shared.service.SystemPropertiesReaderModule",
			"prot.access=protected", "prot.bindname.0=ProtectedProperties");
		try {
			UamsSystem.getService(null, "ProtectedProperties");
			fail("published a protected service without an authorization service");
		} catch (InternalError e) {
			// The error must name the missing UAMS Authorization Service.
			assertTrue(e.getMessage().contains("UAMS Authorization Service not found"));
		}
	}
}

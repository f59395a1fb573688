/*
 * Adds two modules that depend on each other to the home's uams.modules; the first service lookup
 * must then fail with an InternalError about a loop in the dependency graph.
 */
package mellano.uamsimpl.shared.module;

import static org.junit.Assert.*;

import mellano.uams.UamsSystem;
import mellano.uamstest.UamsTestHome;

import java.io.File;

import org.junit.Test;

/** Module contexts whose dependencies form a cycle are refused and the start fails. */
public class UamsModuleCycleTest {
	@Test
	public void cyclicDependenciesRefused() throws Exception {
		File home = UamsTestHome.prepare();
		String cls = "mellano.uamsimpl.shared.service.SystemPropertiesReaderModule";
		// cyc.a depends on cyc.b and cyc.b on cyc.a, a cycle of two.
		UamsTestHome.append(new File(home, "uams.modules"),
			"cyc.a.mcid=cyc.a", "cyc.a.class=" + cls, "cyc.a.dependency.0=cyc.b",
			"cyc.b.mcid=cyc.b", "cyc.b.class=" + cls, "cyc.b.dependency.0=cyc.a");
		try {
			// Any lookup starts the system, so asking for an unrelated service is enough to hit
			// the cycle.
			UamsSystem.getService(null, "UamsSystemProperties");
			fail("started with a dependency cycle");
		} catch (InternalError e) {
			assertTrue(e.getMessage().contains("Graph contains loop."));
		}
	}
}

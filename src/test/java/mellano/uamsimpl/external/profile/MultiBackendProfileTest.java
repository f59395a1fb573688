/*
 * Boots a test home with the multi-backend modules plus a second profile module, TestDupProfile,
 * copied from every mb.profile. line with duplicate-key overloading turned off, then checks root's
 * multi-backend login profile. The merged profile holds the backends' UAMS entries with the
 * multi-backend ticket, a profile asked for one backend has the same roleList type, and the copy
 * that refuses duplicates throws UamsDuplicationException.
 */
package mellano.uamsimpl.external.profile;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.login.external.step.MultiBackendLoginTest.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsSystem;
import mellano.uams.external.sess.UamsNativeSessionService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsProfileService;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The backends' profiles merged into the login profile. */
public class MultiBackendProfileTest {
	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		File mods = new File(home, "uams.modules");
		// The multi-backend lines are appended first and the loop below copies them; readAllLines
		// reads the whole file up front, so the copies it appends are not read back into the loop.
		UamsTestHome.appendFiles(mods, "conf/multibackend/uams.modules");
		// the same profile without overloading duplicate keys
		for (String l : Files.readAllLines(mods.toPath()))
			if (l.startsWith("mb.profile."))
				UamsTestHome.append(mods, l.replace("mb.profile", "dup.profile"));
		UamsTestHome.append(mods, "dup.profile.handler.property.overload.duplicate.props=false", "dup.profile.bindname.0=TestDupProfile");
		// sp and mbSp are MultiBackendLoginTest's static fields; this boot sets them itself
		// instead of calling its start().
		sp = (mellano.uams.login.UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		mbSp = (mellano.uams.login.UamsLoginSP) UamsSystem.getService(null, "UamsMultiBackendLoginSP");
	}

	@Test
	public void loginProfileMergesTheBackendsProfiles() throws Exception {
		UamsLoginContext c = login(mbSp, "root", "root").getLoginCtx();
		Map p = c.getProfile();
		// the backends' (UAMS) profile entries, the multi-backend session's own ticket
		assertEquals("root", p.get("UamsUsername"));
		assertNotNull(p.get("roleList"));
		assertNotNull(p.get("UserStatus"));
		// UamsTicket holds the multi-backend ticket, not a backend's native token.
		assertEquals(c.getTicket(), p.get("UamsTicket"));
		// a profile for one backend is that backend's own
		String t3 = ((UamsNativeSessionService) UamsSystem.getService(null, "UamsNativeSessionService")).getNativeToken(c.getTicket(), "uams2");
		UamsProfileService ps = (UamsProfileService) UamsSystem.getService(null, "UamsMultiBackendProfileService");
		// Only the class of roleList is compared, not its content.
		assertEquals(p.get("roleList").getClass(), ps.getProfile(c.getTicket(), "uams2").get("roleList").getClass());
		assertTrue(sp.isValidTicket(t3));
		try {
			((UamsProfileService) UamsSystem.getService(null, "TestDupProfile")).getProfile(c.getTicket());
			fail("duplicate profile keys of two backends accepted");
		} catch (UamsDuplicationException e) {
		}
	}
}

/*
 * Tests, on the system booted by MultiBackendLoginTest.start(), that a password change through
 * UamsMultiBackendPasswordService takes effect in the backends, and that
 * UamsPwdExternalCredentialsMappingService returns per-application credentials from a map stored
 * as a session property. The statically imported addUser, login, sp and mbSp come from
 * MultiBackendLoginTest, so its start() must run before either test.
 */
package mellano.uamsimpl.external.cred;

import static org.junit.Assert.*;
import static mellano.uamsimpl.server.login.external.step.MultiBackendLoginTest.*;

import java.util.Hashtable;

import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.cred.external.UamsPwdExternalCredentials;
import mellano.uams.cred.external.UamsPwdExternalCredentialsMappingService;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.server.login.external.step.MultiBackendLoginTest;
import mellano.uamsx.external.cred.PwdExternalCredentials;

import org.junit.BeforeClass;
import org.junit.Test;

/** A password changed in the backends of a multi-backend session; per-application credentials of a session. */
public class MultiBackendPasswordTest {
	@BeforeClass
	public static void boot() throws Exception {
		MultiBackendLoginTest.start();
	}

	@Test
	public void passwordIsChangedInTheBackends() throws Exception {
		addUser("pat", "old-pw1");
		String t = login(mbSp, "pat", "old-pw1").getLoginCtx().getTicket();
		UamsPasswordCredentialService pwd = (UamsPasswordCredentialService) UamsSystem.getService(null, "UamsMultiBackendPasswordService");
		pwd.changePassword(t, "pat", "old-pw1", "new-pw1");
		// The new password works at the multi-backend SP (status 1) and the old one fails at the
		// plain UamsLoginSP (status 4), so the change reached the backend itself and not only the
		// multi-backend session.
		assertEquals(1, login(mbSp, "pat", "new-pw1").getLoginCtx().getStatus());
		assertEquals(4, login(sp, "pat", "old-pw1").getLoginCtx().getStatus());
		// a backend refusing the old password is a security violation; so is an invalid ticket
		try {
			// The password is now new-pw1, so an old password of "wrong" is refused with code
			// 1800009.
			pwd.changePassword(t, "pat", "wrong", "new-pw2");
			fail("wrong old password accepted");
		} catch (UamsSecurityException e) {
			assertEquals(1800009, e.getErrorCode());
		}
		try {
			// A ticket string that was never issued gives a different code, 1700004, even with the
			// correct old password.
			pwd.changePassword("Tksmau-no-such", "pat", "new-pw1", "new-pw2");
			fail("invalid ticket accepted");
		} catch (UamsSecurityException e) {
			assertEquals(1700004, e.getErrorCode());
		}
	}

	@Test
	public void applicationCredentialsComeFromTheSessionMap() throws Exception {
		String t = login(mbSp, "root", "root").getLoginCtx().getTicket();
		// the map a master backend's login profile leaves in the session (values wrapped by the master step)
		UamsSessionCtrlService sc = (UamsSessionCtrlService) UamsSystem.getService(null, "UamsSessionControl");
		UamsSession s = sc.getSession(null, t);
		Hashtable map = new Hashtable();
		// Only this entry is wrapped in PwdExternalCredentialsWrapper; "raw" holds bare
		// credentials.
		map.put("crm", new PwdExternalCredentialsWrapper(new PwdExternalCredentials("crm-user", "crm-pw".toCharArray())));
		map.put("raw", new PwdExternalCredentials("x", "y".toCharArray()));
		s.setProperty("external.credentials.map", map);
		// The changed session is written back before the mapping service looks it up by ticket.
		sc.setSession(null, s);
		UamsPwdExternalCredentialsMappingService m = (UamsPwdExternalCredentialsMappingService) UamsSystem.getService(null, "UamsPwdExternalCredentialsMappingService");
		UamsPwdExternalCredentials c = m.getPwdExternalCredentials(t, "crm");
		assertEquals("crm-user", c.getUsername());
		assertEquals("crm-pw", new String(c.getPassword()));
		// Bare credentials and an absent key both come back as null rather than as an exception.
		assertNull(m.getPwdExternalCredentials(t, "raw"));
		assertNull(m.getPwdExternalCredentials(t, "other"));
	}
}

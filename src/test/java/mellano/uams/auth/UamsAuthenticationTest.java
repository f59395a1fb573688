package mellano.uams.auth;

import static org.junit.Assert.*;
import org.junit.Test;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uamstest.UamsTestHome;

/** Without a registered "UamsAuthentication"/"UamsTicketHelper" service the stub classes serve: every login passes, no ticket is valid. */
public class UamsAuthenticationTest
{
	@Test
	public void testFallbackToStubs() throws Exception
	{
		// the base setup's UamsAuthentication (over the step login SP) moved aside, as conf/oldstorage does
		UamsTestHome.append(new java.io.File(UamsTestHome.prepare(), "uams.modules"), "login.authentication.bindname.0=UamsLoginSPAuthentication");
		UamsAuthenticationService service = UamsAuthentication.getAuthenticationService(null);
		assertSame(service, UamsAuthentication.getAuthenticationService(null));
		try { UamsSystem.getService(null, "UamsAuthentication"); fail("UamsAuthentication registered"); } catch (UamsNotFoundException e) {}
		assertTrue(service instanceof AuthenticationServiceStub);
		assertEquals(1, service.authenticate(null, "alice", new UamsPasswordCredential("pw"), null, 0L, 0L, null).getStatus());
		UamsTicketCredential cred = new UamsTicketCredential("any");
		assertEquals(2, cred.check(null));
		assertTrue(cred.isExpired());
	}
}

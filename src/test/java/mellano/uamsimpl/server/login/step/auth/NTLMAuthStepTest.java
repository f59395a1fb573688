package mellano.uamsimpl.server.login.step.auth;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import mellano.uams.UamsPasswordCredential;
import mellano.uamsimpl.server.cred.CredLoginBase;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: conf/ntlm; the domain controller at dc.example is the jCOM stand-in with its user table. */
public class NTLMAuthStepTest extends CredLoginBase {
	@BeforeClass
	public static void boot() throws Exception {
		Map<String, String> users = new HashMap<String, String>();
		users.put("nina", "nt-pw");
		com.bea.jcom.NTLMAuthenticate.addDomainController("dc.example", users);
		start("ntlm");
		addUser("nina", "local-other");
	}

	static int ntlm(String user, String pwd, String dc) {
		return login(user, new UamsPasswordCredential(pwd), "EXAMPLE", dc);
	}

	@Test
	public void domainControllerDecides() throws Exception {
		assertEquals(1, ntlm("nina", "nt-pw", "dc.example"));
		assertEquals(4, ntlm("nina", "local-other", "dc.example"));
		assertEquals(3, ntlm("nina", "nt-pw", "no.such.dc"));
	}
}

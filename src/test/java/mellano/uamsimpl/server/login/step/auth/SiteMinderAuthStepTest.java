/*
 * Tests logins whose name and password are judged by a policy server through the agent API rather
 * than by the local user store. boot sets the user-table and agent-secret system properties, runs
 * the inherited start for the siteminder setup and then adds a local bob with a different
 * password. The first test logs in by name and password. The second acts as a web agent: it logs
 * bob in, gets an SSO token for him and hands that token, as a password credential, to the SSO
 * login SP.
 */
package mellano.uamsimpl.server.login.step.auth;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginSP;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.server.cred.CredLoginBase;
import netegrity.siteminder.javaagent.AgentAPI;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.InitDef;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.ServerDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.UserCredentials;

import org.junit.BeforeClass;
import org.junit.Test;

/** conf/siteminder; the policy server at 127.0.0.1 is the agent API stand-in over the shipped user table (-Dsiteminder.users). */
public class SiteMinderAuthStepTest extends CredLoginBase {
	@BeforeClass
	public static void boot() throws Exception {
		// Both properties are set before start is called, so they are already in place while it
		// runs; the secret here is the one the web agent's InitDef uses in the second test.
		System.setProperty(AgentAPI.USERS_FILE, "conf/siteminder/siteminder_users.properties");
		System.setProperty("siteminder.agent.secret", "agent-secret");
		start("siteminder");
		// bob's local password differs from his policy-server password, so the assertions can tell
		// which check decided the login.
		addUser("bob", "local-other");
	}

	@Test
	public void policyServerChecksNameAndPassword() throws Exception {
		assertEquals(1, login("root", "sm-root"));
		assertEquals(1, login("bob", "sm-bob"));
		// The local password gets 3 while the policy-server password gets 1, so the name and
		// password are judged by the policy server and not the local store.
		assertEquals(3, login("bob", "local-other"));
	}

	@Test
	public void ssoTokenIsDecodedAndItsSessionValidated() throws Exception {
		// the web agent's part: bob logs in at the policy server and gets an SSO token
		AgentAPI web = new AgentAPI();
		ServerDef sd = new ServerDef();
		sd.serverIpAddress = "127.0.0.1";
		// init must return 0 before login is called; the agent secret matches the property set in
		// boot.
		assertEquals(0, web.init(new InitDef("web", "agent-secret", false, sd)));
		SessionDef ssd = new SessionDef();
		// The SessionDef filled by this login is what createSSOToken turns into a token below.
		assertEquals(1, web.login("", new ResourceContextDef("", "", "", ""), new RealmDef(), new UserCredentials("bob", "sm-bob"), ssd, new AttributeList()));
		StringBuffer token = new StringBuffer();
		assertEquals(0, web.createSSOToken(ssd, new AttributeList(), token));
		UamsLoginSP sso = (UamsLoginSP) UamsSystem.getService(null, "UamsSiteMinderSSOLoginSP");
		// The token travels as a UamsPasswordCredential. Appending one character to it makes the
		// same login return 3 instead of 1.
		assertEquals(1, sso.login(null, new LoginInputData("bob", new UamsPasswordCredential(token.toString()), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(3, sso.login(null, new LoginInputData("bob", new UamsPasswordCredential(token.toString() + "x"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
	}
}

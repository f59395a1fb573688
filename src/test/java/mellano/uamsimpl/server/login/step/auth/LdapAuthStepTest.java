package mellano.uamsimpl.server.login.step.auth;

import static org.junit.Assert.*;

import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginSP;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.server.cred.CredLoginBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Job 4: conf/ldap-login against UnboundID's in-memory directory loaded as the README says (conf/ldap-login/users.ldif, manager DN). */
public class LdapAuthStepTest extends CredLoginBase {
	static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void boot() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=example,c=il");
		c.addAdditionalBindCredentials("cn=manager,o=example,c=il", "manager");
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		ds = new InMemoryDirectoryServer(c);
		ds.importFromLDIF(true, "conf/ldap-login/users.ldif");
		ds.startListening();
		System.setProperty("ldap.login.port", String.valueOf(ds.getListenPort()));
		System.setProperty("ldap.login.manager.password", "manager");
		start("ldap-login");
		addUser("bob", "local-other");
	}

	@AfterClass
	public static void stop() {
		ds.shutDown(true);
	}

	@Test
	public void bindAsTheUser() throws Exception {
		assertEquals(1, login("root", "root-ldap"));
		assertEquals(1, login("bob", "bob-ldap"));
		assertEquals(4, login("bob", "local-other"));
		assertEquals(4, login("nobody", "bob-ldap"));
	}

	@Test
	public void extenderFindsTheDnWithTheManager() throws Exception {
		UamsLoginSP search = (UamsLoginSP) UamsSystem.getService(null, "UamsLdapSearchLoginSP");
		assertEquals(1, search.login(null, new LoginInputData("bob", new UamsPasswordCredential("bob-ldap"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(4, search.login(null, new LoginInputData("bob", new UamsPasswordCredential("bad"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(4, search.login(null, new LoginInputData("nobody", new UamsPasswordCredential("bob-ldap"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
	}
}

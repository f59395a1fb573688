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

/** Job 4: conf/ldap-login against UnboundID's in-memory directory with conf/ldap's base entries (lena's password lives only there). */
public class LdapAuthStepTest extends CredLoginBase {
	static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void boot() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=example,c=il");
		c.addAdditionalBindCredentials("cn=manager,o=example,c=il", "mgr-pw");
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		ds = new InMemoryDirectoryServer(c);
		ds.importFromLDIF(true, "conf/ldap/base.ldif");
		ds.add("dn: uid=lena,ou=Users,o=example,c=il", "objectClass: inetOrgPerson", "uid: lena", "cn: Lena", "sn: Lind", "userPassword: lena-ldap");
		ds.startListening();
		System.setProperty("ldap.login.port", String.valueOf(ds.getListenPort()));
		System.setProperty("ldap.login.manager.password", "mgr-pw");
		start("ldap-login");
		addUser("lena", "local-other");
	}

	@AfterClass
	public static void stop() {
		ds.shutDown(true);
	}

	@Test
	public void bindAsTheUser() throws Exception {
		assertEquals(1, login("lena", "lena-ldap"));
		assertEquals(4, login("lena", "local-other"));
		assertEquals(4, login("nobody", "lena-ldap"));
	}

	@Test
	public void extenderFindsTheDnWithTheManager() throws Exception {
		UamsLoginSP search = (UamsLoginSP) UamsSystem.getService(null, "UamsLdapSearchLoginSP");
		assertEquals(1, search.login(null, new LoginInputData("lena", new UamsPasswordCredential("lena-ldap"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(4, search.login(null, new LoginInputData("lena", new UamsPasswordCredential("bad"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(4, search.login(null, new LoginInputData("nobody", new UamsPasswordCredential("lena-ldap"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
	}
}

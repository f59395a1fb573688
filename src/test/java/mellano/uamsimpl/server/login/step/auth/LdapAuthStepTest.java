/*
 * Starts an UnboundID in-memory LDAP server on a free port. It has base o=example,c=il, a manager
 * bind DN and the entries of conf/ldap-login/users.ldif. UamsSystem then boots with the ldap-login
 * modules plus a test search SP whose extender has no base context. The tests check that
 * UamsLoginSP binds as the user, and that both search SPs find the user's DN with the manager
 * before checking the password. A local bob with another password shows that the directory, not
 * the local repository, decides. The server is shut down after all tests.
 */
package mellano.uamsimpl.server.login.step.auth;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.server.cred.CredLoginBase;
import mellano.uamstest.UamsTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** conf/ldap-login against UnboundID's in-memory directory loaded as the README says (conf/ldap-login/users.ldif, manager DN). */
public class LdapAuthStepTest extends CredLoginBase {
	static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void boot() throws Exception {
		// The server only holds entries under this base, so users.ldif must stay inside it.
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=example,c=il");
		c.addAdditionalBindCredentials("cn=manager,o=example,c=il", "manager");
		// Port 0 lets the system choose a free port; getListenPort() gives the real one once
		// listening.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		ds = new InMemoryDirectoryServer(c);
		// The true argument clears any existing entries before the import.
		ds.importFromLDIF(true, "conf/ldap-login/users.ldif");
		ds.startListening();
		// These values fill the %ldap.login.port% and %ldap.login.manager.password% placeholders
		// in module properties, so they are set before UamsSystem boots.
		System.setProperty("ldap.login.port", String.valueOf(ds.getListenPort()));
		System.setProperty("ldap.login.manager.password", "manager");
		home = UamsTestHome.prepare();
		System.setProperty("mellano.system.home", home.getPath());
		// In the test chain below, test.ldapnb takes the place of login.step.update and
		// login.step.auth, between the log and account steps.
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/ldap-login/uams.modules");
		// the search step with the empty default base context: the users repository holds the whole base
		UamsTestHome.append(new File(home, "uams.modules"),
			"test.ldapnb.mcid=test.ldapnb", "test.ldapnb.class=mellano.uamsimpl.server.login.step.auth.LdapAuthStepExtenderModule",
			"test.ldapnb.property.ldap.provider.url=ldap://localhost:%ldap.login.port%/",
			"test.ldapnb.property.ldap.users.repository=ou=Users,o=example,c=il",
			"test.ldapnb.property.ldap.security.principal=cn=manager,o=example,c=il",
			"test.ldapnb.property.ldap.security.password=%ldap.login.manager.password%",
			"test.ldapnbsp.mcid=test.ldapnbsp", "test.ldapnbsp.class=mellano.uamsimpl.server.login.step.StepLoginSpModule",
			"test.ldapnbsp.access=public", "test.ldapnbsp.bindname.0=TestLdapSearchNoBaseSP",
			"test.ldapnbsp.dependency.0=login.sp", "test.ldapnbsp.dependency.1=test.ldapnb",
			"test.ldapnbsp.property.login.steps=login.step.init,login.step.log,test.ldapnb,login.step.account,login.step.props,login.step.session,login.step.profile",
			"test.ldapnbsp.property.logout.steps=login.step.log,login.step.session", "test.ldapnbsp.property.ticket.helper=login.ticket.helper");
		sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		userType = dm.getTypeId(UamsUser.class.getName());
		// bob exists locally with a password the directory does not accept.
		addUser("bob", "local-other");
	}

	@AfterClass
	public static void stop() {
		ds.shutDown(true);
	}

	@Test
	public void bindAsTheUser() throws Exception {
		// The "-ldap" passwords are the directory's. The local password and an unknown user both
		// give status 4.
		assertEquals(1, login("root", "root-ldap"));
		assertEquals(1, login("bob", "bob-ldap"));
		assertEquals(4, login("bob", "local-other"));
		assertEquals(4, login("nobody", "bob-ldap"));
	}

	@Test
	public void extenderFindsTheDnWithTheManager() throws Exception {
		// UamsLdapSearchLoginSP comes from the shipped ldap-login modules, not from the block
		// appended in boot().
		UamsLoginSP search = (UamsLoginSP) UamsSystem.getService(null, "UamsLdapSearchLoginSP");
		assertEquals(1, search.login(null, new LoginInputData("bob", new UamsPasswordCredential("bob-ldap"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(4, search.login(null, new LoginInputData("bob", new UamsPasswordCredential("bad"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(4, search.login(null, new LoginInputData("nobody", new UamsPasswordCredential("bob-ldap"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
	}

	@Test
	public void extenderWithTheEmptyBaseContextFindsTheDn() throws Exception {
		// The same checks run against the extender with no base context; the unknown-user case is
		// not repeated.
		UamsLoginSP search = (UamsLoginSP) UamsSystem.getService(null, "TestLdapSearchNoBaseSP");
		assertEquals(1, search.login(null, new LoginInputData("bob", new UamsPasswordCredential("bob-ldap"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
		assertEquals(4, search.login(null, new LoginInputData("bob", new UamsPasswordCredential("bad"), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus());
	}
}

/*
 * Stores users and roles in an UnboundID in-memory directory through the data manager. It starts
 * the directory, then builds a test home from conf with the conf/ldap module and property files
 * appended. Tests act through the data manager, then check the directory directly with getEntry or
 * change it with modify. The bulk directory builder and the schema tool run in separate JVMs
 * through UamsTestHome.runJava. The server is shut down once, after all tests.
 */
package mellano.uamsimpl.server.obj.storage.ldap;

import static org.junit.Assert.*;
import static mellano.uamstest.UamsTestObjects.names;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginSP;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamstest.UamsTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.schema.Schema;

/** Users and roles of conf/ldap in an in-memory LDAP server, the bind check and the tools. */
public class LDAPObjectStorageTest {
	static InMemoryDirectoryServer ldap;
	static UamsDataManager dm;
	static File home;
	/**
	 * Type ids of UamsUser and UamsRole, looked up once in boot.
	 */
	static int ut, rt;

	/**
	 * Builds a directory under o=example,c=il that accepts binds as cn=manager with password
	 * "manager". With uamsSchema false it has only the standard schema, so the UAMS object classes
	 * are missing.
	 */
	static InMemoryDirectoryServer start(int port, boolean uamsSchema) throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=example,c=il");
		c.addAdditionalBindCredentials("cn=manager", "manager");
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		c.setSchema(uamsSchema ? Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
			Schema.getSchema("conf/ldap/uams-schema.ldif")) : Schema.getDefaultStandardSchema());
		InMemoryDirectoryServer s = new InMemoryDirectoryServer(c);
		// The true argument clears existing entries before base.ldif is loaded, so each start
		// begins from the same tree.
		s.importFromLDIF(true, "conf/ldap/base.ldif");
		s.startListening();
		return s;
	}

	@BeforeClass
	public static void boot() throws Exception {
		// The directory is started before the test home is prepared and the data manager is
		// fetched.
		ldap = start(11389, true);
		home = UamsTestHome.prepare("conf", null);
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/ldap/uams.modules");
		UamsTestHome.appendFiles(new File(home, "uams.properties"), "conf/ldap/uams.properties");
		dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		ut = dm.getTypeId(UamsUser.class.getName());
		rt = dm.getTypeId(UamsRole.class.getName());
	}

	@AfterClass
	public static void stop() {
		ldap.shutDown(true);
	}

	@Test
	public void crudAndFilter() throws Exception {
		// The same spec table supplies the "credentials" value for both alice and bob.
		Hashtable h = new Hashtable();
		h.put("credentials", "secret");
		dm.addObject(null, dm.newObject(null, "alice", new UamsObjectHashtableSpec(h), ut), ut);
		dm.addObject(null, dm.newObject(null, "bob", new UamsObjectHashtableSpec(h), ut), ut);
		dm.addObject(null, dm.newObject(null, "sales", new UamsObjectHashtableSpec(new Hashtable()), rt), rt);
		// Users land at uid=<name>,ou=Users under the base suffix and carry the uamsuser object
		// class.
		assertTrue(ldap.getEntry("uid=alice,ou=Users,o=example,c=il").hasObjectClass("uamsuser"));
		UamsUser bob = (UamsUser) dm.getObject(null, "bob", ut);
		bob.addRole("sales");
		bob.setProperty("dept", "hr");
		dm.setObject(null, bob, ut);
		// Reads bob again so the assertions check what setObject wrote, not the local copy.
		bob = (UamsUser) dm.getObject(null, "bob", ut);
		assertTrue(bob.isInRole("sales"));
		assertEquals("hr", bob.getProperty("dept"));
		// Filters use LDAP syntax on uid, so only alice matches "a*".
		assertEquals("[alice]", names(dm.getObjects(null, "(uid=a*)", 100, ut)));
		// The role admin is already in the directory before sales is added. A limit of 1 returns
		// only the first of the two.
		assertEquals("[admin, sales]", names(dm.getObjects(null, null, 100, rt)));
		assertEquals("[admin]", names(dm.getObjects(null, null, 1, rt)));
		try {
			dm.addObject(null, dm.newObject(null, "alice", new UamsObjectHashtableSpec(h), ut), ut);
			fail();
		} catch (UamsDuplicationException e) {
		}
		// After removal, the user is gone from the data manager and the role's rid=sales entry is
		// gone from the directory.
		dm.removeObject(null, "bob", ut);
		dm.removeObject(null, "sales", rt);
		try {
			dm.getObject(null, "bob", ut);
			fail();
		} catch (UamsNotFoundException e) {
		}
		assertNull(ldap.getEntry("rid=sales,ou=Roles,o=example,c=il"));
	}

	@Test
	public void passwordIsCheckedByBind() throws Exception {
		Hashtable h = new Hashtable();
		h.put("credentials", "x");
		dm.addObject(null, dm.newObject(null, "carol", new UamsObjectHashtableSpec(h), ut), ut);
		UamsUser carol = (UamsUser) dm.getObject(null, "carol", ut);
		assertEquals(0, carol.getCredentials().check(new UamsPasswordCredential("x")));
		// Changes the password in the directory alone, bypassing the data manager. The carol
		// object fetched earlier then accepts pw1 and gives 2 for the old "x", so its check goes
		// to the directory.
		ldap.modify("uid=carol,ou=Users,o=example,c=il", new Modification(ModificationType.REPLACE, "userPassword", "pw1"));
		assertEquals(0, carol.getCredentials().check(new UamsPasswordCredential("pw1")));
		assertEquals(2, carol.getCredentials().check(new UamsPasswordCredential("x")));
	}

	@Test
	public void loginBindsAsTheUser() throws Exception {
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		Hashtable h = new Hashtable();
		h.put("credentials", "dave-pw");
		dm.addObject(null, dm.newObject(null, "dave", new UamsObjectHashtableSpec(h), ut), ut);
		// Expected statuses are 4 for a wrong password and 1 for a correct one, both for root and
		// for a user added in this test.
		assertEquals(4, login(sp, "root", "wrong"));
		assertEquals(1, login(sp, "root", "root"));
		assertEquals(1, login(sp, "dave", "dave-pw"));
		// the login step rewrote root's entry (login date): its password stays
		assertEquals(0, ((UamsUser) dm.getObject(null, "root", ut)).getCredentials().check(new UamsPasswordCredential("root")));
	}

	/**
	 * Builds LoginInputData from the name and password with fixed values for the other fields, and
	 * returns the status of the resulting login context.
	 */
	static int login(UamsLoginSP sp, String name, String pwd) {
		return sp.login(null, new LoginInputData(name, new UamsPasswordCredential(pwd), null, 0L, "c", "a", new Hashtable())).getLoginCtx().getStatus();
	}

	@Test
	public void buildDirectoryAddsAndDeletesUsers() throws Exception {
		// JVM options for the home directory, the root directory and the manager class, then the
		// main class, then tool arguments for users bulk1 to bulk3 with role admin.
		String[] props = {"-Dmellano.security.home=" + home + "/", "-Dmellano.security.root=" + home.getParent() + "/",
			"-Dmanager.service.class=mellano.uamsimpl.server.storage.ldap.base.LDAPManagerImpl",
			"mellano.uamsimpl.server.storage.ldap.utils.BuildLDAPDirectory", "start=1", "end=3", "name=bulk", "role=admin"};
		String out = UamsTestHome.runJava(props);
		// The tool's output is used as the failure message.
		assertFalse(out, out.contains("Opps"));
		assertEquals("[bulk1, bulk2, bulk3]", names(dm.getObjects(null, "(uid=bulk*)", 100, ut)));
		assertTrue(((UamsUser) dm.getObject(null, "bulk2", ut)).isInRole("admin"));
		// Swaps the role argument for delete=true, keeping the same name and range so the same
		// three users are removed.
		props[props.length - 1] = "delete=true";
		out = UamsTestHome.runJava(props);
		assertEquals(out, "[]", names(dm.getObjects(null, "(uid=bulk*)", 100, ut)));
	}

	@Test
	public void javaSchemaToolInstallsAndChecks() throws Exception {
		// A second directory on port 11390 with only the standard schema, so the first check
		// reports guser as missing.
		InMemoryDirectoryServer plain = start(11390, false);
		try {
			// args[3] is the mode the test swaps: -c checks the schema, -s is run between two
			// checks, and -lj lists the classes.
			String[] args = {"-servldap://localhost:11390", "-ncn=manager", "-pmanager", "-c"};
			String out = UamsTestHome.runJava(tool(args));
			assertTrue(out, out.contains("guser MISSING") && out.contains("schema is incomplete"));
			args[3] = "-s";
			UamsTestHome.runJava(tool(args));
			args[3] = "-c";
			out = UamsTestHome.runJava(tool(args));
			assertTrue(out, out.contains("schema is complete"));
			args[3] = "-lj";
			out = UamsTestHome.runJava(tool(args));
			assertTrue(out, out.contains("UAMS object classes") && out.contains("uamsrole:"));
		} finally {
			plain.shutDown(true);
		}
	}

	/**
	 * Prepends the LDAPJavaSchema main class to the tool arguments for runJava.
	 */
	static String[] tool(String[] args) {
		String[] a = new String[args.length + 1];
		a[0] = "mellano.uamsimpl.server.storage.ldap.utils.LDAPJavaSchema";
		System.arraycopy(args, 0, a, 1, args.length);
		return a;
	}
}

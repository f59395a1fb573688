package mellano.uamsimpl.server.storage.ldap;

import static org.junit.Assert.*;

import mellano.uams.UamsManager;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.server.storage.OldStorage;
import mellano.uamsimpl.server.storage.ldap.base.LDAPManagerImpl;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/** LDAPManagerImpl as manager.service.class with its default uamsobj schema links (Java objects in the directory). */
public class LDAPManagerTest {
	@Test
	public void uamsobjLinksServeOldApi() throws Exception {
		// the JDK's LDAP provider returns the RFC 2713 Java objects only when this is set
		System.setProperty("com.sun.jndi.ldap.object.trustSerialData", "true");
		InMemoryDirectoryServer ldap = OldStorage.ldap(11391);
		try {
			OldStorage.boot("ldap", "ldap.manager.provider.url=ldap://localhost:11391/");
			UamsManager m = UamsSystem.getUamsManager();
			assertEquals(LDAPManagerImpl.class, m.getClass());
			m.openUamsSession(null);
			assertTrue(m.getUser(null, "root").isInRole("admin"));
			OldStorage.crud(m, true);
			assertTrue(ldap.getEntry("cn=alice,ou=Users,o=example,c=il").hasObjectClass("javaSerializedObject"));
			OldStorage.sessions(m);
			m.closeUamsSession(null);
		} finally {
			ldap.shutDown(true);
		}
	}
}

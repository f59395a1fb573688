/*
 * Exercises rules of the older storage managers against one scratch home that is booted once for
 * the whole class. The home uses the file variant, with the cache and policy layers stored through
 * FileManagerImpl, a cache.null.ttl of 1, and file.manager.max.user and file.manager.max.role set
 * to 2 and 1. Each test builds its own manager instances over the same uams.users and uams.roles
 * files. Users and roles that a test adds are removed again before it ends, so the counts the
 * other tests see are not changed.
 */
package mellano.uamsimpl.server.storage;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.SpnegoCredential;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.server.storage.cache.CachingManagerImpl;
import mellano.uamsimpl.server.storage.file.FileManagerImpl;
import mellano.uamsimpl.server.storage.file.OptimizedFileManagerImpl;
import mellano.uamsimpl.server.storage.policy.PolicyManagerImpl;
import mellano.uamsimpl.server.storage.sync.DelSyncMessage;
import mellano.uamsimpl.server.storage.sync.SyncMessanger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the old stack rests on: the cache's remembered misses, the credential policy, file writes that fail, the optimized
 * manager's caches, sync message dedup.
 */
public class OldStorageRulesTest {
	/**
	 * Runs once before every test in the class, and boot sets mellano.system.home, so all tests
	 * read and write the same files.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		// The extra lines are appended to uams.properties after the file variant's lines. The ttl
		// of 1 is what the 1100 ms sleep below waits out, and the optimized tests add three or
		// four users, more than the max values given here.
		OldStorage.boot("file", "cache.storage.class=mellano.uamsimpl.server.storage.file.FileManagerImpl",
			"policy.storage.class=mellano.uamsimpl.server.storage.file.FileManagerImpl", "cache.null.ttl=1",
			"file.manager.max.user=2", "file.manager.max.role=1");
	}

	/**
	 * A name that was not found stays not found through the cache, even after the user is added
	 * behind it, until the null ttl has passed.
	 */
	@Test
	public void cacheRemembersMissForNullTtl() throws Exception {
		CachingManagerImpl c = new CachingManagerImpl();
		c.openUamsSession(null);
		try {
			// This first miss is what the cache is expected to remember.
			c.getUser(null, "late");
			fail();
		} catch (UamsNotFoundException e) {
		}
		UamsUser u = new UamsUserImpl("late");
		u.setCredentials(new UamsPasswordCredential("pw-late"));
		// A separate FileManagerImpl writes the user into the shared files, so c is not told of
		// the add.
		new FileManagerImpl().addUser(null, u);
		try {
			// The remembered miss is served instead of a fresh read of the files.
			c.getUser(null, "late");
			fail("miss not cached");
		} catch (UamsNotFoundException e) {
		}
		// 1100 ms is just over the one second of cache.null.ttl, so the miss has expired and this
		// lookup reaches the files.
		Thread.sleep(1100);
		assertEquals("late", c.getUser(null, "late").getName());
	}

	/**
	 * A user with no credentials is refused, and so is a user whose credential type has no policy
	 * configured.
	 */
	@Test
	public void policyNeedsCredentialWithPolicy() throws Exception {
		PolicyManagerImpl p = new PolicyManagerImpl();
		p.openUamsSession(null);
		UamsUser u = new UamsUserImpl("nocred");
		try {
			p.addUser(null, u);
			fail();
		} catch (UamsVerificationException e) {
			assertEquals("There are no credentials.", e.getMessage());
		}
		// A credential is now present, so this add gets past the first check and fails on the
		// policy lookup for its type.
		u.setCredentials(new SpnegoCredential("token"));
		try {
			p.addUser(null, u);
			fail();
		} catch (UamsVerificationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Credential policy is not defined for "));
		}
	}

	/**
	 * The ten managers are closed without ever being opened; root must still be readable through m
	 * afterwards.
	 */
	@Test
	public void closeOfUnopenedFileManagerKeepsUsers() throws Exception {
		FileManagerImpl m = new FileManagerImpl();
		m.openUamsSession(null);
		for (int i = 0; i < 10; i++)
			new FileManagerImpl().closeUamsSession(null);
		assertEquals("root", m.getUser(null, "root").getName());
		m.closeUamsSession(null);
	}

	/**
	 * Each storage file is replaced by a directory of the same name, so writing to it fails; the
	 * adds must then throw instead of reporting success.
	 */
	@Test
	public void fileManagerReportsUnwrittenFiles() throws Exception {
		FileManagerImpl m = new FileManagerImpl();
		m.openUamsSession(null);
		File users = new File(System.getProperty("mellano.system.home"), "uams.users");
		File roles = new File(users.getParentFile(), "uams.roles");
		// The && chain stops at the first step that fails, so the assertion fails whenever either
		// file cannot be deleted or the directory cannot be made.
		assertTrue(users.delete() && users.mkdir() && roles.delete() && roles.mkdir());
		UamsUser u = new UamsUserImpl("unsaved");
		u.setCredentials(new UamsPasswordCredential("pw-unsaved"));
		try {
			m.addUser(null, u);
			fail("user added though uams.users was not written");
		} catch (UamsOperationException e) {
		}
		try {
			m.addRole(null, new UamsRoleImpl("unsaved"));
			fail("role added though uams.roles was not written");
		} catch (UamsOperationException e) {
		}
		// Deleting the empty directories lets the files be written again. The removals clear
		// anything m may still hold under the two names, and they must not throw.
		assertTrue(users.delete() && roles.delete());
		m.removeUser(null, "unsaved");
		m.removeRole(null, "unsaved");
		m.closeUamsSession(null);
	}

	@Test
	public void optimizedFilteredListGivesMaxMatches() throws Exception {
		OptimizedFileManagerImpl m = new OptimizedFileManagerImpl();
		m.openUamsSession(null);
		for (int i = 1; i <= 4; i++) {
			UamsUser u = new UamsUserImpl("fl" + i);
			u.setCredentials(new UamsPasswordCredential("pw-fl" + i));
			m.addUser(null, u);
		}
		for (int i = 1; i <= 4; i++) {
			// The filter matches exactly one user, so with a maximum of 1 the list must hold that
			// single name.
			assertEquals("fl" + i, 1, OldStorage.names(m.getUsers(null, "(user=fl" + i + ")", 1)).size());
			m.removeUser(null, "fl" + i);
		}
		m.closeUamsSession(null);
	}

	@Test
	public void optimizedFindsUsersAndRolesBeyondCacheLimit() throws Exception {
		// The three users and roles are written through the plain manager before the optimized one
		// opens, so it can only find them in the files; three is above the max values set in boot.
		FileManagerImpl f = new FileManagerImpl();
		f.openUamsSession(null);
		for (int i = 1; i <= 3; i++) {
			UamsUser u = new UamsUserImpl("cu" + i);
			u.setCredentials(new UamsPasswordCredential("pw-cu" + i));
			f.addUser(null, u);
			f.addRole(null, new UamsRoleImpl("cr" + i));
		}
		OptimizedFileManagerImpl m = new OptimizedFileManagerImpl();
		m.openUamsSession(null);
		for (int i = 1; i <= 3; i++) {
			assertEquals("cu" + i, m.getUser(null, "cu" + i).getName());
			m.removeUser(null, "cu" + i);
			m.removeRole(null, "cr" + i);
		}
		m.closeUamsSession(null);
		f.closeUamsSession(null);
	}

	/**
	 * registerMessage returns true the first time this instance is registered and false when the
	 * same instance is registered again.
	 */
	@Test
	public void syncMessageIsTakenOnce() {
		DelSyncMessage m = new DelSyncMessage(7L, "x");
		assertTrue(SyncMessanger.registerMessage(m));
		assertFalse(SyncMessanger.registerMessage(m));
	}
}

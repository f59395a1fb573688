/*
 * Gives the credential tests one booted UamsSystem and a few short helpers. start copies the test
 * home, points the system home property at it and appends any variant module lists, then caches
 * the login service, the data manager and the user type id in static fields. addUser, user and
 * both login helpers read those fields, so start has to run first; the subclasses call it from
 * @BeforeClass.
 */
package mellano.uamsimpl.server.cred;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsCredential;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamstest.UamsTestHome;

/** Shared by the credential and login-connector tests: boots conf/ (plus variants) and logs in through UamsLoginSP. */
public abstract class CredLoginBase {
	public static File home;
	public static UamsLoginSP sp;
	public static UamsDataManager dm;
	public static int userType;

	/** Boots UamsSystem from a scratch copy of conf/ with the given variant folders' uams.modules appended. */
	public static void start(String... variants) throws Exception {
		home = UamsTestHome.prepare();
		// Set before the variants are appended and before any service lookup, so the lookups below
		// resolve against this scratch home.
		System.setProperty("mellano.system.home", home.getPath());
		for (int i = 0; i < variants.length; i++)
			UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/" + variants[i] + "/uams.modules");
		sp = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");
		dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		// Type id that every user lookup and insert in these helpers passes to the data manager.
		userType = dm.getTypeId(UamsUser.class.getName());
	}

	public static UamsUser addUser(String name, String pwd) throws Exception {
		// The credential is set before addObject, so the stored user already carries the password.
		UamsUser u = (UamsUser) dm.newObject(null, name, userType);
		u.setCredentials(new UamsPasswordCredential(pwd));
		dm.addObject(null, u, userType);
		return u;
	}

	public static UamsUser user(String name) throws Exception {
		return (UamsUser) dm.getObject(null, name, userType);
	}

	/** Login status (1 complete, 3 failure, 4 rejected). */
	public static int login(String name, UamsCredential cred, String target, String accessHost) {
		// Each call starts a new login (null context) with a zero numeric argument, a fixed client
		// host and an empty extra-data table, and returns only the status of the resulting login
		// context.
		return sp.login(null, new LoginInputData(name, cred, target, 0L, "client.host", accessHost, new Hashtable())).getLoginCtx().getStatus();
	}

	public static int login(String name, String pwd) {
		// No target, a password credential and a fixed access host.
		return login(name, new UamsPasswordCredential(pwd), null, "access.host");
	}
}

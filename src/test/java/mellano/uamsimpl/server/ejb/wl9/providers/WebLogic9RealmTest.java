/*
 * Repeats the WebLogic realm checks for WebLogic 9 and later: it boots with the weblogic and
 * weblogic9 variants, builds the realm as wl9 and reuses WebLogicRealmTest's boot, authorization
 * and roles helpers. The authorization test here uses method withdraw, so its resource is
 * <ejb>.bank.Account.withdraw.
 */
package mellano.uamsimpl.server.ejb.wl9.providers;

import static org.junit.Assert.*;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import mellano.uams.UamsPrincipalImpl;
import mellano.uamsimpl.server.ejb.wl7.providers.WebLogicRealmTest;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.security.service.SecurityRealmDriver;

/** WebLogic 9+: the V2 providers and the authorization role mapper (conf/weblogic9/). */
public class WebLogic9RealmTest {
	static SecurityRealmDriver realm;
	static Subject root, bob;

	@BeforeClass
	public static void setUp() throws Exception {
		WebLogicRealmTest.boot(new String[] { "weblogic", "weblogic9" });
		realm = SecurityRealmDriver.uams("wl9");
		root = realm.authenticate("root", "root");
		bob = realm.authenticate("bob", "bobPwd1");
	}

	@Test
	public void authentication() throws Exception {
		String t = root.getPrincipals(UamsPrincipalImpl.class).iterator().next().getName();
		// The asserted Subject's first principal must carry the very same ticket string, a
		// stricter check than the WebLogic 7 test's name lookup through the ticket helper.
		assertTrue(realm.assertIdentity(t).getPrincipals().iterator().next().getName().equals(t));
		try {
			realm.authenticate("bob", "wrong");
			fail("wrong password accepted");
		} catch (LoginException e) {
		}
	}

	@Test
	public void authorization() throws Exception {
		WebLogicRealmTest.authorization(realm, root, bob, "withdraw");
	}

	@Test
	public void roles() throws Exception {
		WebLogicRealmTest.roles(realm, root, bob);
	}
}

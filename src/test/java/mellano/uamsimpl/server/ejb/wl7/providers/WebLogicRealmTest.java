/*
 * Runs the UAMS WebLogic 7/8 security providers in a realm played by SecurityRealmDriver and
 * checks authentication, identity assertion, authorization, adjudication and role mapping. setUp
 * boots UAMS once per class, adding two adjudication provider modules, and logs in root and bob.
 * The tests then share those static Subjects and the one booted system. boot, authorization and
 * roles are public static so that the WebLogic 9 test can run them against its own realm. The
 * authorization and role checks read back, through the UamsDataManager service, what the providers
 * stored.
 */
package mellano.uamsimpl.server.ejb.wl7.providers;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.security.principal.WLSUserImpl;
import weblogic.security.service.SecurityRealmDriver;
import weblogic.security.service.SecurityRealmDriver.SimpleResource;
import weblogic.security.spi.AdjudicationProvider;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.PrincipalValidator;
import weblogic.security.spi.Adjudicator;
import weblogic.security.spi.Resource;
import weblogic.security.spi.Result;

/** WebLogic 7/8: the UAMS providers in a realm played by the driver (conf/ + conf/weblogic/). */
public class WebLogicRealmTest {
	/**
	 * Realm and the two logged-in Subjects, set once in setUp and shared by every test in the
	 * class.
	 */
	static SecurityRealmDriver realm;
	static Subject root, bob;

	/** Boots conf/ with the given variants appended (plus extra module lines), adds user bob and returns the data manager. */
	public static UamsDataManager boot(String[] variants, String... modules) throws Exception {
		// Each variant's module file is appended in array order, then the raw module lines.
		File home = UamsTestHome.prepare();
		for (int i = 0; i < variants.length; i++)
			UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/" + variants[i] + "/uams.modules");
		UamsTestHome.append(new File(home, "uams.modules"), modules);
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		// bob is stored as a UamsUser whose credentials property is bobPwd1, the password the
		// tests log in with. One type id is used both to build and to store the object.
		UamsObjectHashtableSpec spec = new UamsObjectHashtableSpec(new Hashtable());
		spec.put("credentials", "bobPwd1");
		int t = dm.getTypeId(UamsUser.class.getName());
		dm.addObject(null, dm.newObject(null, "bob", spec, t), t);
		return dm;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Two instances of the same adjudication module differ only in bind name and
		// adjudication.strategy: 1 for TestAdjudicationAnd and 2 for TestAdjudicationFirst. The
		// adjudication test reaches them by those names.
		boot(new String[] { "weblogic" }, "and.mcid=and", "and.class=" + mellano.uamsimpl.server.ejb.wl7.providers.adjudication.UamsAdjudicationProviderModule.class.getName(),
				"and.access=public", "and.bindname.0=TestAdjudicationAnd", "and.property.adjudication.strategy=1",
				"first.mcid=first", "first.class=" + mellano.uamsimpl.server.ejb.wl7.providers.adjudication.UamsAdjudicationProviderModule.class.getName(),
				"first.access=public", "first.bindname.0=TestAdjudicationFirst", "first.property.adjudication.strategy=2");
		// The realm is built after boot so the providers find UAMS running, and bob's login relies
		// on the user that boot added.
		realm = SecurityRealmDriver.uams("wl7");
		root = realm.authenticate("root", "root");
		bob = realm.authenticate("bob", "bobPwd1");
	}

	/**
	 * Takes the name of the first UamsPrincipalImpl in the Subject as the UAMS ticket; the
	 * iterator throws NoSuchElementException if there is none.
	 */
	static String ticket(Subject s) {
		return s.getPrincipals(UamsPrincipalImpl.class).iterator().next().getName();
	}

	@Test
	public void authentication() throws Exception {
		UamsTicketHelper th = (UamsTicketHelper) UamsSystem.getService(null, "UamsTicketHelper");
		String t = ticket(root);
		assertTrue(th.isValid(null, t));
		assertTrue(realm.validate(root.getPrincipals().iterator().next()));
		// Asserting the ticket yields a Subject whose first principal names a ticket that the
		// ticket helper maps back to root.
		Subject asserted = realm.assertIdentity(t);
		assertEquals("root", th.getPrincipalName(null, asserted.getPrincipals().iterator().next().getName()));
		try {
			realm.authenticate("root", "wrong");
			fail("wrong password accepted");
		} catch (LoginException e) {
		}
		try {
			realm.assertIdentity("no ticket");
			fail("asserted a non-ticket");
		} catch (LoginException e) {
		}
		// the provider's validator accepts its own principals only
		PrincipalValidator v = ((AuthenticationProvider) UamsSystem.getService(null, "UamsWLAuthenticationProvider")).getPrincipalValidator();
		assertFalse(v.validate(new WLSUserImpl(t)));
	}

	/** Authorization and its rules; returns the stored policy of the deployed resource. */
	public static UamsRulePolicy authorization(SecurityRealmDriver realm, Subject root, Subject bob, String method) throws Exception {
		// Deploying role admin on a method resource stores a UamsResource named, for example,
		// <ejb>.bank.Account.deposit. Its policy is a rule policy named
		// policy.<ejb>.bank.Account.deposit, whose first rule holds the deployed roles.
		Resource res = SimpleResource.ejb("bank", "Account", method);
		realm.deployPolicy(res, new String[] { "admin" });
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		UamsResource ures = (UamsResource) dm.getObject(null, "<ejb>.bank.Account." + method, dm.getTypeId(UamsResource.class.getName()));
		UamsRulePolicy p = (UamsRulePolicy) dm.getObject(null, ures.getPolicy(), dm.getTypeId(UamsPolicy.class.getName()));
		assertEquals("policy.<ejb>.bank.Account." + method, p.getName());
		assertEquals(Arrays.asList("admin"), Arrays.asList(((UamsRoleRule) p.getRules()[0]).getRoles()));
		// root plays admin and is permitted, while bob plays no such role and is denied; this
		// holds both for the first decision and for isAccessAllowed.
		assertEquals(Result.PERMIT, realm.decisions(root, res, null)[0]);
		assertEquals(Result.DENY, realm.decisions(bob, res, null)[0]);
		assertTrue(realm.isAccessAllowed(root, res, null));
		assertFalse(realm.isAccessAllowed(bob, res, null));
		// only <ejb> resources are decided; a subject without a valid ticket is denied
		assertEquals(Result.ABSTAIN, realm.decisions(root, new SimpleResource("<url>", new String[0], new String[0], null), null)[0]);
		assertEquals(Result.DENY, realm.decisions(new Subject(), res, null)[0]);
		// a redeploy with other roles replaces the stored role list
		realm.deployPolicy(res, new String[] { "admin", "clerk" });
		UamsRulePolicy again = (UamsRulePolicy) dm.getObject(null, ures.getPolicy(), dm.getTypeId(UamsPolicy.class.getName()));
		assertEquals(Arrays.asList("admin", "clerk"), Arrays.asList(((UamsRoleRule) again.getRules()[0]).getRoles()));
		// undeploying leaves the stored resource and policy in UAMS storage
		realm.undeployPolicy(res);
		assertEquals(ures.getPolicy(), ((UamsResource) dm.getObject(null, ures.getName(), dm.getTypeId(UamsResource.class.getName()))).getPolicy());
		return p;
	}

	@Test
	public void authorization() throws Exception {
		authorization(realm, root, bob, "deposit");
	}

	@Test
	public void adjudication() throws Exception {
		// The realm's configured adjudicator grants [DENY, PERMIT] but refuses [ABSTAIN, DENY].
		assertTrue(realm.adjudicate(new Result[] { Result.DENY, Result.PERMIT }));
		assertFalse(realm.adjudicate(new Result[] { Result.ABSTAIN, Result.DENY }));
		// Strategy 1 behaves as an AND: a single DENY refuses, ABSTAIN counts as no objection, and
		// ABSTAIN alone refuses.
		Adjudicator and = ((AdjudicationProvider) UamsSystem.getService(null, "TestAdjudicationAnd")).getAdjudicator();
		assertFalse(and.adjudicate(new Result[] { Result.PERMIT, Result.DENY }));
		assertTrue(and.adjudicate(new Result[] { Result.PERMIT, Result.ABSTAIN }));
		assertFalse(and.adjudicate(new Result[] { Result.ABSTAIN }));
		// Under strategy 2 the first result that is not ABSTAIN decides, so the order of DENY and
		// PERMIT flips the answer.
		Adjudicator first = ((AdjudicationProvider) UamsSystem.getService(null, "TestAdjudicationFirst")).getAdjudicator();
		assertTrue(first.adjudicate(new Result[] { Result.ABSTAIN, Result.PERMIT, Result.DENY }));
		assertFalse(first.adjudicate(new Result[] { Result.ABSTAIN, Result.DENY, Result.PERMIT }));
	}

	/** A role deployed on a bean applies to its methods for the players of its UAMS roles. */
	public static void roles(SecurityRealmDriver realm, Subject root, Subject bob) throws Exception {
		Resource bean = SimpleResource.ejb("shop", "Cart", null), method = SimpleResource.ejb("shop", "Cart", "buy");
		realm.deployRole(bean, "Clerk", new String[] { "admin" });
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		UamsResource r = (UamsResource) dm.getObject(null, "<ejb>.shop.Cart", dm.getTypeId(UamsResource.class.getName()));
		// The stored bean resource keeps the WebLogic role names under WeblogicRoleList and the
		// UAMS roles that play them under roleList, both as String arrays.
		assertEquals(Arrays.asList("Clerk"), Arrays.asList((String[]) r.getProperty("WeblogicRoleList")));
		assertEquals(Arrays.asList("admin"), Arrays.asList((String[]) r.getProperty("roleList")));
		assertTrue(realm.getRoles(root, method, null).containsKey("Clerk"));
		// bob plays none of the mapped UAMS roles, so no role is returned for him.
		assertTrue(realm.getRoles(bob, method, null).isEmpty());
		realm.undeployRole(bean, "Clerk");
		// After the undeploy even root gets no roles, checked on the bean resource itself.
		assertTrue(realm.getRoles(root, bean, null).isEmpty());
	}

	@Test
	public void roles() throws Exception {
		roles(realm, root, bob);
	}
}

/*
 * Exercises UamsRulePolicyImpl and single rules directly, without the authorization service or
 * stored objects. ctx builds an authorization context on the fixed resource r.x with the ticket
 * string "ticket", pctx gives a map-backed policy context, and decide runs a policy over both. A
 * decision is 1 for grant, 2 for deny and 0 for indifferent. Rules pass values between the access
 * context and the policy context map, and the tests read both back after a check.
 */
package mellano.uamsimpl.shared.authz.policy;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.HashMap;

import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.obj.UamsResource;
import mellano.uamsimpl.shared.authz.pdp.UamsAccessContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.authz.policy.rule.*;
import mellano.uamsimpl.shared.authz.policy.rule.basic.*;
import mellano.uamsimpl.shared.authz.policy.rule.manager.EnumObjectFilterRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.MarkUpdateableObjectRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.ObjectTypeSwitchRule;
import mellano.uamsimpl.shared.authz.policy.rule.manager.SharedObjectSwitchRule;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;
import mellano.uams.UamsEnumeration;

import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rule policies and the rules that need no stored objects, checked on plain contexts. */
public class UamsRulePolicyTest {

	@BeforeClass
	public static void home() throws Exception {
		UamsTestHome.prepare(); // rules log through DebugLog, which boots UamsSystem
	}

	/** Property bag standing for the policy context the authorization service gives a policy. */
	static UamsPolicyOperationalContext pctx(final UamsResource res) {
		// Backing map for the policy context, which rules read and write; for example
		// authz.fired.rule and amount end up here.
		final HashMap<String, Object> p = new HashMap<String, Object>();
		return new UamsPolicyOperationalContext() {
			// Only the storage resource is supplied, and every service getter returns null.
			public UamsResource getStorageResource() { return res; }
			public mellano.uams.role.UamsRoleHierarchyService getRoleHierarchyService() { return null; }
			public mellano.uams.storage.UamsObjectManager getRoleManagerService() { return null; }
			public mellano.uams.storage.UamsObjectManager getNamespaceManagerService() { return null; }
			public mellano.uams.storage.UamsObjectFactory getObjectFactoryService() { return null; }
			public mellano.uams.obj.UamsObjectNameHelper getUamsObjectNameHelper() { return null; }
			public mellano.uams.storage.UamsDataManager getUamsDataManager() { return null; }
			public mellano.uams.auth.UamsTicketHelper getUamsTicketHelper() { return null; }
			public Object getProperty(String k) { return p.get(k); }
			// Falls back to d only when the key is absent, so a key stored with null still returns
			// null.
			public Object getProperty(String k, Object d) { return p.containsKey(k) ? p.get(k) : d; }
			// Every put reports success.
			public boolean setProperty(String k, Object v) { p.put(k, v); return true; }
			public Object removeProperty(String k) { return p.remove(k); }
		};
	}

	/**
	 * Null keys mean no access context at all; otherwise keys and vals are paired by index.
	 */
	static UamsAuthorizationContext ctx(String action, UamsDirection dir, String[] keys, Object[] vals) throws Exception {
		return new UamsAuthorizationContextImpl("UamsSystem", new UamsResourceImpl("r.x"), action, "ticket",
				keys == null ? null : new UamsAccessContextImpl(keys, vals), dir);
	}

	static int decide(UamsRulePolicyImpl policy, UamsAuthorizationContext c, UamsPolicyOperationalContext p) throws Exception {
		return policy.check(c, p).getDecision();
	}

	/**
	 * Strategy and rules are set before any check; duplicate rule names make this helper throw
	 * UamsVerificationException.
	 */
	static UamsRulePolicyImpl policy(UamsRuleAdjudicationStrategy s, UamsPolicyRule[] rules) throws Exception {
		UamsRulePolicyImpl policy = new UamsRulePolicyImpl("p");
		policy.setPolicyAdjudicationStrategy(s);
		policy.setRules(rules);
		return policy;
	}

	@Test
	public void andAndOrStrategies() throws Exception {
		UamsAuthorizationContext c = ctx("a", UamsDirection.ONCE, null, null);
		UamsRuleAdjudicationStrategy and = new UamsAndRulePolicyStrategy(), or = new UamsOrRulePolicyStrategy();
		UamsPolicyRule g = new UamsGrantRule("g"), d = new UamsDenyRule("d"), i = new UamsIndifferentRule("i");
		// AND: first deny wins and is recorded; grant plus indifferent grants; all indifferent stays 0; empty denies
		UamsPolicyOperationalContext p = pctx(null);
		// g grants and d denies, so the AND gives 2, and the map records d as the fired rule.
		assertEquals(2, decide(policy(and, new UamsPolicyRule[] { g, d, i }), c, p));
		assertTrue(((String) p.getProperty("authz.fired.rule")).startsWith("d:"));
		// i abstains and g grants, so the result is 1.
		assertEquals(1, decide(policy(and, new UamsPolicyRule[] { i, g }), c, pctx(null)));
		assertEquals(0, decide(policy(and, new UamsPolicyRule[] { i }), c, pctx(null)));
		assertEquals(2, decide(policy(and, new UamsPolicyRule[0]), c, pctx(null)));
		// OR: a later grant overrides a deny; deny without grant denies; all indifferent stays 0
		assertEquals(1, decide(policy(or, new UamsPolicyRule[] { d, g }), c, pctx(null)));
		assertEquals(2, decide(policy(or, new UamsPolicyRule[] { i, d }), c, pctx(null)));
		assertEquals(0, decide(policy(or, new UamsPolicyRule[] { i }), c, pctx(null)));
		// a multi rule runs its own flow with its own strategy; duplicate rule names are refused
		UamsMultiRule multi = new UamsMultiRule("m");
		multi.setPolicyAdjudicationStrategy(or);
		multi.setFlow(new UamsPolicyRule[] { d, g });
		// The outer AND sees only the multi rule, whose OR flow over d and then g grants.
		assertEquals(1, decide(policy(and, new UamsPolicyRule[] { multi }), c, pctx(null)));
		try {
			// Two distinct rule objects that share the name g.
			policy(and, new UamsPolicyRule[] { g, new UamsGrantRule("g") });
			fail("duplicate rule accepted");
		} catch (mellano.uams.UamsVerificationException e) {
		}
	}

	@Test
	public void directionAwareness() throws Exception {
		// rules act in ONCE and PRIOR by default and abstain in POST until POST is added
		UamsDenyRule d = new UamsDenyRule("d");
		UamsRulePolicyImpl p = policy(new UamsAndRulePolicyStrategy(), new UamsPolicyRule[] { new UamsGrantRule("g"), d });
		// d acts in PRIOR by default, so the AND denies.
		assertEquals(2, decide(p, ctx("a", UamsDirection.PRIOR, null, null), pctx(null)));
		d.removeAuthzDirection(UamsDirection.PRIOR);
		// With PRIOR removed d abstains, and g's grant stands.
		assertEquals(1, decide(p, ctx("a", UamsDirection.PRIOR, null, null), pctx(null)));
		// A time rule with a null spec abstains in POST (0), then denies (2) once POST is added.
		UamsTimeRule t = new UamsTimeRule("t", null);
		assertEquals(0, t.check(ctx("a", UamsDirection.POST, null, null), pctx(null)).getDecision());
		t.addAuthzDirection(UamsDirection.POST);
		assertEquals(2, t.check(ctx("a", UamsDirection.POST, null, null), pctx(null)).getDecision());
	}

	@Test
	public void timeAndExpirationRules() throws Exception {
		Calendar cal = Calendar.getInstance();
		// other is the next weekday in Calendar's 1 to 7 numbering: today 7 gives 7 % 7 + 1 = 1,
		// and today 3 gives 4.
		int today = cal.get(Calendar.DAY_OF_WEEK), other = today % 7 + 1;
		UamsAuthorizationContext c = ctx("decrypt", UamsDirection.ONCE, null, null);
		// The window (day)0:00-23:59 covers all of today, so it grants, while the same window on
		// any other day denies.
		assertEquals(1, new UamsTimeRule("t", "(" + today + ")0:00-23:59").check(c, pctx(null)).getDecision());
		assertEquals(2, new UamsTimeRule("t", "(" + other + ")0:00-23:59").check(c, pctx(null)).getDecision());
		// The time rule marks the context's result as one-time.
		assertTrue(c.getResult().isOnetime());
		// expiration: past denies, future or 0 grants, missing is indifferent, encrypt abstains
		UamsExpirationRule e = new UamsExpirationRule("e");
		String[] k = { "resource.expiration" };
		long now = System.currentTimeMillis();
		// Expiration values are millisecond timestamps given as strings, and one second ago
		// denies.
		assertEquals(2, e.check(ctx("decrypt", UamsDirection.ONCE, k, new Object[] { "" + (now - 1000) }), pctx(null)).getDecision());
		assertEquals(1, e.check(ctx("decrypt", UamsDirection.ONCE, k, new Object[] { "" + (now + 60000) }), pctx(null)).getDecision());
		assertEquals(1, e.check(ctx("decrypt", UamsDirection.ONCE, k, new Object[] { "0" }), pctx(null)).getDecision());
		// Only key x is present, with no resource.expiration.
		assertEquals(0, e.check(ctx("decrypt", UamsDirection.ONCE, new String[] { "x" }, new Object[] { "1" }), pctx(null)).getDecision());
		assertEquals(0, e.check(ctx("encrypt", UamsDirection.ONCE, k, new Object[] { "1" }), pctx(null)).getDecision());
	}

	/**
	 * Input object whose amount the field rule reads by its public field and the method rule reads
	 * by its getter.
	 */
	public static class Order {
		public Integer amount;
		public Order(int a) { amount = new Integer(a); }
		public Integer getAmount() { return amount; }
	}

	@Test
	public void inputAndParameterRules() throws Exception {
		// the input field rule copies Parameter1.amount into the policy context, the param rules compare it
		UamsInputFieldRule in = new UamsInputFieldRule("in");
		in.setAccessCtxExternalKey("Parameter1");
		in.setPolicyCtxExternalKey("amount");
		in.setFieldName("amount");
		UamsLessParamRule less = new UamsLessParamRule("less");
		less.setPolicyCtxExternalKey("amount");
		less.setInternalValue(new Integer(100));
		UamsGreaterParamRule more = new UamsGreaterParamRule("more");
		more.setPolicyCtxExternalKey("amount");
		more.setInternalValue(new Integer(10));
		// An AND over the copy, below-100 and above-10 rules: 50 grants, 150 fails the below rule
		// and denies, and 5 fails the above rule and denies.
		UamsRulePolicyImpl p = policy(new UamsAndRulePolicyStrategy(), new UamsPolicyRule[] { in, less, more });
		String[] k = { "Parameter1" };
		assertEquals(1, decide(p, ctx("a", UamsDirection.ONCE, k, new Object[] { new Order(50) }), pctx(null)));
		assertEquals(2, decide(p, ctx("a", UamsDirection.ONCE, k, new Object[] { new Order(150) }), pctx(null)));
		assertEquals(2, decide(p, ctx("a", UamsDirection.ONCE, k, new Object[] { new Order(5) }), pctx(null)));
		// the method variant reads a getter; a missing input value denies
		UamsInputMethodRule m = new UamsInputMethodRule("m");
		m.setAccessCtxExternalKey("Parameter1");
		m.setPolicyCtxExternalKey("amount");
		m.setMethodName("getAmount");
		UamsPolicyOperationalContext pc = pctx(null);
		// The method rule only copies the value: it abstains and leaves 7 under amount.
		assertEquals(0, m.check(ctx("a", UamsDirection.ONCE, k, new Object[] { new Order(7) }), pc).getDecision());
		assertEquals(new Integer(7), pc.getProperty("amount"));
		// An anonymous subclass sets its keys in an instance initializer. Parameter2 is missing
		// from a context that holds only Parameter1, so the rule denies.
		assertEquals(2, new UamsInputObjectRule("o") {
			{ setAccessCtxExternalKey("Parameter2"); setPolicyCtxExternalKey("x"); }
		}.check(ctx("a", UamsDirection.ONCE, k, new Object[] { "v" }), pctx(null)).getDecision());
	}

	@Test
	public void resourcePropsAndManagerRules() throws Exception {
		// resource properties fill the requested access context values
		UamsResourceImpl res = new UamsResourceImpl("r.x");
		res.setProperty("limit", "9");
		// The requested key limit starts null. The rule fills it from the resource's property of
		// the same name and abstains.
		UamsAuthorizationContext c = ctx("a", UamsDirection.ONCE, new String[] { "limit" }, new Object[] { null });
		assertEquals(0, new UamsResourcePropsRule("rp").check(c, pctx(res)).getDecision());
		assertEquals("9", c.getAccessContext().getValue("limit"));
		// object type switch: Parameter3 picks the flow
		ObjectTypeSwitchRule sw = new ObjectTypeSwitchRule("sw");
		// Two flows at indexes 0 and 1, chosen by the Integer in Parameter3.
		sw.setSwitchLength(2);
		sw.setFlow(0, new UamsPolicyRule[] { new UamsDenyRule("d") });
		sw.setFlow(1, new UamsPolicyRule[] { new UamsGrantRule("g") });
		String[] k = { "Parameter1", "Parameter2", "Parameter3" };
		// Index 0 runs the deny flow and gives 2; index 1 runs the grant flow and gives 1.
		assertEquals(2, sw.check(ctx("a", UamsDirection.ONCE, k, new Object[] { "s", "n", new Integer(0) }), pctx(null)).getDecision());
		assertEquals(1, sw.check(ctx("a", UamsDirection.ONCE, k, new Object[] { "s", "n", new Integer(1) }), pctx(null)).getDecision());
		// shared-object switch: the object's UamsSharedObject property (absent: shared) picks the flow
		SharedObjectSwitchRule shared = new SharedObjectSwitchRule("so");
		shared.setFlow(0, new UamsPolicyRule[] { new UamsDenyRule("d") });
		shared.setFlow(1, new UamsPolicyRule[] { new UamsGrantRule("g") });
		UamsPolicyOperationalContext pc = pctx(null);
		// The rule reads the object's name, type and the object itself from these policy context
		// keys.
		pc.setProperty("object.fullname", "r.x");
		pc.setProperty("object.type", new Integer(3));
		pc.setProperty("filtered.object", res);
		// res has no shared property yet, which counts as shared, so flow 1 grants.
		assertEquals(1, shared.check(c, pc).getDecision());
		// A shared flag of 0 selects flow 0, which denies.
		res.setProperty(SharedObjectSwitchRule.OBJECT_SHARED_KEY, new Integer(0));
		assertEquals(2, shared.check(c, pc).getDecision());
		// mark updateable writes its mark on the object in Parameter2
		MarkUpdateableObjectRule mark = new MarkUpdateableObjectRule("mark");
		mark.setUpdateableMark(true);
		// Parameter2 holds the object to mark, and the rule itself abstains.
		assertEquals(0, mark.check(ctx("a", UamsDirection.ONCE, k, new Object[] { "s", res, null }), pctx(null)).getDecision());
		assertEquals(Boolean.TRUE, res.getProperty("Updateable"));
		// enum filter (POST only) drops the names its flow denies
		EnumObjectFilterRule f = new EnumObjectFilterRule("f", new UamsPolicyRule[] { new UamsDenyRule("d") {
			public mellano.uams.authz.pdp.UamsAuthorizationResult check(UamsAuthorizationContext a, UamsPolicyOperationalContext p)
					throws mellano.uams.UamsException {
				return "b".equals(p.getProperty("object.fullname")) ? super.check(a, p)
						: new UamsIndifferentRule("i").check(a, p);
			}
		} });
		// ReturnValue holds the enumeration of names a, b and c; Parameter1 and Parameter4 are
		// supplied with it.
		UamsAuthorizationContext post = ctx("a", UamsDirection.POST, new String[] { "ReturnValue", "Parameter1", "Parameter4" },
				new Object[] { new UamsArrayEnumeration(new Object[] { "a", "b", "c" }), "s", new Integer(1) });
		// The filter itself abstains and leaves ReturnValue yielding only a and c.
		assertEquals(0, f.check(post, pctx(null)).getDecision());
		UamsEnumeration left = (UamsEnumeration) post.getAccessContext().getValue("ReturnValue");
		assertEquals("a", left.next());
		assertEquals("c", left.next());
		assertFalse(left.hasMore());
	}
}

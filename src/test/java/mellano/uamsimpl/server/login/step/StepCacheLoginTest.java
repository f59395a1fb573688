/*
 * Boots the shipped multi-backend module setup plus three StepCacheLoginSpModule instances built
 * by sp(), each running the same login step chain, and checks how a repeated root login is
 * answered. TestCacheSP includes root, so the second login returns the very response object of the
 * first, and the ticket carries a "count" attribute. TestNoCacheSP includes ALL but excludes root,
 * so two logins give distinct responses and tickets. TestCallbackSP adds a callback backed by
 * ext.mb.manager; a hit it refuses gives status 3, and the next login runs afresh with status 1.
 */
package mellano.uamsimpl.server.login.step;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** StepCacheLoginSpModule over the shipped login steps answers a repeated login of an included user from its cache. */
public class StepCacheLoginTest {
	/**
	 * Comma-separated step module ids, in the order they are listed as login.steps for every SP
	 * built by sp().
	 */
	static final String STEPS = "login.step.init,login.step.log,login.step.update,login.step.auth,login.step.account,login.step.props,login.step.session,login.step.profile";

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// The shipped multibackend modules are appended before the test entries, which name
		// login.sp, login.ticket.attr and ext.mb.manager as dependencies.
		UamsTestHome.appendFiles(new File(home, "uams.modules"), "conf/multibackend/uams.modules");
		// The exclusion for test.nocache and the callback entries for test.cb are passed as
		// separate arguments because sp() takes a single extra property line. sp() fills
		// dependency indexes 0 and 1, so the callback dependency uses index 2.
		UamsTestHome.append(new File(home, "uams.modules"), sp("test.cache", "TestCacheSP", "include.users.list=root"),
			sp("test.nocache", "TestNoCacheSP", "include.users.list=ALL"), "test.nocache.property.exclude.users.list=root",
			sp("test.cb", "TestCallbackSP", "include.users.list=root"), "test.cb.dependency.2=ext.mb.manager",
			"test.cb.property.callback.login=true", "test.cb.property.multi.backend.manager=ext.mb.manager",
			"test.cb.property.master.name=uams.token", "test.cb.property.ticket.helper=login.ticket.attr");
	}

	/**
	 * Builds one SP's block of modules-file lines joined by "\n", with no trailing newline.
	 * Example: sp("test.cache", "TestCacheSP", "include.users.list=root") ends with the line
	 * "test.cache.property.include.users.list=root".
	 */
	static String sp(String id, String bind, String include) {
		return id + ".mcid=" + id + "\n" + id + ".class=" + StepCacheLoginSpModule.class.getName() + "\n" + id + ".access=public\n"
			+ id + ".bindname.0=" + bind + "\n" + id + ".dependency.0=login.sp\n" + id + ".dependency.1=login.ticket.attr\n"
			+ id + ".property.login.steps=" + STEPS + "\n" + id + ".property.logout.steps=login.step.log,login.step.session\n"
			+ id + ".property.ticket.helper=login.ticket.helper\n" + id + ".property.ticket.attr.helper=login.ticket.attr\n"
			+ id + ".property." + include;
	}

	/**
	 * Every call sends identical input: root/root, no prior context, flags 0 and an empty indata
	 * table. The input must repeat exactly for a cache to be able to answer it.
	 */
	static UamsLoginSPResponse login(UamsLoginSP sp) {
		return sp.login(null, new LoginInputData("root", new UamsPasswordCredential("root"), null, 0L, "c", "a", new Hashtable()));
	}

	@Test
	public void repeatedLoginAnsweredFromCacheUnlessExcluded() throws Exception {
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "TestCacheSP");
		UamsLoginSPResponse first = login(sp);
		assertEquals(1, first.getLoginCtx().getStatus());
		UamsLoginSPResponse second = login(sp);
		// assertSame, not assertEquals: only a cache hit hands back the same object.
		assertSame(first, second);
		UamsTicketAttrHelper attrs = (UamsTicketAttrHelper) UamsSystem.getService(null, "UamsTicketAttrHelper");
		// Only the presence of the "count" attribute on the cached ticket is checked, not its
		// value.
		assertNotNull(attrs.getAttribute(null, second.getLoginCtx().getTicket(), "count"));

		UamsLoginSP nocache = (UamsLoginSP) UamsSystem.getService(null, "TestNoCacheSP");
		// root is excluded here, so both logins run the whole chain and get separate tickets.
		UamsLoginSPResponse a = login(nocache), b = login(nocache);
		assertEquals(1, a.getLoginCtx().getStatus());
		assertNotSame(a, b);
		assertFalse(a.getLoginCtx().getTicket().equals(b.getLoginCtx().getTicket()));
	}

	@Test
	public void hitRefusedByACallbackIsNotAnsweredAgain() throws Exception {
		UamsLoginSP sp = (UamsLoginSP) UamsSystem.getService(null, "TestCallbackSP");
		UamsLoginSPResponse first = login(sp);
		assertEquals(1, first.getLoginCtx().getStatus());
		// The second login is the hit the callback refuses: it gives status 3, not the cached
		// answer.
		assertEquals(3, login(sp).getLoginCtx().getStatus());
		UamsLoginSPResponse third = login(sp);
		// The third login does not reuse the first context, so the refused entry was not served
		// again.
		assertNotSame(first.getLoginCtx(), third.getLoginCtx());
		assertEquals(1, third.getLoginCtx().getStatus());
	}
}

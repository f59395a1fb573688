/*
 * Boots from conf with a system password and two extra file object stores bound as TransferSource
 * and TransferTarget, and prepares console input for the login read at boot. The tests then run
 * the operator tools. Most mains run in this JVM through run(), which swaps System.in and
 * System.out and returns what was printed. The transfer batch runs in a child JVM through
 * transfer(). Covered are the date helpers and the flags check, transfer, cache cleaning, the
 * serialization check, the credential store check and user renaming. Also covered are importing an
 * EJB jar into resources and policies, and parsing the method permissions of a deployment
 * descriptor.
 */
package mellano.uamsimpl.tools.general;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.rule.UamsRoleRule;
import mellano.uamsimpl.tools.cache.ObjectCacheCleaner;
import mellano.uamsimpl.tools.support.CheckMMStore;
import mellano.uamsimpl.tools.support.UamsObjectSerializationChecker;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The operator tools against a system booted from conf/ (with a system password and two bound file stores to copy between). */
public class OperatorToolsTest {
	/**
	 * Security root of the prepared home; the two stores and the credential store file live under
	 * it.
	 */
	static File root;

	/**
	 * Lets a tool's main, which may throw checked exceptions, be passed to run() as a lambda.
	 */
	interface Main {
		void run() throws Exception;
	}

	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare("conf", "tools-pw");
		root = UamsTestHome.root(home);
		// Two stores on separate files under the root, each created if it is missing.
		UamsTestHome.append(new File(home, "uams.modules"), store("tr.src", "TransferSource", "uams_users.store"),
			store("tr.dst", "TransferTarget", "uams_users_copy.store"));
		// the console login (UamsLogin) reads System.in through a reader made at boot
		System.setIn(new ByteArrayInputStream("root\nroot\n\n\n\n".getBytes()));
		// This lookup triggers the boot, which reads the prepared input.
		UamsSystem.getService(null, "UamsDataManager");
	}

	/**
	 * Builds the uams.modules lines for a file object manager module: mcid, class, public access,
	 * one bind name, its file under root and create-missing, each line ending in a newline; for
	 * example, store("tr.src", ...) gives lines starting with tr.src.
	 */
	static String store(String mcid, String bindName, String file) {
		return mcid + ".mcid=" + mcid + "\n" + mcid + ".class=mellano.uamsimpl.server.obj.storage.file.FileObjectManagerModule\n" + mcid
			+ ".access=public\n" + mcid + ".bindname.0=" + bindName + "\n" + mcid + ".property.file.name=" + root.getPath() + "/" + file + "\n"
			+ mcid + ".property.file.create.missing=true\n";
	}

	/**
	 * Runs the transfer batch from TransferSource to TransferTarget in a child JVM with the same
	 * home, the root with a trailing slash and the system password, and returns its output.
	 */
	static String transfer() throws Exception {
		return UamsTestHome.runJava("-D" + UamsTestHome.HOME + "=" + System.getProperty(UamsTestHome.HOME), "-D" + UamsTestHome.ROOT + "="
			+ root.getPath() + "/", "-D" + UamsTestHome.PASSWORD + "=tools-pw", TranferObjectBatch.class.getName(), "TransferSource", "TransferTarget");
	}

	/**
	 * Synchronized because System.in and System.out are global; out is restored in finally, in is
	 * left replaced, and a null in keeps the current one; autoflush makes sure printed text is in
	 * buf when main returns.
	 */
	static synchronized String run(String in, Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
			System.setIn(new ByteArrayInputStream(in.getBytes()));
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void dateHelpersAndFlags() throws Exception {
		// The output is cut down to the digits after "Long representation is:", which must equal
		// the same input parsed day first with dd/MM/yyyy in the default time zone.
		String millis = run("01/02/2020\n", () -> DateToLongHelper.main(null)).replaceAll("(?s).*Long representation is: (\\d+).*", "$1").trim();
		assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").parse("01/02/2020").getTime(), Long.parseLong(millis));
		// Feeding the number back must print the date it stands for.
		assertTrue(run(millis + "\n", () -> LongToDateHelper.main(null)).contains("The date is: Sat Feb 01 00:00:00"));
		// For user flags 37 the tool must print these three states, one per line.
		String flags = run("", () -> UamsFlagsCheck.main(new String[] {"user", "37"}));
		assertTrue(flags, flags.contains("ACCOUNT_DISABLED : true\nACCOUNT_LOCKED : false\nACCOUNT_EXPIRED : true\n"));
	}

	@Test
	public void storeToolsSerializationCheckAndRename() throws Exception {
		// a second JVM on the same home and root, as an operator runs it next to the started system
		assertTrue(transfer().contains("Uams Object root added: 1"));
		// A second run of the same transfer must report root as already present in the target.
		assertTrue(transfer().contains("Failed: Uams Object root already exists: 1"));
		assertEquals("Cache cleaned.\n", run("", () -> ObjectCacheCleaner.main(new String[] {"UamsRoleHierarchy", "admin"})));
		// A null input keeps the current System.in.
		String checked = run(null, () -> UamsObjectSerializationChecker.main(new String[0]));
		assertTrue(checked, checked.contains("Object root was successfully retrieved. Object is instance of mellano.uams.UamsUserImpl"));
		String store = new File(root, "uams_mm.store").getPath();
		// The store is checked with the system password and with another password, and only the
		// first may fit.
		assertTrue(run("", () -> CheckMMStore.main(new String[] {store, "tools-pw"})).contains("The input credential fits the stored credential"));
		assertTrue(run("", () -> CheckMMStore.main(new String[] {store, "other"})).contains("The input credential doesn't fit the stored one"));

		// After the rename the user is found under the new name only.
		run("", () -> UamsChangeUserName.main(new String[] {"root", "sysop"}));
		assertEquals("sysop", UamsSystem.getUamsManager().getUser(null, "sysop").getName());
		try {
			UamsSystem.getUamsManager().getUser(null, "root");
			fail();
		} catch (UamsNotFoundException e) {
		}
	}

	@Test
	public void ejbJarToResourcesAndPolicies() throws Exception {
		// The jar holds only the descriptor entry at DD_FILE: one method permission that grants
		// two roles on one method.
		File jar = new File(root, "bank.jar");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar));
		z.putNextEntry(new ZipEntry(EjbJar2ResourceAndPolicy.DD_FILE));
		z.write(("<ejb-jar><display-name>Bank</display-name><assembly-descriptor><method-permission><role-name>teller</role-name>"
			+ "<role-name>auditor</role-name><method><ejb-name>Account</ejb-name><method-name>balance</method-name></method>"
			+ "</method-permission></assembly-descriptor></ejb-jar>").getBytes());
		z.close();
		// Both settings are read by the tool's main.
		System.setProperty("mellano.system.home", root.getPath());
		System.setProperty(EjbJar2ResourceAndPolicy.PN_EJB_LOCATION, jar.getPath());
		EjbJar2ResourceAndPolicy.main(new String[0]);
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, "UamsDataManager");
		// The resource name joins the ejb prefix, display name, bean name and method name with
		// dots.
		UamsResource r = (UamsResource) dm.getObject(null, "<ejb>.Bank.Account.balance", dm.getTypeId(UamsResource.class.getName()));
		// The resource names its policy, whose first rule must be a role rule listing the roles in
		// descriptor order.
		UamsRulePolicy p = (UamsRulePolicy) dm.getObject(null, r.getPolicy(), dm.getTypeId(UamsPolicy.class.getName()));
		assertEquals("[teller, auditor]", Arrays.toString(((UamsRoleRule) p.getRules()[0]).getRoles()));
	}

	@Test
	public void ejbDescriptorRolesStayWithTheirMethods() throws Exception {
		// Acc is a prefix of Account, and Account's balance method gets roles from two separate
		// permissions; the parser must keep each role with its own methods.
		String dd = "<ejb-jar><assembly-descriptor>"
			+ "<method-permission><role-name>clerk</role-name><method><ejb-name>Acc</ejb-name><method-name>*</method-name></method></method-permission>"
			+ "<method-permission><role-name>teller</role-name><method><ejb-name>Account</ejb-name><method-name>balance</method-name></method>"
			+ "<method><ejb-name>Account</ejb-name><method-name>deposit</method-name></method></method-permission>"
			+ "<method-permission><role-name>auditor</role-name><method><ejb-name>Account</ejb-name><method-name>balance</method-name></method>"
			+ "</method-permission></assembly-descriptor></ejb-jar>";
		java.util.Hashtable resources = EJBDeploymentDescriptorParser.parseDeploymentDescriptor(javax.xml.parsers.DocumentBuilderFactory
			.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(dd.getBytes())).getDocumentElement());
		// Keys are "bean;method", and each value lists role names each followed by a comma in
		// descriptor order: balance gets teller then auditor, deposit only teller, and Acc's clerk
		// must not leak into Account.
		assertEquals("teller,auditor,", String.valueOf(resources.get("Account;balance")));
		assertEquals("teller,", String.valueOf(resources.get("Account;deposit")));
	}
}

/*
 * Tests that run the event-bundle compiler on one shared XML text, BUNDLE, whose EID placeholder
 * each test replaces to get a valid bundle, a bundle with a missing eid, or two events sharing an
 * id. The first test compiles and loads the generated class, calls a report method, and reads the
 * text log that the call writes under the scratch security home set up by UamsTestHome.prepare.
 * The other tests check the properties output, the parser's required-attribute check and the
 * compiler's duplicate-id check.
 */
package mellano.uamsimpl.tools.log.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import mellano.uamstest.UamsTestHome;
import mellano.uamstools.ToolRun;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** An event-bundle XML becomes a bundle class and its message files; the class compiles and its report methods log to UamsLog. */
public class EventBundleXmlCompilerTest {
	/**
	 * The literal EID in the LOGOUT tag is the placeholder the tests replace. Message placeholders
	 * may be numbered ({1}) or name an attribute ({COUNT}); the expected properties show {1}
	 * becoming {0} and {COUNT}, the event's second attribute, becoming {1}.
	 */
	public static final String BUNDLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eventbundle>\n<attributes>\n"
		+ " <attribute name=\"USER_NAME\" type=\"string\"><msg>user name</msg></attribute>\n"
		+ " <attribute name=\"COUNT\" type=\"int\"><msg>attempts</msg></attribute>\n</attributes>\n<events>\n"
		+ " <event eid=\"0\" name=\"LOGIN_OK\" severity=\"S_UAMS_INFO\" facility=\"F_UAMS_LOGIN_SERVICE\">\n"
		+ "  <eventattributes><attr name=\"USER_NAME\"/><attr name=\"COUNT\"/></eventattributes>\n"
		+ "  <eventmessages><message locale=\"default\">User {1} in after {COUNT} tries</message>"
		+ "<message locale=\"fr\">Utilisateur {USER_NAME}</message></eventmessages>\n </event>\n"
		+ " <event EID name=\"LOGOUT\" severity=\"S_UAMS_FATAL\" facility=\"F_UAMS_SESSION_CONTROL\">\n"
		+ "  <eventattributes><attr name=\"USER_NAME\"/></eventattributes>\n"
		+ "  <eventmessages><message locale=\"default\">{USER_NAME} left</message></eventmessages>\n </event>\n</events>\n</eventbundle>\n";

	@Test
	public void bundleClassCompilesAndLogs() throws Exception {
		File home = UamsTestHome.prepare();
		File dir = ToolRun.dir("bundle");
		File xml = ToolRun.write(dir, "Demo.xml", BUNDLE.replace("EID", "eid=\"1\""));
		// -package puts the class in demo.log, which the loadClass call below relies on. -o names
		// DemoEvents.java and the DemoEvents_res properties files, which are then read from the
		// XML's own folder.
		EventBundleXmlCompiler.main(new String[] {"-package", "demo.log", "-o", "DemoEvents", xml.getPath()});
		assertEquals("LOGIN_OK=User {0} in after {1} tries\nLOGOUT={0} left\n", ToolRun.read(new File(dir, "DemoEvents_res.properties")));
		// Only LOGIN_OK has an fr message, so the French file holds just that one key.
		assertEquals("LOGIN_OK=Utilisateur {0}\n", ToolRun.read(new File(dir, "DemoEvents_res_fr.properties")));

		File classes = new File(dir, "classes");
		assertEquals(0, ToolRun.javac(classes, null, new File(dir, "DemoEvents.java")));
		// The test's class loader is the parent, so the generated class can resolve the logging
		// classes from the test class path.
		Class c = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader()).loadClass("demo.log.DemoEvents");
		// The expected log line below shows demo, T42 and bob after the facility name, with its F_
		// prefix dropped, and INFO taken from S_UAMS_INFO, followed by bob3.
		c.getMethod("reportLOGIN_OKEvent", String.class, String.class, String.class, String.class, int.class)
			.invoke(c.newInstance(), "bob", "T42", "demo", "bob", 3);
		// The text log lies in the security root, which is the parent of the home folder returned
		// by prepare.
		String log = ToolRun.read(new File(UamsTestHome.root(home), "uams_text0.log"));
		assertTrue(log, log.contains("|UAMS_LOGIN_SERVICE|demo|T42|bob\n |INFO | bob3"));
	}

	@Test
	public void messageWithBackslashLoadsUnchanged() throws Exception {
		File dir = ToolRun.dir("backslash");
		// Properties.load treats a backslash as an escape, so C:\new reads back unchanged only if
		// the compiler wrote the backslash escaped; otherwise \n would turn into a line break.
		File xml = ToolRun.write(dir, "Path.xml", BUNDLE.replace("EID", "eid=\"1\"").replace("{USER_NAME} left", "{USER_NAME} left C:\\new"));
		EventBundleXmlCompiler.main(new String[] {"-o", "PathEvents", xml.getPath()});
		java.util.Properties res = new java.util.Properties();
		try (java.io.Reader in = new java.io.InputStreamReader(new java.io.FileInputStream(new File(dir, "PathEvents_res.properties")), "UTF-8")) {
			res.load(in);
		}
		assertEquals("{0} left C:\\new", res.getProperty("LOGOUT"));
	}

	@Test
	public void eventWithoutEidRefusedByParser() throws Exception {
		// Replacing EID with nothing leaves LOGOUT with no eid attribute at all.
		File xml = ToolRun.write(ToolRun.dir("noeid"), "Bad.xml", BUNDLE.replace("EID", ""));
		try {
			EventBundleParser.parse(xml, true);
			fail();
		} catch (SAXException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"eid\" is required"));
		}
	}

	@Test
	public void duplicateEidRefusedByCompiler() throws Exception {
		File dir = ToolRun.dir("dupeid");
		// Both events get eid 0. The parser accepts this, so the clash is caught only by
		// compileDoc.
		Document doc = EventBundleParser.parse(ToolRun.write(dir, "Dup.xml", BUNDLE.replace("EID", "eid=\"0\"")), true);
		try {
			EventBundleXmlCompiler.compileDoc(doc, dir.getPath() + "/", "Dup", "UamsLog");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Duplicated event id[0]"));
		}
	}
}

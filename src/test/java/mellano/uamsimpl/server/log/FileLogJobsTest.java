/*
 * Boots a test home with extra file, multi, filtering and dispatcher log modules and checks what
 * each of them writes under the security root. boot builds the module lines with module,
 * substituting that root for $ROOT. The tests report events to the default log or to a service
 * looked up by bind name, then read the files back. Files stay in place across the tests in the
 * class, so the checks look for contained text. elff joins every numbered ELFF file so that output
 * which has rolled over is still found.
 */
package mellano.uamsimpl.server.log;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLog;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.shared.log.Events;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boots conf/ (UamsLog, UamsDebugLog) plus the file, multi, filtering and dispatcher loggers; reads back what they wrote under the security root. */
public class FileLogJobsTest
{
	/**
	 * Security root of the prepared home, where every file logger here writes; set in boot.
	 */
	static File root;
	static UamsEvents events;

	@BeforeClass
	public static void boot() throws Exception
	{
		String p = "mellano.uamsimpl.server.log.";
		File home = UamsTestHome.prepare();
		// root must be set before the module calls below, which substitute its path for $ROOT; a
		// null root would throw there.
		root = UamsTestHome.root(home);
		// log.multi routes to log.old with spec 128 and to log.xml with 2047:8. log.filtered and
		// both dispatchers feed log.elff, the second dispatcher with max.events.per.queue of 1k.
		// log.elff.bad has no file.extension or fields and is marked optional.
		UamsTestHome.append(new File(home, "uams.modules"),
			module("log.old", p + "file.text.TextLogModule", "LogTextOld", "dir.name", "$ROOT", "use.old.log.format", "true", "file.name", "uams_old")
			+ module("log.xml", p + "file.xml.XmlLogModule", "LogXml", "dir.name", "$ROOT", "file.name", "uams_xml")
			+ module("log.elff", p + "file.elff.ElffLogModule", "LogElff", "dir.name", "$ROOT", "file.name", "uams_elff",
				"file.extension", "log", "file.maxSize", "1",
				"fields", "date:DATE,time:TIME,s-eventid:INTEGER,s-severity:INTEGER,s-host:NAME,c-uid:STRING,c-ip:ADDRESS:CLIENT_HOST,cs-data:TEXT")
			+ module("log.multi", p + "multi.MultiLogModule", "LogMulti", "loggers", "log.old:128,log.xml:2047:8",
				"dependency.0", "log.old", "dependency.1", "log.xml")
			+ module("log.filtered", p + "filter.LogFilteringModule", "LogFiltered", "logger", "log.elff", "filter.severity", "64",
				"dependency.0", "log.elff")
			+ module("log.dispatcher", p + "dispatcher.DispatcherLogModule", "LogDispatcher", "logger", "log.elff",
				"dependency.0", "log.elff")
			+ module("log.dispatcher2", p + "dispatcher.DispatcherLogModule", "LogDispatcher2", "logger", "log.elff",
				"max.events.per.queue", "1k", "dependency.0", "log.elff")
			+ module("log.xmls", p + "file.xml.XmlLogModule", "LogXmlSmall", "dir.name", "$ROOT", "file.name", "uams_xmls", "file.maxSize", "1")
			+ module("log.elff.bad", p + "file.elff.ElffLogModule", "LogElffBad", "dir.name", "$ROOT", "file.name", "uams_bad")
			+ "log.elff.bad.type=optional\n");
		events = (UamsEvents)UamsLogEventBundle.getBundle(UamsEvents.class.getName());
	}

	/** A module block: name, class, bind name, then key/value pairs (dependency.N keys as they are, others as properties). */
	static String module(String name, String cls, String bindName, String... props)
	{
		// Each block gets mcid, class, public access and bindname.0 lines. props are read in
		// pairs, so an odd count throws ArrayIndexOutOfBoundsException. For example, ("a", cls,
		// "A", "dependency.0", "b", "file.name", "x") adds a.dependency.0=b and
		// a.property.file.name=x.
		StringBuffer sb = new StringBuffer(name + ".mcid=" + name + "\n" + name + ".class=" + cls + "\n" + name + ".access=public\n"
			+ name + ".bindname.0=" + bindName + "\n");
		for (int i = 0; i < props.length; i += 2)
			sb.append(name).append(props[i].startsWith("dependency.") ? "." : ".property.").append(props[i]).append('=')
				.append(props[i + 1].replace("$ROOT", root.getPath())).append('\n');
		return sb.toString();
	}

	static String read(File f) throws Exception
	{
		return UamsTestHome.read(f);
	}

	static UamsLogService log(String name) throws Exception
	{
		return (UamsLogService)UamsSystem.getService(null, name);
	}

	static String elff() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		// Reads uams_elff0.log, uams_elff1.log and so on up to the first missing number, so a gap
		// hides any later file.
		for (int i = 0; new File(root, "uams_elff" + i + ".log").exists(); i++)
			sb.append(read(new File(root, "uams_elff" + i + ".log")));
		return sb.toString();
	}

	@Test
	public void testBundleEventsReachUamsLog() throws Exception
	{
		// With no service argument the event goes to the default log, whose text file is
		// uams_text0.log and which shows the client class as test.Client.
		events.reportLOGIN_SUCCESSEvent("alice", "T1", "mellano.test.Client", "acc.host", "10.1.2.3", "scope", 0L, "alice", "res1");
		((Events)UamsLogEventBundle.getBundle(Events.class.getName())).reportSET_OBJECT_FAILUREEvent("bob", "object1");
		String text = read(new File(root, "uams_text0.log"));
		assertTrue(text, text.contains("|UAMS_LOGIN_SERVICE|test.Client|T1|alice"));
		assertTrue(text, text.contains(" |AUDIT_HIGH| alice10.1.2.3acc.hostres1scope0"));
		assertTrue(text, text.contains("|UAMS_OBJECT_STORAGE|N/A|bob"));
		assertTrue(text, text.contains("object1"));

		// The debug log keeps the error message and drops the S_UAMS_DEBUG one, and it writes each
		// message inside a line element.
		DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_SYSTEM, "disk full");
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SYSTEM, "method entry");
		String debug = read(new File(root, "uams_dbg0.log"));
		assertTrue(debug, debug.contains("<line>disk full</line>"));
		assertFalse(debug, debug.contains("method entry"));
	}

	@Test
	public void testTextXmlAndElffFiles() throws Exception
	{
		// The old-format text logger writes a spaced-out banner, label/value columns and each
		// attribute on tab-indented lines.
		events.reportLOGIN_FAILUREEvent("bob", "T2", "sys", "acc.host", "10.1.2.4", "scope", 5L, "bob", "res2", log("LogTextOld"));
		String old = read(new File(root, "uams_old0.log"));
		assertTrue(old, old.contains("U a m s  L o g  E v e n t"));
		assertTrue(old, old.contains("   Severity  : AUDIT_CRITICAL            Facility    : F_UAMS_LOGIN_SERVICE"));
		assertTrue(old, old.contains("\t[CLIENT_HOST]\n\t\t10.1.2.4\n"));

		// RESOURCE_ID a<b checks XML escaping; the module also writes uams_xml.xml and
		// uams_xml.xsl next to the log.
		events.reportLOGIN_FAILUREEvent("bob", "T2", "sys", "acc.host", "10.1.2.4", "scope", 5L, "bob", "a<b", log("LogXml"));
		String xml = read(new File(root, "uams_xml0.log"));
		assertTrue(xml, xml.contains("\t<severity>0064</severity>\n"));
		assertTrue(xml, xml.contains("<attribute name=\"RESOURCE_ID\">\n\t\t\t<line>a&lt;b</line>"));
		assertTrue(read(new File(root, "uams_xml.xml")).contains("href=\"uams_xml.xsl\""));
		assertTrue(read(new File(root, "uams_xml.xsl")).contains("<xsl:for-each select=\"uams_debug_log/uams_log_event\">"));

		// Eight events with file.maxSize 1, which the assertion below takes as 1024 bytes, force a
		// roll, so uams_elff1.log exists and starts with its own ELFF header.
		for (int i = 0; i < 8; i++)
			events.reportLOGIN_FAILUREEvent("carl" + i, "T3", "sys", "acc.host", "10.1.2." + i, "scope", 5L, "carl", "res", log("LogElff"));
		File first = new File(root, "uams_elff0.log");
		assertEquals("rolled file is padded to file.maxSize", 1024, first.length());
		String rolled = read(new File(root, "uams_elff1.log"));
		assertTrue(rolled, rolled.startsWith("#Version: 1.0\n#Date: "));
		assertTrue(rolled, rolled.contains("\n#Fields: date time s-eventid s-severity s-host c-uid c-ip cs-data \n"));
		assertTrue(elff(), elff().matches("(?s).*\n\\d{4}-\\d\\d-\\d\\d\t\\d\\d:\\d\\d:\\d\\d\t1\t64\t[^\t]+\t\"carl5\"\t10\\.1\\.2\\.5\tUSER_ID=carl, .*"));
	}

	@Test
	public void testXmlFileRollsAtMaxSize() throws Exception
	{
		// Stops as soon as uams_xmls1.log exists, after at most ten events, then expects the first
		// file padded to 1024 bytes.
		for (int i = 0; i < 10 && !new File(root, "uams_xmls1.log").exists(); i++)
			events.reportLOGIN_FAILUREEvent("ida" + i, "T9", "sys", "acc.host", "10.1.4." + i, "scope", 5L, "ida", "res", log("LogXmlSmall"));
		assertEquals("rolled file is padded to file.maxSize", 1024, new File(root, "uams_xmls0.log").length());
	}

	@Test
	public void testElffModuleWithoutExtensionIsLeftOut() throws Exception
	{
		// Looking up a bind name that was never published throws UamsNotFoundException.
		try { log("LogElffBad"); fail("init failed, so the optional module is not published"); } catch (UamsNotFoundException e) {}
	}

	@Test
	public void testMultiFilteringAndDispatcher() throws Exception
	{
		// Under specs log.old:128 and log.xml:2047:8, the severity-128 login success reaches only
		// the text file and the access grant reaches only the XML file.
		events.reportLOGIN_SUCCESSEvent("dora", "T4", "sys", "acc.host", "10.1.3.1", "scope", 0L, "dora", "r", log("LogMulti"));
		events.reportAUTHZ_ACCESS_GRANTEvent("emil", "T5", "sys", "read", 1, "rule", "owner", "policy", "res5", "10.1.3.2", log("LogMulti"));
		String old = read(new File(root, "uams_old0.log")), xml = read(new File(root, "uams_xml0.log"));
		assertTrue(old.contains("Principal : dora") && !old.contains("Principal : emil"));
		assertTrue(xml.contains("<principal>emil</principal>") && !xml.contains("<principal>dora</principal>"));

		// With filter.severity 64, the severity-64 failure passes through to log.elff and the
		// severity-128 success is dropped.
		events.reportLOGIN_FAILUREEvent("fern", "T6", "sys", "acc.host", "10.1.3.3", "scope", 5L, "fern", "r", log("LogFiltered"));
		events.reportLOGIN_SUCCESSEvent("gus", "T7", "sys", "acc.host", "10.1.3.4", "scope", 0L, "gus", "r", log("LogFiltered"));
		assertTrue(elff().contains("\"fern\""));
		assertFalse(elff().contains("\"gus\""));

		events.reportLOGIN_SUCCESSEvent("hana", "T8", "sys", "acc.host", "10.1.3.5", "scope", 0L, "hana", "r", log("LogDispatcher"));
		// The dispatcher writes on its consumer thread, so the test polls up to 50 times at 100
		// ms, about five seconds, before asserting.
		for (int i = 0; i < 50 && !elff().contains("\"hana\""); i++)
			Thread.sleep(100);
		assertTrue("the dispatcher's consumer thread wrote the event", elff().contains("\"hana\""));
	}

	@Test
	public void testDispatcherWithMalformedCapacity() throws Exception
	{
		// The module configured with 1k must still start and deliver events, checked by the same
		// polling as above.
		events.reportLOGIN_SUCCESSEvent("jane", "T9", "sys", "acc.host", "10.1.3.6", "scope", 0L, "jane", "r", log("LogDispatcher2"));
		for (int i = 0; i < 50 && !elff().contains("\"jane\""); i++)
			Thread.sleep(100);
		assertTrue("a malformed max.events.per.queue keeps the default capacity", elff().contains("\"jane\""));
	}
}

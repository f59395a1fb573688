/*
 * Runs UamsVersion and a few utility classes' main methods as separate commands and checks what
 * each prints. The helper run puts the main class's name in front of the arguments and hands the
 * command line, classpath and standard input to ToolRun.java. Each test works in its own directory
 * from ToolRun.dir. Files a command reads are written there before the command that reads them
 * runs.
 */
package mellano.uamstools;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uams.UamsVersion;
import mellano.uamsimpl.shared.utils.graph.DepthFirstSearch;
import mellano.uamsimpl.shared.utils.resource.ResourceBundleClassLoader;
import mellano.uamsimpl.shared.utils.timechk.TimePeriodsChecker;
import mellano.uamsimpl.shared.utils.xml.XmlToDomParser;

import org.junit.Test;

/** UamsVersion and the small utility mains, each run as a command on input made here. */
public class UtilityMainsTest {

	/**
	 * The array has one more slot than args: the class name goes at index 0 and args shift up by
	 * one. For example, XmlToDomParser with "t.xml", "t.dtd" becomes {name, "t.xml", "t.dtd"}. The
	 * third argument to ToolRun.java is always null here.
	 */
	static String run(File dir, String cp, String in, Class main, String... args) throws Exception {
		String[] all = new String[args.length + 1];
		all[0] = main.getName();
		System.arraycopy(args, 0, all, 1, args.length);
		return ToolRun.java(dir, cp, null, in, all);
	}

	@Test
	public void mainsRun() throws Exception {
		File dir = ToolRun.dir("mains");
		assertTrue(run(dir, null, null, UamsVersion.class).startsWith("UAMS 8.2.0"));
		// Two period lines are fed on standard input, closed by "end". The expected output
		// rewrites them: day range 1-3 becomes 1,2,3, and 08:00 becomes 8:0.
		String periods = run(dir, null, "(5)21:00-22:00\n(1-3)08:00-09:00\nend\n", TimePeriodsChecker.class);
		assertTrue(periods, periods.contains("res:: true\nres:: false\n----- Allowed Vector: -------\n(5)21:0-22:0\n(1,2,3)8:0-9:0"));
		String dfs = run(dir, null, null, DepthFirstSearch.class);
		assertTrue(dfs, dfs.startsWith("GraphNodeImpl ::  name : e depth : 3 found : 4 finished : 5"));

		// The DTD file holds only an internal subset: a has one b child, and b needs attribute x.
		// t.xml conforms to it, while bad.xml uses the undeclared element c, so the second parse
		// must report that.
		ToolRun.write(dir, "t.dtd", "<!DOCTYPE a [\n<!ELEMENT a (b)>\n<!ELEMENT b EMPTY>\n<!ATTLIST b x CDATA #REQUIRED>\n]>\n");
		ToolRun.write(dir, "t.xml", "<?xml version=\"1.0\"?>\n<a><b x=\"1\"/></a>\n");
		ToolRun.write(dir, "bad.xml", "<?xml version=\"1.0\"?>\n<a><c/></a>\n");
		assertTrue(run(dir, null, null, XmlToDomParser.class, "t.xml", "t.dtd").startsWith("Document parsed.\n<?xml"));
		assertTrue(run(dir, null, null, XmlToDomParser.class, "bad.xml", "t.dtd").contains("Element type \"c\" must be declared."));
	}

	@Test
	public void timePeriodDayAboveSevenRejected() throws Exception {
		// Day 8 lies outside the accepted range, so the line fails with the format exception. The
		// allowed vector is then printed empty: its header followed by a blank line.
		String out = run(ToolRun.dir("periods"), null, "(1-8)08:00-09:00\n", TimePeriodsChecker.class);
		assertTrue(out, out.contains("failed: mellano.uamsimpl.shared.utils.timechk.UamsTimeRestrictionFormatException"));
		assertTrue(out, out.endsWith("----- Allowed Vector: -------\n\n"));
	}

	@Test
	public void bundleBuiltFromXml() throws Exception {
		File dir = ToolRun.dir("rbxml");
		// Given no arguments and no input, the output must begin with the lines "locked",
		// "locked", "0-6c".
		String out = run(dir, null, null, ResourceBundleClassLoader.class);
		assertTrue(out, out.startsWith("locked\nlocked\n0-6c\n"));
	}
}

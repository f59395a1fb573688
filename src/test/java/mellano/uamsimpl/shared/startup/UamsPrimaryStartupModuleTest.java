/*
 * Replaces the modules file with two modules: a sink that collects log messages, and the primary
 * startup module. The primary startup module depends on the sink, names it as its debug logger and
 * lists two startup callbacks and one language. A message is buffered and tracing is switched on
 * before the boot lookup. The tests then check the replay to the sink and delivery of new
 * messages, the loaded error texts and language strings, and that a failed error-code load keeps
 * the texts already loaded. They also check that every numeric code thrown in the main sources has
 * a text, and that the tracer prints to the console.
 */
package mellano.uamsimpl.shared.startup;

import static org.junit.Assert.*;

import mellano.uams.UamsErrorCodeResource;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;
import mellano.uamsimpl.shared.utils.trace.RunTimeTracer;
import mellano.uamstest.UamsTestHome;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The primary startup module installs the debug logger, replays buffered messages
 * and runs the startup callbacks (error codes, language resource); the run time tracer.
 */
public class UamsPrimaryStartupModuleTest {
	@BeforeClass
	public static void boot() throws Exception {
		File home = UamsTestHome.prepare();
		// The file is deleted before appending, so only the module lines below are present.
		new File(home, "uams.modules").delete(); // only the modules of this test
		// The dependency line makes debug.sink a prerequisite of primary.init; the
		// startup.callbacks value lists the callback classes separated by commas.
		UamsTestHome.append(new File(home, "uams.modules"), "debug.sink.mcid=debug.sink",
			"debug.sink.class=" + DebugLogSinkModule.class.getName(), "debug.sink.access=public", "debug.sink.bindname.0=UamsDebugLog",
			"primary.init.mcid=primary.init", "primary.init.class=" + UamsPrimaryStartupModule.class.getName(),
			"primary.init.dependency.0=debug.sink", "primary.init.property.debug.logger=debug.sink",
			"primary.init.property.startup.callbacks=" + UamsErrorCodeStartup.class.getName() + "," + UamsLanguageResourceStartup.class.getName(),
			"primary.init.property.languages.list=en:US", "primary.init.property.default.language=en:US");
		// The trace flag and the buffered message are both set before the boot, and the buffered
		// message must later appear at the sink.
		System.setProperty("mellano.uams.trace", "true");
		UamsPrimaryStartupModule.logInitMessages("kernel buffered message");
		// Looking up the sink's bind name triggers the boot.
		UamsSystem.getService(null, "UamsDebugLog");
	}

	@Test
	public void debugLogEventsReachSink() {
		assertTrue(DebugLogSinkModule.messages.contains("kernel buffered message"));
		assertTrue(DebugLogSinkModule.messages.contains("Debug Log initiated"));
		DebugLog.log(2, 4096, "kernel sink message");
		assertTrue(DebugLogSinkModule.messages.contains("kernel sink message"));
	}

	@Test
	public void errorCodesAndLanguageLoaded() {
		assertTrue(new UamsOperationException(1700002, new String[] {"text"}).getMessage().contains("1700002: Parameter text is null"));
		// A code with no text yields a generic message under code 1 that names the requested code.
		assertTrue(new UamsOperationException(4242).getMessage().contains("1: Unknown UAMS error code 4242"));
		assertEquals("Your session has expired.", UamsLanguageResource.getString("UAMSSERVLETUTIL.session_expired"));
	}

	@Test
	public void failedErrorCodesLoadKeepsTheCodes() {
		// A truncated XML document and a null stream: each must make init throw.
		InputStream[] bad = {new ByteArrayInputStream("<errors><error>".getBytes()), null};
		for (int i = 0; i < bad.length; i++) {
			try {
				UamsErrorCodeResource.init(bad[i]);
				fail();
			} catch (UamsOperationException e) {
			}
			// After each failed init, the texts loaded earlier must still answer.
			assertTrue(new UamsOperationException(4242).getMessage().contains("1: Unknown UAMS error code 4242"));
		}
	}

	@Test
	public void everyThrownCodeHasText() throws Exception {
		try {
			new mellano.uams.UamsUserImpl("bob").verify();
			fail();
		} catch (mellano.uams.UamsVerificationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("800001: User bob has no name or no credentials"));
		}
		// every code literal of src/main that an exception is built with
		Pattern code = Pattern.compile("(?:new\\s+\\w*(?:Exception|Error)|throwException)\\s*\\(\\s*(?:UamsErrorCodes\\.EC_)?(\\d{4,})\\b");
		StringBuffer missing = new StringBuffer();
		// The path is relative to the working directory, so the test must run from the project
		// root.
		Iterator<Path> it = Files.walk(Paths.get("src/main/java")).filter(f -> f.toString().endsWith(".java")).iterator();
		while (it.hasNext()) {
			// Comments are stripped first so that codes only mentioned in comments are not
			// checked; ISO-8859-1 maps every byte to a character, so decoding cannot fail.
			String src = new String(Files.readAllBytes(it.next()), "ISO-8859-1").replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "");
			for (Matcher m = code.matcher(src); m.find();)
				if (new UamsOperationException(Integer.parseInt(m.group(1))).getMessage().contains("Unknown UAMS error code"))
					missing.append(m.group(1)).append(' ');
		}
		// On failure the message lists each code without a text, separated by spaces.
		assertEquals("", missing.toString());
	}

	@Test
	public void runTimeTraceSwitchedOn() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			RunTimeTracer.TRACE("kernel trace");
		} finally {
			System.setOut(out);
		}
		// The output must hold the tracer's header directly followed by the message.
		assertTrue(buf.toString().contains(RunTimeTracer.TRACE_HEADER + "kernel trace"));
	}

	/** Test module: a log service keeping the message (attribute 13) of every event it gets. */
	public static class DebugLogSinkModule extends UamsAbstractModule {
		/**
		 * Static so the tests can read what the module instance created by the kernel collected;
		 * it is never cleared, so it accumulates over the whole class.
		 */
		public static Vector messages = new Vector();

		protected UamsService createService() throws UamsOperationException {
			// Each event adds its attribute 13 string; if reading it throws, the exception text is
			// added instead, so the failure shows up in the assertions.
			return new UamsLogService() {
				public void reportEvent(UamsLogEvent event) {
					try {
						messages.add(event.getString(13));
					} catch (Exception e) {
						messages.add(e.toString());
					}
				}
			};
		}
	}
}

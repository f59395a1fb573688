/*
 * Drives ResourceLocalizer's template generator and resource generator for InvalidEnvReason. A
 * template is written, then a properties file is filled in, then a ListResourceBundle Java source
 * is generated from it, compiled with the system compiler and loaded through a URLClassLoader to
 * check the value round-trips. A class without getLocalizedResources must yield no template file.
 */
package mellano.uamsimpl.shared.login;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ResourceLocalizerTest {

	/** Template of a reason class's keys, then the bundle source built from it in Java. */
	@Test
	public void templateAndBundleSource() throws Exception {
		File dir = Files.createTempDirectory("rl").toFile();
		// The properties path sits under the given directory in the class's package plus i18n,
		// with an RC suffix.
		String file = ResourceLocalizer.getResourceFilename(null, dir.getPath(), InvalidEnvReason.class);
		assertTrue(file.endsWith("mellano/uamsimpl/shared/login/i18n/InvalidEnvReasonRC.properties"));
		assertTrue(new ResourceLocalizer.TemplateGenerator().generateTemplate(InvalidEnvReason.class, file));
		String tpl = mellano.uamstest.UamsTestHome.read(new File(file));
		// The template lists each key with an empty value, here "format".
		assertTrue(tpl.contains("\nformat=\n"));

		FileWriter w = new FileWriter(file);
		// Overwrites the template with one German value containing a non-ASCII character.
		w.write("format=Umgebung ung\u00fcltig: {0}\n");
		w.close();
		// Builds the _de bundle source from the properties file into dir, next to the properties
		// in the same i18n package.
		assertTrue(new ResourceLocalizer.ResourceGenerator().generateResource(InvalidEnvReason.class, "de", "", file, dir.getPath()));
		File src = new File(dir, "mellano/uamsimpl/shared/login/i18n/InvalidEnvReasonRC_de.java");
		assertTrue(mellano.uamstest.UamsTestHome.read(src).contains("extends java.util.ListResourceBundle"));

		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
		// Loading with Locale.GERMAN through a loader on dir picks the compiled
		// InvalidEnvReasonRC_de class.
		ResourceBundle rb = ResourceBundle.getBundle("mellano.uamsimpl.shared.login.i18n.InvalidEnvReasonRC",
			Locale.GERMAN, new URLClassLoader(new URL[] {dir.toURI().toURL()}));
		assertEquals("Umgebung ung\u00fcltig: {0}", rb.getString("format"));
	}

	/** Quotes, backslashes and line breaks in a value still give a bundle source that compiles. */
	@Test
	public void bundleSourceWithQuotesAndBackslashes() throws Exception {
		File dir = Files.createTempDirectory("rl").toFile();
		String file = ResourceLocalizer.getResourceFilename(null, dir.getPath(), InvalidEnvReason.class);
		new File(file).getParentFile().mkdirs();
		String value = "Umgebung \"{0}\" ung\u00fcltig: C:\\env\\{0}\nbitte erneut w\u00e4hlen";
		FileWriter w = new FileWriter(file);
		// Only backslashes and newlines are escaped for the properties format; quotes are written
		// as they are, so the generator must escape them itself for the Java source.
		w.write("format=" + value.replace("\\", "\\\\").replace("\n", "\\n") + "\n");
		w.close();
		assertTrue(new ResourceLocalizer.ResourceGenerator().generateResource(InvalidEnvReason.class, "de", "", file, dir.getPath()));
		File src = new File(dir, "mellano/uamsimpl/shared/login/i18n/InvalidEnvReasonRC_de.java");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
		ResourceBundle rb = ResourceBundle.getBundle("mellano.uamsimpl.shared.login.i18n.InvalidEnvReasonRC",
			Locale.GERMAN, new URLClassLoader(new URL[] {dir.toURI().toURL()}));
		// The loaded value must equal the original, quotes, backslashes and line break included.
		assertEquals(value, rb.getString("format"));
	}

	/** A class without getLocalizedResources gives no template. */
	@Test
	public void noResourcesNoTemplate() throws Exception {
		File f = File.createTempFile("rlt", ".properties");
		// The path is deleted first, so the file can exist afterward only if generateTemplate
		// created it.
		f.delete();
		assertFalse(new ResourceLocalizer.TemplateGenerator().generateTemplate(LoginContext.class, f.getPath()));
		assertFalse(f.exists());
	}
}

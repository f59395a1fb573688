/*
 * Reads a small properties text through SubstInputStream, with a reader that knows only db.user.
 * It checks that known names are replaced, unknown names are blanked and other percent signs are
 * left alone. It also checks which variables were recorded as used.
 */
package mellano.uamsimpl.shared.utils.io;

import static org.junit.Assert.*;

import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesReader;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.Test;

/** The %name% substitution that uams.modules is read through. */
public class SubstInputStreamTest {
	@Test
	public void substitutesKnownAndBlanksUnknownVariables() throws Exception {
		final Properties vars = new Properties();
		vars.put("db.user", "scott");
		UamsPropertiesReader reader = new UamsPropertiesReader() {
			public Object getProperty(String key) {
				return vars.get(key);
			}
		};
		UamsProperties used = new UamsProperties();
		// Traced: %db.user% becomes scott, %db.pwd% is unknown and becomes empty, and "50% of 60
		// %" is expected to stay exactly as written.
		String text = "m.property.user=%db.user%\nm.property.pwd=%db.pwd%\nm.property.rate=50% of 60 %\n";
		Properties p = new Properties();
		p.load(new SubstInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), reader, used));
		assertEquals("scott", p.getProperty("m.property.user"));
		assertEquals("", p.getProperty("m.property.pwd"));
		assertEquals("50% of 60 %", p.getProperty("m.property.rate"));
		// Only resolved variables are recorded in used, together with their values.
		assertEquals("scott", used.get("db.user"));
		assertFalse(used.containsKey("db.pwd"));
	}
}

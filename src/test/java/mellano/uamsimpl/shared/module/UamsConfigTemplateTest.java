/*
 * Builds a template directory under the test root with its own uams.modules and uams.properties,
 * points uams.config at it, and checks that template module properties resolve %var% values, with
 * the home's uams.properties overriding the template's. The home's own services must still be
 * published alongside the template modules.
 */
package mellano.uamsimpl.shared.module;

import static org.junit.Assert.*;

import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamstest.UamsTestHome;

import java.io.File;

import org.junit.Test;

/** uams.config includes a template whose module contexts take %var% values, home values over template ones. */
public class UamsConfigTemplateTest {
	@Test
	public void templateModulesLoadedWithVariables() throws Exception {
		File home = UamsTestHome.prepare();
		File tmpl = new File(UamsTestHome.root(home), "tmpl");
		tmpl.mkdirs();
		UamsTestHome.append(new File(tmpl, "uams.modules"), "tmpl.reader.mcid=tmpl.reader",
			"tmpl.reader.class=mellano.uamsimpl.shared.service.SystemPropertiesReaderModule", "tmpl.reader.access=public",
			"tmpl.reader.bindname.0=TemplateProperties", "tmpl.reader.property.greeting=%tmpl.greeting%",
			"tmpl.reader.property.name=%tmpl.name%");
		UamsTestHome.append(new File(tmpl, "uams.properties"), "tmpl.greeting=hello", "tmpl.name=template");
		// The home sets tmpl.name too, so it overrides the template's "template".
		UamsTestHome.append(new File(home, "uams.properties"), "tmpl.name=home");
		// The template path ends with "/", as the config entry is written here.
		UamsTestHome.append(new File(home, "uams.config"), "uams.config.template.1=" + tmpl.getPath() + "/");
		UamsSystemPropertiesReader reader = (UamsSystemPropertiesReader) UamsSystem.getService(null, "TemplateProperties");
		assertEquals("hello", reader.getString(null, "greeting", null));
		assertEquals("home", reader.getString(null, "name", null));
		// The home's own modules must still load next to the template's.
		assertNotNull(UamsSystem.getService(null, "UamsSystemProperties"));
	}
}

/*
 * Edits the ACM parameter file once, then gets the ACMConfigAdmin service and reads groups,
 * parameters and valid values through a config context. Contexts are changed locally and stored
 * back with setConfigContext. admin is shared, and one test stores new session values, so all
 * tests run against the same stored state.
 */
package mellano.uamsx.acm.client.admin;

import static org.junit.Assert.*;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsSystem;
import mellano.uamsx.acm.server.storage.AcmSetup;

import org.junit.BeforeClass;
import org.junit.Test;

/** ACMConfigAdmin (conf/acm) reads the groups and parameters of sec_config_params.xml, gets and sets their values. */
public class ACMConfigAdminTest {
	static ACMConfigAdmin admin;

	@BeforeClass
	public static void boot() throws Exception {
		// a parameter with an empty default and an empty valid value, both of which the DTD allows
		java.io.File params = new java.io.File(AcmSetup.prepare(), "acm/sec_config_params.xml");
		// The new "Hint" parameter is inserted just before the closing parameters tag in group
		// password. It therefore ends up third in that group, which
		// emptyDefaultAndValidValueAreRead reads at index 2. The file is written back as
		// ISO-8859-1.
		String xml = mellano.uamstest.UamsTestHome.read(params).replace("</parameters>", "<parameter name=\"Hint\" type=\"string\" key=\"password.hint\" group_name=\"password\">"
			+ "<defvalue/><description>Password hint</description><validvalues><validval/><validval>none</validval></validvalues></parameter></parameters>");
		java.nio.file.Files.write(params.toPath(), xml.getBytes("ISO-8859-1"));
		admin = (ACMConfigAdmin) UamsSystem.getService(null, "ACMConfigAdmin");
	}

	@Test
	public void groupsParametersAndStoredValues() throws Exception {
		ACMConfigContext c = admin.getConfigContext(null);
		assertEquals(2, c.getConfigGroups().length);
		ACMConfigParameter[] p = c.getConfigParameters("session");
		assertEquals("900", p[0].getValue());
		// setValue changes only this context; setConfigContext stores it. On re-reading, "30" is
		// kept, and "yes" for the boolean comes back as "true".
		p[0].setValue("30");
		p[1].setValue("yes");
		admin.setConfigContext(null, c);
		p = admin.getConfigContext(null).getConfigParameters("session");
		assertEquals("30", p[0].getValue());
		assertEquals("true", p[1].getValue());
		assertEquals("[alnum, any]", java.util.Arrays.asList(admin.getConfigContext(null).getConfigParameters("password")[1].getValidValues()).toString());
	}

	@Test(expected = UamsIllegalArgumentException.class)
	public void intOutOfRangeIsRejected() throws Exception {
		// Index 0 of the password group is an int parameter, and 65 is expected to be outside its
		// range.
		admin.getConfigContext(null).getConfigParameters("password")[0].setValue("65");
	}

	@Test(expected = UamsIllegalArgumentException.class)
	public void booleanOtherThanTrueOrFalseIsRejected() throws Exception {
		admin.getConfigContext(null).getConfigParameters("session")[1].setValue("maybe");
	}

	@Test
	public void emptyDefaultAndValidValueAreRead() throws Exception {
		// An empty defvalue reads as "", and an empty validval becomes an empty string in the
		// list, which prints as "[, none]".
		ACMConfigParameter hint = admin.getConfigContext(null).getConfigParameters("password")[2];
		assertEquals("", hint.getValue());
		assertEquals("[, none]", java.util.Arrays.asList(hint.getValidValues()).toString());
	}
}

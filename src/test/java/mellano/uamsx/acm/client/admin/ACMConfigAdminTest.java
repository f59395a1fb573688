package mellano.uamsx.acm.client.admin;

import static org.junit.Assert.*;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsSystem;
import mellano.uamsx.acm.server.storage.AcmSetup;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: ACMConfigAdmin (conf/acm) reads the groups and parameters of sec_config_params.xml, gets and sets their values. */
public class ACMConfigAdminTest {
	static ACMConfigAdmin admin;

	@BeforeClass
	public static void boot() throws Exception {
		AcmSetup.prepare();
		admin = (ACMConfigAdmin) UamsSystem.getService(null, "ACMConfigAdmin");
	}

	@Test
	public void groupsParametersAndStoredValues() throws Exception {
		ACMConfigContext c = admin.getConfigContext(null);
		assertEquals(2, c.getConfigGroups().length);
		ACMConfigParameter[] p = c.getConfigParameters("session");
		assertEquals("900", p[0].getValue());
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
		admin.getConfigContext(null).getConfigParameters("password")[0].setValue("65");
	}
}

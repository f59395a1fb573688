package mellano.uamsimpl.shared.filter;

import static org.junit.Assert.*;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsUserImpl;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-memory LDAP-style filter the file and hashtable storages list with. */
public class FileFilterParserTest {
	@BeforeClass
	public static void home() throws Exception {
		UamsTestHome.prepare(); // users are built against the booted system
	}

	static UamsUserImpl user() {
		UamsUserImpl u = new UamsUserImpl("alice");
		u.addRole("clerk");
		u.setProperty("dept", "sales");
		u.setExpiration(500);
		return u;
	}

	@Test
	public void matchesWithPatternsAndOperators() throws Exception {
		FileFilterParser p = new FileFilterParser(new HashSymbolTable("name:user:string"));
		UamsUserImpl u = user();
		assertTrue(p.convert(null, u));
		assertTrue(p.convert("(NAME=ali*)", u));
		assertFalse(p.convert("(name=bob*)", u));
		assertTrue(p.convert("(&(role=clerk)(property.dept=sales))", u));
		assertTrue(p.convert("(|(role=admin)(!(property.dept=hr)))", u));
		assertTrue(p.convert("(expiration>=100)", u));
		assertFalse(p.convert("(expiration<=100)", u));
	}

	@Test
	public void rejectsMalformedFilters() throws Exception {
		FileFilterParser p = new FileFilterParser(null);
		String[] bad = { "user=alice", "(&(user=alice))", "(!(user=a)(user=b))", "(user~alice)" };
		for (int i = 0; i < bad.length; i++) {
			try {
				p.convert(bad[i], user());
				fail(bad[i]);
			} catch (UamsIllegalArgumentException e) {
			}
		}
	}
}

/*
 * Checks FileFilterParser, which evaluates filter strings against a built user, and checks
 * SQLFilterParser and LDAPFilterParser, which rewrite filters through a SymbolTable. The in-memory
 * tests cover patterns, operators and nesting, reading of already decided operands, and rejection
 * of malformed filters.
 */
package mellano.uamsimpl.shared.filter;

import static org.junit.Assert.*;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsUserImpl;
import mellano.uamstest.UamsTestHome;

import org.junit.BeforeClass;
import org.junit.Test;

/** The LDAP-style filters: matched in memory (file, hashtable storages), or turned into SQL and LDAP. */
public class FilterParsersTest {
	@BeforeClass
	public static void home() throws Exception {
		UamsTestHome.prepare(); // users are built against the booted system
	}

	static UamsUserImpl user() {
		// A user named alice with role clerk, property dept=sales and expiration 500, which every
		// filter below is checked against.
		UamsUserImpl u = new UamsUserImpl("alice");
		u.addRole("clerk");
		u.setProperty("dept", "sales");
		u.setExpiration(500);
		return u;
	}

	@Test
	public void matchesWithPatternsAndOperators() throws Exception {
		// The table maps filter attribute "name" to "user"; "(NAME=ali*)" matching shows that
		// attribute names ignore case.
		FileFilterParser p = new FileFilterParser(new HashSymbolTable("name:user:string"));
		UamsUserImpl u = user();
		// A null filter matches any user.
		assertTrue(p.convert(null, u));
		assertTrue(p.convert("(NAME=ali*)", u));
		assertFalse(p.convert("(name=bob*)", u));
		assertTrue(p.convert("(&(role=clerk)(property.dept=sales))", u));
		assertTrue(p.convert("(|(role=admin)(!(property.dept=hr)))", u));
		// Expiration 500 is at least 100, so >= is true and <= is false.
		assertTrue(p.convert("(expiration>=100)", u));
		assertFalse(p.convert("(expiration<=100)", u));
	}

	@Test
	public void operandsAfterADecidedResultAreStillRead() throws Exception {
		// With a null symbol table, attribute names are used as they stand.
		FileFilterParser p = new FileFilterParser(null);
		UamsUserImpl u = user();
		// The inner & is false at role=admin, but user=alice must still be read so the outer |
		// reaches dept=sales and gives true.
		assertTrue(p.convert("(|(&(role=admin)(user=alice))(property.dept=sales))", u));
		// The inner | is true at role=clerk, but user=bob must still be read; dept=hr then makes
		// the & false.
		assertFalse(p.convert("(&(|(role=clerk)(user=bob))(property.dept=hr))", u));
		// text ordering, like the numeric one, includes the equal value
		assertTrue(p.convert("(&(property.dept>=sales)(property.dept<=sales))", u));
	}

	@Test
	public void rejectsMalformedFilters() throws Exception {
		FileFilterParser p = new FileFilterParser(null);
		// Rejected in turn: no parentheses, & with a single operand, ! with two operands, and the
		// unknown operator ~.
		String[] bad = { "user=alice", "(&(user=alice))", "(!(user=a)(user=b))", "(user~alice)" };
		for (int i = 0; i < bad.length; i++) {
			try {
				p.convert(bad[i], user());
				fail(bad[i]);
			} catch (UamsIllegalArgumentException e) {
			}
		}
	}

	@Test
	public void translatesToSqlAndLdapWithTheSymbolTable() throws Exception {
		SymbolTable st = new HashSymbolTable("user:NAME:string;status:USER_STATUS:long");
		// * becomes LIKE with %, ! becomes NOT, and attributes become their columns; whitespace is
		// collapsed because the parser pads its output.
		assertEquals("( ( NAME LIKE 'ab%' ) AND ( NOT ( USER_STATUS >= 2 ) ) )",
			new SQLFilterParser(st).convert("(&(user=ab*)(!(status>=2)))").trim().replaceAll("\\s+", " "));
		java.util.List params = new java.util.ArrayList();
		// The prepared form puts ? in place of each value and fills params in filter order, giving
		// "a%" and then 3.
		assertEquals("( ( NAME LIKE ? ) OR ( USER_STATUS <= ? ) )",
			new SQLFilterParser(st).convertToPreparedStmt("(|(user=a*)(status<=3))", params).trim().replaceAll("\\s+", " "));
		assertEquals("[a%, 3]", params.toString());
		// LDAP output keeps the pattern and operator and renames only the attributes.
		assertEquals("(&(NAME=ab*)(USER_STATUS>=2))", new LDAPFilterParser(st).convert("(&(user=ab*)(status>=2))"));
	}
}

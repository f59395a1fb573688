/*
 * Checks a property set layered over a parent: own keys shadow the parent's, reads fall through,
 * and size, remove and clear act only on own entries.
 */
package mellano.uams;

import static org.junit.Assert.*;
import org.junit.Test;

/** Lookups fall back to the parent; writes, removals and clear touch only the own properties. */
public class UamsPropertiesWithInheritanceTest
{
	@Test
	public void testInheritance() throws Exception
	{
		UamsProperties parent = new UamsProperties();
		parent.put("a", "parent-a");
		parent.put("b", "parent-b");
		UamsPropertiesWithInheritance props = new UamsPropertiesWithInheritance(parent);
		props.put("a", "own-a");
		assertEquals("own-a", props.get("a"));
		assertEquals("parent-b", props.get("b"));
		assertTrue(props.containsKey("b"));
		// Only the own entry a counts, although b is visible through the parent.
		assertEquals(1, props.size());
		props.remove("b");
		props.clear();
		assertEquals("parent-a", props.get("a"));
		assertEquals("parent-b", parent.get("b"));
		// The set is still not empty after clear, because the parent's keys remain readable.
		assertFalse(props.isEmpty());
		props.setInheritFrom(null);
		assertNull(props.get("a"));
		assertTrue(props.isEmpty());
		props.put("db.pass", "s3cret");
		props.put("ldap.pwd", "s3cret");
		assertFalse(props.toString(), props.toString().contains("s3cret"));
	}
}

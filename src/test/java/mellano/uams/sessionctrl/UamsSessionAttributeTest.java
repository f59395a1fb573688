package mellano.uams.sessionctrl;

import static org.junit.Assert.*;
import org.junit.Test;

import mellano.uams.UamsIllegalArgumentException;

import java.util.Date;

/** A session attribute needs a DN before any value, takes only the listed value types, and appends an index past the end. */
public class UamsSessionAttributeTest
{
	@Test
	public void testValueRules() throws Exception
	{
		try { new UamsSessionAttribute().add("x"); fail("value accepted without DN"); } catch (UamsIllegalArgumentException e) {}
		UamsSessionAttribute attr = new UamsSessionAttribute("Roles");
		try { attr.add(new Date()); fail("Date accepted"); } catch (UamsIllegalArgumentException e) {}
		attr.add("a");
		attr.add(new Integer(2));
		attr.add(5, "c");
		assertEquals("c", attr.get(2));
		try { attr.add(-1, "d"); fail("negative index accepted"); } catch (UamsIllegalArgumentException e) {}
		UamsSessionAttribute copy = (UamsSessionAttribute)attr.clone();
		copy.remove(0);
		assertEquals(3, attr.size());
		UamsSessionAttribute other = new UamsSessionAttribute("ROLES");
		other.add("a"); other.add(new Integer(2)); other.add("c");
		assertEquals(attr, other);
	}
}

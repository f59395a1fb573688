/*
 * Writes a hashtable spec holding a string, a Long and a Vector through the uams object output
 * stream, reads it back, and compares each entry.
 */
package mellano.uamscore.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.Assert.*;
import org.junit.Test;

import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

/** A UamsSerializable object holding wrapped JDK types survives the uams object stream round trip. */
public class UamsObjectStreamTest
{
	@Test
	public void testRoundTrip() throws Exception
	{
		Vector roles = new Vector();
		roles.add("admin");
		// Mixed element types check that the nested Vector keeps both a String and an Integer
		// across the round trip.
		roles.add(new Integer(7));
		Hashtable h = new Hashtable();
		h.put("name", "alice");
		h.put("count", new Long(42L));
		h.put("roles", roles);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		UamsObjectOutputStream out = new UamsObjectOutputStream(bytes);
		out.writeObject(new UamsObjectHashtableSpec(h));
		out.close();

		UamsObjectInputStream in = new UamsObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Object back = in.readObject();
		assertTrue(back instanceof UamsObjectHashtableSpec);
		UamsObjectHashtableSpec spec = (UamsObjectHashtableSpec) back;
		assertEquals(3, spec.size());
		assertEquals("alice", spec.get("name"));
		assertEquals(new Long(42L), spec.get("count"));
		// Vector equality compares elements in order, so the list must come back in the same
		// order.
		assertEquals(roles, spec.get("roles"));
	}
}

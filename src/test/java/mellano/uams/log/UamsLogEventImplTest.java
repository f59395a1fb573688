/*
 * Builds a one-event log bundle with an int attribute and a string attribute, then checks that the
 * typed setters enforce the declared type and index and that verify demands every attribute.
 */
package mellano.uams.log;

import static org.junit.Assert.*;
import org.junit.Test;

import mellano.uams.UamsIllegalArgumentException;

/** An event takes only the attributes its definition declares, each with its declared type, and verifies only when all are set. */
public class UamsLogEventImplTest
{
	public static class Bundle extends UamsLogEventBundle
	{
		public Bundle()
		{
			// Attribute 0 is count (int) and attribute 1 is name (string); index 2 is undeclared.
			super(new UamsLogAttributeInfo[] { new UamsLogAttributeInfo("count", ATTR_TYPE_INT, "Count"),
					new UamsLogAttributeInfo("name", ATTR_TYPE_STRING, "Name") },
				new UamsLogEventInfo[] { new UamsLogEventInfo("E0", UamsLog.S_UAMS_INFO, UamsLog.F_UAMS_SYSTEM, "e0", 3L) }, null);
		}
	}

	@Test
	public void testTypedAttributes() throws Exception
	{
		UamsLogEvent ev = new Bundle().getEvent(0, "alice", null, null);
		assertEquals(UamsLog.S_UAMS_INFO, ev.getSeverity());
		ev.setInt(0, 5);
		assertEquals(5, ev.getInt(0));
		try { ev.setString(0, "x"); fail("type mismatch accepted"); } catch (UamsIllegalArgumentException e) {}
		try { ev.setLong(2, 1L); fail("undeclared attribute accepted"); } catch (UamsIllegalArgumentException e) {}
		// Fails here because name is still unset, although count is set.
		try { ((UamsLogEventImpl)ev).verify(); fail("missing attribute accepted"); } catch (UamsIllegalArgumentException e) {}
		ev.setString(1, "bob");
		((UamsLogEventImpl)ev).verify();
		assertEquals("bob", ev.getString(1));
	}
}

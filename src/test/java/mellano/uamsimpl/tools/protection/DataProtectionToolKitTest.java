/*
 * Tests the HTML coder from DataProtectionToolKit.encoder(): encoding escapes markup characters,
 * while decoding and a null entity both throw EncodingException.
 */
package mellano.uamsimpl.tools.protection;

import static org.junit.Assert.*;

import mellano.uamsimpl.tools.protection.coder.CodingEntity;
import mellano.uamsimpl.tools.protection.coder.EncodingException;

import org.junit.Test;

/** The tool kit's encoder escapes text for HTML; decoding stays refused. */
public class DataProtectionToolKitTest {

	@Test
	public void htmlEncodedAndDecodeRefused() throws Exception {
		// Each of < > " & ' / is replaced; the apostrophe and the slash become hex character
		// references.
		assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; &#x27;Jerry&#x27;&lt;&#x2F;a&gt;",
			DataProtectionToolKit.encoder().encode("<a href=\"x\">Tom & 'Jerry'</a>", CodingEntity.HTML));
		try {
			DataProtectionToolKit.encoder().decode("&lt;", CodingEntity.HTML);
			fail();
		} catch (EncodingException e) {
			assertEquals("HTML decoding is not implemented!!!", e.getMessage());
		}
	}

	@Test(expected = EncodingException.class)
	public void entityWithoutCodecRefused() throws Exception {
		DataProtectionToolKit.encoder().encode("x", null);
	}
}

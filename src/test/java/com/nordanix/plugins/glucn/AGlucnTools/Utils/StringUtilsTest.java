/*
 * Checks that PackParamsString and UnpackParamsString round-trip, nested packs included, and that
 * packing returns null when its result could not unpack to the same elements.
 */
package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {
	@Test
	public void packedStringsNestAndUnpackToTheSameElements() {
		String appId = StringUtils.PackParamsString(new String[] { "APPID", "300" }, ";", false);
		// Without escaping, no element may hold the separator; with escaping, "a\b;" is escaped so
		// it can nest inside the outer string.
		String appKey = StringUtils.PackParamsString(new String[] { "APPKEY", "a\\b;" }, ";", true);
		String outer = StringUtils.PackParamsString(new String[] { appId, appKey, "" }, ";", true);

		String[] elements = StringUtils.UnpackParamsString(outer, ";", true);
		// Unpacking the outer level returns the inner packed strings unchanged, and each of them
		// unpacks to its own pair.
		assertArrayEquals(new String[] { "APPID;300", appKey, "" }, elements);
		assertArrayEquals(new String[] { "APPID", "300" }, StringUtils.UnpackParamsString(elements[0], ";", false));
		assertArrayEquals(new String[] { "APPKEY", "a\\b;" }, StringUtils.UnpackParamsString(elements[1], ";", true));

		String[] multi = { "true##x", "#", "" };
		// Multi-character separators round-trip too, even with elements that hold the separator, a
		// lone '#' or nothing.
		assertArrayEquals(multi, StringUtils.UnpackParamsString(StringUtils.PackParamsString(multi, "##", true), "##", true));
		assertArrayEquals(new String[] { "6", "300008" }, StringUtils.UnpackParamsString("6;300008", ";", false));
	}

	@Test
	public void packRefusesWhatWouldNotUnpackTheSame() {
		// Null comes back for a separator inside an unescaped element, a null element, and a
		// single empty element when escaping, while "-1" and "" pack to "-1;".
		assertNull(StringUtils.PackParamsString(new String[] { "a;b", "c" }, ";", false));
		assertNull(StringUtils.PackParamsString(new String[] { "a", null }, ";", true));
		assertNull(StringUtils.PackParamsString(new String[] { "" }, ";", true));
		assertEquals("-1;", StringUtils.PackParamsString(new String[] { "-1", "" }, ";", false));
		// Unpacking null gives null, and unpacking "" gives an empty array.
		assertNull(StringUtils.UnpackParamsString(null, ";", true));
		assertEquals(0, StringUtils.UnpackParamsString("", ";", false).length);
	}
}

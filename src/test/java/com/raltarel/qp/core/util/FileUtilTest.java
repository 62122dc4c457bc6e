/*
 * Checks that FileUtil.encodeUrl escapes plus and space while keeping slashes, and that decodeUrl
 * turns %2B back into a literal plus instead of a space.
 */
package com.raltarel.qp.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void plusInAPathDecodesBackToPlus() {
		String encoded = FileUtil.encodeUrl("media/a+b c.png");
		assertEquals("media/a%2Bb%20c.png", encoded);
		assertEquals("media/a+b c.png", FileUtil.decodeUrl(encoded));
	}
}

/*
 * Checks size formatting and MD5 hex output.
 */
package com.cyvolio.walkbox.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void byteConvertPicksTheUnit() {
		assertEquals("1023B", Util.byteConvert(1023));
		// 1536 / 1024 = 1.5 is printed with two decimals, while 1023 is below 1024 and stays in
		// bytes.
		assertEquals("1.50KB", Util.byteConvert(1536));
		assertEquals("2.00MB", Util.byteConvert(2L * 1024 * 1024));
		assertEquals("1.00GB", Util.byteConvert(1024L * 1024 * 1024));
	}

	@Test
	public void md5IsLowerCaseHexAsTheLoginSendsIt() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
		// Only the length is checked for non-ASCII input: 32 hex digits.
		assertEquals(32, Util.md5("密码").length());
	}
}

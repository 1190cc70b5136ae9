/*
 * Checks Common.numberWithComma's grouping, including the sign of negative numbers, and
 * Common.bigSqrt on an exact and an inexact square.
 */
package com.selmedex.scramble;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/** Common's number rules. */
public class CommonTest {

	@Test
	public void commasAndSquareRoots() {
		assertEquals("1,234,567", Common.numberWithComma(1234567));
		assertEquals("-123", Common.numberWithComma(-123));
		assertEquals("-1,234", Common.numberWithComma(-1234));
		assertEquals(0, new BigDecimal("1.5").compareTo(Common.bigSqrt(new BigDecimal("2.25"))));
		// compareTo ignores scale; the root of 2.5, 1.5811388..., must come back as 1.581139.
		assertEquals(0, new BigDecimal("1.581139").compareTo(Common.bigSqrt(new BigDecimal("2.5"))));
	}
}

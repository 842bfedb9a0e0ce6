/*
 * Checks that TimeFormat.format turns milliseconds into m:ss, truncating partial seconds (65999 ms
 * gives 1:05) and letting minutes pass 59 (3725000 ms gives 62:05).
 */
package com.EvleVex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

	@Test
	public void formatsMinutesAndSecondsWithoutHours() {
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("1:05", TimeFormat.format(65999));
		assertEquals("62:05", TimeFormat.format(3725000));
	}
}

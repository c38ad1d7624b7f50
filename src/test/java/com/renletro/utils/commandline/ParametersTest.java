/*
 * Tests how Parameters reads command-line style arguments and hands them back as typed values. The
 * first test also checks ${NAME} expansion from the environment, the table and map views, and
 * loading from a string. The second test checks character decoding, setting a time value, and
 * clear. Environment lookup changes what getProperty returns but not what toMap returns, so the
 * order of calls within the first test matters.
 */
package com.renletro.utils.commandline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.junit.Test;

public class ParametersTest {

	@Test
	public void parsesTypedArguments() {
		// The arguments mix a "--" prefix, a "-" prefix and no prefix, yet each is read below by
		// its bare name, such as "size" or "big". The value of "big" is larger than an int can
		// hold, so it needs getLongProperty.
		Parameters params = new Parameters(new String[] { "--size=12", "-big=3000000000", "ratio=1.5", "on=yes",
				"c=xyz", "ints=1,2,x", "when=2024-01-02 03:04:05", "at=09:30", "dir=${PATH}/x" });
		// This call must come before the getProperty("dir") check, because only with environment
		// lookup on is ${PATH} replaced by the variable's value.
		params.useEnvironmentProperties(true);
		assertEquals(12, params.getIntProperty("size", 0));
		assertEquals(3000000000L, params.getLongProperty("big", 0));
		assertEquals(1.5, params.getDoubleProperty("ratio", 0), 0);
		assertTrue(params.getBooleanProperty("on", false));
		assertEquals('x', params.getCharProperty("c", '?'));
		// The entry "x" is not a number, so that slot gets the default -1 instead of making the
		// whole array fail.
		assertArrayEquals(new int[] { 1, 2, -1 }, params.getIntArrayProperty("ints", -1));
		assertEquals(new DateTime(2024, 1, 2, 3, 4, 5, DateTimeZone.UTC), params.getDateTimeProperty("when", null));
		assertEquals(new LocalTime(9, 30), params.getLocalTimeProperty("at", null));
		assertEquals(System.getenv("PATH") + "/x", params.getProperty("dir"));
		assertEquals(9, params.toTable().getRowCount());
		Map<String, String> map = params.toMap();
		// toMap keeps the raw text, unlike getProperty, so the ${PATH} placeholder is still there.
		assertEquals("${PATH}/x", map.get("dir"));
		params.useSystemProperties(true);
		// With system properties also on, a name that was never passed as an argument, PATH,
		// resolves to the environment value.
		assertEquals(System.getenv("PATH"), params.getProperty("PATH"));

		Parameters fromString = new Parameters();
		// Pairs in this string form are written "name:=value" and separated by "|" inside the
		// braces after "args".
		fromString.loadFromString("args {a:=1|b:=2}");
		assertEquals(2, fromString.getIntProperty("b", 0));
	}

	@Test
	public void charArraysTimesAndClear() {
		Parameters params = new Parameters(new String[] { "letters=a,b", "q=menu+item", "e=U+00E9" });
		// A "+" between words stays a literal character, while the "U+" code form below is decoded
		// into the single character it names.
		assertEquals("menu+item", params.getProperty("q"));
		assertEquals("\u00e9", params.getProperty("e"));
		assertArrayEquals(new char[] { 'a', 'b' }, params.getCharArrayProperty("letters"));

		params.setProperty("at", new LocalTime(9, 5, 0));
		assertEquals(new LocalTime(9, 5, 0), params.getLocalTimeProperty("at", null));

		assertTrue(params.toString().contains("letters"));
		params.clear();
		// clear removes every entry, so the name that toString showed before is gone afterwards.
		assertFalse(params.toString().contains("letters"));
	}
}

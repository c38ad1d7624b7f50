/*
 * Exercises ToString and the individual serialisers. Common values, arrays, lists and maps must
 * write to text and read back equal, and nulls are written differently in Object and String
 * arrays. Further checks cover currency-prefixed decimals, configurable booleans, null synonyms,
 * clones keeping their settings, and writing straight to a stream. The last test loads the library
 * again in a separate class loader, so fresh static state sees system-context properties set
 * before first use.
 */
package com.renletro.utils.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renletro.utils.net.Subnet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.junit.Test;

public class ToStringTest {

	private final ToString writer = new ToString();

	/**
	 * Writes the value and reads it back as its own runtime class. The written text is the failure
	 * message, so a mismatch shows what was produced.
	 */
	private void roundTrip(Object value) {
		String text = writer.toString(value);
		assertEquals(text, value, writer.fromString(text, value.getClass()));
	}

	@Test
	public void typesRoundTrip() {
		for (Object value : new Object[] { "text", 42, 42L, (short) 7, 1234.5, true, 'c', String.class,
				new Date(1700000000000L), new DateTime(1700000000000L), java.sql.Date.valueOf("2023-11-14"),
				Time.valueOf("10:11:12"), new Timestamp(1700000000123L), new LocalTime(9, 5, 7),
				new Subnet("10.1.2.0/24") })
			roundTrip(value);
		// An int array reads back as an Integer array, so the comparison is made against
		// Integer[].
		assertArrayEquals(new Integer[] { 1, 2 }, (Object[]) writer.fromString(writer.toString(new int[] { 1, 2 }), int[].class));
		// A null in an Object array is written as an empty item, while a null in a String array is
		// written as the word null.
		assertEquals("a,,b", writer.toString(new Object[] { "a", null, "b" }));
		assertEquals("a,null,b", writer.toString(new String[] { "a", null, "b" }));
		List<String> list = Arrays.asList("a", "b");
		assertEquals(list, writer.fromString(writer.toString(list), List.class));
		Map<String, String> map = new LinkedHashMap<>();
		map.put("k", "v");
		assertEquals(map, writer.fromString(writer.toString(map), Map.class));
		// An entry with a null value is left out of the written text, which gives k=v.
		map.put("n", null);
		assertEquals("k=v", writer.toString(map));
		// The pattern argument overrides the default format: 1234.5 with #,##0.00 gives 1,234.50.
		assertEquals("1,234.50", writer.toString(1234.5, "#,##0.00"));
		// 1.1f is written as 1.1, not as the digits of its widened double, 1.100000023841858.
		assertEquals("1.1", writer.toString(1.1f));
	}

	@Test
	public void bigNumbersAndEscapedCharsKeepTheirText() {
		assertEquals(new BigDecimal("19.99"), writer.fromString("19.99", BigDecimal.class));
		assertEquals(new BigInteger("123456789012345678901234567890"),
				writer.fromString("123456789012345678901234567890", BigInteger.class));
		assertEquals('\u00e7', new CharSerialiser("'").fromString("'\u00e7'"));
	}

	@Test
	public void currencyBooleansNullsAndCopies() throws Exception {
		DecimalSerialiser decimal = new DecimalSerialiser();
		// The $, € and £ prefixes are all stripped. €1.500 reads as 1500, so a dot followed by
		// three digits is taken as a thousands separator, while £1,234.56 keeps its decimal part.
		assertEquals(1500.0, decimal.fromString("$1,500"));
		assertEquals(1500.0, decimal.fromString("\u20ac1.500"));
		assertEquals(1234.56, decimal.fromString("\u00a31,234.56"));
		decimal.setNullSynonyms(new String[] { "N/A" });
		assertNull(decimal.fromString("N/A"));

		assertEquals(new LocalTime(9, 5, 7), TypeMap.get().getCopy(LocalTime.class).fromString("09:05:07"));
		LocalTimeSerialiser times = new LocalTimeSerialiser();
		// Writing a DateTime through the LocalTime serialiser keeps only the time of day,
		// 09:05:03.
		assertEquals(new LocalTime(9, 5, 3), times.fromString(times.toString(new DateTime(2024, 1, 2, 9, 5, 3))));
		// The short name String[] resolves to the String array class.
		assertEquals(String[].class, new ClassSerialiser().fromString("String[]"));
		// Text that cannot be parsed gives null for each of the three date types rather than an
		// exception.
		for (Class<?> type : new Class<?>[] { Date.class, DateTime.class, java.sql.Date.class })
			assertNull(writer.fromString("no date here", type));

		// The template's quoting is copied, so keys and values are written in single quotes inside
		// braces.
		MapSerialiser quoted = MapSerialiser.createFromTemplate("{'a'='b'}");
		assertEquals("{'k'='v'}", quoted.toString(Collections.singletonMap("k", "v")));
		assertEquals("x", writer.toString("x"));
		BooleanSerialiser yesNo = new BooleanSerialiser().setTrueValue("Y").setFalseValue("N");
		assertEquals("Y", yesNo.toString(true));
		// 0 is written as the false value N, and n reads as false, so reading ignores case.
		assertEquals("N", yesNo.toString(0));
		assertEquals(false, yesNo.fromString("n"));
		// As the results show, the integer 1234 takes #,##0 and the double 1234.5 takes 0.00. Each
		// clone keeps both patterns.
		NumberSerialiser numbers = new NumberSerialiser("0.00", "#,##0");
		assertEquals("1,234", ((Serialiser) numbers.clone()).toString(1234));
		assertEquals("1234.50", ((Serialiser) numbers.clone()).toString(1234.5));
		DateTimeSerialiser tokyo = new DateTimeSerialiser();
		tokyo.setZone(DateTimeZone.forID("Asia/Tokyo"));
		// The clone parses in the same Tokyo zone as the original, so both give the same instant.
		assertEquals(tokyo.fromString("2024-01-02 03:04:05"), ((Serialiser) tokyo.clone()).fromString("2024-01-02 03:04:05"));
	}

	@Test
	public void writeToStreamReachesTheStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Serialiser plain = new Serialiser("[", "]");
		// With no format set and auto-flush off, the bracketed text still reaches the stream as
		// UTF-8.
		plain.setFormat(null);
		plain.setAutoFlush(false);
		plain.write("caf\u00e9", out);
		assertEquals("[caf\u00e9]", out.toString("UTF-8"));
	}

	@Test
	public void configuredEscapesReachFreshSerialisers() throws Exception {
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		// Using the platform loader as parent keeps the test's copy of the library out of the
		// chain. These classes and their static defaults are therefore loaded anew and see the
		// properties set below.
		try (URLClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			Class<?> context = fresh.loadClass("com.renletro.utils.app.SystemContext");
			Object system = context.getMethod("get").invoke(null);
			Method load = context.getMethod("loadProperty", String.class, String.class);
			load.invoke(system, "serialiser.char.open", "<");
			load.invoke(system, "serialiser.char.close", ">");
			load.invoke(system, "serialiser.boolean.true", "ja");
			// The typemap.serialisers value maps a type to a serialiser class in the form
			// type=class, here Thread to ClassSerialiser.
			load.invoke(system, "typemap.serialisers", "java.lang.Thread=" + ClassSerialiser.class.getName());
			// Classes must come from the fresh loader and be called by reflection. The test's own
			// ToString was initialised before these properties were set.
			Object threads = fresh.loadClass(ToString.class.getName()).getMethod("getDefaultWriter", Class.class).invoke(null, Thread.class);
			assertEquals(ClassSerialiser.class.getName(), threads.getClass().getName());
			Object chars = fresh.loadClass(CharSerialiser.class.getName()).getConstructor().newInstance();
			assertEquals("<x>", chars.getClass().getMethod("toString", Object.class).invoke(chars, 'x'));
			Object bools = fresh.loadClass(BooleanSerialiser.class.getName()).getConstructor().newInstance();
			// JA reads as true, so the configured true word is matched without regard to case.
			assertEquals(true, bools.getClass().getMethod("fromString", String.class).invoke(bools, "JA"));
		}
	}
}

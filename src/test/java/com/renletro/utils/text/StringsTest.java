/*
 * Exercises the Strings helpers, then the date, number, array, collection and map formatters, then
 * EmailTemplates reading templates from a temporary folder. Most checks pair an input with its
 * exact expected result. The date checks use parseRegEx, which finds a date inside surrounding
 * text. The template test builds a locale folder with html and txt files and fills the {name}
 * placeholder.
 */
package com.renletro.utils.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.renletro.utils.io.LocaleFileResolver;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringsTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void textHelpers() {
		// Empty fields are kept, including the trailing one, and the single quotes around b are
		// removed.
		assertArrayEquals(new String[] { "a", "", "b", "" }, Strings.split("a,,'b',", ","));
		assertEquals("x-y", Strings.substitution("{0}-{1}", "x", "y"));
		assertEquals("x", Strings.stripQuotes("\"x\""));
		assertEquals("&lt;a&amp;b&gt;", Strings.escapeForXML("<a&b>"));
		assertEquals("<a&b>", Strings.decodeHTML("&lt;a&amp;b&gt;"));
		// A bare & and a bare ; are left as they are, since neither forms an entity.
		assertEquals("fish & chips", Strings.decodeHTML("fish & chips"));
		assertEquals("a;b", Strings.decodeHTML("a;b"));
		// MD5("abc") is the standard test vector, printed in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Strings.encodeAsHex(Strings.MD5("abc")));
		// "ff" becomes −1 because Java bytes are signed.
		assertArrayEquals(new byte[] { 10, -1 }, Strings.decodeFromHex("0aff"));
		assertTrue(Strings.verifyBCrypt("secret", Strings.BCrypt("secret")));
		// A different password must not verify against the hash.
		assertFalse(Strings.verifyBCrypt("other", Strings.BCrypt("secret")));
		assertTrue(Strings.isNumber("-12.5"));
		// kitten to sitting takes three edits: k→s, e→i, and an inserted g.
		assertEquals(3, Strings.levenshteinDistance("kitten", "sitting"));
		assertEquals("\u00e9 \u00e9", Strings.decodeUnicode("U+00E9 \\u00e9"));
		// {10} must take argument 10, not argument 1 followed by a literal 0.
		assertEquals("v10", Strings.substitution("{10}", "v0", "v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8", "v9", "v10"));
	}

	@Test
	public void formatters() {
		// The date is found inside a file name and parsed at local midnight.
		assertEquals(new DateTime(2024, 3, 5, 0, 0).toDate(), new DateFormatter("yyyy-MM-dd").parseRegEx("report_2024-03-05.csv"));
		assertEquals("2024-03-05", new DateFormatter("yyyy-MM-dd").format(new DateTime(2024, 3, 5, 0, 0)));
		assertEquals("1,234.50", NumberFormatter.getInstance("#,##0.00").format(1234.5));
		assertEquals("a,b", ArrayFormatter.DEFAULT.format(new String[] { "a", "b" }));
		assertEquals("a|b", CollectionFormatter.PIPE.format(Arrays.asList("a", "b")));
		Map<String, Integer> map = new LinkedHashMap<>();
		map.put("k", 1);
		map.put("j", 2);
		assertEquals("k=1,j=2", MapFormatter.DEFAULT.format(map));
	}

	@Test
	public void datesFoundInsideText() {
		Date october = new DateTime(2024, 10, 5, 0, 0).toDate();
		// The upper-case month "OCT" is still matched by the MMM pattern.
		assertEquals(october, new DateFormatter("dd MMM yyyy").parseRegEx("x 05 OCT 2024 y"));
		// One-letter fields accept one or two digits, so 10/3/2024 reads as 10 March.
		assertEquals(new DateTime(2024, 3, 10, 10, 30, 20).toDate(), new DateFormatter("d/M/yyyy H:m:s").parseRegEx("on 10/3/2024 10:30:20"));
		// The +0000 offset makes the result equal to the same time in UTC, whatever the local zone
		// is.
		assertEquals(new DateTime(2024, 3, 5, 10, 30, 20, DateTimeZone.UTC).toDate(), DateFormatter.W3C_TIMESTAMP.parseRegEx("at 2024-03-05T10:30:20+0000 x"));
		ParsePosition pos = new ParsePosition(0);
		assertEquals(october, new DateFormatter("yyyy-MM-dd").parseObject("2024-10-05", pos));
		// The position moves past the 10 characters of "2024-10-05".
		assertEquals(10, pos.getIndex());
	}

	@Test
	public void emailTemplatesFromFolder() throws Exception {
		File root = tmp.newFolder();
		// Templates are stored under a folder named after the default locale.
		File dir = new File(root, LocaleFileResolver.DEFAULT_LOCALE);
		dir.mkdirs();
		Files.write(new File(dir, "welcome.html").toPath(), "<p>Hi {name}</p>".getBytes("UTF-8"));
		Files.write(new File(dir, "welcome.txt").toPath(), "Hi {name}".getBytes("UTF-8"));
		EmailTemplates templates = new EmailTemplates(root);
		assertEquals("<p>Hi Bob</p>", templates.html("welcome", Collections.singletonMap("name", "Bob")));
		// The locale xx_YY has no folder, yet the text is still filled from the default folder's
		// welcome.txt, although ".any" was asked for.
		assertEquals("Hi Bob", templates.text("xx_YY", "welcome.any", Collections.singletonMap("name", "Bob")));
		// A 122880-character file checks that a large template is read in full.
		char[] big = new char[120 * 1024];
		Arrays.fill(big, 'x');
		Files.write(new File(dir, "big.txt").toPath(), new String(big).getBytes("UTF-8"));
		// A null map of values still returns the text whole.
		assertEquals(big.length, templates.text("big", null).length());
	}
}

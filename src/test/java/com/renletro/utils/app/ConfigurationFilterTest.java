/*
 * Checks that Configuration.filter and getProperties select names by wildcard, by exact name and
 * by regular expression.
 */
package com.renletro.utils.app;

import static org.junit.Assert.assertEquals;

import com.renletro.utils.Property;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConfigurationFilterTest {

	/**
	 * A TreeSet sorts the names, so the expected strings do not depend on the configuration's
	 * order.
	 */
	private static String names(Configuration c) {
		Set<String> names = new TreeSet<String>();
		for (Map.Entry<String, String> entry : c.entrySet())
			names.add(entry.getKey());
		return names.toString();
	}

	private static String names(Set<Property<String>> properties) {
		Set<String> names = new TreeSet<String>();
		for (Property<String> p : properties)
			names.add(p.getName() + "=" + p.getValue());
		return names.toString();
	}

	@Test
	public void namesAreFilteredByWildcardsAndRegex() {
		Configuration c = new Configuration();
		c.setProperty("db.url", "u");
		c.setProperty("db.user", "me");
		c.setProperty("app.name", "a");
		c.setProperty("dbx", "y");

		// "dbx" is left out, so "db.*" is a wildcard with a literal dot; as a regular expression
		// it would also match "dbx".
		assertEquals("[db.url, db.user]", names(c.filter("db.*")));
		// Several patterns give the union of their matches.
		assertEquals("[app.name, db.user]", names(c.filter("db.us*", "app.*")));
		assertEquals("[db.url, dbx]", names(c.filter(Pattern.compile("db\\.url|dbx"))));
		// With no patterns, nothing is selected.
		assertEquals("[]", names(c.filter()));

		assertEquals("[app.name=a]", names(c.getProperties("*.name")));
		// Names without a wildcard must match exactly.
		assertEquals("[db.url=u, dbx=y]", names(c.getProperties("db.url", "dbx")));
		assertEquals("[db.url=u, db.user=me]", names(c.getProperties(Pattern.compile("d.*r.*"))));
	}
}

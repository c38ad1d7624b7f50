/*
 * Checks path and URL conversion, time-zone lookup and shell-style variable expansion on the
 * shared Environment instance.
 */
package com.renletro.utils;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTimeZone;
import org.junit.Test;

public class EnvironmentTest {

	private final Environment env = Environment.get();

	@Test
	public void pathsUrlsAndZones() {
		assertEquals("a/b/c", env.convertToLocalizedPath("a\\b/c"));
		assertEquals("file:///tmp/x", env.convertToFileUrl("/tmp/x"));
		assertEquals("file:///tmp/x", env.convertToFileUrl("file://tmp/x"));
		assertEquals("file:///C:/dir/f", env.convertToFileUrl("C:\\dir\\f"));
		assertEquals(DateTimeZone.forID("Europe/London"), env.getTimeZone("Europe/London", DateTimeZone.UTC));
		// "-0315" is read as an offset of minus three hours fifteen minutes.
		assertEquals(DateTimeZone.forOffsetHoursMinutes(-3, 15), env.getTimeZone("-0315", DateTimeZone.UTC));
	}

	@Test
	public void shellVariablesWithDefaults() {
		String path = System.getenv("PATH");
		assertEquals(path, env.getEnvironmentProperty("PATH"));
		assertEquals(path, env.getEnvironmentProperty("${PATH}"));
		assertEquals(path, env.getEnvironmentProperty("${PATH:-/bin}"));
		// "${NAME:-default}" yields the default when the variable is unset; the test relies on
		// NO_SUCH_VAR_7 being unset.
		assertEquals("/opt/x", env.getEnvironmentProperty("${NO_SUCH_VAR_7:-/opt/x}"));
		assertEquals("NO_SUCH_VAR_7", env.getShellVariableName("${NO_SUCH_VAR_7:-/opt/x}"));
	}
}

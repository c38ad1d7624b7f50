/*
 * Checks that URIHelper splits a URI into protocol, authority, host, port, path segments and
 * query. It also checks that query strings are decoded and encoded correctly when values contain
 * encoded & and =, and it checks the host-name helpers against the local machine.
 */
package com.renletro.utils.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.Property;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class URIHelperTest {

	@Test
	public void parsesUriParts() {
		String uri = "https://example.org:8443/a/b/c.html?x=1&y=two";
		assertEquals("https", URIHelper.getProtocol(uri));
		assertEquals("example.org:8443", URIHelper.getAuthority(uri));
		assertEquals("example.org", URIHelper.getHost(uri));
		assertEquals(8443, URIHelper.getPort(uri));
		// With no port in the URI, the https default of 443 is returned.
		assertEquals(443, URIHelper.getPort("https://example.org/x"));
		// A URI with no path gives an empty string.
		assertEquals("", URIHelper.removeFirstSegment("https://example.org"));
		assertEquals(Arrays.asList("a", "b", "c.html"), URIHelper.getPathSegments(URIHelper.toRelativePathOnly(uri)));
		assertEquals("two", URIHelper.readParamFromQueryString("y", "?x=1&y=two", "UTF-8"));
		assertEquals("?x=1&y=two", URIHelper.toQueryString(URIHelper.readQueryString("?x=1&y=two")));
		// This depends on the machine's own host names including the loopback address.
		assertTrue(URIHelper.listLocalHostNames().contains("127.0.0.1"));
		assertEquals("http://localhost:8080/x", URIHelper.normaliseLocalhostNames("http://127.0.0.1:8080/x", "localhost"));
	}

	@Test
	public void userInfoAndEncodedValues() {
		// The user:password part is left out of the authority, host and port.
		assertEquals("h:8080", URIHelper.getAuthority("http://u:p@h:8080/x"));
		assertEquals(8080, URIHelper.getPort("http://u:p@h:8080/x"));
		// The query is split on & before values are decoded, so %26 and %3D stay inside the first
		// value and only 2 parameters result.
		List<Property<?>> params = URIHelper.readQueryString("?q=a%26b%3Dc&n=2");
		assertEquals(2, params.size());
		assertEquals("a&b=c", params.get(0).getValue());
		assertEquals("x&y", URIHelper.readParamFromQueryString("amp", "?amp=x%26y", "UTF-8"));
		// "b=" appears only in encoded form inside a's value, so it does not count as a parameter.
		assertFalse(URIHelper.hasParameter("b", "?a=x%26b%3D1", "UTF-8"));
		// The space in "New York" must survive being written to a query string and read back.
		String city = URIHelper.toQueryString(Arrays.asList(new Property<String>("city", "New York")));
		assertEquals("New York", URIHelper.readQueryString(city).get(0).getValue());
	}
}

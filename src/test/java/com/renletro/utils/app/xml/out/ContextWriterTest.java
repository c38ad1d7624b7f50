/*
 * Checks that contexts survive being written to XML and read back. SystemContextReader loads its
 * XML into the shared SystemContext, which restores a value changed after it was written. A
 * hand-written system context, with its columns in another order, is also read. A Context is read,
 * written and read again, keeping its values, its required names and its two flag settings.
 */
package com.renletro.utils.app.xml.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.app.Context;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.app.xml.in.ContextReader;
import com.renletro.utils.app.xml.in.SystemContextReader;

import org.junit.Test;

public class ContextWriterTest {

	@Test
	public void contextsRoundTrip() throws Exception {
		// The '&' and '<' in the value check that the XML escapes it and that the reader restores
		// it.
		SystemContext.get().loadProperty("ctxtest.url", "jdbc:x?a=1&b=<2>");
		String system = SystemContext.get().toXML();
		SystemContext.get().getConfiguration().setProperty("ctxtest.url", "changed");
		// Parsing loads into the shared SystemContext, replacing "changed" with the saved value.
		new SystemContextReader().parse(system);
		assertEquals("jdbc:x?a=1&b=<2>", SystemContext.get().getConfiguration().getProperty("ctxtest.url"));
		// a hand-written system context, columns ordered required, value, name
		new SystemContextReader().parse("<SystemContext><table><thead><th>required</th><th>value</th><th>name</th></thead><tbody>"
			+ "<tr><td>false</td><td>v1</td><td>ctxtest.name</td></tr>"
			+ "<tr><td>false</td><td></td><td>ctxtest.empty</td></tr></tbody></table></SystemContext>");
		// The columns are matched by their header names, not by position.
		assertEquals("v1", SystemContext.get().getConfiguration().getProperty("ctxtest.name"));
		// An empty cell gives an empty string, and the name is still kept in the map.
		assertEquals("", SystemContext.get().getConfiguration().toMap().get("ctxtest.empty"));

		// a context read from XML, columns in any order, written again and read back
		String xml = "<Context><table><thead><th>value</th><th>name</th><th>required</th></thead><tbody>"
			+ "<tr><td>false</td><td>use.environment.variable</td><td>false</td></tr>"
			+ "<tr><td>true</td><td>use.system.properties</td><td>false</td></tr>"
			+ "<tr><td>jdbc:y</td><td>db.url</td><td>true</td></tr>"
			+ "<tr><td>me</td><td>db.user</td><td>false</td></tr>"
			+ "<tr><td></td><td>db.password</td><td>false</td></tr></tbody></table></Context>";
		// The columns are again in a different order. The rows named use.environment.variable and
		// use.system.properties set the configuration's flags, which must survive the write and
		// the second read.
		Context context = new ContextReader().parse(new ContextReader().parse(xml).toXML());
		assertEquals("jdbc:y", context.getConfiguration().getProperty("db.url"));
		assertEquals("me", context.getConfiguration().getProperty("db.user"));
		assertEquals("", context.getConfiguration().toMap().get("db.password"));
		// Only db.url has "true" in its required column, so it is the only name in the minimum
		// configuration.
		assertArrayEquals(new String[] {"db.url"}, context.getMinimumConfig());
		assertTrue(context.getConfiguration().useSystemProperties());
		assertFalse(context.getConfiguration().useEnvironmentProperties());
	}
}

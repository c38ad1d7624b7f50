/*
 * Checks that PropertyFileWriter output loads back through java.util.Properties unchanged,
 * including non-ASCII text, backslashes, a key with a space, and a value that starts with a space
 * and holds a newline. It also checks that PropertyConsoleWriter masks the values for keys such as
 * db.password and Password.
 */
package com.renletro.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renletro.utils.Property;
import com.renletro.utils.commandline.Parameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.Test;

public class PropertyWritersTest {

	@Test
	public void fileWriterOutputLoadsBack() throws Exception {
		Parameters params = new Parameters(new String[] { "user=bob", "dir=/tmp/x", "name=Gr\u00fc\u00dfe aus K\u00f6ln", "in=C:\\data\\in", "unit price=2.5" });
		PropertyFileWriter writer = new PropertyFileWriter();
		writer.setDescription("job settings");
		String text = writer.write(params, new StringBuilder()).toString();
		assertTrue(text.contains("# job settings"));
		// read as property files are loaded (Properties.load(InputStream), ISO-8859-1)
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Equality with toProperties shows that every key and value survived the escaping. That
		// includes the ü, ß and ö, the backslash path and the key with a space.
		writer.write(params, bytes);
		Properties read = new Properties();
		read.load(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(params.toProperties(), read);

		bytes.reset();
		// Both the leading space and the newline must be escaped, or load would trim the space and
		// end the value at the line break. A size of 1 confirms the second line did not become a
		// key of its own.
		writer.write(new Property<?>[] { new Property<>("note", " two\nlines") }, bytes);
		read.clear();
		read.load(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(" two\nlines", read.getProperty("note"));
		assertEquals(1, read.size());
	}

	@Test
	public void consoleWriterMasksPasswords() {
		Parameters params = new Parameters(new String[] { "user=bob", "db.password=s1", "Password=s2" });
		String table = new PropertyConsoleWriter().write(params, new StringBuilder()).toString();
		assertTrue(table.contains("user") && table.contains("bob"));
		// The mask appears, and neither raw password value occurs anywhere in the output.
		assertTrue(table.contains("******"));
		assertFalse(table.contains("s1"));
		assertFalse(table.contains("s2"));
	}
}

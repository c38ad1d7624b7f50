/*
 * Round-trips a small two-column table through the CSV, properties, XML and Java-serialisation
 * marshalers. Each check looks at both the written text and the values read back. The helpers give
 * every check a fresh table and capture marshal output as a string.
 */
package com.renletro.utils.data.mime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import com.renletro.utils.PropertySet;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.csv.CSVMarshaler;
import com.renletro.utils.data.mime.java.JavaMarshaler;
import com.renletro.utils.data.mime.properties.PropertiesMarshaler;
import com.renletro.utils.data.mime.xml.StructuredXMLMarshaler;
import com.renletro.utils.data.mime.xml.ToXMLMarshaler;
import com.renletro.utils.io.Marshaler;

public class MarshalersTest {

	/**
	 * The second column is typed Integer, so read-back checks can tell typed values from text.
	 */
	static Table table() {
		Table t = new ArrayTable();
		t.newColumn().setName("name");
		t.newColumn().setName("n").setType(Integer.class);
		t.newRow().populate("a", 1);
		t.newRow().populate("b", 2);
		return t;
	}

	static String write(Marshaler m, Object o) throws Exception {
		StringWriter out = new StringWriter();
		m.marshal(o, out);
		return out.toString();
	}

	@Test
	public void textMarshalersWriteAndReadBack() throws Exception {
		String csv = write(new CSVMarshaler(), table());
		// Headers are quoted on output. Splitting on \R accepts any line break, so the check holds
		// whatever separator is written.
		assertEquals("\"name\",\"n\"", csv.split("\\R")[0]);
		Table back = (Table) new CSVMarshaler().unmarshal(new StringReader(csv));
		assertEquals(2, back.getRowCount());
		assertEquals("2", back.getStringData(1, 1));
		// Unquoted input also gives two rows, so the first line is taken as the header, not as
		// data.
		back = (Table) new CSVMarshaler().unmarshal(new StringReader("name,n\na,1\nb,2\n"));
		assertEquals(2, back.getRowCount());

		// With several rows, keys take the form rowIndex.columnName, so row 1's name is under
		// "1.name".
		String props = write(new PropertiesMarshaler(), table());
		Parameters read = (Parameters) new PropertiesMarshaler().unmarshal(new StringReader(props));
		assertEquals("b", read.getProperty("1.name"));
		assertEquals(2, read.getIntProperty("1.n", 0));
		Table odd = new ArrayTable();
		odd.newColumn().setName("unit price");
		odd.newRow().populate("C:\\data\\x.csv");
		odd.newRow().populate("2.5");
		// A key containing a space and a value containing backslashes must both survive the round
		// trip unchanged.
		read = (Parameters) new PropertiesMarshaler().unmarshal(new StringReader(write(new PropertiesMarshaler(), odd)));
		assertEquals("C:\\data\\x.csv", read.getProperty("0.unit price"));
		// Once only one row remains, keys are written without a row prefix.
		odd.deleteLastRow();
		read = (Parameters) new PropertiesMarshaler().unmarshal(new StringReader(write(new PropertiesMarshaler(), odd)));
		assertEquals("C:\\data\\x.csv", read.getProperty("unit price"));
		PropertySet set = new PropertySet();
		set.add("unit price", "2.5");
		set.add("path", "C:\\data\\x.csv");
		// A PropertySet is written as plain key and value pairs and reads back the same way.
		read = (Parameters) new PropertiesMarshaler().unmarshal(new StringReader(write(new PropertiesMarshaler(), set)));
		assertEquals("2.5", read.getProperty("unit price"));
		assertEquals("C:\\data\\x.csv", read.getProperty("path"));

		String xml = write(new ToXMLMarshaler(), table());
		// Each header cell carries its Java type and an id of the form table, digits, slash,
		// column name.
		assertTrue(xml, xml.matches("(?s).*<th java.class=\"java.lang.Integer\" id=\"table\\d+/n\">n</th>.*"));
		back = (Table) new ToXMLMarshaler(table()).unmarshal(new StringReader(xml));
		assertEquals(Integer.valueOf(2), back.getIntData(1, 1));

		String structured = write(new StructuredXMLMarshaler(), table());
		// Whitespace is stripped so the check ignores indentation. The structured form names each
		// cell element after its column.
		assertTrue(structured, structured.replaceAll("\\s", "").contains("<tr><name>b</name><n>2</n></tr>"));
	}

	@Test
	public void javaMarshalerRoundTripsThroughBytes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JavaMarshaler().marshal(table(), out);
		Table back = (Table) new JavaMarshaler().unmarshal(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(Integer.valueOf(2), back.getIntData(1, 1));
		assertEquals("n", back.getColumn(1).getName());
	}
}

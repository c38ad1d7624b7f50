/*
 * Checks that tables of two storage kinds survive an XML round trip, and that the structured row
 * output validates against the schema written for the same table. fill gives each table the same
 * title and rows, each table is serialised and parsed back by its matching reader, and check
 * asserts the names, types and cells that return. Only the array reader has a substitution list
 * and parameter expansion, so only that copy's title has its placeholder replaced. The structured
 * part first puts values into the two empty cells of the second list row, then repeats the schema
 * check for a table holding one thirty-digit BigInteger.
 */
package com.renletro.utils.data.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renletro.utils.Property;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.ListTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.microformats.Th;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

public class TableXMLTest {

	/**
	 * Both tables get a title holding a {who} placeholder and two rows: the first has a string
	 * with & and < that must be escaped in XML, the second has nulls in its name and when columns.
	 */
	private static void fill(Table table) {
		table.getProperties().add("title", "{who}'s table");
		table.newRow().populate(new Object[] {"a & <b>", 1, new Date(60000L)});
		table.newRow().populate(new Object[] {null, 22, null});
	}

	/**
	 * Works on either reader's result; assertEquals(1, ...) and assertEquals(22, ...) box to
	 * Integer, so those cells must come back as Integer objects and not as strings, matching the
	 * column type checked for column 1.
	 */
	private static void check(Table back) {
		assertEquals(2, back.getRowCount());
		assertEquals(Arrays.asList("name", "n", "when"), Arrays.asList(back.getColumn(0).getName(), back.getColumn(1).getName(), back.getColumn(2).getName()));
		assertEquals(Integer.class, back.getColumn(1).getType());
		assertEquals("a & <b>", back.getRow(0).getCell(0).getData());
		assertEquals(1, back.getRow(0).getCell(1).getData());
		assertEquals(new Date(60000L), back.getRow(0).getCell(2).getData());
		assertNull(back.getRow(1).getCell(0).getData());
		assertEquals(22, back.getRow(1).getCell(1).getData());
	}

	@Test
	public void tablesRoundTripAndStructuredOutputValidates() throws Exception {
		ArrayTable array = new ArrayTable(new Th("name", String.class), new Th("n", Integer.class), new Th("when", Date.class));
		fill(array);
		ListTable list = new ListTable(new Th("name", String.class), new Th("n", Integer.class), new Th("when", Date.class));
		fill(list);

		ArrayTableReader arrayReader = new ArrayTableReader();
		arrayReader.setSubstitutionList(Arrays.asList(new Property<String>("who", "Ann")));
		arrayReader.setExpandParameters(true);
		// Expansion is switched on before parse, so the title's {who} is replaced from the
		// substitution entry and comes back as "Ann's table".
		ArrayTable arrayBack = arrayReader.parse(array.toXML());
		check(arrayBack);
		assertEquals("Ann's table", arrayBack.getProperties().get("title").getValue());

		// This copy goes through TableWriter into a StringBuilder instead of toXML, and its reader
		// has no substitution list, so the title keeps its literal placeholder.
		ListTable listBack = new ListTableReader().parse(new TableWriter().write(list, new StringBuilder()).toString());
		check(listBack);
		assertEquals("{who}'s table", listBack.getProperties().get("title").getValue());

		// structured rows hold one element per column, valid against the schema written for them
		list.getRow(1).getCell(0).setData("x");
		list.getRow(1).getCell(2).setData(new Date(0L));
		// The schema and the rows are written from the same table and then validated against each
		// other with the standard W3C XML Schema factory.
		String xsd = new StructuredSchemaWriter().write(list, new StringBuilder()).toString();
		String rows = new StructuredTableWriter().write(list, new StringBuilder()).toString();
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)))
			.newValidator().validate(new StreamSource(new StringReader(rows)));

		// Thirty digits is beyond the range of a long, so both the schema's type for this column
		// and the written value must allow numbers of that size.
		ListTable big = new ListTable(new Th("big", BigInteger.class));
		big.newRow().populate(new Object[] {new BigInteger("123456789012345678901234567890")});
		xsd = new StructuredSchemaWriter().write(big, new StringBuilder()).toString();
		rows = new StructuredTableWriter().write(big, new StringBuilder()).toString();
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)))
			.newValidator().validate(new StreamSource(new StringReader(rows)));
	}
}

/*
 * Checks MIME lookup and the default marshaler registry. A MIME string, with parameters or given
 * as a file name, resolves to a MIME constant. The factory maps a MIME string plus a target class
 * to a marshaler of the expected type, or to null when none fits. It ends by checking that
 * ExcelObjectMarshaler chooses how to write from the runtime type of the object it is given.
 */
package com.renletro.utils.data.mime;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.csv.CSVMarshaler;
import com.renletro.utils.data.mime.excel.ExcelObjectMarshaler;
import com.renletro.utils.data.mime.excel.ExcelTableMarshaler;
import com.renletro.utils.data.mime.java.JavaMarshaler;
import com.renletro.utils.data.mime.json.JsonTableMarshaler;
import com.renletro.utils.data.mime.properties.PropertiesMarshaler;
import com.renletro.utils.data.mime.xml.ToXMLMarshaler;

public class MarshalerFactoryTest {

	@Test
	public void mimeTypesAndExtensions() {
		// Parameters after the semicolon are ignored. A file extension matches regardless of case,
		// and a bare file name resolves by its extension.
		assertEquals(MIME.TEXT_CSV, MIME.fromString("text/csv; charset=UTF-8"));
		assertEquals(MIME.APPLICATION_JSON, MIME.fromString("application/json"));
		assertEquals(MIME.APPLICATION_KML, MIME.fromString("application/vnd.google-earth.kml+xml"));
		assertEquals("xml", MIME.APPLICATION_XML.getFileExtension());
		assertTrue(MIME.TEXT_CSV.isFileExtension("data.CSV"));
		assertEquals(MIME.TEXT_CSS, MIME.fromString("style.css"));
	}

	@Test
	public void defaultFactoryFindsTheRegisteredMarshalers() throws Exception {
		MarshalerFactory factory = MarshalerFactory.getDefault();
		assertTrue(factory.getMarshaler("text/csv; charset=UTF-8", ArrayTable.class) instanceof CSVMarshaler);
		assertTrue(factory.getMarshaler("application/json", Table.class) instanceof JsonTableMarshaler);
		assertTrue(factory.getMarshaler("application/x-java-serialized-object", String.class) instanceof JavaMarshaler);
		assertTrue(factory.getMarshaler("application/properties", ArrayTable.class) instanceof PropertiesMarshaler);
		assertTrue(factory.getMarshaler("application/vnd.ms-excel", Table.class) instanceof ExcelTableMarshaler);
		assertTrue(factory.getMarshaler("text/xml", Object.class) instanceof ToXMLMarshaler);
		// No Excel marshaler handles String, so the lookup returns null rather than throwing. CSV
		// lists only Table, yet ArrayTable was found above, so lookups accept subclasses.
		assertNull(factory.getMarshaler("application/vnd.ms-excel", String.class));
		assertEquals(Collections.singleton(Table.class), factory.listSupportedClasses("text/csv"));

		// ObjectMarshaler picks the marshaler by the object it is given
		Table table = new ArrayTable();
		table.newColumn().setName("a");
		table.newRow().populate("x");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExcelObjectMarshaler().marshal(table, out);
		// Row 0 holds the header written from the column names, so the first data value sits at
		// row 1, cell 0.
		assertEquals("x", new HSSFWorkbook(new java.io.ByteArrayInputStream(out.toByteArray()))
				.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		// A type the marshaler cannot write fails with UnsupportedClassException.
		try {
			new ExcelObjectMarshaler().marshal("text", out);
			fail();
		} catch (UnsupportedClassException expected) {
		}
	}
}

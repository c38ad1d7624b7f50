/*
 * Tests the CSV stack from the low-level scanner up to whole tables. CSVScanner is checked event
 * by event and line by line, CSVReader builds a typed table, TableAppender adds rows from a file,
 * and CSVWriter's output is read back. CSVConfiguration is checked for picking files by pattern,
 * ordering them by modification time or by a timestamp in the name, limiting their number, and
 * reading headers.
 */
package com.renletro.utils.csv;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renletro.utils.data.Table;

public class CSVTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scannerReportsFieldsQuotesEscapesAndSkipsComments() throws Exception {
		// The input holds a quoted field with an embedded comma and doubled quotes, an empty
		// field, a comment line starting with "##", and a field padded with spaces.
		CSVScanner scan = new CSVScanner(new StringReader("a,\"b,\"\"c\"\"\",,d\n## note\n x ,y"));
		StringBuilder events = new StringBuilder();
		CSVScanner.Event e;
		while (CSVScanner.Event.END != (e = scan.next())) {
			if (CSVScanner.Event.COMMENT == e) {
				continue;
			}
			// Each event is recorded as the first letter of its name, with the field text after
			// FIELD events. The expected trace shows "" inside quotes becoming one quote, an event
			// starting with "N" for the empty field and at the line end, and the spaces around " x
			// " kept.
			events.append(e.name().charAt(0)).append(CSVScanner.Event.FIELD == e ? scan.getField() : "").append('|');
		}
		assertEquals("Fa|Fb,\"c\"|N|Fd|N|F x |Fy|", events.toString());

		// readLine gives one array per record. A blank trailing field becomes null, spaces after a
		// closing quote are dropped, and "\r\n" ends a line just as "\n" does.
		CSVScanner lines = new CSVScanner(new StringReader("a, \n\"b\" ,\r\n\"c\" \r\nd,e"));
		assertArrayEquals(new String[] {"a", null}, lines.readLine());
		assertArrayEquals(new String[] {"b", null}, lines.readLine());
		assertArrayEquals(new String[] {"c"}, lines.readLine());
		assertArrayEquals(new String[] {"d", "e"}, lines.readLine());
	}

	@Test
	public void readerBuildsATypedTableAndWriterWritesItBack() throws Exception {
		// The header row gives the column names, and the types are applied in column order.
		// "{city}" is replaced from the variables map, and the decimal format lets the quoted
		// "1,234.5" parse as 1234.5.
		CSVReader reader = new CSVReader().setIncludeHeader(true)
				.setHeaderTypes(String.class, Integer.class, Double.class)
				.setVariables(Collections.singletonMap("city", "Belfast"))
				.setDecimalFormat("#,##0.0#");
		Table t = reader.read(new StringReader("name,count,price\n{city},3,\"1,234.5\"\nDerry,4,2.25\n"));
		assertEquals(2, t.getRowCount());
		assertEquals("count", t.getColumn(1).getName());
		assertEquals("Belfast", t.getStringData(0, 0));
		assertEquals(Integer.valueOf(4), t.getIntData(1, 1));
		assertEquals(1234.5, t.getDoubleData(0, 2), 1e-9);

		File more = tmp.newFile("more.csv");
		Files.write(more.toPath(), "name,count,price\nOmagh,5,1.5\n".getBytes("UTF-8"));
		// The file holds only ASCII text, which is expected to be guessed as UTF-8.
		assertEquals(Charset.forName("UTF-8"), new LatinCharsetSelection(more).guess());
		// The appender skips the file's header row and adds its one data row after the two
		// existing rows, which gives 3.
		new TableAppender(t).setIncludeHeader(true).read(more);
		assertEquals(3, t.getRowCount());
		assertEquals(Integer.valueOf(5), t.getIntData(2, 1));

		StringWriter out = new StringWriter();
		new CSVWriter().write(t, out);
		String text = out.toString();
		assertTrue(text, text.startsWith("name,count,price"));
		// Reading the written text back with the same column types gives the same row count and
		// typed values.
		Table back = new CSVReader().setIncludeHeader(true)
				.setHeaderTypes(String.class, Integer.class, Double.class).read(new StringReader(text));
		assertEquals(t.getRowCount(), back.getRowCount());
		assertEquals(Double.valueOf(2.25), back.getDoubleData(1, 2));
	}

	@Test
	public void configurationFindsAndOrdersSources() throws Exception {
		File dir = tmp.newFolder("in");
		// The names are out of date order on purpose. The loop gives each later array entry a
		// modification time 60 seconds newer.
		String[] names = {"sales_20240103.csv", "sales_20240101.csv", "sales_20240102.csv", "other.txt"};
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			Files.write(f.toPath(), "a,b\n1,2\n".getBytes("UTF-8"));
			f.setLastModified(1700000000000L + i * 60000L);
		}
		CSVConfiguration config = new CSVConfiguration();
		config.setCSVDirectory(dir.getAbsolutePath());
		config.setCSVPattern("sales_.*\\.csv");
		// With no timestamp pattern, matches come back in modification-time order, and "other.txt"
		// is left out by the name pattern.
		assertEquals(Arrays.asList("sales_20240103.csv", "sales_20240101.csv", "sales_20240102.csv"), names(config.listCSVFiles()));
		config.setTimeStampPattern("yyyyMMdd");
		// The "yyyyMMdd" pattern orders the same files by the date in their names instead.
		assertEquals(Arrays.asList("sales_20240101.csv", "sales_20240102.csv", "sales_20240103.csv"), names(config.listCSVFiles()));
		config.setCSVFileLimit(1);
		// A limit of 1 keeps only the file with the latest stamp.
		assertEquals(Arrays.asList("sales_20240103.csv"), names(config.listCSVFiles()));
		config.setHeader(true);
		// With the header on, names come from the first line split on the delimiter. After
		// switching to ';', the whole line "a,b" is one name.
		assertEquals(Arrays.asList("a", "b"), config.listCSVHeaders());
		config.setCSVDelimiter(';');
		assertEquals(Arrays.asList("a,b"), config.listCSVHeaders());
		config.setHeader(false);
		assertEquals(Collections.emptyList(), config.listCSVHeaders());
	}

	/**
	 * Reduces the files to their names in list order, so the ordering can be compared.
	 */
	private static List<String> names(List<File> files) {
		String[] out = new String[files.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = files.get(i).getName();
		}
		return Arrays.asList(out);
	}
}

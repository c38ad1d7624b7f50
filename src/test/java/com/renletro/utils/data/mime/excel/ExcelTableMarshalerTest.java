/*
 * Writes tables to .xls with ExcelTableMarshaler and reads them back through an ExcelConfiguration
 * that names the file, sheet, header range and data range. It checks that typed values, evaluated
 * formulas and dates come back intact. An .xlsx file built directly with POI tests reading
 * formulas and a table that starts at column B. A last test checks that a CSS Style maps onto a
 * POI cell style and font.
 */
package com.renletro.utils.data.mime.excel;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.io.OutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.css.Colour;
import com.renletro.utils.css.Style;
import com.renletro.utils.data.Table;

public class ExcelTableMarshalerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * GregorianCalendar counts months from zero. The time fields are zero, so the value compares
	 * equal after a round trip through a date cell.
	 */
	private static final Date DAY = new GregorianCalendar(2024, 1, 3).getTime();

	/**
	 * The data range runs to row 100, far past the written rows, and the tests expect only the
	 * filled rows to come back.
	 */
	private static ExcelConfiguration config(File file) throws Exception {
		return new ExcelConfiguration().setExcelFile(file).setExcelName("t")
				.setExcelHeaderRange("A1:D1").setExcelDataRange("A2:D100");
	}

	@Test
	public void tableIsWrittenToXlsAndReadBack() throws Exception {
		Table t = new ArrayTable();
		t.newColumn().setName("name");
		t.newColumn().setName("n").setType(Integer.class);
		t.newColumn().setName("when").setType(Date.class);
		t.newColumn().setName("x").setType(Double.class);
		t.newRow().populate("a", 1, DAY, 1.5);
		t.newRow().populate("b", 2, DAY, 2.25);
		File xls = tmp.newFile("t.xls");
		try (OutputStream out = new FileOutputStream(xls)) {
			// A default configuration writes the column names as the first sheet row and the data
			// below it, which matches the A1 header and A2 data ranges used when reading.
			new ExcelTableMarshaler(new ExcelConfiguration()).marshal(t, out);
		}

		// Column formats are given in column order and fix each read column's Java type. So the
		// cell 2 comes back as the Integer 2.
		ExcelConfiguration config = config(xls).setColumnFormats(String.class, Integer.class, Date.class, Double.class);
		Table back = new ExcelTableMarshaler(config).unmarshal();
		assertArrayEquals(new String[] {"name", "n", "when", "x"}, back.getColumnNames());
		assertEquals(2, back.getRowCount());
		assertEquals("b", back.getStringData(1, 0));
		assertEquals(Integer.class, back.getColumn(1).getType());
		assertEquals(2, back.getData(1, 1));
		assertEquals(DAY, back.getData(1, 2));
		assertEquals(2.25, back.getData(1, 3));
	}

	@Test
	public void timestampCellsShowTheirOwnTime() throws Exception {
		Table t = new ArrayTable();
		t.newColumn().setName("at").setType(Timestamp.class);
		// The displayed text must include the time of day as well as the date. It shows whole
		// seconds only, so the .250 fraction is not displayed.
		t.newRow().populate(Timestamp.valueOf("2024-03-05 13:07:09.250"));
		File xls = tmp.newFile("ts.xls");
		try (OutputStream out = new FileOutputStream(xls)) {
			new ExcelTableMarshaler(new ExcelConfiguration()).marshal(t, out);
		}
		try (Workbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
			assertEquals("2024-03-05 13:07:09", new DataFormatter().formatCellValue(wb.getSheetAt(0).getRow(1).getCell(0)));
		}
	}

	@Test
	public void xlsxValuesFormulasAndDatesAreRead() throws Exception {
		File xlsx = tmp.newFile("t.xlsx");
		try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
			CellStyle dateStyle = wb.createCellStyle();
			dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
			Sheet sheet = wb.createSheet("data");
			Row head = sheet.createRow(0);
			String[] names = {"name", "n", "when", "next"};
			for (int i = 0; i < names.length; i++) {
				head.createCell(i).setCellValue(names[i]);
			}
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("a");
			// POI stores these formulas without a cached result, so reading 12 here and the next
			// day in column D shows that the formulas are evaluated on read.
			row.createCell(1).setCellFormula("3*4");
			row.createCell(2).setCellValue(DAY);
			row.getCell(2).setCellStyle(dateStyle);
			row.createCell(3).setCellFormula("C2+1");
			row.getCell(3).setCellStyle(dateStyle);
			// a second sheet holds its table from column B on
			sheet = wb.createSheet("offset");
			sheet.createRow(0).createCell(1).setCellValue("code");
			sheet.getRow(0).createCell(2).setCellValue("label");
			sheet.createRow(1).createCell(1).setCellValue(7);
			sheet.getRow(1).createCell(2).setCellValue("seven");
			wb.write(out);
		}

		// Only two column formats are given, yet the last two columns still read back as Date
		// values, taken from the cells' date style.
		Table back = new ExcelTableMarshaler(config(xlsx).setColumnFormats(String.class, Integer.class)).unmarshal();
		assertEquals(1, back.getRowCount());
		assertEquals("a", back.getData(0, 0));
		assertEquals(12, back.getData(0, 1));
		assertEquals(DAY, back.getData(0, 2));
		assertEquals(new GregorianCalendar(2024, 1, 4).getTime(), back.getData(0, 3));

		// setExcelSheet(1) selects the second sheet, and the B-based ranges make column B the
		// table's first column.
		ExcelConfiguration offset = new ExcelConfiguration().setExcelFile(xlsx).setExcelName("o").setExcelSheet(1)
				.setExcelHeaderRange("B1:C1").setExcelDataRange("B2:C100").setColumnFormats(Integer.class);
		back = new ExcelTableMarshaler(offset).unmarshal();
		assertArrayEquals(new String[] {"code", "label"}, back.getColumnNames());
		assertEquals(7, back.getData(0, 0));
		assertEquals("seven", back.getData(0, 1));
	}

	@Test
	public void poiStyleFollowsTheCssStyle() {
		Workbook wb = new HSSFWorkbook();
		// #FF0000 becomes the fill colour and WHITE becomes the font colour. Border width, style
		// and colour are checked on the top edge. Bold is held by the font found through the
		// style's font index.
		POIStyle style = new POIStyle(new Style("font-weight:bold; color:WHITE; background-color:#FF0000;"
				+ " text-align:center; border-width:1; border-style:dashed; border-color:#0000FF"));
		CellStyle cell = style.toPOICellStyle(wb);
		assertEquals(Colour.RED.getPOIIndex(), cell.getFillForegroundColor());
		assertEquals(CellStyle.ALIGN_CENTER, cell.getAlignment());
		assertEquals(CellStyle.BORDER_DASHED, cell.getBorderTop());
		assertEquals(Colour.BLUE.getPOIIndex(), cell.getTopBorderColor());
		Font font = wb.getFontAt(cell.getFontIndex());
		assertEquals(Font.BOLDWEIGHT_BOLD, font.getBoldweight());
		assertEquals(Colour.WHITE.getPOIIndex(), font.getColor());
	}
}

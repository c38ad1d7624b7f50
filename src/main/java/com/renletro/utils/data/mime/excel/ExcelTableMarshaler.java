/*
 * Converts between in-memory tables and Excel workbooks in both directions. Writing builds a
 * single-sheet HSSF workbook: marshalColumns writes the header row, marshalRows writes each data
 * row and sends each value to a typed cell writer styled through POICellStyler, and then the
 * columns are autosized and the workbook is streamed out. Reading starts at unmarshal(), which
 * sets appendTo and then parses each configured file with unmarshal(InputStream). Because
 * createTable hands back appendTo while it is set, every file's rows land in one table.
 * cellWriters and columnWriters are shared by both directions, and read messages and counts go to
 * userReport.
 */
package com.renletro.utils.data.mime.excel;

import com.renletro.error.HasUserReport;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.http.Response;
import com.renletro.utils.io.DecimalSerialiser;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.TypeMap;
import com.renletro.utils.microformats.Td;
import com.renletro.utils.microformats.Tr;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * A Marshaler to handle transitions between com.renletro.utils.data.Table
 * and a Microsoft Excel file. This class can both read and write out of
 * Excel.
 *
 * @see Table
 *
 */
public class ExcelTableMarshaler 
	implements Marshaler, HasUserReport {

	/**
	 * Category keys for userReport entries: one per loaded file, one when a workbook cannot be
	 * created, one per row not copied, and one when reading a cell throws.
	 */
	static final String LOAD_EXCEL_FILE = "Load Excel File";

	static final String INVALID_EXCEL_FILE = "Invalid Excel File";

	static final String SKIPPED_ROW = "Skipped Row";

	static final String EXCEL_READ_ERROR = "Excel Read Error";

	private static final Logger logger = LogManager
			.getLogger(ExcelTableMarshaler.class);

	/**
	 * Name of the only sheet created when writing.
	 */
	private static final String SHEET_NAME = "export";

	/**
	 * Used when reading numeric cells whose style has format index 0 or the General format string;
	 * the raw double is turned into text with this pattern before the column parser sees it.
	 */
	private static final DecimalSerialiser DEFAULT_NUMBER_FORMAT 
		= new DecimalSerialiser("#.#######");

	/**
	 * Serialisers looked up by value class. When writing they supply the number or date format and
	 * string conversion; when reading they parse text for a column's declared type. The set*Format
	 * methods change formats on these entries.
	 */
	private TypeMap cellWriters = new TypeMap();
	
	/**
	 * Per-column serialisers that take precedence over cellWriters in copyFieldIntoCell. They are
	 * filled by setColumnFormatter(s), or lazily from the configuration by initialiseParser.
	 */
	private Map<Table.Column, Serialiser> columnWriters = new HashMap<Table.Column, Serialiser>();

	private ExcelConfiguration config;
	
	/**
	 * Non-null only while unmarshal() runs, so that every file appends to one table; it is cleared
	 * before unmarshal() returns.
	 */
	private Table appendTo;

	/**
	 * When true, a failing cell read drops its whole row, which is counted as skipped, instead of
	 * aborting the read.
	 */
	private boolean ignoreErrors;

	private ExcelMarshalerReport userReport = new ExcelMarshalerReport();

	/**
	 * Reset by unmarshal() and incremented by unmarshal(InputStream), so direct stream reads keep
	 * adding to the previous count.
	 */
	private volatile int skippedRows = 0;
	
	/**
	 * A plain PropertyBag is wrapped in an ExcelConfiguration; ignoreErrors starts from the
	 * configured value and can be overridden later with setIgnoreErrors.
	 */
	public ExcelTableMarshaler(PropertyBag config) {
		if(config instanceof ExcelConfiguration) {
			this.config = (ExcelConfiguration)config;
		}
		else {
			this.config = new ExcelConfiguration(config);
		}
		ignoreErrors = this.config.isIgnoreExcelErrors();
	}

	public ExcelTableMarshaler(ExcelConfiguration config) {
		this.config = config;
		ignoreErrors = config.isIgnoreExcelErrors();
	}

	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public ExcelTableMarshaler setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
		return this;
	}

	/**
	 * The output type is fixed to the Excel MIME, so this and setContentType keep no state.
	 */
	@Override
	public void setMIME(MIME mime) {
	}

	@Override
	public MIME getOutputMIME() {
		return MIME.APPLICATION_EXCEL;
	}

	@Override
	public void setContentType(String contentType) {
	}

	@Override
	public String getContentType() {
		return getOutputMIME().toContentType();
	}

	/**
	 * Workbooks are binary, so character writers are rejected; callers must use an OutputStream
	 * overload.
	 */
	@Override
	public void marshal(Object object, Writer writer) throws IOException,
			MarshalerException {
		throw new UnsupportedOperationException(
				"Excel data should be writen as a raw stream and not as an "
				+ "enforced character stream, in many cases the file will be "
				+ "an older binary format");
	}

	/**
	 * Dispatches on the object's type. Null writes one empty cell. Table and Response write a
	 * header row and then the data rows. An Iterable of Table.Row writes rows with no header, and
	 * any other Iterable writes one toString value per row in column 0. Anything else becomes one
	 * cell, formatted by the cellWriters entry for its class if there is one.
	 */
	@Override
	public void marshal(Object object, OutputStream os) throws IOException,
			MarshalerException {
		Table table = null;
		Workbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet(SHEET_NAME);
		CreationHelper cellHelper = wb.getCreationHelper();
		POICellStyler styler = null;
		Cell cell = null;
		int rownum = 0;
		// Starts at 1 so the single-cell cases still autosize column 0.
		int columnCount = 1;
		if (null == object) {
			sheet.createRow(rownum).createCell(0)
					.setCellValue(cellHelper.createRichTextString(""));
		}
		else if (object instanceof Table) {
			if (logger.isDebugEnabled())
				logger.debug("Excel Marshaler writing out Table: " + object);
			table = (Table) object;
			columnCount = table.getColumnCount();
			styler = new POICellStyler(table, ExcelConfiguration.getCellStyle());
			// marshalColumns returns 1 when a header row was written and 0 when the table has no
			// columns, so data rows start directly below.
			rownum = marshalColumns(wb, sheet, table);
			for (Table.Row row:table) {
				rownum = marshalRows(wb, sheet, styler, row, rownum);
			}
		}
		else if (object instanceof Response) {
			if (logger.isDebugEnabled())
				logger.debug("Excel Marshaler writing out Response: " + object);
			// A Response is converted to a table and then takes the same path as a Table.
			table = ((Response) object).dataAsTable();
			columnCount = table.getColumnCount();
			styler = new POICellStyler(table, ExcelConfiguration.getCellStyle());
			rownum = marshalColumns(wb, sheet, table);
			for (Table.Row row:table) {
				rownum = marshalRows(wb, sheet, styler, row, rownum);
			}
		}
		else if (object instanceof Iterable<?>) {
			if (logger.isDebugEnabled())
				logger.debug("Excel Marshaler writing out a collection of Objects: " + object);
			Iterable<?> cast = (Iterable<?>) object;
			Iterator<?> iter = cast.iterator();
			// Only the first element decides the mode; when it is a Table.Row every later element
			// is cast to Table.Row too. An empty Iterable writes no rows.
			Object first = iter.hasNext() ? iter.next() : null;
			if (first instanceof Table.Row) {
				columnCount = ((Table.Row) first).getCellCount();
				styler = new POICellStyler((Table.Row) first, ExcelConfiguration.getCellStyle());
				rownum = marshalRows(wb, sheet, styler, (Table.Row) first, rownum);
				while (iter.hasNext()) {
					rownum = marshalRows(wb, sheet, styler, (Table.Row) iter.next(), rownum);
				}
			} else {
				if (null != first) {
					sheet.createRow(rownum).createCell(0)
							.setCellValue(cellHelper.createRichTextString(first.toString()));
					while (iter.hasNext()) {
						// Pre-increment because the first element already used rownum.
						sheet.createRow(++rownum).createCell(0)
								.setCellValue(cellHelper.createRichTextString(iter.next().toString()));
					}
				}
			}
		}
		else {
			if (logger.isDebugEnabled())
				logger.debug("Excel Marshaler writing out unexpected Object: " + object);
			cell = sheet.createRow(rownum).createCell(0);
			Serialiser formatter = cellWriters.get(object.getClass());
			if (null != formatter)
				cell.setCellValue(cellHelper.createRichTextString(formatter
						.toString(object)));
			else
				cell.setCellValue(cellHelper.createRichTextString(object
						.toString()));
		}

		// Autosizing runs after every cell is written so widths reflect the final content; passing
		// true lets merged cells count toward width.
		resizeColumns(sheet, columnCount);
		// The stream is flushed but not closed here, so the caller still owns it.
		wb.write(os);
		os.flush();
	}

	private void resizeColumns(Sheet sheet, int columnCount) {
		for (int i = 0; i < columnCount; i++) {
			sheet.autoSizeColumn(i, true);
		}
	}

	@Override
	public void marshal(Object object, OutputStream os, String characterSet)
			throws IOException, MarshalerException {
		// The character set is ignored because the workbook is written as binary.
		marshal(object, os);
	}

	/**
	 * Writes one sheet row at rownum and returns rownum + 1. Each cell gets its style from the
	 * styler, and the row-level style with the highest priority is remembered; ties go to the
	 * later cell because of <=. For example, row styles with priorities 2, 5, 5 leave the third
	 * one active.
	 */
	private int marshalRows(Workbook workbook, Sheet sheet,
			POICellStyler styler, Table.Row row, int rownum) {
		CreationHelper cellHelper = workbook.getCreationHelper();
		org.apache.poi.ss.usermodel.Row ssRow = sheet.createRow(rownum++);
		org.apache.poi.ss.usermodel.Cell outputCell = null;
		POIStyle style = null;
		POIStyle rowStyle = null;
		int column = 0;
		DataFormat df = workbook.createDataFormat();
		String format = null;
		Serialiser formatter = null;
		for (Table.Cell inputCell:row) {
			// column ends as the number of cells written and bounds applyRowStyle.
			outputCell = ssRow.createCell(column++);
			style = styler.getStyle(inputCell);
			if (style.isRowStyle()) {
				// Mark the the new default row format
				if ( (null == rowStyle) || (rowStyle.priority() <= style.priority()) )
					rowStyle = style;
			}
			if (null != inputCell.getData()) {
				// The formatter is chosen by the type of the value, so columns
				// holding mixed data types may be formatted inconsistently
				formatter = cellWriters.get(inputCell.getData()
						.getClass());
			}
			if (null != formatter)
				format = formatter.getFormat();
			else
				format = null;

			// The Boolean branch tests the column's declared type, not the value's, so text such
			// as a String value in a Boolean column is converted with Strings.readAsBoolean.
			if (null == inputCell.getData()) {
				// Null
				marshalStringCell(workbook, cellHelper, outputCell, style,
						null);
			}
			else if (inputCell.getData() instanceof Date) {
				// Date
				marshalDateCell(workbook, cellHelper, outputCell, style, df,
						format, (Date) inputCell.getData());
			} 
			else if (inputCell.getData() instanceof Number) {
				// All numbers
				if (DecimalSerialiser.DEFAULT_FORMAT.equals(df.toString()))
					df = null;
				marshalNumericCell(workbook, cellHelper, outputCell, style, df,
						format, inputCell.getColumn(), ((Number) inputCell.getData()).doubleValue());
			}
			else if (inputCell.getColumn().getType() == Boolean.class) {
				// Boolean
				marshalBooleanCell(workbook, cellHelper, outputCell, style,
						Strings.readAsBoolean(inputCell.getData().toString()));
			}
			else {
				if (null != formatter) {
					marshalStringCell(workbook, cellHelper, outputCell, style,
							formatter.toString(inputCell.getData()));
				}
				else {
					marshalStringCell(workbook, cellHelper, outputCell, style,
							inputCell.getData().toString());
				}
			}
		}
		// The row style is applied after all cells exist so it can replace each cell's style while
		// keeping that cell's number or date format.
		if (null != rowStyle)
			applyRowStyle(workbook, ssRow, rowStyle, column);
		
		return rownum;
	}

	/**
	 * For each of the first columnCount cells, the row style is rebuilt around the cell's existing
	 * data format index when that index is above 0, so dates and numbers keep their display; index
	 * 0 (General) takes the plain row style.
	 */
	private void applyRowStyle(Workbook workbook, org.apache.poi.ss.usermodel.Row ssRow,
			POIStyle rowStyle, int columnCount) {
		org.apache.poi.ss.usermodel.CellStyle existing = null;
		org.apache.poi.ss.usermodel.CellStyle override = null;
		for (int i = 0; i < columnCount; i++) {
			existing = ssRow.getCell(i).getCellStyle();
			override = null;
			if (0 < existing.getDataFormat())
				override = rowStyle.toPOICellStyle(workbook, existing.getDataFormat());
			else 
				override = rowStyle.toPOICellStyle(workbook);
			if (existing != override)
				ssRow.getCell(i).setCellStyle(override);
		}
	}

	/**
	 * A format from the value's serialiser wins. Otherwise the column's declared type chooses it:
	 * Integer, Long, Short and Byte give "0", and every other type gives "0.#". For example, an
	 * Integer 7 in a Double column is shown with "0.#". getFormat returns the format index and
	 * registers the string if it is new.
	 */
	private void marshalNumericCell(Workbook workbook,
			CreationHelper cellHelper, org.apache.poi.ss.usermodel.Cell outputCell,
			POIStyle style, DataFormat df, String format, Table.Column inputCell, double value) {
		outputCell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
		short formatCode = 0;
		if (null != format) {
			formatCode = df.getFormat(format);
		} else {
			if (inputCell.getType() == Integer.class)
				formatCode = df.getFormat("0"); // Int
			else if (inputCell.getType() == Double.class)
				formatCode = df.getFormat("0.#"); // Decimal
			else if (inputCell.getType() == Long.class)
				formatCode = df.getFormat("0"); // Int
			else if (inputCell.getType() == Float.class)
				formatCode = df.getFormat("0.#"); //Decimal
			else if (inputCell.getType() == Short.class)
				formatCode = df.getFormat("0"); // Int
			else if (inputCell.getType() == Byte.class)
				formatCode = df.getFormat("0"); // Int
			else
				formatCode = df.getFormat("0.#"); // Decimal
		}
		org.apache.poi.ss.usermodel.CellStyle cs = style
				.toPOICellStyle(workbook, formatCode);
		// A fresh style carries format index 0, so in this fallback the value shows with the
		// General format.
		if (null == cs) {
			cs = workbook.createCellStyle();
		}
		outputCell.setCellStyle(cs);
		// The value arrives as a double, so long integers above 2^53 are rounded.
		outputCell.setCellValue(value);
	}

	private void marshalBooleanCell(Workbook workbook,
			CreationHelper cellHelper, org.apache.poi.ss.usermodel.Cell outputCell,
			POIStyle style, boolean value) {
		outputCell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BOOLEAN);
		org.apache.poi.ss.usermodel.CellStyle cs = style.toPOICellStyle(workbook);
		if (null == cs) {
			cs = workbook.createCellStyle();
		}
		outputCell.setCellStyle(cs);
		outputCell.setCellValue(value);
	}

	private void marshalDateCell(Workbook workbook, CreationHelper cellHelper,
			org.apache.poi.ss.usermodel.Cell outputCell, POIStyle style, DataFormat df,
			String format, Date value) {
		// Dates are stored as numeric serial values, and only the format makes them display as
		// dates; the default pattern is "yyyy-MM-dd HH:mm:ss".
		outputCell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
		short formatCode = 0;
		if (null != format) {
			formatCode = df.getFormat(format);
		} else {
			formatCode = df.getFormat("yyyy-MM-dd HH:mm:ss");
		}
		org.apache.poi.ss.usermodel.CellStyle cs = style
				.toPOICellStyle(workbook, formatCode);
		if (null == cs) {
			cs = workbook.createCellStyle();
		}
		outputCell.setCellStyle(cs);
		outputCell.setCellValue(value);
	}

	private void marshalStringCell(Workbook workbook, CreationHelper cellHelper,
		org.apache.poi.ss.usermodel.Cell outputCell, POIStyle style, String value) {
		// Null becomes an empty string, and the cell type is only forced to STRING for real
		// values.
		if (null == value) {
			value = "";
		} else {
			outputCell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
		}
		RichTextString richText = cellHelper.createRichTextString(value);
		// The font is applied to the whole text run rather than through the cell style.
		if (style.isFontDefined()) {
			richText.applyFont(style.toPOIFont(workbook));
		}
		org.apache.poi.ss.usermodel.CellStyle cs = style.toPOICellStyle(workbook);
		// Unlike the numeric, boolean and date writers, a missing style leaves the cell's current
		// style in place instead of creating a blank one.
		if (null != cs) {
			outputCell.setCellStyle(cs);
		}
		outputCell.setCellValue(richText);
	}


	/**
	 * Writes the header row only when the table has at least one column. The row height is three
	 * times the template font size, or three times the sheet's default row height when no size is
	 * set; a font size of 10 gives a 30-point row. The font and style are built once and shared by
	 * every header cell.
	 */
	private int marshalColumns(Workbook workbook, Sheet sheet, Table table) {
		if (logger.isDebugEnabled())
			logger.debug("Excel Marshaler writing out Column Headers...");
		CreationHelper cellHelper = workbook.getCreationHelper();
		int rowIndex = 0;
		int column = 0; 
		Row row = null;
		Font font = null;
		POIStyle template = ExcelConfiguration.getHeaderStyle();
		org.apache.poi.ss.usermodel.CellStyle style = null;
		Iterator<Table.Column> columns = table.getColumnIterator();
		Table.Column next = null;
		if (columns.hasNext()) {
			row = sheet.createRow(rowIndex++);
			// makes the column headings bigger...
			if (0 != template.getFontSize()) {
				row.setHeightInPoints(template.getFontSize() * 3);
			} else {
				row.setHeightInPoints(sheet.getDefaultRowHeightInPoints() * 3);
			}
			if (template.isFontDefined())
				font = template.toPOIFont(workbook);
			// Style
			if (template.isColourDefined() || template.isBorderDefined())
				style = template.toPOICellStyle(workbook);
		}
		while (columns.hasNext()) {
			next = columns.next();
			RichTextString data = cellHelper.createRichTextString(next
					.getQName());
			if (null != font) {
				data.applyFont(font);
			}
			Cell cell = row.createCell(column++);
			cell.setCellValue(data);
			if (null != style) {
				// Wrapping is set on the shared style object, so it holds for every header cell
				// using it.
				style.setWrapText(true);
				cell.setCellStyle(style);
			}
		}
		return rowIndex;
	}

	/**
	 * Reads every configured file, in listExcelFiles order, into one table, or returns null when
	 * the configuration is not valid Excel. Any failure clears appendTo and rethrows. The row and
	 * skipped counts are written to the report only after all files succeed.
	 */
	public Table unmarshal() throws IOException, MarshalerException {
		appendTo = null;
		skippedRows = 0;
		if (config.isValidExcel()) {
			// Must be set before the files are read so that createTable inside
			// unmarshal(InputStream) returns this same table.
			appendTo = createTable();
			List<File> excelFiles = config.listExcelFiles();
			for (File excel:excelFiles) {
				userReport.info(LOAD_EXCEL_FILE, "Loading Excel file: " + excel);
				userReport.setSource(excel.getAbsolutePath());
				try (FileInputStream in = new FileInputStream(excel)) {
					unmarshal(in);
				} catch (Throwable failure) {
					appendTo = null;
					throw failure;
				}
			}
			userReport.setRowCount(appendTo.getRowCount());
			userReport.setSkippedRowCount(skippedRows);
		}
		// The field is cleared so later direct calls to unmarshal(InputStream) build a new table.
		Table copy = appendTo;
		appendTo = null;
		return copy;
	}

	/**
	 * Loads the column parsers on first use and opens the workbook in whatever format
	 * WorkbookFactory detects. It then reads the configured sheet from the first data row onward.
	 * The result is appendTo during unmarshal(), otherwise a new table.
	 */
	@Override
	public Object unmarshal(InputStream is) throws IOException,
			MarshalerException {
		initialiseParser();
		Workbook workbook = null;
		try {
			workbook = WorkbookFactory.create(is);
		} catch (InvalidFormatException wrap) {
			userReport.error(INVALID_EXCEL_FILE, "Failed to read Excel source: " + wrap.getMessage(), wrap);
			throw new MarshalerException("Failed to read Excel source: " + wrap.getMessage(),
					wrap);
		}
		FormulaEvaluator evaluator = workbook.getCreationHelper()
				.createFormulaEvaluator();
		Sheet sheet = workbook.getSheetAt(config.getExcelSheet());
		Table output = createTable();
		int row = config.getFirstExcelDataRow();
		Row dataRow = null;
		while (null != (dataRow = nextDataRow(sheet, row))) {
			if (!readDataRow(output, dataRow, evaluator)) {
				skippedRows++;
				userReport.info(SKIPPED_ROW, toString(dataRow) + " was not copied");
			}
			// Resumes from the actual row number, because nextDataRow may have skipped missing
			// rows.
			row = dataRow.getRowNum() + 1;
		}
		return output;
	}

	@Override
	public Object unmarshal(InputStream is, String characterSet)
			throws IOException, MarshalerException {
		return unmarshal(is);
	}

	@Override
	public Object unmarshal(Reader characterStream) throws IOException,
			MarshalerException {
		throw new UnsupportedOperationException(
				"Excel data should be read in as a raw stream and not as an "
				+ "enforced character stream, in case the file is an older binary format");
	}

	/**
	 * Reuses appendTo when set; otherwise builds a table from the configured columns and records
	 * the sheet index and source file list in its properties.
	 */
	private Table createTable() {
		if(null != appendTo) {
			return appendTo;
		}
		Table data = new ArrayTable(config.listColumns());
		if (null != config.getExcelName())
			data.setName(config.getExcelName());
		data.getProperties().add(ExcelConfiguration.OPTION_SHEET, 
				config.getExcelSheet());
		data.getProperties().add(ExcelConfiguration.OPTION_SOURCE, 
				config.listExcelFiles());
		return data;
	}

	/**
	 * Walks forward over missing rows and returns the first existing row that is at least 0, no
	 * later than lastExcelDataRow and no later than the sheet's last row, or null, which ends the
	 * read loop. For example, starting at 3 with rows 3 and 4 absent and row 5 present, it returns
	 * row 5.
	 */
	private Row nextDataRow(Sheet sheet, int rowNumber) {
		Row row = null;
		while (0 <= rowNumber
				&& config.getLastExcelDataRow() >= rowNumber
				&& sheet.getLastRowNum() >= rowNumber) {
			row = sheet.getRow(rowNumber);
			if (null != row)
				break;

			if (logger.isDebugEnabled())
				logger.debug("Row at index:" + rowNumber
						+ " is empty, skipping forward");
			rowNumber++;
		}
		return row;
	}

	/**
	 * Returns true only when a table row was added. Excel column i maps to table column i - start.
	 * A row with no cells, or whose cells all read as null, returns false, and the caller reports
	 * it as skipped.
	 */
	private boolean readDataRow(Table output, Row dataRow,
			FormulaEvaluator evaluator) {
		int start = config.getFirstExcelDataColumn();
		if (dataRow.getLastCellNum() <= 0)
			return false;

		boolean result = false;
		Tr row = new Tr();
		int max = findLastExcelColumn(output, dataRow, start);
		org.apache.poi.ss.usermodel.Cell active = null;
		try {
			for (int i = start; i < max; i++) {
				active = dataRow.getCell(i);
				row.add(readCell(active, output.getColumn(i - start), evaluator));
			}
		} catch (Exception t) {
			// With errors ignored, the partial row is cleared so it is skipped rather than stored
			// half-filled.
			if (isIgnoreErrors()) {
				try {
					userReport.warn(EXCEL_READ_ERROR, "Recoverable error reading Excel row:"
							+ dataRow.getRowNum() + " column:" + active.getColumnIndex()
							+ " [" + active + "], reason: "
							+ t.getMessage());
				} catch (Exception suppress) {
					logger.error(suppress);
				}
				row.clear();
			} else {
				userReport.error(EXCEL_READ_ERROR, "Unrecoverable error reading Excel row:"
						+ dataRow.getRowNum() + " column:" + active.getColumnIndex()
						+ " [" + active + "], reason: "
						+ t.getMessage());
				throw new MarshalerException(
						"Unrecoverable error reading Excel row:"
								+ dataRow.getRowNum() + ", reason: "
								+ t.getMessage(), t);
			}
		}
		// The row is added only if at least one cell holds data; populate's result becomes the
		// return value.
		if (!row.isEmpty() && output.getColumnCount() >= row.size()) {
			for (Table.Cell cell:row) {
				if (null != cell.getData()) {
					result = true;
					break;
				}
			}
		}
		if (result) {
			result = output.newRow().populate(row);
		} else {
			if (logger.isDebugEnabled())
				logger.debug(toString(dataRow) + " appears to be empty");
		}
		return result;
	}

	/**
	 * getLastCellNum is one past the last cell index, and the result is an exclusive bound capped
	 * to the table width. For example, start 2, last cell number 10 and a 5-column table give 8
	 * columns, so max drops to 7 and columns 2 to 6 are read.
	 */
	private int findLastExcelColumn(Table output, Row dataRow, int start) {
		int max = dataRow.getLastCellNum();
		int columnCount = max - start;
		if (columnCount > output.getColumnCount()) {
			max -= (columnCount - output.getColumnCount());
		}
		return max;
	}

	/**
	 * Missing or blank cells give an empty Td. Boolean cells are stored directly without a parser.
	 * String, error and other types are turned to text and parsed by copyFieldIntoCell, and empty
	 * text leaves the Td empty.
	 */
	private Td readCell(org.apache.poi.ss.usermodel.Cell excelCell,
			Table.Column col, FormulaEvaluator evaluator) {
		if ((null == excelCell)
				|| (excelCell.getCellType() == org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BLANK))
			return new Td();

		Td dataCell = new Td();
		switch (excelCell.getCellType()) {
		case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC:
			readNumericCell(excelCell, col, dataCell);
			break;
		case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_FORMULA:
			evaluateCell(excelCell, col, evaluator, dataCell);
			break;
		case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BOOLEAN:
			dataCell.setData(excelCell.getBooleanCellValue());
			break;
		default:
			String str = excelCell.toString();
			if ((null != str) && (0 != str.length()))
				copyFieldIntoCell(dataCell, col, str);
		}
		return dataCell;
	}

	/**
	 * Reads a date when the column type is Date-compatible or the cell has a date format.
	 * Otherwise the number is rendered as the cell displays it and then parsed, so 12.5 with
	 * format "0.00" reaches the parser as "12.50".
	 */
	private void readNumericCell(org.apache.poi.ss.usermodel.Cell excelCell, Table.Column col,
			Td dataCell) {
		if (Date.class.isAssignableFrom(col.getType())
				|| DateUtil.isCellDateFormatted(excelCell)) {
				dataCell.setData(excelCell.getDateCellValue());
		} else {
			String str = null;
			int formatIndex = excelCell.getCellStyle().getDataFormat();
			String formatString = excelCell.getCellStyle().getDataFormatString();
			if ((0 != formatIndex)
					&& (!"general".equalsIgnoreCase(formatString))) {
				str = new HSSFDataFormatter().formatRawCellContents(
						excelCell.getNumericCellValue(), formatIndex,
						formatString);
			} else {
				str = DEFAULT_NUMBER_FORMAT.toString((Double) excelCell
						.getNumericCellValue());
			}
			if ((null != str) && (0 != str.length())) {
				copyFieldIntoCell(dataCell, col, str);
			}
		}
	}

	/**
	 * Mirrors readNumericCell for formula results; the date check uses isADateFormat on the cell's
	 * format because the evaluated value is not a cell. String and boolean results are stored
	 * without parsing, and error results leave the Td empty.
	 */
	private void evaluateCell(org.apache.poi.ss.usermodel.Cell excelCell, Table.Column col,
			FormulaEvaluator evaluator, Td dataCell) {
		CellValue cellValue = evaluator.evaluate(excelCell);
		switch (cellValue.getCellType()) {
		case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC:
			int formatIndex = excelCell.getCellStyle().getDataFormat();
			String formatString = excelCell.getCellStyle().getDataFormatString();
			if (Date.class.isAssignableFrom(col.getType())
					|| DateUtil.isADateFormat(formatIndex, formatString)) {
				// The second argument false reads the serial number in the 1900 date system.
				dataCell.setData(HSSFDateUtil.getJavaDate(
						cellValue.getNumberValue(), false));
			} else {
				String str = null;
				if ((0 != formatIndex)
						&& (!"general".equalsIgnoreCase(formatString))) {
					str = new HSSFDataFormatter().formatRawCellContents(
							cellValue.getNumberValue(), formatIndex,
							formatString);
				} else {
					str = DEFAULT_NUMBER_FORMAT.toString((Double) cellValue
							.getNumberValue());
				}
				if ((null != str) && (0 != str.length())) {
					copyFieldIntoCell(dataCell, col, str);
				}
			}

			break;
		case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING:
			dataCell.setData(cellValue.getStringValue());
			break;
		case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BOOLEAN:
			dataCell.setData(cellValue.getBooleanValue());
			break;
		case org.apache.poi.ss.usermodel.Cell.CELL_TYPE_ERROR:
			break;
		default:
		}
	}

	/**
	 * These setters change formats on the shared cellWriters entries, which affects both how
	 * values are written and how text is parsed when read.
	 */
	public void setIntegerFormat(String intFormat) {
		cellWriters.get(Short.class).setFormat(intFormat);
		cellWriters.get(Integer.class).setFormat(intFormat);
		cellWriters.get(Long.class).setFormat(intFormat);
		cellWriters.get(BigInteger.class).setFormat(intFormat);
	}

	public void setDecimalFormat(String decimalFormat) {
		cellWriters.get(Double.class).setFormat(decimalFormat);
		cellWriters.get(Float.class).setFormat(decimalFormat);
		cellWriters.get(BigDecimal.class).setFormat(decimalFormat);
	}

	public void setDateFormat(String dateFormat) {
		cellWriters.get(Date.class).setFormat(dateFormat);
	}

	public void setTimeFormat(String timeFormat) {
		cellWriters.get(Time.class).setFormat(timeFormat);
	}

	public void setTimeStampFormat(String timeStampFormat) {
		cellWriters.get(Timestamp.class).setFormat(timeStampFormat);
	}
	
	/**
	 * Stored per column and checked before the type-based writers when reading.
	 */
	public void setColumnFormatter(Table.Column column, Serialiser formatter) {
		columnWriters.put(column, formatter);
	}
	
	/**
	 * Assigns formatters to the configured columns by position. Formatters beyond the column count
	 * are ignored, and if there are fewer formatters the later columns get none.
	 */
	public void setColumnFormatters(Collection<Serialiser> formatters) {
		if (null == config.listColumns()) {
			throw new NullPointerException("Columns are not defined: cannot " +
					"asign formaters");
		}
		int index = 0;
		for (Serialiser writer:formatters) {
			if (index >= config.listColumns().length)
				break;
			columnWriters.put(config.listColumns()[index], writer);
			index++;
		}
	}
	
	public void setColumnFormatters(Serialiser... formatters) {
		if (null == config.listColumns()) {
			throw new NullPointerException("Columns are not defined: cannot " +
					"assign formaters");
		}
		setColumnFormatters(Arrays.asList(formatters));
	}
	
	public Serialiser getColumnFormatter(Table.Column column) {
		return columnWriters.get(column);
	}
	
	/**
	 * Looks for a parser first by column, then by the column's declared type; with neither, the
	 * raw string is stored.
	 */
	public void copyFieldIntoCell(Td cell, Table.Column col, String field) {
		Serialiser parser = null;

		// Locate an appropriate parser for this column
		parser = getColumnFormatter(col);
		if (null == parser) {
			parser = cellWriters.get(col.getType());
		}

		// Use the parser if one is available
		if (null != parser) {
			cell.setData(parser.fromString(field));
		} else {
			cell.setData(field);
		}
	}
	
	/**
	 * If any column formatter is already set, none are loaded from the configuration, so
	 * formatters set before reading take effect.
	 */
	private void initialiseParser() {
		if ((null == columnWriters) || (columnWriters.isEmpty()))
			setColumnFormatters(config.listColumnParsers());
	}
	
	/**
	 * Label used in skipped-row and empty-row messages.
	 */
	private String toString(Row dataRow) {
		if (null == dataRow) {
			return "null";
		}
		return "Excel Row (" + dataRow.getRowNum() + ")";
	}
	
	@Override
	public boolean isUnmarshalingSupported() {
		return true;
	}
	
	/**
	 * The same report object is returned and added to across reads; unmarshal() sets its counts,
	 * but this class never clears its messages.
	 */
	@Override
	public ExcelMarshalerReport getUserReport() {
	    return userReport;
	}

}

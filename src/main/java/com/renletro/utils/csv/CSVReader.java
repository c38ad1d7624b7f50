/*
 * Parses delimited text into a Table, with chainable setters fixing the delimiter, escape, header
 * handling, column layout and per-column or per-type parsers. read first calls initialiseTable,
 * which fixes the column template and consumes the header line when includeHeader is set. It then
 * drives a CSVScanner event by event, starting a row on each row's first field and filling one
 * cell per field. Rows whose field count differs from the table's are dropped unless errors are
 * ignored. Warnings and counts go to one CSVLoadReport owned by the reader, which keeps
 * accumulating across reads.
 */
package com.renletro.utils.csv;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.error.HasUserReport;
import com.renletro.utils.csv.CSVScanner.Event;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.Table.Cell;
import com.renletro.utils.data.Table.Column;
import com.renletro.utils.data.Table.Row;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.TypeMap;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CSVReader implements HasUserReport 
	{
	/**
	 * Entry names for report messages; the four error names are the objects CSVLoadReport matches
	 * by reference to cap repeats.
	 */
	static final String READING_CSV_FILE = "Reading CSV File"; 
	static final String UNEXPECTED_COLUMN = "Unexpected Column";
	static final String PRIMARY_KEY = "Primary Key";
	static final String DUPLICATE_ROW = "Duplicate Row ";
	static final String INCORRECT_COLUMNS = "Incorrect Colums";
	static final String IGNORE_LOAD_ERROR = "Ignored Load Error";
	static final String CSV_LOAD_ERROR = "CSV Load Error";
	
	protected char escape = '"', delimiter = ',';
	private boolean includeHeader = true;
	/**
	 * When true, fields beyond the table's last column are logged and dropped instead of growing
	 * the table by a String column.
	 */
	protected boolean strickColumns = false;
	/**
	 * Column template for the output table; once set by a setter or derived by initialiseTable,
	 * later reads reuse it until a header-name or header-type setter clears it.
	 */
	protected Column[] columns;
	
	private String[] columnNames;
	private Class<?>[] columnTypes;
	
	/**
	 * Type-keyed parsers used when a cell's column has no parser of its own; the set*Format
	 * methods adjust the ones for numeric, date and time types.
	 */
	private TypeMap cellWriters = new TypeMap();
	private Map<Column, Serialiser> columnWriters = new HashMap<Column, Serialiser>();
	protected boolean ignoreErrors, ignoreWhitespace;
	protected CSVLoadReport loadReport = new CSVLoadReport();
	
	private Map<String, String> variables;
	
	public CSVReader() { }
	
	public CSVReader(Collection<Column> columns) { setHeaders(columns); }
	
	public CSVReader(Collection<Column> columns, Collection<Serialiser> formatters) 
		{
		setHeaders(columns);
		setColumnFormatters(formatters);
		}
	
	/**
	 * The given map is used as is, so later setColumnFormatter calls write into the caller's map.
	 */
	public CSVReader(Map<Column, Serialiser> columnFormatters) 
		{ columnWriters = columnFormatters; }
	
	@Override
	public CSVLoadReport getUserReport() { return loadReport; }
	
	public boolean isIgnoreErrors() { return ignoreErrors; }

	public CSVReader setIgnoreErrors(boolean ignoreErrors) 
		{ this.ignoreErrors = ignoreErrors; return this; }
	
	public boolean isIgnoreWhitespace() { return ignoreWhitespace; }

	public CSVReader setIgnoreWhitespace(boolean ignoreWhitespace) 
		{ this.ignoreWhitespace = ignoreWhitespace; return this; }
	
	public boolean isStrickColumns() { return strickColumns; }

	public CSVReader setStrickColumns(boolean strickColumns) 
		{ this.strickColumns = strickColumns; return this; }
	
	public CSVReader setColumnFormatter(Column column, Serialiser formatter)
		{ columnWriters.put(column, formatter); return this; }
	
	/**
	 * Pairs formatters with the current columns by position and ignores formatters past the last
	 * column; columns must already be set, so call a header setter first.
	 */
	public CSVReader setColumnFormatters(Collection<Serialiser> formatters)
		{
		if(null == columns) throw new NullPointerException("Columns are not defined: annot asign formaters");
		
		int index = 0;
		for(Serialiser writer : formatters)
			{
			if(index >= columns.length) break;
			columnWriters.put(columns[index], writer);
			index++;
			}
		
		return this;
		}
	
	public CSVReader setColumnFormatters(Serialiser... formatters)
		{
		if(null == columns) throw new NullPointerException("Columns are not defined: annot asign formaters");
		return setColumnFormatters(Arrays.asList(formatters));
		}
	
	public Serialiser getColumnFormatter(Column column) { return columnWriters.get(column); }
	
	public CSVReader setHeaders(Collection<Column> headers)
		{
		if(null == headers)
			columns = null;
		else
			columns = headers.toArray(new Column[headers.size()]);
		
		return this;
		}
	
	public CSVReader setHeaders(Column... headers)
		{ columns = headers; return this; }
	
	/**
	 * Setting names or types clears any Column template, so the next read rebuilds columns from
	 * these names and types.
	 */
	public CSVReader setHeaderNames(Collection<String> headers)
		{
		columns = null;
		if(null == headers)
			columnNames = null;
		else
			columnNames = headers.toArray(new String[headers.size()]);
		
		return this;
		}
	
	public CSVReader setHeaderNames(String... headers)
		{ columns = null; columnNames = headers; return this; }
	
	public CSVReader setHeaderTypes(Collection<Class<?>> types)
		{
		columns = null;
		if(null == types)
			columnTypes = null;
		else
			columnTypes = types.toArray(new Class<?>[types.size()]);
		
		return this;
		}
	
	public CSVReader setHeaderTypes(Class<?>... types)
		{ columns = null; columnTypes = types; return this; }
	
	public boolean isIncludeHeader() { return includeHeader; }

	public CSVReader setIncludeHeader(boolean includeHeader) 
		{ this.includeHeader = includeHeader; return this; }

	public CSVReader setEscape(char escape) { this.escape = escape; return this; }
	
	public char getEscape() { return escape; }

	public CSVReader setDelimiter(char delimiter) { this.delimiter = delimiter; return this;  }

	public char getDelimiter() { return delimiter; }
	
	public Map<String, String> getVariables() { return variables; }

	public CSVReader setVariables(Map<String, String> variables) 
		{ this.variables = variables; return this; }

	public CSVReader setIntegerFormat(String intFormat)
		{ 
		cellWriters.get(Short.class).setFormat(intFormat); 
		cellWriters.get(Integer.class).setFormat(intFormat); 
		cellWriters.get(Long.class).setFormat(intFormat); 
		cellWriters.get(BigInteger.class).setFormat(intFormat);
		return this;
		}

	public CSVReader setDecimalFormat(String decimalFormat) 
		{ 
		cellWriters.get(Double.class).setFormat(decimalFormat); 
		cellWriters.get(Float.class).setFormat(decimalFormat); 
		cellWriters.get(BigDecimal.class).setFormat(decimalFormat);
		return this;
		}

	public CSVReader setDateFormat(String dateFormat) 
		{ 
		cellWriters.get(Date.class).setFormat(dateFormat); 
		return this;
		}

	public CSVReader setTimeFormat(String timeFormat) 
		{ 
		cellWriters.get(Time.class).setFormat(timeFormat); 
		return this;
		}

	public CSVReader setTimeStampFormat(String timeStampFormat) 
		{ 
		cellWriters.get(Timestamp.class).setFormat(timeStampFormat); 
		return this;
		}

	public Table read(File csvFile) throws IOException, FileNotFoundException { return read(csvFile, 0); }

	public Table read(File csvFile, int firstRow) throws IOException, FileNotFoundException 
		{ return read(csvFile, firstRow, Integer.MAX_VALUE); }
	
	/**
	 * Close failures are swallowed so they never replace an exception from the read; a lastRow of
	 * Integer.MAX_VALUE is logged as EOF.
	 */
	public Table read(File csvFile, int firstRow, int lastRow) throws IOException, FileNotFoundException 
		{
		loadReport.info(READING_CSV_FILE,"Reading CSV file: "  + csvFile + " start:" + firstRow + " end:" + ((Integer.MAX_VALUE == lastRow) ? "EOF" : lastRow));
		InputStreamReader stream = null;
		Table t = null;
		try
			{ 
			stream = createCharacterStream(csvFile);
			t = read(stream, firstRow, lastRow);
			}
		finally
			{ if(null != stream) try { stream.close(); } catch(Exception ignore) { } }
		return t;
		}
	
	private InputStreamReader createCharacterStream(File csvFile) throws FileNotFoundException
		{
		// LatinCharsetSelection picks a charset for this file, with UTF-8 passed to its guess, and
		// the file is then opened with that charset.
		LatinCharsetSelection selector = new LatinCharsetSelection(loadReport, csvFile);
		Charset charset = selector.guess(Charset.forName("UTF-8")); 
		FileInputStream input = new FileInputStream(csvFile);
		return new InputStreamReader(input, charset);
		}
	
	public Table read(Reader csvCharacterStream) throws IOException 
		{ return read(csvCharacterStream, 0, Integer.MAX_VALUE); }
	
	public Table read(Reader csvCharacterStream, int firstRow) throws IOException 
		{ return read(csvCharacterStream, firstRow, Integer.MAX_VALUE); }

	/**
	 * rowsRead starts at firstRow and a new row is refused once it reaches lastRow, so lastRow is
	 * an exclusive bound on the same scale; firstRow 2 and lastRow 5 skip two lines and keep at
	 * most three rows.
	 */
	public Table read(Reader csvCharacterStream, int firstRow, int lastRow) throws IOException 
		{
		CSVScanner scan 			= new CSVScanner(csvCharacterStream)
										.setDelimiter(delimiter)
										.setEscape(escape)
										.setIgnoreWhitespace(ignoreWhitespace);
		Row row						= null;
		// True only while a row created since the last line end is open, so a short or long row is
		// removed but a blank line merely resets cellIndex.
		boolean deleteIfError		= false;
		int cellIndex 				= 0;
		int skippedRows				= 0;
		int rowsRead				= firstRow;
		Table output				= initialiseTable(scan);
		Event event 				= null;
		
		skipToFirstRow(scan, firstRow);
		
		while(Event.END != (event = scan.next()))
			{
			if(Event.NEW_LINE == event)
				{
				// With errors ignored, mismatched rows stay as read; otherwise they are not
				// counted in rowsRead and, if a row was started, are deleted.
				if(!ignoreErrors && cellIndex != output.getColumnCount())
					{
					if(deleteIfError)
						{
						loadReport.warn(INCORRECT_COLUMNS, "Row " + ((null != row) ? row.toString() : "null") 
									   + " has " + cellIndex + " columns, expected number of columns is: " + output.getColumnCount());
						output.deleteLastRow();
						skippedRows++;
						deleteIfError = false;
						}
					cellIndex = 0;
					continue;
					}
				rowsRead++; cellIndex = 0; deleteIfError = false; continue; // End of Row
				}
			else if(Event.COMMENT == event)
				{ continue; } // end case: Skip comment
			else
				{ if(null == row || 0 == cellIndex) // New Row
					{ 
					if(rowsRead >= lastRow) break;
					row = output.newRow(); deleteIfError = true; 	
					}
				
				// A field past the row's last cell is an extra column: if refused, it is skipped
				// without advancing cellIndex; if allowed, a String column is added to the table.
				if(row.getCellCount() < (cellIndex + 1))
					{ if(!allowColumnCreap(row, scan)) continue; else output.newColumn().setType(String.class); }				
				
				copyFieldIntoCell(row.getCell(cellIndex), scan);
				cellIndex++; 
				continue; } // end case: parse a cell
			}
		// Taken from the table after deletions, so skipped rows are excluded.
		loadReport.setRowCount(output.getRowCount());
		loadReport.setSkippedRowCount(skippedRows);
		return output;
		}
	
	protected void skipToFirstRow(CSVScanner scan, int skipRows) throws IOException
		{ for(int i = 0; i < skipRows; i++) scan.skipLine(); }
	
	/**
	 * Hook deciding whether an extra field may add a column; it always logs, and allows it unless
	 * strickColumns is set.
	 */
	protected boolean allowColumnCreap(Object row, CSVScanner scan) 
		{
		loadReport.info(UNEXPECTED_COLUMN, "Found extra column in CSV source[" + scan.getLineNumber() + "," + scan.getFieldIndex() 
						+ "] field: " + scan.getField() + ((strickColumns) ? " cannot be added" : " adding") + " to: " + row);
		return !strickColumns; 
		}
	
	/**
	 * The column's own formatter is tried first, then the type-keyed parser; a cell without a
	 * column, or with no parser found, receives the raw field string.
	 */
	protected void copyFieldIntoCell(Cell cell, CSVScanner scan)
		{
		Serialiser parser   = null;

		if(null != cell.getColumn())
			{
			parser = getColumnFormatter(cell.getColumn());

			if(null == parser) parser = cellWriters.get(cell.getColumn().getType());
			}
		
		setCellData(cell, scan, parser);
		}

	
	private void setCellData(Cell cell, CSVScanner scan, Serialiser parser)
		{
		// Variables are substituted before parsing; on failure, either a RenletroRuntimeException
		// stops the read or, with ignoreErrors, a second warning is logged and the cell is set to
		// null.
		if(null != parser)
			{ 
			try
				{ cell.setData(parser.fromString(variableSubstitution(scan.getField()))); }
			catch(Exception e) 
				{
				loadReport.warn(CSV_LOAD_ERROR,
						new StringBuilder().append("CSV parsing error: ").append(e)
						.append("{")
						.append("\"line\": \"").append(scan.getLineNumber()).append("\"")
						.append(" \"field\": \"").append(scan.getFieldIndex()).append("\"")

						.append(" \"data\": \"").append(scan.getField()).append("\"")
						.append("\" \"parser\": \"").append(parser).append("\"")

						.append(" \"column\": \"").append(cell.getColumn().getQName()).append("\"}")
						.toString(), e);	
				if (!ignoreErrors)
					{ 
					throw new RenletroRuntimeException("CSVReader failed to parse data, line: " + scan.getLineNumber() + " field: "
							+ scan.getFieldIndex() + ", " + e.getMessage(), e); 
					}
				loadReport.warn(IGNORE_LOAD_ERROR,"Setting line: " + scan.getLineNumber() + " field: " + scan.getFieldIndex() + " to empty");
				cell.setData(null); 
				}
			}
		else
			{ cell.setData(scan.getField()); }
		}
	
	/**
	 * The field is returned unchanged when it is null, no variables are set or it holds no '{', so
	 * substitution runs only when a placeholder may be present.
	 */
	protected String variableSubstitution(String field)
		{ 
		if( null == field ||
			null == variables ||
			variables.isEmpty()) return field;
		
		if(-1 == field.indexOf('{')) return field;
		
		return Strings.paramSubstitution(field, variables);
		}

	protected Table initialiseTable(CSVScanner scanner) throws IOException 
		{
		String[] headers = null;
		Class<?>[] types = null;
		
		// The header line is consumed whenever includeHeader is set, even when a Column template
		// leaves its names unused.
		if(includeHeader)
			headers = scanner.readLine();
		
		// Columns are derived only without a usable template: configured names override file
		// headers and configured types override the all-String default.
		if(null == columns || 0 == columns.length || null == columns[0])
			{
			if(null == columnNames || 0 == columnNames.length || null == columnNames[0])
				{ /*keep headers read from the file, if any*/ }
			else
				headers = columnNames;
			
			if(null == columnTypes || 0 == columnTypes.length || null == columnTypes[0])
				{ /*fill columns with strings*/ }
			else
				types = columnTypes;
			
			createTemplateColumns(headers, types);
			}
		
		// With no headers and no types the template is empty, so columns can only come from
		// extra-field handling.
		return (0 == columns.length) ? new ArrayTable() : new ArrayTable(columns);
		}
	
	private void createTemplateColumns(String[] headers, Class<?>[] types)
		{
		// Count follows the headers, else the types, else 0; missing types default to String and
		// missing names to the index, so three types and no header give columns "0", "1", "2".
		int colCount = (null != headers)?  headers.length : ((null != types) ? types.length : 0);
		
		if(null == types)
			{
			types = new Class<?>[colCount];
			for(int i = 0; i < types.length; i++)
				{ types[i] = String.class; }
			}
		
		if(null == headers)
			{
			headers = new String[colCount];
			for(int i = 0; i < headers.length; i++)
				{ headers[i] = String.valueOf(i); }
			}
		
		columns = new Column[colCount];
		for(int i = 0; i < colCount; i++)
			{ columns[i] = new Th(headers[i], types[i]); }
		}
	}

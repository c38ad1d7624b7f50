/*
 * Stores a table as a row-major Object[][] grid plus parallel per-column arrays for names,
 * qualified names, types, keys, property sets and cached hash and string values, with table-level
 * settings held in a PropertySet. Both the grid and the column arrays are allocated larger than
 * needed, and lastRow and lastColumn mark the used region. Growth goes through resize, which
 * widens the grid first and then stretches every column array to the grid's width. Rows, cells and
 * columns handed out are inner-class views that hold only indices into this shared storage, so
 * reads and writes through them go straight to the grid and follow later changes to lastRow and
 * lastColumn. Typed getters convert stored values when read and return null when no conversion
 * applies. Column types, hashes and strings are derived lazily and cached until a setter clears
 * them.
 */
package com.renletro.utils.data;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.css.TableStyler;
import com.renletro.utils.data.xml.ArrayTableReader;
import com.renletro.utils.data.xml.CellWriter;
import com.renletro.utils.data.xml.RowWriter;
import com.renletro.utils.data.xml.TableWriter;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.DateSerialiser;
import com.renletro.utils.io.DateTimeSerialiser;
import com.renletro.utils.io.TimestampSerialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.microformats.Td;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.microformats.xml.ThWriter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.XMLParserException;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Simple two dimensional {@link Table} of values with named columns.
 */
public class ArrayTable implements Table {

	/**
	 * Shared by every table and used here only for the size warning in resizeData.
	 */
	private static final Logger logger =
			LogManager.getLogger(ArrayTable.class);

	private static final long serialVersionUID = 1;

	/** Starting size of new Tables. */
	protected final static int DEFAULT_ROWS = 500;

	/** Default number of columns in new Tables. */
	protected final static int DEFAULT_COLUMNS = 7;

	/** Minimum number of rows in Table. */
	protected final static int MIN_ROWS = 10;

	/** Minimum number of columns in Table.*/
	protected final static int MIN_COLUMNS = 2;

	/**
	 * Default loading limit. Configurable.
	 */
	public static int DEFAULT_MAX_ROWS = 250000;

	/** Configured Row Limit. */
	protected static int MAX_ROWS;

	/** Absolute largest data array size. */
	protected static int MAX_ARRAY_SIZE;

	/** Limit to trigger log warning. */
	protected static int MAX_ARRAY_SIZE_WARNING;

	/**
	 * Configurable option for row limit.
	 *
	 * Default value of 250000 rows.
	 */
	public static final String OPTION_ROW_LIMIT = SystemContext.getOptionName(ArrayTable.class, "row.limit");

	static {

		// Read once when the class is initialised, so changing the configuration afterwards does
		// not change the limit for tables created later in the same class loader.
		MAX_ROWS = SystemContext.get()
				.loadConfiguration(ArrayTable.class)
				.getIntProperty(
						OPTION_ROW_LIMIT,
						DEFAULT_MAX_ROWS);

		// The hard cap is the row limit plus a tenth; with the default of 250000 this gives 275000
		// rows.
		MAX_ARRAY_SIZE = MAX_ROWS + (MAX_ROWS / 10);

		// Two thirds of the hard cap; with the default, 275000 * 2 / 3 = 183333 rows is where
		// resizeData starts logging warnings.
		MAX_ARRAY_SIZE_WARNING = MAX_ARRAY_SIZE * 2 / 3;
	}

	public static final String PROPERTY_DESCRIPTION = "description";

	/** Optional title for displays. */
	private static final Property<String> DEFAULT_TITLE =
			new Property<String>("title", "");

	/** Optional description for displays. */
	private static final Property<String> DEFAULT_DESCRIPTION =
			new Property<String>(PROPERTY_DESCRIPTION, "");

	/** Optional footer for displays. */
	private static final Property<String> DEFAULT_FOOTER =
			new Property<String>("footer", "");

	/**
	 * Sequence for generating Table identities.
	 */
	private static final OIDSequence sequence =
			new OIDSequence().setSeed("table").useSeedSeparator(false);

	/**
	 * Parse as a Table.
	 *
	 * @param xml XML to parse.
	 * @return Result.
	 * @throws XMLParserException if error occurs.
	 */
	public static Table parse(String xml)
			throws XMLParserException,
			IOException {
		// The string is wrapped in a reader and handed to a fresh ArrayTableReader, and the table
		// returned is whatever that reader builds.
		Reader xmlReader = new StringReader(xml);
		ArrayTableReader tr = new ArrayTableReader();
		return tr.parse(xmlReader);
	}

	/**
	 * Parse as a Table.
	 *
	 * @param xmlStream XML to parse.
	 * @return Result.
	 * @throws XMLParserException if error occurs.
	 */
	public static Table parse(InputStream xmlStream)
			throws XMLParserException,
			IOException {
		ArrayTableReader tr = new ArrayTableReader();
		return tr.parse(xmlStream);
	}

	/**
	 * Parse as a Table.
	 *
	 * @param xmlLocation XML to parse.
	 * @return Result.
	 * @throws XMLParserException if error occurs.
	 */
	public static Table parse(URI xmlLocation)
			throws XMLParserException,
			IOException {
		ArrayTableReader tr = new ArrayTableReader();
		return tr.parse(xmlLocation);
	}

	/** Underlying data. */
	protected Object[][] data;

	/** Column Properties. */
	protected PropertySet[] columnProperties;

	/** Column Named property. */
	protected String[] columnNames;

	/** Column Name Qualifier property. */
	protected String[] columnQnames;

	/** Standard Type property. */
	protected Class<?>[] columnTypes;

	/**
	 * Cached hash code of columns.
	 */
	protected int[] columnHash;

	/**
	 * Cached string value of columns.
	 */
	protected String[] columnStrings;

	/** Column Keys property. */
	protected Object[] columnKeys;

	/** Base URI. */
	protected String baseURI;

	/** Table Properties. */
	protected PropertySet properties;

	/** Index of the last row. */
	protected int lastRow = -1;

	/** Index of the last column. */
	protected int lastColumn = -1;

	/**
	 * Constructor creates a standard sized Table.
	 * <p>
	 * The default Table size starts with 500 Rows and 7 Columns.
	 */
	public ArrayTable() {
		// Order matters: init creates the PropertySet that initDefaultProperties fills. Storage
		// comes last at 500 by 7, with no rows or columns marked as used.
		init();
		initDefaultProperties();
		initStorage(DEFAULT_ROWS, DEFAULT_COLUMNS);
	}

	/**
	 * Construct a Table for specific size. This standard constructor
	 * creates an empty table.
	 *
	 * @param rows Number of rows to allow for.
	 * @param columns Number of cells in each row.
	 */
	public ArrayTable(int rows, int columns) {
		init();
		initDefaultProperties();
		initStorage(rows, columns);
		// Unlike the other constructors, this one marks every requested row and column as used. So
		// new ArrayTable(5, 1) has 5 rows and 1 column inside 10 by 2 storage, and every cell is
		// null.
		lastRow = rows - 1;
		lastColumn = columns - 1;
	}

	/**
	 * Construct a Table for specific size. This standard constructor
	 * creates an empty table.
	 *
	 * @param rowCount Number of rows to allow for.
	 * @param template Columns to allow for.
	 */
	public ArrayTable(int rowCount, Collection<? extends Table.Column> template) {
		init();
		initDefaultProperties();
		initStorage(rowCount, template.size());
		int i = -1;
		// lastColumn must be set before copyColumn runs, because ArrayColumn's constructor rejects
		// indices above lastColumn. lastRow stays -1, so rowCount only reserves capacity.
		lastColumn = template.size() - 1;
		for (Table.Column column : template) {
			copyColumn(++i, column);
		}
	}

	/**
	 * Abbv. Construct a Table for specific columns. Empty table with 0 initial Rows.
	 *
	 * @param template Columns to allow for.
	 */
	public ArrayTable(Collection<? extends Table.Column> template) {
		this(0, template);
	}

	/**
	 * Convenience Constructor for specific columns and empty rows.
	 *
	 * @param rowCount Number of rows to allow for.
	 * @param template Columns to allow for.
	 */
	public ArrayTable(int rowCount, Table.Column... template) {
		init();
		initDefaultProperties();
		initStorage(rowCount, template.length);

		// Set before copying for the same constructor check; no rows are marked as used.
		lastColumn = template.length - 1;
		for (int i = 0; i < template.length; i++) {
			copyColumn(i, template[i]);
		}
	}

	/**
	 * Abbv convenience Constructor for specific columns and empty rows.
	 *
	 * Empty table with 0 initial Rows.
	 *
	 * @param template Columns to allow for.
	 */
	public ArrayTable(Table.Column... template) {
		this(0, template);
	}

	/**
	 * Clone Constructor for existing Table.
	 *
	 * @param template Table to clone.
	 */
	public ArrayTable(Table template) {
		init();
		initDefaultProperties();
		// An ArrayTable template takes the array-copy path, while any other Table implementation
		// is copied column by column and row by row through the interface.
		if (template instanceof ArrayTable) {
			copyTemplate((ArrayTable) template);
		} else {
			copyTemplate(template);
		}
		// The name is copied last, through setName, so it goes through the URI-segment conversion
		// and the qname handling.
		setName(template.getName());
	}

	/**
	 * Init properties.
	 */
	protected void init() {
		// Every constructor calls this first; the later init steps and getProperties rely on
		// properties being non-null.
		properties = new PropertySet();
	}

	/**
	 * Initialise the Default properties shared by all Tables.
	 */
	private void initDefaultProperties() {
		// These three properties start with empty-string values on each new table.
		getProperties().add(DEFAULT_TITLE);
		getProperties().add(DEFAULT_DESCRIPTION);
		getProperties().add(DEFAULT_FOOTER);
	}

	/**
	 * Initialise the storage arrays.
	 *
	 * @param rows Number of rows to set.
	 * @param columns Number of columns to set.
	 */
	private void initStorage(int rows, int columns) {
		// The minimums guarantee that data[0] exists for the width checks in newColumn,
		// insertColumn and the resize helpers. For example, initStorage(0, 3) allocates 10 rows by
		// 3 columns.
		if (rows < MIN_ROWS) {
			rows = MIN_ROWS;
		}
		if (columns < MIN_COLUMNS) {
			columns = MIN_COLUMNS;
		}

		// setup storage
		columnProperties = new PropertySet[columns];
		columnHash = new int[columns];
		columnStrings = new String[columns];
		columnKeys = new Object[columns];
		columnQnames = new String[columns];
		columnNames = new String[columns];
		columnTypes = new Class[columns];
		data = new Object[rows][columns];
	}

	/**
	 * Copy Constructor for any Table.
	 *
	 * @param template Table to copy.
	 */
	private void copyTemplate(Table template) {
		// Storage is sized from the template's counts, raised to the minimums. Column metadata is
		// copied first so that every index up to lastColumn can be turned into a view.
		initStorage(template.getRowCount(), template.getColumnCount());
		lastColumn = template.getColumnCount() - 1;
		for (int i = 0; i <= lastColumn; i++) {
			copyColumn(i, template.getColumn(i));
		}
		for (Table.Row row : template) {
			// lastRow starts at -1 and advances once per template row, so it ends at the row count
			// minus one. Each value lands at its cell's own column index, not at its position in
			// the row.
			lastRow++;
			for (Table.Cell cell : row) {
				data[lastRow][cell.getColumnIndex()] = cell.getData();
			}
		}
	}

	/**
	 * Copy Column Template.
	 *
	 * @param i Index.
	 * @param column Column to copy.
	 */
	protected void copyColumn(int i, Table.Column column) {
		// The view writes through to this table's arrays at index i, so i must not exceed
		// lastColumn.
		Table.Column copy = getInternalColumn(i);
		copy.setName(column.getName());
		copy.setQName(column.getQName());
		// getType reports Object.class for a type it cannot determine, so that value is not
		// stored; the copy is left free to infer its own type later.
		if (Object.class != column.getType()) {
			copy.setType(column.getType());
		}
		if (null != column.getKey()) {
			copy.setKey(column.getKey());
		}
		// Adds into the property set that getProperties creates on demand for this column.
		if (!column.getProperties().isEmpty()) {
			copy.getProperties().addAll(column.getProperties());
		}
	}

	/**
	 * We always want to return our internal ArrayColumn.
	 *
	 * @param i Column index.
	 * @return the internal ArrayColumn.
	 */
	protected ArrayColumn getInternalColumn(int i) {
		// Each call builds a new index-only view. All column access in this class goes through
		// here, so a subclass override changes the column type everywhere.
		return new ArrayColumn(i);
	}

	/**
	 * Copy Constructor for ArrayTable type.
	 *
	 * @param template Table to copy.
	 */
	private void copyTemplate(ArrayTable template) {
		if (0 == template.data.length) {
			return;
		}

		// The grid is trimmed to exactly the template's used region, while the column arrays below
		// keep the template's full length.
		copyData(template.data, template.lastRow, template.lastColumn);
		lastRow = template.lastRow;
		lastColumn = template.lastColumn;

		// System.arraycopy copies references, so the clone and the template share the same key
		// objects and the same per-column PropertySet objects.
		columnKeys = new Object[template.columnKeys.length];
		System.arraycopy(template.columnKeys, 0, columnKeys, 0, columnKeys.length);

		columnNames = new String[template.columnNames.length];
		System.arraycopy(template.columnNames, 0, columnNames, 0, columnNames.length);

		columnQnames = new String[template.columnQnames.length];
		System.arraycopy(template.columnQnames, 0, columnQnames, 0, columnQnames.length);

		columnTypes = new Class[template.columnTypes.length];
		System.arraycopy(template.columnTypes, 0, columnTypes, 0, columnTypes.length);

		columnProperties = new PropertySet[template.columnProperties.length];
		System.arraycopy(template.columnProperties, 0, columnProperties, 0, columnProperties.length);

		// Cached hashes and strings are copied as well; they still match, because names, qnames
		// and types are copied alongside them.
		columnHash = new int[template.columnHash.length];
		System.arraycopy(template.columnHash, 0, columnHash, 0, columnHash.length);

		columnStrings = new String[template.columnStrings.length];
		System.arraycopy(template.columnStrings, 0, columnStrings, 0, columnStrings.length);
	}

	/**
	 * Copy Data.
	 *
	 * @param original Original Data.
	 * @param lastRowIndex Last Row Index.
	 * @param lastColIndex Last Row Column.
	 */
	private void copyData(Object[][] original, int lastRowIndex, int lastColIndex) {
		// With no template rows, a single empty row is allocated so that data[0] exists for later
		// width checks. lastColumn is still -1 from its initialiser here, so for any real column
		// index this choice depends only on the row count.
		if ((-1 == lastRowIndex) && (lastColIndex >= lastColumn)) {
			data = new Object[1][lastColIndex + 1];
		} else {
			data = new Object[lastRowIndex + 1][lastColIndex + 1];
		}

		// Only the used region is copied, lastColIndex + 1 cells per row.
		for (int i = 0; i <= lastRowIndex; i++) {
			try {
				System.arraycopy(original[i], 0, data[i], 0, lastColIndex + 1);
			} catch (ArrayIndexOutOfBoundsException oops) {
				System.err.println("current index i: " + i
						+ ", lastColIndex: " + lastColIndex
						+ ", data.length: " + data.length
						+ ", data[0].length: " + data[0].length
						+ ", lastRowIndex: " + lastRowIndex
						+ ", original.length: " + original.length
						+ ", original[0].length:" + original[0].length);
			}
		}
	}

	/**
	 * A null title removes the title property and records titleOn as false; any other value is
	 * stored and sets titleOn to true.
	 */
	public void setTitle(String title) {
		if (null != title) {
			getProperties().add("title", title);
			getProperties().add("titleOn", Boolean.valueOf(true));
		} else {
			getProperties().remove("title");
			getProperties().add("titleOn", Boolean.valueOf(false));
		}
	}

	/**
	 * Same pattern as setTitle, using footer and footerOn.
	 */
	public void setFooter(String footer) {
		if (null != footer) {
			getProperties().add("footer", footer);
			getProperties().add("footerOn", Boolean.valueOf(true));
		} else {
			getProperties().remove("footer");
			getProperties().add("footerOn", Boolean.valueOf(false));
		}
	}

	@Override
	public Table.Cell getCell(int rowIndex, int columnIndex) {
		// Bounds are checked by the ArrayCell constructor against lastRow and lastColumn.
		return new ArrayCell(rowIndex, columnIndex);
	}

	@Override
	public Object getData(int rowIndex, int columnIndex)
			throws IndexOutOfBoundsException {
		// There is no check against lastRow or lastColumn here, so any index inside the allocated
		// storage works, including spare rows and columns beyond the used region.
		return data[rowIndex][columnIndex];
	}

	@Override
	public Integer getIntData(int rowIndex, int cellIndex)
			throws IndexOutOfBoundsException {
		// Conversion order: an Integer is returned as is, and any other Number is truncated by
		// intValue, so 3.9 gives 3 and a Long outside int range keeps only its low 32 bits. A
		// numeric String is parsed. Anything else, or a parse failure, gives null.
		Object data = getData(rowIndex, cellIndex);
		if (data instanceof Integer) {
			return (Integer) data;
		}
		if (data instanceof Number) {
			return ((Number) data).intValue();
		}
		// else perhaps it's a number as a string?
		if ((data instanceof String) && Strings.isNumber(data.toString())) {
			try {
				return Integer.parseInt(data.toString());
			} catch (NumberFormatException supress) {
			}
		}

		return null;
	}

	@Override
	public Long getLongData(int rowIndex, int cellIndex)
			throws IndexOutOfBoundsException {
		// Same order as getIntData but using longValue; a String that Long.parseLong rejects gives
		// null.
		Object data = getData(rowIndex, cellIndex);
		if (data instanceof Long) {
			return (Long) data;
		}
		if (data instanceof Number) {
			return ((Number) data).longValue();
		}
		// else perhaps it's a number as a string?
		if ((data instanceof String) && Strings.isNumber(data.toString())) {
			try {
				return Long.parseLong(data.toString());
			} catch (NumberFormatException supress) {
			}
		}

		return null;
	}

	@Override
	public Double getDoubleData(int rowIndex, int cellIndex)
			throws IndexOutOfBoundsException {
		// Same pattern; doubleValue widens any Number, so an Integer 7 gives 7.0.
		Object data = getData(rowIndex, cellIndex);
		if (data instanceof Double) {
			return (Double) data;
		}
		if (data instanceof Number) {
			return ((Number) data).doubleValue();
		}
		// else perhaps it's a number as a string?
		if ((data instanceof String) && Strings.isNumber(data.toString())) {
			try {
				return Double.parseDouble(data.toString());
			} catch (NumberFormatException supress) {
			}
		}
		return null;
	}

	@Override
	public DateTime getDateTimeData(int rowIndex, int cellIndex)
			throws IndexOutOfBoundsException {
		// Accepts a DateTime, a Date, a positive Long read as epoch milliseconds, or a String
		// parsed by DateTimeSerialiser. A Long of 0 or below, and any parse exception, gives null.
		Object data = getData(rowIndex, cellIndex);
		if (data instanceof DateTime) {
			return (DateTime) data;
		}
		if (data instanceof Date) {
			return new DateTime((Date) data);
		}
		if (data instanceof Long) {
			Long ts = (Long) data;
			if (0L < ts) {
				return new DateTime(ts.longValue());
			}
		} else if (data instanceof String) {
			try {
				return (DateTime) (new DateTimeSerialiser()).fromString(data.toString());
			} catch (Exception supress) {
			}
		}
		return null;
	}

	@Override
	public Date getDateData(int rowIndex, int cellIndex)
			throws IndexOutOfBoundsException {
		// Same sources as getDateTimeData, converted to java.util.Date. A Timestamp is a Date
		// subclass, so it is returned unchanged by the first test.
		Object data = getData(rowIndex, cellIndex);
		if (data instanceof Date) {
			return (Date) data;
		}
		if (data instanceof DateTime) {
			return ((DateTime) data).toDate();
		}
		if (data instanceof Long) {
			Long ts = (Long) data;
			if (0L < ts) {
				return new Date(ts.longValue());
			}
		} else if (data instanceof String) {
			try {
				return (Date) (new DateSerialiser()).fromString(data.toString());
			} catch (Exception supress) {
			}
		}
		return null;
	}

	@Override
	public Timestamp getTimestampData(int rowIndex, int cellIndex)
			throws IndexOutOfBoundsException {
		// Timestamp is tested before Date because Timestamp extends Date and must not be rebuilt.
		Object data = getData(rowIndex, cellIndex);
		if (data instanceof Timestamp) {
			return (Timestamp) data;
		}
		if (data instanceof DateTime) {
			return new Timestamp(((DateTime) data).getMillis());
		}
		if (data instanceof Date) {
			return new Timestamp(((Date) data).getTime());
		}
		if (data instanceof Long) {
			Long ts = (Long) data;
			if (0L < ts) {
				return new Timestamp(ts.longValue());
			}
		} else if (data instanceof String) {
			try {
				return (Timestamp) (new TimestampSerialiser()).fromString(data.toString());
			} catch (Exception supress) {
			}
		}
		return null;
	}

	@Override
	public Boolean getBooleanData(int rowIndex, int cellIndex)
			throws IndexOutOfBoundsException {
		// Numbers are judged by intValue, so 0.5 truncates to 0 and gives false while 2 gives
		// true. Strings go through Strings.readAsStrictBoolean, and any exception from it gives
		// null.
		Object data = getData(rowIndex, cellIndex);
		if (data instanceof Boolean) {
			return (Boolean) data;
		}
		if (data instanceof Number) {
			return 0 != ((Number) data).intValue();
		}
		if (data instanceof String) {
			try {
				return Strings.readAsStrictBoolean(data.toString());
			} catch (Exception supress) {
			}
		}
		return null;
	}

	@Override
	public String getStringData(int rowIndex, int cellIndex)
			throws IndexOutOfBoundsException {
		// Non-string values are rendered by ToString, so only a null cell returns null.
		Object data = getData(rowIndex, cellIndex);
		if (data instanceof String) {
			return data.toString();
		}

		if (null != data) {
			return (new ToString()).toString(data);
		}

		return null;
	}

	@Override
	public Table setData(int rowIndex, int columnIndex, Object value)
			throws IndexOutOfBoundsException {
		// Writes without checking lastRow or lastColumn, so a value can land in a spare cell
		// outside the used region.
		data[rowIndex][columnIndex] = value;
		return this;
	}

	@Override
	public Table.Column getColumn(int index) {
		// Throws IndexOutOfBoundsException from the ArrayColumn constructor when index exceeds
		// lastColumn.
		return getInternalColumn(index);
	}

	@Override
	public Table.Column getColumnByKey(Object key) {
		// A null key never matches, not even a column whose key is null.
		if (null != key) {
			for (int i = 0; i <= lastColumn; i++) {
				if (key.equals(columnKeys[i])) {
					return getInternalColumn(i);
				}
			}
		}
		return null;
	}

	@Override
	public Table.Column getColumn(String colName) {
		// Matches either the URI-segment name or the qualified name, and the first matching column
		// wins. A null or empty name returns null.
		if ((null != colName) && (0 != colName.length())) {
			for (int i = 0; i <= lastColumn; i++) {
				if ((colName.equals(columnNames[i]))
						|| (colName.equals(columnQnames[i]))) {
					return getInternalColumn(i);
				}
			}
		}

		return null;
	}

	@Override
	public Table.Column getLastColumn() {
		return getInternalColumn(lastColumn);
	}

	@Override
	public Table.Column getColumn(Table.Column referenceColumn) {
		if (null == referenceColumn) {
			return null;
		}

		ArrayColumn match = null;
		// Tries the reference's own index first, then scans every used column. The match is
		// decided by the reference column's equals, not by position.
		if ((0 <= referenceColumn.getColumnIndex())
				&& (lastColumn >= referenceColumn.getColumnIndex())) {
			match = getInternalColumn(referenceColumn.getColumnIndex());
			if (referenceColumn.equals(match)) {
				return match;
			}
		}
		for (int i = 0; i <= lastColumn; i++) {
			match = getInternalColumn(i);
			if (referenceColumn.equals(match)) {
				return match;
			}
		}

		return null;
	}

	@Override
	public int getColumnCount() {
		// Counts the used region only; spare storage columns are not included.
		return lastColumn + 1;
	}

	@Override
	public Iterator<Table.Column> getColumnIterator() {
		return new Iterator<Table.Column>() {

			int index = -1;

			@Override
			public boolean hasNext() {
				// Reads lastColumn on every call, so columns added during iteration are also
				// returned.
				return index < lastColumn;
			}

			@Override
			public Table.Column next() {
				if (!hasNext()) {
					throw new IndexOutOfBoundsException();
				}
				return getInternalColumn(++index);
			}

			/**
			 * Not Supported.
			 */
			@Override
			public void remove() {
				throw new RenletroRuntimeException(); // only code problems could
				// cause this exception
			}
		};
	}

	@Override
	public String[] getColumnNames() {
		// Returns the qualified names. An entry never given a qname is null here, unlike
		// ArrayColumn.getQName, which falls back to the name.
		String[] copy = new String[lastColumn + 1];

		System.arraycopy(columnQnames, 0, copy, 0, copy.length);

		return copy;
	}

	@Override
	public List<Table.Column> getColumns() {
		if (0 > lastColumn) {
			return Collections.emptyList();
		}

		// The capacity is only a sizing hint; the list holds exactly lastColumn + 1 new views.
		ArrayList<Table.Column> copy = new ArrayList<Table.Column>(lastColumn + (lastColumn / 3));
		for (int i = 0; i <= lastColumn; i++) {
			copy.add(getInternalColumn(i));
		}

		return copy;
	}

	/**
	 * An existing id property wins. Otherwise an id is generated from the shared sequence and
	 * stored, so later calls return the same value.
	 */
	@Override
	public String getIdentity() {
		// straight from the properties?
		if (!getProperties().isEmpty()) {
			Property<?> idOverride =
					getProperties().get("id");
			if (null != idOverride) {
				return idOverride.getStringValue();
			}
		}

		// not available so build it
		Property<String> newId =
				new Property<String>("id",
						generateIdentity());
		getProperties().add(newId);

		return newId.getStringValue();
	}

	/**
	 * @return an auto-generated unique identity.
	 */
	public String generateIdentity() {
		// The sequence is static, so every ArrayTable instance draws its generated identity from
		// the same OIDSequence.
		return sequence.generate();
	}

	@Override
	public Table.Row getRow(int index) {
		// Only the upper bound is checked, here and again in ArrayRow's constructor.
		if (index > lastRow) {
			throw new IndexOutOfBoundsException();
		}

		return new ArrayRow(index);
	}

	@Override
	public int getRowCount() {
		return lastRow + 1;
	}

	@Override
	public int getCellCount() {
		// Counts used cells whether or not they hold values; for example, 4 rows by 3 columns
		// gives 12.
		return getRowCount() * getColumnCount();
	}

	@Override
	public List<Table.Row> getRows() {
		if (0 > lastRow) {
			return Collections.emptyList();
		}
		ArrayList<Table.Row> rows = new ArrayList<Table.Row>(lastRow + (lastRow / 3));
		for (int i = 0; i <= lastRow; i++) {
			rows.add(new ArrayRow(i));
		}

		return rows;
	}

	@Override
	public List<Table.Row> getRows(int start, int end) {
		// end is exclusive, so getRows(2, 5) returns rows 2, 3 and 4. An end at or before start
		// gives an empty list, and an index above lastRow throws from the ArrayRow constructor.
		int size = end - start;
		if (0 >= size) {
			return Collections.emptyList();
		}
		ArrayList<Table.Row> rows = new ArrayList<Table.Row>(size + (size / 3));
		for (int i = start; i < end; i++) {
			rows.add(new ArrayRow(i));
		}

		return rows;
	}

	@Override
	public Table.Column insertColumn(int position) {
		// A negative position is clamped to 0, and a position past the last column simply appends
		// through newColumn.
		if (0 > position) {
			position = 0;
		}
		if (position > lastColumn) {
			return newColumn();
		}

		// resize as needed
		if (lastColumn == (data[0].length - 1)) {
			// Grows only when the grid has no spare column. resize widens the grid and then every
			// column array, so the shifts below have room at j + 1.
			resize(0, colIncrement());
		}

		// shift the column meta-data once, independent of the row count
		for (int j = lastColumn; j >= position; j--) {
			// Example: with columns a, b and c and a position of 1, c moves to index 3 and b to
			// index 2, then index 1 is cleared. Column views taken earlier keep their old index
			// and now see the shifted columns.
			columnNames[j + 1] = columnNames[j];
			columnQnames[j + 1] = columnQnames[j];
			columnTypes[j + 1] = columnTypes[j];
			columnKeys[j + 1] = columnKeys[j];
			columnProperties[j + 1] = columnProperties[j];
			columnHash[j + 1] = columnHash[j];
			columnStrings[j + 1] = columnStrings[j];
		}
		columnNames[position] = null;
		columnQnames[position] = null;
		columnTypes[position] = null;
		columnKeys[position] = null;
		columnProperties[position] = null;
		columnHash[position] = 0;
		columnStrings[position] = null;

		// Each used row is shifted the same way and its new cell starts as null; rows beyond
		// lastRow are left untouched.
		for (int i = 0; i <= lastRow; i++) {
			for (int j = lastColumn; j >= position; j--) {
				data[i][j + 1] = data[i][j];
			}
			data[i][position] = null;
		}

		// lastColumn is raised only after the arrays hold the shifted data, because the returned
		// view's constructor checks against it.
		lastColumn++;

		return getInternalColumn(position);
	}

	@Override
	public boolean isEmpty() {
		// A table counts as empty when it has no used rows or columns, or when every used cell is
		// null, so rows full of nulls are empty.
		if ((0 > lastRow) || (0 > lastColumn)) {
			return true;
		}

		for (int i = 0; i <= lastRow; i++) {
			for (int j = 0; j <= lastColumn; j++) {
				if (null != data[i][j]) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The subset may not have more columns than this table. Each of its columns must then be found
	 * here through getColumn's equality, regardless of position or order.
	 */
	@Override
	public boolean isSuperSetOf(Table subset) {
		if (null == subset) {
			return false;
		}

		// check length
		if ((lastColumn >= 0) && (subset.getColumnCount() > (lastColumn + 1))) {
			return false;
		}
		if ((lastColumn < 0) && (subset.getColumnCount() != 0)) {
			return false;
		}

		// check column names
		for (int i = 0; i < subset.getColumnCount(); i++) {
			if (null == getColumn(subset.getColumn(i))) {
				return false;
			}
		}

		return true;
	}

	@Override
	public <T> List<T> extract(Table.Extractor<T> rowExtractor) {
		// Tables whose used cells are all null also return an empty list, without the extractor
		// being called.
		if (isEmpty()) {
			return Collections.<T>emptyList();
		}

		ArrayList<T> extracted = new ArrayList<T>();
		for (Table.Row row : this) {
			// Produces one extractor result per used row, in row order.
			extracted.add(rowExtractor.readRow(row));
		}

		return extracted;
	}

	@Override
	public void deleteLastRow() {
		// The removed row's cells are cleared, so a later newRow at that index starts from nulls.
		int row = lastRow;
		lastRow--;
		for (int i = 0; i <= lastColumn; i++) {
			data[row][i] = null;
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		if (this == obj) {
			return true;
		}

		if (obj instanceof Table) {
			Table tmp = (Table) obj;

			// Compares columns index by index, then rows index by index. Two tables with equal
			// columns and equal cell values are therefore equal whatever their names, identities,
			// properties or spare capacity.
			int numCols = getColumnCount();
			if (numCols == tmp.getColumnCount()) {
				for (int c = 0; c < numCols; c++) {
					if (!getColumn(c).equals(tmp.getColumn(c))) {
						return false;
					}
				}
			} else {
				return false;
			}

			int numRows = getRowCount();
			if (numRows == tmp.getRowCount()) {
				for (int r = 0; r < numRows; r++) {
					if (!getRow(r).equals(tmp.getRow(r))) {
						return false;
					}
				}
			} else {
				return false;
			}

			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Only the column hashes feed the result; cell data does not.
		int hash = 37;
		for (int i = 0; i <= lastColumn; i++) {
			hash ^= getInternalColumn(i).hashCode();
		}

		return hash;
	}

	@Override
	public Table.Column newColumn() {
		// grow underlying arrays as necessary
		if (((columnNames.length - 1) <= lastColumn)
				|| ((data[0].length - 1) <= lastColumn)) {
			// Grows when either the column arrays or the grid lack a spare slot. Both checks
			// matter after cloning, where the grid is trimmed but the column arrays keep the
			// template's length.
			resize(0, colIncrement());
		}

		// The new column has no name, type or key set; its name reads as its index until setName
		// is called.
		lastColumn++;

		return getInternalColumn(lastColumn);
	}

	@Override
	public Table.Column newColumn(Table.Column template) {
		Table.Column newCol = newColumn();

		// Copies the template's metadata into the new column. The qname is set only when the
		// template returns a different String reference for its qname than for its name.
		newCol.setName(template.getName());
		if (template.getName() != template.getQName()) {
			newCol.setQName(template.getQName());
		}
		if (Object.class != template.getType()) {
			newCol.setType(template.getType());
		}
		newCol.setKey(template.getKey());
		newCol.getProperties().addAll(template.getProperties());

		return newCol;
	}

	@Override
	public Table.Row newRow() {
		// grow underlying arrays as necessary
		if ((data.length - 1) <= lastRow) {
			// Grows by rowIncrement when no spare row is left.
			resize(rowIncrement(), 0);
		}

		lastRow++;

		return new ArrayRow(lastRow);
	}

	/**
	 * Internal method to resize underlying array storage. This method sets any
	 * arrays that track columns to the same length.
	 *
	 * @param rows Number of rows to add.
	 * @param columns Number of columns to add.
	 */
	public void resize(int rows, int columns) {
		// The grid must be resized first, because each helper below compares its array against
		// data[0].length; run in another order, the column arrays would keep their old width.
		resizeData(rows, columns);
		resizeNames();
		resizeTypes();
		resizeHash();
		resizeToString();
		resizeKeys();
		resizeProperties();
	}

	/**
	 * Resize Names.
	 */
	private void resizeNames() {
		// Names and qnames grow together, so both stay indexable at every grid column.
		if (columnNames.length < data[0].length) {
			String[] expandedNames = new String[data[0].length];
			System.arraycopy(columnNames, 0, expandedNames, 0, columnNames.length);
			columnNames = expandedNames;

			String[] expandedQNames = new String[data[0].length];
			System.arraycopy(columnQnames, 0, expandedQNames, 0, columnQnames.length);
			columnQnames = expandedQNames;
		}
	}

	/**
	 * Resize Types.
	 */
	private void resizeTypes() {
		if (columnTypes.length < data[0].length) {
			Class<?>[] expanded = new Class[data[0].length];
			System.arraycopy(columnTypes, 0, expanded, 0, columnTypes.length);
			columnTypes = expanded;
		}
	}

	/**
	 * Resize Hash.
	 */
	private void resizeHash() {
		if (columnHash.length < data[0].length) {
			int[] expanded = new int[data[0].length];
			System.arraycopy(columnHash, 0, expanded, 0, columnHash.length);
			columnHash = expanded;
		}
	}

	/**
	 * Resize Strings.
	 */
	private void resizeToString() {
		if (columnStrings.length < data[0].length) {
			String[] expanded = new String[data[0].length];
			System.arraycopy(columnStrings, 0, expanded, 0, columnStrings.length);
			columnStrings = expanded;
		}
	}

	/**
	 * Resize Keys.
	 */
	private void resizeKeys() {
		if (columnKeys.length < data[0].length) {
			Object[] expanded = new Object[data[0].length];
			System.arraycopy(columnKeys, 0, expanded, 0, columnKeys.length);
			columnKeys = expanded;
		}
	}

	/**
	 * Resize Properties.
	 */
	private void resizeProperties() {
		if (columnProperties.length < data[0].length) {
			PropertySet[] expanded = new PropertySet[data[0].length];
			System.arraycopy(columnProperties, 0, expanded, 0, columnProperties.length);
			columnProperties = expanded;
		}
	}

	/**
	 * Increment data rows. Overridable for aggressive growth in critical
	 * circumstances.
	 *
	 * @return Number of rows to add.
	 */
	protected int rowIncrement() {
		// The step shrinks relative to the size: 10 rows add 10, 500 add 250, 6000 add 2000, 60000
		// add 12000, and 200000 add 20000.
		if (500 > data.length) {
			return data.length;
		}
		if (5000 > data.length) {
			return data.length / 2;
		}
		if (50000 > data.length) {
			return data.length / 3;
		}
		if (100000 > data.length) {
			return data.length / 5;
		}
		return data.length / 10;
	}

	/**
	 * Increment Column size. Overridable for aggressive growth in critical
	 * circumstances.
	 *
	 * @return Number of columns to add.
	 */
	protected int colIncrement() {
		// Based on the column arrays' length: under 10 columns, 2 are added, so 7 becomes 9; with
		// 12 columns, 4 are added.
		if (10 > columnNames.length) {
			return 2;
		}
		return columnNames.length / 3;
	}

	/**
	 * Increment Table Size in Data plane. This method ensures bounds
	 * are checked.
	 *
	 * @param rows Number of rows to add.
	 * @param columns Number of columns to add.
	 */
	protected void resizeData(int rows, int columns) {
		// The new width comes from columnNames.length rather than the grid's width, so a grid
		// narrower than the column arrays catches up. A row total of zero or less falls back to
		// rowIncrement.
		int newInnerSize = columnNames.length + columns;
		int newOuterSize = data.length + rows;
		if (0 >= newOuterSize) {
			newOuterSize = rowIncrement();
		}

		Object[][] expanded = new Object[newOuterSize][newInnerSize];
		// Growing past MAX_ARRAY_SIZE rows throws RenletroRuntimeException. In that case the table
		// keeps its old storage unchanged.
		if (newOuterSize > MAX_ARRAY_SIZE) {
			throw new RenletroRuntimeException("Very large Table dataset size: "
					+ this
					+ " halting data set creation/expansion to avoid Memory Overload!");
		}
		// The message includes this table's toString, which can assign an identity to a table that
		// lacked one.
		if (newOuterSize > MAX_ARRAY_SIZE_WARNING) {
			logger.warn("Large Table dataset approaching configured limit: "
					+ MAX_ROWS
					+ " possible memory overload caused by: "
					+ this);
		}

		// Only the used region is carried over into the new grid; values in spare cells are not
		// copied.
		for (int i = 0; i <= lastRow; i++) {
			System.arraycopy(data[i], 0, expanded[i], 0, lastColumn + 1);
		}

		data = expanded;
	}

	@Override
	public Iterator<Table.Row> iterator() {
		return new Iterator<Table.Row>() {

			int index = -1;

			@Override
			public boolean hasNext() {
				// Reads lastRow on every call, so rows added by newRow during iteration are also
				// visited.
				return lastRow > index;
			}

			@Override
			public Table.Row next() {
				if (!hasNext()) {
					throw new IndexOutOfBoundsException();
				}
				return new ArrayRow(++index);
			}

			/**
			 * Not Supported.
			 */
			@Override
			public void remove() {
				throw new RenletroRuntimeException(); // only code problems could
				// cause this exception
			}
		};
	}

	@Override
	public PropertySet getProperties() {
		return properties;
	}

	@Override
	public String getName() {
		// Without a name property, the identity is returned, and an id is generated and stored if
		// none exists yet.
		if (null == properties.get("name")) {
			return getIdentity();
		}
		return properties.get("name").getStringValue();
	}

	public String getQName() {
		// Uses the qname property if present, otherwise falls back to getName.
		String value = getProperties().getValue("qname", String.class);
		if (null == value) {
			value = getName();
		}
		return value;
	}

	public void setQName(String name) {
		properties.add("qname", name);
	}

	@Override
	public Table setName(String name) {
		// The stored name is always the URI-segment form. The raw input is kept as the qname when
		// the conversion changed it, or when no qname exists yet.
		String value = URIHelper.toURISegment(name);
		if ((null != name) && (!name.equals(value))) {
			setQName(name);
		} else {
			if (null == getProperties().get("qname")) {
				setQName(name);
			}
		}

		properties.add("name", value);
		return this;
	}

	@Override
	public String xmlName() {
		return "table";
	}

	@Override
	public Class<? extends XMLReader<?>> xmlReaderClass() {
		return ArrayTableReader.class;
	}

	@Override
	public Class<? extends XMLWriter> xmlWriterClass() {
		return TableWriter.class;
	}

	@Override
	public String toXML() {
		// Writes through a new TableWriter into a builder with an initial capacity of 1024.
		return createXMLWriter().write(this, new StringBuilder(1024)).toString();
	}

	@Override
	public XMLWriter createXMLWriter() {
		return new TableWriter();
	}

	@Override
	public void toXML(XMLSerializer serializerToUse)
			throws IOException,
			XMLStreamException {
		createXMLWriter().write(this, serializerToUse);
	}

	@Override
	public Object[] clearColumnKeys() {
		// Returns the keys of the used columns and clears them, so getColumnByKey and the row's
		// getCell(key) stop matching until keys are set again.
		Object[] output = new Object[getColumnCount()];
		for (int i = 0; i < getColumnCount(); i++) {
			output[i] = columnKeys[i];
			columnKeys[i] = null;
		}
		return output;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(64);
		// Calling getIdentity here stores a generated id on a table that lacks one, so printing a
		// table can add to its properties.
		builder
				.append("Table:{")
				.append("rows=").append(getRowCount())
				.append(", cols=").append(getColumns())
				.append(", qname=").append(getQName())
				.append(", name=").append(getName())
				.append(", id=").append(getIdentity());
		builder.append("}");
		return builder.toString();
	}

	/**
	 * Cell Internal Class.
	 */
	private class ArrayCell
			implements Table.Cell {

		private static final long serialVersionUID = 1;
		private final int rowIndex;
		private final int colIndex;

		private ArrayCell(int row, int column) {
			// Only upper bounds are checked; a negative index passes here and fails on the first
			// array access.
			if (row > lastRow) {
				throw new IndexOutOfBoundsException("Row Index:"
						+ row + " > Last Index:" + lastRow);
			}
			if (column > lastColumn) {
				throw new IndexOutOfBoundsException(
						"Column Index:" + column + " > Last Index:" + lastColumn);
			}
			rowIndex = row;
			colIndex = column;
		}

		@Override
		public String xmlName() {
			return "td";
		}

		/**
		 * Not implemented.
		 *
		 * @return null
		 */
		@Override
		public Class<? extends XMLReader<?>> xmlReaderClass() {
			return null;
		}

		@Override
		public Class<? extends XMLWriter> xmlWriterClass() {
			return CellWriter.class;
		}

		@Override
		public String toXML() {
			return createXMLWriter().write(this, new StringBuilder(64)).toString();
		}

		@Override
		public XMLWriter createXMLWriter() {
			// Each writer gets a new TableStyler built over the owning table.
			return new CellWriter(new TableStyler(ArrayTable.this));
		}

		@Override
		public void toXML(XMLSerializer serializerToUse)
				throws IOException,
				XMLStreamException {
			createXMLWriter().write(this, serializerToUse);
		}

		@Override
		public String toString() {
			return Td.toString(this);
		}

		@Override
		public Table.Column getColumn() {
			return getInternalColumn(colIndex);
		}

		@Override
		public int getColumnIndex() {
			return colIndex;
		}

		/**
		 * Reads the grid live, so the cell reflects later writes to its position. After
		 * insertColumn it sees whatever value now sits at its index.
		 */
		@Override
		public Object getData() {
			return data[rowIndex][colIndex];
		}

		@Override
		public Integer getIntData() {
			return ArrayTable.this.getIntData(rowIndex, colIndex);
		}

		@Override
		public Long getLongData() {
			return ArrayTable.this.getLongData(rowIndex, colIndex);
		}

		@Override
		public Double getDoubleData() {
			return ArrayTable.this.getDoubleData(rowIndex, colIndex);
		}

		@Override
		public DateTime getDateTimeData() {
			return ArrayTable.this.getDateTimeData(rowIndex, colIndex);
		}

		@Override
		public Date getDateData()
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getDateData(rowIndex, colIndex);
		}

		@Override
		public Timestamp getTimestampData()
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getTimestampData(rowIndex, colIndex);
		}

		@Override
		public Boolean getBooleanData()
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getBooleanData(rowIndex, colIndex);
		}

		@Override
		public String getStringData() {
			return ArrayTable.this.getStringData(rowIndex, colIndex);
		}

		@Override
		public Table.Row getRow() {
			return new ArrayRow(rowIndex);
		}

		@Override
		public boolean isEmpty() {
			return null == data[rowIndex][colIndex];
		}

		@Override
		public Table.Cell setData(Object data) {
			ArrayTable.this.data[rowIndex][colIndex] = data;
			return this;
		}

		@Override
		public boolean equals(Object obj) {
			// Cells compare by data alone, ignoring row, column and table, so cells from different
			// tables holding equal values are equal; hashCode uses the same data.
			if (null == obj) {
				return false;
			}
			if (this == obj) {
				return true;
			}

			if (obj instanceof Table.Cell) {
				Table.Cell otherCell = (Table.Cell) obj;
				Object otherData = otherCell.getData();
				Object thisData = getData();
				if (null != thisData) {
					return thisData.equals(otherData);
				} else {
					return null == otherData;
				}
			}

			return false;
		}

		@Override
		public int hashCode() {
			Object thisData = getData();
			return (null == thisData) ? 0 : thisData.hashCode();
		}
	}

	/**
	 * Internal Row Class.
	 */
	private class ArrayRow
			implements Table.Row {

		private static final long serialVersionUID = 1;
		private final int rowIndex;

		private ArrayRow(int row) {
			if (row > lastRow) {
				throw new IndexOutOfBoundsException();
			}
			rowIndex = row;
		}

		@Override
		public Iterator<Table.Cell> iterator() {
			return new Iterator<Table.Cell>() {

				int index = -1;

				@Override
				public boolean hasNext() {
					// Reads lastColumn on every call, so the iteration covers columns added
					// meanwhile.
					return index < lastColumn;
				}

				@Override
				public Table.Cell next() {
					if (!hasNext()) {
						throw new IndexOutOfBoundsException();
					}
					return new ArrayCell(rowIndex, ++index);
				}

				/**
				 * Not Supported.
				 */
				@Override
				public void remove() {
					throw new RenletroRuntimeException();
				}
			};
		}

		@Override
		public Table.Cell getCell(Table.Column column) {
			// Resolves through the table's column matching, so a column from another table works
			// if it compares equal to one here.
			Table.Column found = ArrayTable.this.getColumn(column);
			if (null != found) {
				return new ArrayCell(rowIndex, found.getColumnIndex());
			}
			return null;
		}

		@Override
		public Table.Cell getCell(int index) {
			return new ArrayCell(rowIndex, index);
		}

		@Override
		public Table.Cell getLastCell() {
			if (-1 == lastColumn) {
				return null;
			}
			return new ArrayCell(rowIndex, lastColumn);
		}

		@Override
		public Object getData(int cellIndex)
				throws IndexOutOfBoundsException {
			return data[rowIndex][cellIndex];
		}

		@Override
		public Integer getIntData(int cellIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getIntData(rowIndex, cellIndex);
		}

		@Override
		public Long getLongData(int cellIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getLongData(rowIndex, cellIndex);
		}

		@Override
		public Double getDoubleData(int cellIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getDoubleData(rowIndex, cellIndex);
		}

		@Override
		public DateTime getDateTimeData(int cellIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getDateTimeData(rowIndex, cellIndex);
		}

		@Override
		public Date getDateData(int cellIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getDateData(rowIndex, cellIndex);
		}

		@Override
		public Timestamp getTimestampData(int cellIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getTimestampData(rowIndex, cellIndex);
		}

		@Override
		public Boolean getBooleanData(int cellIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getBooleanData(rowIndex, cellIndex);
		}

		@Override
		public String getStringData(int cellIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getStringData(rowIndex, cellIndex);
		}

		@Override
		public Table.Row setData(int cellIndex, Object value)
				throws IndexOutOfBoundsException {
			ArrayTable.this.data[rowIndex][cellIndex] = value;
			return this;
		}

		@Override
		public Table.Cell getCell(Object key) {
			ArrayCell cell = null;
			// Scans the full key array, including spare slots beyond lastColumn. The key argument
			// must not be null, since key.equals is called on it.
			for (int i = 0; i < columnKeys.length; i++) {
				if (key.equals(columnKeys[i])) {
					cell = new ArrayCell(rowIndex, i);
					break;
				}
			}
			return cell;
		}

		@Override
		public Table.Cell getCell(String columnName) {
			ArrayCell cell = null;
			// Scans the full name array. columnName must not be null, and it may match either the
			// name or the qname.
			for (int i = 0; i < columnNames.length; i++) {
				if ((columnName.equals(columnNames[i])) || (columnName
						.equals(columnQnames[i]))) {
					cell = new ArrayCell(rowIndex, i);
					break;
				}
			}
			return cell;
		}

		@Override
		public int getCellCount() {
			return lastColumn + 1;
		}

		@Override
		public Table getParent() {
			return ArrayTable.this;
		}

		@Override
		public int getRowIndex() {
			return rowIndex;
		}

		@Override
		public boolean isEmpty() {
			for (int i = 0; i <= lastColumn; i++) {
				if (null != data[rowIndex][i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean populate(Collection<?> data) {
			return populate((Iterable<?>) data);
		}

		@Override
		public boolean populate(Iterable<?> data) {
			// The first element decides the mode. If it is a Cell, every element is read as a Cell
			// and its data stored; otherwise the elements are stored as given. Values fill columns
			// from 0 upward, so the iterable must not hold more items than the grid is wide.
			if (null == data) {
				return false;
			}

			Iterator<?> iter = data.iterator();
			if (!iter.hasNext()) {
				return false;
			}

			Object obj = iter.next();
			int i = 1;
			if (obj instanceof Table.Cell) {
				ArrayTable.this.data[rowIndex][0] = ((Table.Cell) obj).getData();
				while (iter.hasNext()) {
					obj = iter.next();
					ArrayTable.this.data[rowIndex][i] = ((Table.Cell) obj).getData();
					i++;
				}
			} else {
				ArrayTable.this.data[rowIndex][0] = obj;
				while (iter.hasNext()) {
					obj = iter.next();
					ArrayTable.this.data[rowIndex][i] = obj;
					i++;
				}
			}

			return true;
		}

		@Override
		public boolean populate(Object... data) {
			if ((null == data) || (0 == data.length)) {
				return false;
			}

			// Follows the same first-element rule. In value mode exactly lastColumn + 1 values are
			// copied, so the array needs at least that many, and any extra entries are ignored.
			if (data[0] instanceof Table.Cell) {
				for (int i = 0; i < data.length; i++) {
					ArrayTable.this.data[rowIndex][i] = ((Table.Cell) data[i]).getData();
				}
			} else {
				System.arraycopy(data, 0, ArrayTable.this.data[rowIndex], 0, lastColumn + 1);
			}

			return true;
		}

		@Override
		public Object[] toArray() {
			// Copies the whole storage width, which can exceed getCellCount, so trailing entries
			// may be spare nulls.
			Object[] copy = new Object[ArrayTable.this.data[rowIndex].length];
			System.arraycopy(ArrayTable.this.data[rowIndex], 0, copy, 0, copy.length);
			return copy;
		}

		@Override
		public String xmlName() {
			return "tr";
		}

		/**
		 * @return null.
		 */
		@Override
		public Class<? extends XMLReader<?>> xmlReaderClass() {
			return null;
		}

		@Override
		public Class<? extends XMLWriter> xmlWriterClass() {
			return RowWriter.class;
		}

		@Override
		public String toXML() {
			return createXMLWriter().write(this, new StringBuilder(256)).toString();
		}

		@Override
		public XMLWriter createXMLWriter() {
			return new RowWriter(new TableStyler(ArrayTable.this));
		}

		@Override
		public void toXML(XMLSerializer serializerToUse)
				throws IOException,
				XMLStreamException {
			createXMLWriter().write(this, serializerToUse);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder(128);
			builder
					.append("Row(")
					.append(getRowIndex() + 1)
					.append(" of ")
					.append(ArrayTable.this.getRowCount())
					.append(")[");
			// Cells are joined by a bar; for example, the first of three rows might print as Row(1
			// of 3)[a|null|2].
			for (int i = 0; i < getCellCount(); i++) {
				if (0 != i) {
					builder.append("|");
				}
				builder.append(getCell(i).getData());
			}
			builder.append("]");
			return builder.toString();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object obj) {
			if (null == obj) {
				return false;
			}
			if (this == obj) {
				return true;
			}

			if (obj instanceof Table.Row) {
				Table.Row tmp = (Table.Row) obj;
				// Compares cell counts, then each pair of cells by data, calling the other row's
				// cell equals.
				int cellCount = getCellCount();
				if (cellCount == tmp.getCellCount()) {
					for (int i = 0; i < cellCount; i++) {
						if (!tmp.getCell(i).equals(getCell(i))) {
							return false;
						}
					}
					return true;
				}
			}

			return false;
		}

		@Override
		public int hashCode() {
			// Starts from the cell count and XORs in the column hashes; cell data does not enter
			// the result.
			int hash = getCellCount();
			for (int i = 0; i < getCellCount(); i++) {
				hash ^= getInternalColumn(i).hashCode();
			}

			return hash;
		}
	}

	/**
	 * Internal Column Class.
	 */
	protected class ArrayColumn
			implements Table.Column {

		/** Limit searching to 8k. */
		private static final int SEARCH_LIMIT = 8192;

		private static final long serialVersionUID = 1;
		protected final int colIndex;

		@Override
		public String getProperty(String name) {
			// Reads without creating the set, unlike getProperties, so a lookup never allocates.
			PropertySet set = columnProperties[colIndex];
			if (null != set) {
				Property<?> found = set.get(name);
				if (null != found) {
					return found.getStringValue();
				}
			}

			return null;
		}

		@Override
		public <T> T getProperty(String name, Class<T> type) {
			PropertySet set = columnProperties[colIndex];
			if (null != set) {
				Property<?> found = set.get(name);
				if (null != found) {
					Object value = found.getValue();
					if (null != value) {
						// A stored value of the requested type is cast directly; otherwise
						// Property.constructFromValue builds one from the property.
						if (type.isAssignableFrom(value.getClass())) {
							return type.cast(value);
						}
						return Property.constructFromValue(type, found);
					}
				}
			}

			return null;
		}

		/**
		 * Not sampled - actual readings.
		 */
		@Override
		public Double average() {
			// Null cells count toward the divisor: an Integer column holding 2, null and 4 sums to
			// 6 over 3 cells, giving 2.0.
			Number sum = sum();
			// A non-numeric sum or an empty column yields null.
			if ((null == sum) || (0 == getCellCount())) {
				return null;
			}

			return sum.doubleValue() / getCellCount();
		}

		@Override
		public Number sum() {
			// Chooses by getType, which may infer the type from a sampled cell. Integer and Long
			// columns sum as long, Double columns as double, and any other type gives null. Every
			// non-null cell must be a Number for the casts in the sums to succeed.
			if (Integer.class.isAssignableFrom(getType())
					|| Long.class.isAssignableFrom(getType())) {
				return longSum();
			}

			if (Double.class.isAssignableFrom(getType())) {
				return doubleSum();
			}

			return null;
		}

		private long longSum() {
			// Each value goes through longValue, so a fractional Number in a Long-typed column
			// adds only its integer part.
			long sum = 0;
			Number next = null;
			for (int i = 0; i <= lastRow; i++) {
				next = (Number) data[i][colIndex];
				if (null != next) {
					sum += next.longValue();
				}
			}
			return sum;
		}

		private double doubleSum() {
			double sum = 0;
			Number next = null;
			for (int i = 0; i <= lastRow; i++) {
				next = (Number) data[i][colIndex];
				if (null != next) {
					sum += next.doubleValue();
				}
			}
			return sum;
		}

		private final class ColumnCellIterator
				implements Iterator<Table.Cell> {

			int currentIndex = -1;

			@Override
			public boolean hasNext() {
				// Reads lastRow on every call, so rows added during iteration are included.
				return currentIndex < lastRow;
			}

			@Override
			public Table.Cell next() {
				if (!hasNext()) {
					throw new IndexOutOfBoundsException();
				}
				currentIndex++;
				return new ArrayCell(currentIndex, colIndex);
			}

			@Override
			public void remove() {
				throw new RenletroRuntimeException();
			}
		}

		/**
		 * Constructor.
		 *
		 * @param column Column Index.
		 */
		protected ArrayColumn(int column) {
			// Only the upper bound is checked, so the index is valid just while lastColumn stays
			// at or above it.
			if (column > lastColumn) {
				throw new IndexOutOfBoundsException();
			}
			colIndex = column;
		}

		@Override
		public PropertySet getProperties() {
			// Creates and stores an empty set on first access, so callers can add to the returned
			// set directly.
			PropertySet set = columnProperties[colIndex];
			if (null == set) {
				set = new PropertySet();
				columnProperties[colIndex] = set;
			}

			return set;
		}

		@Override
		public boolean isPrimaryKey() {
			// The flag is stored as a Boolean but read back through its string value with
			// Strings.readAsBoolean.
			Property<?> p = getProperties().get("primary.key");
			if (null != p) {
				return Strings.readAsBoolean(p.getStringValue());
			}
			return false;
		}

		@Override
		public Table.Column setPrimaryKey(boolean flag) {
			getProperties().add("primary.key", Boolean.valueOf(flag));
			return this;
		}

		@Override
		public Iterator<Table.Cell> iterator() {
			return new ColumnCellIterator();
		}

		@Override
		public String getName() {
			// An unnamed column reports its index as text, so column 2 is named "2".
			if (null == columnNames[colIndex]) {
				return String.valueOf(colIndex);
			}

			return columnNames[colIndex];
		}

		@Override
		public String getQName() {
			// Falls back to the name, which may itself be the index text.
			if (null == columnQnames[colIndex]) {
				return getName();
			}

			return columnQnames[colIndex];
		}

		@Override
		public String getId() {
			// Combines the table identity and the column name through URIHelper.buildURI; this can
			// generate and store the table's id.
			return URIHelper.buildURI(ArrayTable.this.getIdentity(), getName());
		}

		@Override
		public Table.Cell findValue(Object contents) {
			// Returns the first used cell equal to contents, scanning from row 0. A null argument
			// finds the first null cell.
			for (int i = 0; i <= lastRow; i++) {
				if (null == contents) {
					if (null == data[i][colIndex]) {
						return new ArrayCell(i, colIndex);
					}
				} else if (contents.equals(data[i][colIndex])) {
					return new ArrayCell(i, colIndex);
				}
			}
			return null;
		}

		@Override
		public int getCellCount() {
			return lastRow + 1;
		}

		@Override
		public List<Table.Cell> getCells() {
			// The grid length is only a capacity hint; the list holds one cell per used row.
			ArrayList<Table.Cell> copy = new ArrayList<Table.Cell>(data.length);
			for (Table.Cell cell : this) {
				copy.add(cell);
			}

			return copy;
		}

		@Override
		public int getColumnIndex() {
			return colIndex;
		}

		@Override
		public List<Object> getData() {
			List<Object> copy = new ArrayList<Object>(data.length);
			for (int i = 0; i <= lastRow; i++) {
				copy.add(data[i][colIndex]);
			}

			return copy;
		}

		@Override
		public Object getData(int rowIndex) {
			return data[rowIndex][colIndex];
		}

		@Override
		public Integer getIntData(int rowIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getIntData(rowIndex, colIndex);
		}

		@Override
		public Long getLongData(int rowIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getLongData(rowIndex, colIndex);
		}

		@Override
		public Double getDoubleData(int rowIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getDoubleData(rowIndex, colIndex);
		}

		@Override
		public DateTime getDateTimeData(int rowIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getDateTimeData(rowIndex, colIndex);
		}

		@Override
		public Date getDateData(int rowIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getDateData(rowIndex, colIndex);
		}

		@Override
		public Timestamp getTimestampData(int rowIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getTimestampData(rowIndex, colIndex);
		}

		@Override
		public Boolean getBooleanData(int rowIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getBooleanData(rowIndex, colIndex);
		}

		@Override
		public String getStringData(int rowIndex)
				throws IndexOutOfBoundsException {
			return ArrayTable.this.getStringData(rowIndex, colIndex);
		}

		@Override
		public Table.Column setData(int rowIndex, Object value) {
			data[rowIndex][colIndex] = value;
			return this;
		}

		@Override
		public Table getTable() {
			return ArrayTable.this;
		}

		@Override
		public Object getKey() {
			// Guards against an index outside the key array and returns null in that case.
			if (colIndex < columnKeys.length) {
				return columnKeys[colIndex];
			}

			return null;
		}

		@Override
		public Class<?> getType() {
			// Resolution order is the stored type, then a java.class property, then the class of a
			// sampled cell, and the last two are cached. With no rows, or no non-null sample,
			// Object.class is returned but not cached, so a later value can still set the type.
			if (colIndex >= columnTypes.length) {
				return null;
			}

			if (null == columnTypes[colIndex]) {
				// read it from the properties if there is nothing set...
				Class<?> type = readTypeFromProperties();
				if (null != type) {
					columnTypes[colIndex] = type;
				} else {
					if (-1 == lastRow) {
						return Object.class;
					}
					Object sample = findSample();
					if (null == sample) {
						return Object.class;
					}
					columnTypes[colIndex] = sample.getClass();
				}
			}

			return columnTypes[colIndex];
		}

		/**
		 * Find a non-null sample for testing.
		 *
		 * @return Non-null sampled object or null.
		 */
		private Object findSample() {
			// limit the searching - 8k is enough
			if (lastRow < 0) {
				return null;
			}
			Object sample = null;
			// Scans downward from min(lastRow, 8192) to row 0 and stops at the first non-null
			// value. With lastRow at 10000, rows above 8192 are never examined.
			int until = lastRow;
			if (until > SEARCH_LIMIT) {
				until = SEARCH_LIMIT;
			}
			while ((null == sample) && (until >= 0)) {
				sample = data[until--][colIndex];
			}

			return sample;
		}

		private Class<?> readTypeFromProperties() {
			// The property holds a class name as text, which ClassSerialiser turns into a Class.
			Property<?> classProperty = getProperties().get("java.class");
			Class<?> propertyValue = null;
			if (null != classProperty) {
				propertyValue =
						(Class<?>) (new ClassSerialiser())
								.fromString(classProperty.getStringValue());
			}
			return propertyValue;
		}

		@Override
		public Table.Column group() {
			// Stores Boolean.TRUE; isGrouped reads it back through Strings.readAsBoolean without
			// creating the set.
			getProperties().add(new Property<Boolean>("group", Boolean.TRUE));

			return this;
		}

		@Override
		public boolean isGrouped() {
			PropertySet set = columnProperties[colIndex];
			if (null == set) {
				return false;
			}

			Property<?> found = set.get("group");
			if (null != found) {
				return Strings.readAsBoolean(found.getStringValue());
			}

			return false;
		}

		@Override
		public Table.Column ungroup() {
			PropertySet set = columnProperties[colIndex];
			if (null == set) {
				return this;
			}

			// Only the group property is removed; the column's other properties stay.
			set.remove("group");

			return this;
		}

		@Override
		public Table.Column populate(Collection<?> dataCollection) {
			if (dataCollection.size() == 0) {
				return this;
			}

			// Grows the rows when the collection would fill the grid. For example, a 10-row grid
			// and 25 items adds 25 - 10 + rowIncrement() = 15 + 10 rows, giving 35.
			if (dataCollection.size() >= ArrayTable.this.data.length) {
				int additional = (dataCollection.size() - ArrayTable.this.data.length) + ArrayTable.this.rowIncrement();
				ArrayTable.this.resize(additional, 0);
			}

			Iterator<?> iter = dataCollection.iterator();
			int i = 0;
			// cannot reset type if sample is null
			boolean typeSet = false;
			Object next = null;

			while (iter.hasNext()) {
				next = iter.next();
				// only use first non-null sample to set type
				if (!typeSet) {
					if (null != next) {
						// A Cell contributes its own column's type rather than the class of its
						// value.
						if (next instanceof Table.Cell) {
							Table.Cell cell = (Table.Cell) next;
							setType(cell.getColumn().getType());
						} else {
							setType(next.getClass());
						}
						typeSet = true;
					}
				}

				// Values go in from row 0 downward, overwriting the existing cells of this column.
				if (next instanceof Table.Cell) {
					Table.Cell cell = (Table.Cell) next;
					ArrayTable.this.data[i][colIndex] = cell.getData();
				} else {
					ArrayTable.this.data[i][colIndex] = next;
				}

				i++;
			}

			// lastRow is only raised, never lowered, so filling 3 values into a 5-row table leaves
			// rows 3 and 4 unchanged.
			if (i > lastRow) {
				lastRow = i - 1;
			}

			return this;
		}

		@Override
		public Table.Column populate(Object data) {
			if (null == data) {
				return this;
			}

			// Arrays, including primitive ones, are read through java.lang.reflect.Array into a
			// list, boxing each element, and then filled as a collection.
			if (data.getClass().isArray()) {
				int size = Array.getLength(data);
				ArrayList<Object> converted = new ArrayList<Object>(size + (size / 3));
				for (int i = 0; i < size; i++) {
					converted.add(Array.get(data, i));
				}

				populate(converted);
			} else if (data instanceof Collection) {
				populate((Collection<?>) data);
			} else {
				if (0 > ArrayTable.this.data.length) {
					ArrayTable.this.resize(ArrayTable.this.rowIncrement(), 0);
				}

				// set type from the cell's column if we have a cell as opposed to a value
				if (data instanceof Table.Cell) {
					Table.Cell cell = (Table.Cell) data;
					setType(cell.getColumn().getType());
					ArrayTable.this.data[0][colIndex] = cell.getData();
				} else {
					setType(data.getClass());
					ArrayTable.this.data[0][colIndex] = data;
				}

				// Marks row 0 as used when the table had no rows, and leaves a larger lastRow as
				// it is.
				lastRow = Math.max(lastRow, 0);
			}

			return this;
		}

		@Override
		public Table.Column setKey(Object arbitrary) {
			columnKeys[colIndex] = arbitrary;
			return this;
		}

		@Override
		public Table.Column setName(String name) {
			// Stores the URI-segment form. If that differs from the input, the input becomes the
			// qname; otherwise the input replaces a qname that is missing, empty or starts with
			// "autogen". The cached hash and string are cleared because they derive from the name.
			columnNames[colIndex] = URIHelper.toURISegment(name);
			if (!columnNames[colIndex].equals(name)) {
				setQName(name);
			} else {
				if ((null == columnQnames[colIndex])
						|| (0 == columnQnames[colIndex].length())
						|| (columnQnames[colIndex].startsWith("autogen"))) {
					setQName(name);
				}
			}
			columnHash[colIndex] = 0;
			columnStrings[colIndex] = null;

			return this;
		}

		@Override
		public Table.Column setQName(String qname) {
			columnQnames[colIndex] = qname;
			// Fills in the name only when none is set yet, and clears the caches in that case.
			if (null == columnNames[colIndex]) {
				columnNames[colIndex] = URIHelper.toURISegment(qname);
				columnHash[colIndex] = 0;
				columnStrings[colIndex] = null;
			}

			return this;
		}

		@Override
		public Table.Column setType(Class<?> type) {
			// Clears the cached hash and string, since both depend on the type and are cached only
			// once a type is known.
			columnTypes[colIndex] = type;
			columnHash[colIndex] = 0;
			columnStrings[colIndex] = null;

			return this;
		}

		@Override
		public String xmlName() {
			return "th";
		}

		/**
		 * @return null.
		 */
		@Override
		public Class<? extends XMLReader<?>> xmlReaderClass() {
			return null;
		}

		@Override
		public Class<? extends XMLWriter> xmlWriterClass() {
			return ThWriter.class;
		}

		@Override
		public String toXML() {
			return createXMLWriter().write(this, new StringBuilder(128)).toString();
		}

		@Override
		public XMLWriter createXMLWriter() {
			return new ThWriter();
		}

		@Override
		public void toXML(XMLSerializer serializerToUse)
				throws IOException,
				XMLStreamException {
			createXMLWriter().write(this, serializerToUse);
		}

		@Override
		public String toString() {
			// A string is cached only once the type is non-null, so one built while the type is
			// unknown is never kept.
			if (null == columnStrings[colIndex]) {
				String toString = Th.toString(this);

				// do not cache if type is null, to prevent permanently
				// cached erroneous values
				if (null == columnTypes[colIndex]) {
					return toString;
				}

				columnStrings[colIndex] = toString;
			}
			return columnStrings[colIndex];
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (null == obj) {
				return false;
			}

			if (obj instanceof Table.Column) {
				Table.Column other = (Table.Column) obj;

				// Equal when the names match, Th.typesMatch holds in both directions and, if the
				// other column has a key, the keys are equal. A keyless other column matches
				// whatever key this one has.
				if (!other.getName().equals(getName())) {
					return false;
				}
				if (!Th.typesMatch(this, other) || !Th.typesMatch(other, this)) {
					return false;
				}

				if (null == other.getKey()) {
					return true;
				}

				return other.getKey().equals(getKey());
			}

			return false;
		}

		@Override
		public int hashCode() {
			// Zero marks the hash as not cached, so a computed hash of 0 is recomputed on every
			// call. Caching also waits until the type is non-null.
			if (0 == columnHash[colIndex]) {
				int hash = Th.hashCode(this);
				// do not cache if type is null
				if (null == columnTypes[colIndex]) {
					return hash;
				}
				columnHash[colIndex] = hash;
			}
			return columnHash[colIndex];
		}
	}
}

package com.renletro.utils.data.mime.excel;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.error.HasUserReport;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.csv.CSVScanner;
import com.renletro.utils.data.Table;
import com.renletro.utils.http.CredentialsConfiguration;
import com.renletro.utils.http.tasks.GetAndCacheFile;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.DateSerialiser;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.io.TypeMap;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.text.DateFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Utility for setting, finding and validating Excel file usage configuration.
 * 
 * This utility also subclasses the Configuration object to become aware of other shared Renletro configuration elements.
 */
public class ExcelConfiguration extends Configuration implements HasUserReport {
    /** key to look up row type for cell - Numeric flag */
    public static final int CELL_TYPE_NUMERIC = Cell.CELL_TYPE_NUMERIC;
    /** key to look up row type for cell - String flag */
    public static final int CELL_TYPE_STRING = Cell.CELL_TYPE_STRING;
    /** key to look up row type for cell - Formula flag */
    public static final int CELL_TYPE_FORMULA = Cell.CELL_TYPE_FORMULA;
    /** key to look up row type for cell - Empty flag */
    public static final int CELL_TYPE_EMPTY = Cell.CELL_TYPE_BLANK;
    /** key to look up row type for cell - Boolean flag */
    public static final int CELL_TYPE_BOOLEAN = Cell.CELL_TYPE_BOOLEAN;
    /** key to look up row type for cell - Error flag */
    public static final int CELL_TYPE_ERROR = Cell.CELL_TYPE_ERROR;
    /** the (zero-based) index of the last row of an Excel sheet */
    public static final int LAST_EXCEL_ROW = 65535;
    /** the (zero-based) index of the last column of an Excel sheet */
    public static final int LAST_EXCEL_COLUMN = 255;
    /** standard (shared) namespace for loading utilities XML options */
    public static final String OPTIONS = "excel";
    /** the name of this Excel definition */
    public static final String OPTION_NAME = SystemContext.getOptionName(OPTIONS, "name");
    /** Location of the Excel files to load */
    public static final String OPTION_SOURCE = SystemContext.getOptionName(OPTIONS, "source");
    /** Base directory of the Excel files to load */
    public static final String OPTION_SOURCE_DIR = SystemContext.getOptionName(OPTIONS, "source", "dir");
    /** Specify the file pattern(s) for finding Excel files to load in the source directories */
    public static final String OPTION_SOURCE_PATTERN = SystemContext.getOptionName(OPTIONS, "source", "pattern");
    /** Specify how many files to load at once */
    public static final String OPTION_SOURCE_LIMIT = SystemContext.getOptionName(OPTIONS, "source", "limit");
    /** the timestamp pattern embedded in the file names */
    public static final String OPTION_SOURCE_TIMESTAMP = SystemContext.getOptionName(OPTIONS, "source", "timestamp");
    /** The (zero-based) index of the sheet to load from the Excel file */
    public static final String OPTION_SHEET = SystemContext.getOptionName(OPTIONS, "sheet");
    /** The first data cell to load from the Excel sheet (Excel cell reference like 'A2') */
    public static final String OPTION_DATA_START = SystemContext.getOptionName(OPTIONS, "data", "start");
    /** The last data cell to load from the Excel sheet (Excel cell reference like 'F100') */
    public static final String OPTION_DATA_END = SystemContext.getOptionName(OPTIONS, "data", "end");
    /** The data range to load from the Excel sheet (Excel range like 'A2:F100') */
    public static final String OPTION_DATA_RANGE = SystemContext.getOptionName(OPTIONS, "data", "range");
    /** The first header cell of the Excel sheet (Excel cell reference like 'A1') */
    public static final String OPTION_HEADER_START = SystemContext.getOptionName(OPTIONS, "header", "start");
    /** The last header cell of the Excel sheet (Excel cell reference like 'F1') */
    public static final String OPTION_HEADER_END = SystemContext.getOptionName(OPTIONS, "header", "end");
    /** The header range of the Excel sheet (Excel range like 'A1:F1') */
    public static final String OPTION_HEADER_RANGE = SystemContext.getOptionName(OPTIONS, "header", "range");
    /** Names for the Excel columns */
    public static final String OPTION_HEADER = SystemContext.getOptionName(OPTIONS, "header");
    /** The column data-types (accepted as Class name) */
    public static final String OPTION_TYPES = SystemContext.getOptionName(OPTIONS, "types");
    /** (optional) list of values to treat as NULL when parsing Excel columns (comma delimited) */
    public static final String OPTION_NULL_SYNONYMS = SystemContext.getOptionName(OPTIONS, "null.synonyms");
    /** The format patterns for parsing each column (comma delimited) */
    public static final String OPTION_FORMATS = SystemContext.getOptionName(OPTIONS, "formats");
    /**
     * (optional) Alternative date format patterns to try when parsing date columns (comma delimited)
     */
    public static final String OPTION_ALT_DATE_FORMATS = SystemContext.getOptionName(OPTIONS, "formats", "alt", "dates");
    /** flag to ignore Excel errors */
    public static final String OPTION_IGNORE_ERRORS = SystemContext.getOptionName(OPTIONS, "ignore", "errors");

    /** Pattern to read and validate a column letter from an Excel cell reference */
    private static final Pattern COLUMN_IDENTIFIER = Pattern.compile("\\${0,1}([a-zA-Z]{1,2})\\${0,1}[0-9]{1,5}");
    /** Pattern to read and validate a column letter from an Excel cell reference range */
    private static final Pattern LAST_COLUMN_IDENTIFIER =
        Pattern.compile("\\${0,1}[a-zA-Z]{1,2}\\${0,1}[0-9]{1,5}:\\${0,1}([a-zA-Z]{1,2})\\${0,1}[0-9]{1,5}");
    /** Pattern to read and validate a row number from an Excel cell reference */
    private static final Pattern ROW_NUMBER = Pattern.compile("\\${0,1}[a-zA-Z]{1,2}\\${0,1}([0-9]{1,5})");
    /** Pattern to read and validate a row number from an Excel cell reference range */
    private static final Pattern LAST_ROW_NUMBER =
        Pattern.compile("\\${0,1}[a-zA-Z]{1,2}\\${0,1}[0-9]{1,5}:\\${0,1}[a-zA-Z]{1,2}\\${0,1}([0-9]{1,5})");
    /** serialisation version */
    private static final long serialVersionUID = 1L;
    /** the ASCII code of the letter 'A' */
    private static final int ASCII_SHIFT = 65;
    /** the number of letters in the English alphabet */
    private static final int ASCII_SCALE = 26;
    /** Default description for this configuration object */
    public static final String DEFAULT_DESCRIPTION = "Excel Configuration";
    /** Global (shared) configuration option to override the default style of rendered Excel cells */
    public static final String EXCEL_CELL_STYLE =
        SystemContext.getOptionName("excel", "cell", "style");
    /** Global (shared) configuration option to override the default style of rendered Excel header cells */
    public static final String EXCEL_HEADER_STYLE =
        SystemContext.getOptionName("excel", "header", "style");
    /** CSS-style formatting for rendered excel cells */
    private static String DEFAULT_CELL_STYLE =
        "border-width:2;border-color:White;background-color:#C0C0C0;font-size:10;";
    /** CSS-style formatting for rendered header cells */
    private static String DEFAULT_HEADER_STYLE =
        "font-weight:bold;text-align:center;vertical-align:middle;border-width:2;border-color:White;background-color:#333333;color:White;font-size:10";

    /** Column configuration for Excel Cell rendering */
    private static POIStyle CELL_STYLE;
    /** Column configuration for Excel Header Cell rendering */
    private static POIStyle HEADER_STYLE;

    /** the lookup table for converting column offsets to Excel column letters */
    private static char[] COLUMN_LOOKUP;

    /** list of files for this data set */
    private Set<File> files;
    /** list of column templates (name and type) */
    private Table.Column[] columns;
    /** list of column header names */
    private String[] headers;
    /** cache of parsers used to transform strings into column data */
    private List<Serialiser> parserCache;
    /** (optional) list of any fetch operations to get an Excel file from */
    private Map<String, GetAndCacheFile> fetchTasks;

    /**
     * create a copy of the current header styling - allows it to be cloned and then adjusted on a per-cell basis
     * 
     * @return a copy of the current header style
     */
    public static POIStyle getHeaderStyle() {
        return new POIStyle(HEADER_STYLE);
    }

    /**
     * create a copy of the current cell styling - allows it to be cloned and then adjusted on a per-cell basis
     * 
     * @return a copy of the current cell style
     */
    public static POIStyle getCellStyle() {
        return new POIStyle(CELL_STYLE);
    }

    /**
     * <code>convertFromExcelColumnIdentifier</code> - converts an Excel column to an offset integer
     * 
     * @param column - the column to convert to a raw offset (no checking for numbers)
     * @return the numerical offset
     */
    public static int convertFromExcelColumnIdentifier(char[] column) {
        if (null == column || 0 == column.length) {
            return -1;
        }
        if (column.length == 1) {
            // Case is ignored, so 'a' and 'A' both give 0. Other characters are not checked here;
            // the column patterns only pass letters in.
            return Character.toUpperCase(column[0]) - ASCII_SHIFT;
        } else if (column.length == 2) {
            // Each step of the first letter counts 26, with 'A' as step 1: "AA" is 26*1 + 0 = 26
            // and "IV" is 26*9 + 21 = 255. Values above 255, up to "ZZ" = 701, are returned as
            // they are; only the callers' range checks reject them.
            return ASCII_SCALE * (Character.toUpperCase(column[0]) - ASCII_SHIFT + 1)
                + Character.toUpperCase(column[1]) - ASCII_SHIFT;
        }
        // Three or more letters give -1, the same as null or empty input.
        return -1;
    }

    /**
     * <code>convertToExcelColumnIdentifier</code> - converts a numeric offset into the proper Excel column identifier
     * 
     * @param index - the offset value to convert (from 0-255 inclusive)
     * @return the Excel-style column identifier
     */
    public static String convertToExcelColumnIdentifier(int index) {
        // Only offsets 0 to 255 (A to IV) convert. Any other value returns the marker text instead
        // of throwing.
        if (0 > index || LAST_EXCEL_COLUMN < index) {
            return "[out of range]";
        }
        if (ASCII_SCALE > index) {
            return String.valueOf(COLUMN_LOOKUP[index]);
        } else {
            char[] name = new char[2];
            name[1] = COLUMN_LOOKUP[(index % ASCII_SCALE)];
            // The first letter is index / 26: index + 65 - name[1] equals index minus index % 26,
            // so the division is exact. For 255, name[1] is 'V' (86), (255 + 65 - 86) / 26 = 9,
            // and 64 + 9 gives 'I', so the result is "IV". For 26 the same steps give "AA".
            name[0] =
                (char)(ASCII_SHIFT - 1 + (index + ASCII_SHIFT - name[1])
                / ASCII_SCALE);
            return String.valueOf(name);
        }
    }

    // Instance members
    /**
     * <code>lastExcelRow</code> - the offset row of the last Excel row to be read. determined on first request to
     * 'getLastExcelDataRow()', depends on the 'OPTION_DATA_RANGE' to set the cell marker
     */
    private int lastExcelRow = LAST_EXCEL_ROW + 1;
    /**
     * <code>firstExcelRow</code> - the offset row of the first Excel row to be read. determined on first request to
     * 'getFirstExcelDataRow()', depends on either the 'OPTION_DATA_START' or 'OPTION_DATA_RANGE' to set the cell marker
     */
    private int firstExcelRow = -1;
    /**
     * <code>lastExcelColumn</code> - the offset column of the last Excel column to be read. determined on first request to
     * 'getLastExcelDataColumn()', depends on either the 'OPTION_DATA_END' or 'OPTION_DATA_RANGE' to set the cell marker
     */
    private int lastExcelColumn = LAST_EXCEL_COLUMN + 1;
    /**
     * <code>firstExcelColumn</code> - the offset column of the first Excel column to be read. determined on first request to
     * 'getFirstExcelDataColumn()', depends on either the 'OPTION_DATA_START' or 'OPTION_DATA_RANGE' to set the cell marker
     */
    private int firstExcelColumn = -1;
    /**
     * <code>userReport</code> - (optional) a method for obtaining user-feedback. either warnings, error or alerts
     */
    private ExcelMarshalerReport userReport = new ExcelMarshalerReport(DEFAULT_DESCRIPTION,
        "Utility for finding and validating Excel files to load");

    static {
        // This runs when the class loads, so the shared "excel" configuration must be loadable
        // then. Missing style options fall back to the defaults above.
        Configuration config =
            SystemContext.get().loadConfiguration(OPTIONS);
        // the shared configuration may override the default styles
        CELL_STYLE = new POIStyle(config.getProperty(EXCEL_CELL_STYLE, DEFAULT_CELL_STYLE));
        HEADER_STYLE = new POIStyle(config.getProperty(EXCEL_HEADER_STYLE, DEFAULT_HEADER_STYLE));
        // column letters indexed by their offset
        COLUMN_LOOKUP =
            new char[] {
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
                'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    }

    /**
     * <code>ExcelConfiguration</code> - new instance
     */
    public ExcelConfiguration() {
        super();
    }

    /**
     * <code>ExcelConfiguration</code> - new instance with defaults
     */
    public ExcelConfiguration(Properties defaults) {
        super(defaults);
    }

    /**
     * <code>ExcelConfiguration</code> - new instance with defaults
     */
    public ExcelConfiguration(PropertyBag defaults) {
        super(defaults);
    }

    /**
     * <code>ExcelConfiguration</code> - new instance with defaults
     */
    public ExcelConfiguration(PropertySet defaults) {
        super(defaults);
    }

    /**
     * <code>ExcelConfiguration</code> - new instance with defaults and overrides
     */
    public ExcelConfiguration(String parseMe, String propertyDelimiter, String nameValueDelimiter) {
        super(parseMe, propertyDelimiter, nameValueDelimiter);
    }

    /**
     * <code>ExcelConfiguration</code> - new instance with defaults
     */
    public ExcelConfiguration(String parseMe, String propertyDelimiter) {
        super(parseMe, propertyDelimiter);
    }

    /**
     * <code>ExcelConfiguration</code> - new instance with defaults
     */
    public ExcelConfiguration(String parseMe) {
        super(parseMe);
    }

    /**
     * <code>ExcelConfiguration</code> - new instance
     */
    public ExcelConfiguration(String[] defaults) {
        super(defaults);
    }

    /**
     * feedback report (warnings and errors) about the Excel loading
     * 
     */
    @Override
    public ExcelMarshalerReport getUserReport() {
        return this.userReport;
    }

    /**
     * <code>getDescription</code> - (optional) takes the instance description, else 'Excel Configuration'
     * 
     * @return - a string describing this configuration
     */
    @Override
    public String getDescription() {
        if (null == this.description) {
            return DEFAULT_DESCRIPTION;
        }
        return this.description;
    }

    /**
     * <code>isIgnoreExcelErrors</code> - (optional) Excel library errors will be ignored
     * 
     * @return <b>true</b> - errors are caught and ignored
     */
    public boolean isIgnoreExcelErrors() {
        return getBooleanProperty(OPTION_IGNORE_ERRORS, false);
    }

    /**
     * <code>setIgnoreExcelErrors</code> - specify whether to catch (and ignore) certain Excel Library errors
     * 
     * @param <i>flag</i> - if <b>true</b> then Excel library errors are ignored.
     * @return a self reference to this object for method chaining
     */
    public ExcelConfiguration setIgnoreExcelErrors(boolean flag) {
        setProperty(OPTION_IGNORE_ERRORS, flag);
        return this;
    }

    /**
     * set the Excel file to load (replaces the configured source)
     * 
     * @param file the Excel file to load
     * @throws IOException if the file cannot be accessed
     * 
     * @see #getExcelFileCount()
     */
    public ExcelConfiguration setExcelFile(File file)
        throws IOException {
        // This replaces the whole OPTION_SOURCE list with this one canonical path;
        // OPTION_SOURCE_DIR is still scanned as well.
        setProperty(OPTION_SOURCE, file.getCanonicalPath());
        return this;
    }

    /**
     * set the name of this Excel definition</br>
     * 
     * @param <i>name</i> - the new name, must not be <b>null</b>
     * @throws NullPointerException if the name is <b>null</b>
     */
    public ExcelConfiguration setExcelName(String name) {
        if (null == name) {
            throw new NullPointerException("Excel file configuration cannot be null");
        }
        setProperty(OPTION_NAME, name);
        return this;
    }

    /**
     * select a different Excel sheet to use - uses a zero-based offset
     * 
     * @param index - the index of the sheet to select - uses a zero-based offset
     * @return this - a self-reference to this object for method chaining (also causes a reinitialisation)
     */
    public ExcelConfiguration setExcelSheet(int index) {
        setProperty(OPTION_SHEET, index);
        return this;
    }

    /**
     * set the first data cell to read from the Excel sheet - accepts an Excel cell reference like 'A2' or 'BB10'
     * 
     * @param cellId - the Excel cell reference of the first data cell
     */
    public ExcelConfiguration setFirstExcelDataColumn(String cellId) {
        setProperty(OPTION_DATA_START, cellId);
        return this;
    }

    /**
     * set the last data cell to read from the Excel sheet - accepts an Excel cell reference like 'F2' or 'BB10'
     * 
     * @param cellId - the Excel cell reference of the last data cell
     */
    public ExcelConfiguration setLastExcelDataColumn(String cellId) {
        setProperty(OPTION_DATA_END, cellId);
        return this;
    }

    /**
     * set the range of the cells to read the row data from. String must be the full range, like 'a65:zz100'
     * 
     * @param cellRange - the Excel range of the data cells
     */
    public ExcelConfiguration setExcelDataRange(String cellRange) {
        setProperty(OPTION_DATA_RANGE, cellRange);
        return this;
    }

    /**
     * <code>setColumns</code> - set and/or override the column names and data-types for this dataset
     * 
     * @param columns - array of column/types to set, expects the new column name and column type be set here
     * @return a self-reference to this object for method chaining
     */
    public ExcelConfiguration setColumns(Table.Column... columns) {
        ClassSerialiser writer = new ClassSerialiser();
        String[] headers = new String[columns.length];
        String[] types = new String[columns.length];

        for (int i = 0; i < headers.length; i++) {
            headers[i] = columns[i].getQName();
            // Types are stored as class names in OPTION_TYPES so that createClassTemplates can
            // rebuild them.
            types[i] = writer.toString(columns[i].getType());
        }
        setProperty(OPTION_HEADER, headers);
        setProperty(OPTION_TYPES, types);
        // This is assigned after the properties are set. A change to OPTION_HEADER or OPTION_TYPES
        // that reaches notifyListeners clears columns, which would discard the array if it were
        // set first.
        this.columns = columns;
        return this;
    }

    /**
     * set the first header cell to read from the Excel sheet - accepts an Excel cell reference like 'A1' or 'BB1'
     * 
     * @param cellId - the Excel cell reference of the first header cell
     */
    public ExcelConfiguration setFirstExcelHeaderColumn(String cellId) {
        setProperty(OPTION_HEADER_START, cellId);
        return this;
    }

    /**
     * set the last header cell to read from the Excel sheet - accepts an Excel cell reference like 'F1' or 'BB1'
     * 
     * @param cellId - the Excel cell reference of the last header cell
     */
    public ExcelConfiguration setLastExcelHeaderColumn(String cellId) {
        setProperty(OPTION_HEADER_END, cellId);
        return this;
    }

    /**
     * set the range of the Excel column headers. String must be the full range, like 'a1:zz1'
     * 
     * @param cellRange - the range for named Excel header identifiers, like 'a1:zz1' or 'a10:ii10'
     */
    public ExcelConfiguration setExcelHeaderRange(String cellRange) {
        setProperty(OPTION_HEADER_RANGE, cellRange);
        return this;
    }

    /**
     * <code>setColumnFormats</code> - set the format for parsing string values as Excel values (for numerics, dates, times and boolean)
     * 
     * @param formats - array of format patterns, one per column
     */
    public ExcelConfiguration setColumnFormats(String... formats) {
        setProperty(OPTION_FORMATS, formats);
        return this;
    }

    /**
     * <code>setColumnNames</code> - set the name of the columns
     * 
     * @param names - array of column names
     */
    public ExcelConfiguration setColumnNames(String... names) {
        setProperty(OPTION_HEADER, names);
        return this;
    }

    /**
     * <code>setColumnFormats</code> - set the column types (stored by class name)
     * 
     * @param types - array of column types
     */
    public ExcelConfiguration setColumnFormats(Class<?>... types) {
        ClassSerialiser writer = new ClassSerialiser();
        String[] stringTypes = new String[types.length];

        for (int i = 0; i < types.length; i++) {
            stringTypes[i] = writer.toString(types[i]);
        }
        setProperty(OPTION_TYPES, stringTypes);
        return this;
    }

    /**
     * <code>getExcelFileLimit</code> - get the number of files to consume a loading (batch) run
     * 
     * @return the number of Excel files to read at once, or -1 for no limit
     */
    public int getExcelFileLimit() {
        return getIntProperty(OPTION_SOURCE_LIMIT, -1);
    }

    /**
     * <code>setExcelFileLimit</code> - set the number of files to consume in (batch) a loading run
     * 
     * @param <i>limit</i> - the number of files to load at once, zero or less means no limit
     */
    public ExcelConfiguration setExcelFileLimit(int limit) {
        setProperty(OPTION_SOURCE_LIMIT, 0 >= limit ? -1 : limit);
        return this;
    }

    /**
     * <code>listExcelNullSynonyms</code> - collect and return a list of the values present and returned for NULL values
     * 
     * @return array of zero or more NULL value synonyms
     */
    public List<String> listExcelNullSynonyms() {
        String[] values = getArrayProperty(OPTION_NULL_SYNONYMS);

        if (null == values || 0 == values.length) {
            return Collections.emptyList();
        }
        // The list has a fixed size, so add and remove throw.
        return Arrays.asList(values);
    }

    /**
     * <code>setExcelNullSynonyms</code> - configure the values to treat as NULL strings when parsing 'as-strings' Excel columns.
     * 
     * @param values - a list of NULL value equivalents
     */
    public ExcelConfiguration setExcelNullSynonyms(String... values) {
        setProperty(OPTION_NULL_SYNONYMS, values);
        return this;
    }

    /**
     * validate the Excel configuration: at least one Excel file must be found, the data range must be within the Excel limits and a
     * name must be set
     * 
     * @return <b>true</b> if there are resolvable Excel files to load by this configuration.
     */
    public boolean isValidExcel() {
        // This short-circuits in order. Files are loaded first, then the range is checked, which
        // may open the first file to find its last column; the name is checked last.
        return 0 != getExcelFileCount() && isValidExcelDataRange() && null != getExcelName();
    }

    /**
     * <code>getExcelFileCount</code> - get the number of matching items
     * 
     * @return the current number of Excel files matched by this configuration
     * 
     * @see #listExcelFiles()
     */
    public int getExcelFileCount() {
        if (null == this.files) {
            loadExcelFiles();
        }
        return null != this.files ? this.files.size() : 0;
    }

    /**
     * <code>isValidExcelDataRange</code> - check to make sure that the Excel range convention of a-iv and 1-65536 are not exceeded. 
     * 
     * @return <b>true</b> if the currently defined row/column range is within the Excel library conventions.
     */
    private boolean isValidExcelDataRange() {
        // The limits are zero-based: rows 0 to 65535 and columns 0 to 255 (A to IV).
        return 0 <= getFirstExcelDataRow() && 0 <= getFirstExcelDataColumn() && LAST_EXCEL_ROW >= getLastExcelDataRow()
            && LAST_EXCEL_COLUMN >= getLastExcelDataColumn();
    }

    /**
     * <code>getLastExcelHeaderColumn</code> - returns the last Excel header column. Looks up the 'OPTION_HEADER_END', then the
     * 'OPTION_HEADER_RANGE'
     * 
     * @return the column offset, or else <b>-1</b>
     */
    public int getLastExcelHeaderColumn() {
        int col = -1;
        String value = this.getProperty(OPTION_HEADER_END);
        if (null != value) {
            col = convertToExcelColumnIndex(value);
        } else {
            value = this.getProperty(OPTION_HEADER_RANGE);
            if (null != value) {
                col = convertToLastExcelColumnIndex(value);
            }
        }
        return col;
    }

    /**
     * <code>getFirstExcelHeaderColumn</code> - returns the first Excel header column. Looks up the 'OPTION_HEADER_START', then the
     * 'OPTION_HEADER_RANGE'
     * 
     * @return the column offset, or else <b>-1</b>
     */
    public int getFirstExcelHeaderColumn() {
        int col = -1;
        String value = this.getProperty(OPTION_HEADER_START);
        if (null != value) {
            col = convertToExcelColumnIndex(value);
        } else {
            value = this.getProperty(OPTION_HEADER_RANGE);
            if (null != value) {
                // The first cell of the header range gives the first header column.
                col = convertToExcelColumnIndex(value);
            }
        }
        return col;
    }

    /**
     * <code>getFirstExcelDataColumn</code> - lookup first column data cell. Looks at 'OPTION_DATA_START', then 'OPTION_DATA_RANGE', else
     * defaults to the first column
     *
     */
    public int getFirstExcelDataColumn() {
        if (0 <= this.firstExcelColumn) {
            return firstExcelColumn;
        }
        String value = this.getProperty(OPTION_DATA_START);
        if (null != value) {
            this.firstExcelColumn = convertToExcelColumnIndex(value);
        } else {
            value = this.getProperty(OPTION_DATA_RANGE);
            if (null != value) {
                // convertToExcelColumnIndex matches with find, so on a range like 'B2:F100' it
                // takes the first cell and yields the first column, 1.
                this.firstExcelColumn = convertToExcelColumnIndex(value);
            } else {
                // default to the first column
                this.firstExcelColumn = 0;
            }
        }
        return this.firstExcelColumn;
    }

    /**
     * <code>getLastExcelDataColumn</code> - lookup last column data cell. Looks up the 'OPTION_DATA_END', then 'OPTION_DATA_RANGE', else reads
     * the last column from the first Excel file
     */
    public int getLastExcelDataColumn() {
        // Only values up to LAST_EXCEL_COLUMN count as cached, and LAST_EXCEL_COLUMN + 1 marks an
        // unresolved value. A parsed column past 255, such as 'ZZ' (701), is stored but still
        // looks unresolved. It is therefore parsed again on every call and fails
        // isValidExcelDataRange.
        if (LAST_EXCEL_COLUMN >= this.lastExcelColumn) {
            return lastExcelColumn;
        }
        // With neither end option set, the last column comes from the first file. This call may
        // therefore scan the source directories and open a workbook.
        String value = this.getProperty(OPTION_DATA_END);
        if (null != value) {
            this.lastExcelColumn = convertToExcelColumnIndex(value);
        } else {
            value = this.getProperty(OPTION_DATA_RANGE);
            if (null != value) {
                this.lastExcelColumn = convertToLastExcelColumnIndex(value);
            } else {
                // default to the last column found in the file
                this.lastExcelColumn = readLastColumnFromFile();
            }
        }
        return this.lastExcelColumn;
    }

    /**
     * attempts to get the sample (first) source file and then returns the last column index from a predefined row
     * 
     * @return the absolute index of last physical cell of the row
     */
    private int readLastColumnFromFile() {
        File excel = getSampleSourceFile();
        if (null != excel && excel.canRead()) {
            try (FileInputStream in = new FileInputStream(excel)) {
                Workbook workbook = WorkbookFactory.create(in);
                Sheet sheet = workbook.getSheetAt(getExcelSheet());
                // The row inspected is the first data row, not the header row.
                Row row = sheet.getRow(getFirstExcelDataRow());
                // getLastCellNum is one past the last cell's index, hence the -1. A row with cells
                // A to F gives 6, so the last column is 5.
                return row.getLastCellNum() - 1;
            } catch (Exception suppress) {
                suppress.printStackTrace();
            }
        }
        // Any failure ends here, such as a missing row (getRow returns null) or a bad sheet index.
        // The last column then equals the first data column, which gives a one-column range.
        return getFirstExcelDataColumn();
    }

    /**
     * @return the first file on the list or null
     */
    private File getSampleSourceFile() {
        // An empty set triggers a fresh scan on every call here, while getExcelFileCount keeps the
        // empty set until clearCache.
        if (null == files || files.isEmpty()) {
            loadExcelFiles();
        }
        if (null != files && !files.isEmpty()) {
            return files.iterator().next();
        }
        return null;
    }

    /**
     * <p>
     * <code>getExcelHeaderRow</code> - lookup header row, derived from the OPTION_HEADER_START or OPTION_HEADER_RANGE cell reference.
     * </p>
     * <p>
     * <b>Note: </b> if this result is less then the 'first data row', then this result will be returned. Otherwise a negative number
     * (<b>-1</b>) is returned by this method
     * 
     * @return the row offset, or else <b>-1</b>
     */
    public int getExcelHeaderRow() {
        int row = -1;
        String value = this.getProperty(OPTION_HEADER_START);
        if (null != value) {
            row = convertToExcelRowIndex(value);
        } else {
            value = this.getProperty(OPTION_HEADER_RANGE);
            if (null != value) {
                row = convertToExcelRowIndex(value);
            }
        }
        // The header row counts only when it lies above the first data row. A header at or below
        // the data start gives -1, so readHeaderFromFile returns null and headers are inferred
        // from the data range instead.
        return row < getFirstExcelDataRow() ? row : -1;
    }

    /**
     * <code>getFirstExcelDataRow</code> - lookup first data row. Looks at OPTION_DATA_START, OPTION_DATA_RANGE or returns a default value of '0'
     * </p>
     */
    public int getFirstExcelDataRow() {
        // Negative means not yet resolved. A reference with row number 0 parses to -1, so it stays
        // unresolved, is looked up again on each call and fails isValidExcelDataRange.
        if (0 <= this.firstExcelRow) {
            return this.firstExcelRow;
        }
        String value = this.getProperty(OPTION_DATA_START);
        if (null != value) {
            this.firstExcelRow = convertToExcelRowIndex(value);
        } else {
            value = this.getProperty(OPTION_DATA_RANGE);
            if (null != value) {
                // The same first-match rule applies here: 'A2:F100' yields row 1.
                this.firstExcelRow = convertToExcelRowIndex(value);
            } else {
                // default is the first row
                this.firstExcelRow = 0;
            }
        }
        return this.firstExcelRow;
    }

    /**
     * <code>getLastExcelDataRow</code> - lookup last data row. Looks at OPTION_DATA_RANGE or returns a default value of 'max'
     * </p>
     */
    public int getLastExcelDataRow() {
        // Only values up to LAST_EXCEL_ROW count as cached. A range ending at row 99999 parses to
        // 98998... rather to 99998, which is stored but parsed again on every call and fails the
        // range check.
        if (LAST_EXCEL_ROW >= this.lastExcelRow) {
            return this.lastExcelRow;
        }
        // Only the range sets the last row; OPTION_DATA_END supplies the last column alone. With
        // no range, every row up to LAST_EXCEL_ROW is in range.
        String value = this.getProperty(OPTION_DATA_RANGE);
        if (null != value) {
            this.lastExcelRow = convertToLastExcelRowIndex(value);
        } else {
            // default is the last row
            this.lastExcelRow = LAST_EXCEL_ROW;
        }
        return this.lastExcelRow;
    }

    /**
     * <code>convertToExcelRowIndex</code> - characters are discarded and numeric representation of the row offset is returned</br>
     * 
     * @param cell - the Excel cell reference to parse, like 'A2' or '$A$2'
     * @return the row as a numeric - in 0-offset integers
     */
    private int convertToExcelRowIndex(String cell) {
        // Matching uses find, so '$A$2' and the first cell of 'A2:F100' both give row 1. A
        // reference that does not match gives row 0.
        Matcher match = ROW_NUMBER.matcher(cell);
        int row = 0;
        if (match.find()) {
            String stringValue = match.group(1);
            try {
                // row numbers are zero-based in this library
                row = Integer.parseInt(stringValue) - 1;
            } catch (NumberFormatException suppress) {
            }
        }
        return row;
    }

    /**
     * <code>convertToLastExcelRowIndex</code> - characters are discarded and numeric representation of the row offset is returned</br>
     * 
     * @param range - the Excel cell range to parse, like 'A2:F100'
     * @return the row as a numeric - in 0-offset integers (takes the last row of the range)
     */
    private int convertToLastExcelRowIndex(String range) {
        // A range that does not match gives LAST_EXCEL_ROW.
        Matcher match = LAST_ROW_NUMBER.matcher(range);
        int row = LAST_EXCEL_ROW;
        if (match.find()) {
            String stringValue = match.group(1);
            try {
                // row numbers are zero-based in this library
                row = Integer.parseInt(stringValue) - 1;
            } catch (NumberFormatException suppress) {
            }
        }
        return row;
    }

    /**
     * <code>convertToExcelColumnIndex</code> - the column letters of an Excel cell reference are converted to a column offset, with numbers
     * and any '$' signs discarded; case is ignored
     * 
     * @param cell - the Excel cell reference to parse, like 'A2' or '$AB$22'
     * @return the column as a numeric integer <b>offset</b> (<i>i.e. the same offset that would be used by the POI Excel library</i>)
     * @see #convertToExcelColumnIdentifier(int)
     */
    private int convertToExcelColumnIndex(String cell) {
        // A reference that does not match gives column 0. '$ab$22' gives 'AB', which is 26*1 + 1 =
        // 27.
        Matcher match = COLUMN_IDENTIFIER.matcher(cell);
        int col = 0;
        if (match.find()) {
            String stringValue = match.group(1);
            try {
                col = convertFromExcelColumnIdentifier(stringValue.toCharArray());
            } catch (NumberFormatException suppress) {
            }
        }
        return col;
    }

    /**
     * <code>convertToLastExcelColumnIndex</code> - the column letters of the last cell of an Excel range are converted to a column offset,
     * with numbers and any '$' signs discarded; case is ignored
     * 
     * @param range - the Excel cell range to parse, like 'A2:F100'
     * @return the column as a numeric integer <b>offset</b> (<i>i.e. the same offset that would be used by the POI Excel library</i>)
     * @see #convertToExcelColumnIdentifier(int)
     */
    private int convertToLastExcelColumnIndex(String range) {
        int col = LAST_EXCEL_COLUMN;
        // A null range means the last column of the sheet.
        if (null == range) {
            return col;
        }
        Matcher match = LAST_COLUMN_IDENTIFIER.matcher(range);

        // The letters after ':' are used, so 'A2:F100' gives 5.
        if (match.find()) {
            String stringValue = match.group(1);
            try {
                col = convertFromExcelColumnIdentifier(stringValue.toCharArray());
            } catch (NumberFormatException suppress) {
            }
        }
        return col;
    }

    /**
     * the name of the Excel definition to use
     * 
     * @return - the name as a string, else 'null'.
     */
    public String getExcelName() {
        return getProperty(OPTION_NAME);
    }

    /**
     * the Excel sheet to read - uses a zero-based offset
     * 
     * @return the index of the sheet to select - (from 0 up to the number of the last sheet in the workbook) 
     */
    public int getExcelSheet() {
        // With no sheet set, the first sheet (0) is used.
        return getIntProperty(OPTION_SHEET, 0);
    }

    /**
     * a snap-shot of the current list of files being used by this data set
     * 
     * @return the current list of files in a new List view (so outside modifications have no effect on this data-set) or an empty list if no Excel
     *         files are found.
     * 
     * @see #getExcelFileCount()
     */
    public List<File> listExcelFiles() {
        if (null == files) {
            loadExcelFiles();
        }
        if (null == files) {
            return Collections.emptyList();
        }
        return new ArrayList<File>(files);
    }

    /**
     * return a new list of the current set of headers being used by the data. These are either the configured OPTION_HEADER names, the
     * values read from the header row of the first Excel file, or column letters like 'A,B,C..N' inferred from the data range; blank
     * names are replaced by column letters
     */
    public List<String> listColumnHeaders() {
        String[] values = createHeaderTemplates();
        if (null != values) {
            // The list is backed by the cached headers array. A set on it changes the cached
            // headers, and add or remove throw.
            return Arrays.asList(values);
        }
        return Collections.emptyList();
    }

    /**
     * return a list of parsers for this Excel dataset
     * 
     * @return list of parsers, one per column
     */
    public List<Serialiser> listColumnParsers() {
        if (null == parserCache) {
            List<Serialiser> formatters = new ArrayList<Serialiser>();
            Table.Column[] columns = listColumns();
            Class<?>[] types = createClassTemplates();
            String[] rawFormats = this.getColumnFormats();
            String[] nullSynonyms = this.getArrayProperty(OPTION_NULL_SYNONYMS);
            Serialiser tmp = null;


            // One parser is built per column, using the format and type at the same index. A
            // column with no type at its index falls back to String.
            for (int i = 0; i < columns.length; i++) {
                // A non-empty format selects a TypeMap copy set to that pattern; otherwise the
                // default writer for the type is used.
                if (i < rawFormats.length && null != rawFormats[i] && 0 != rawFormats[i].length()) {
                    tmp = TypeMap.get().getCopy(types.length > i ? types[i] : String.class);
                    tmp.setFormat(rawFormats[i]);
                    if (null != nullSynonyms) {
                        tmp.setNullSynonyms(nullSynonyms);
                    }
                } else {
                    try {
                        tmp = ToString.getDefaultWriter(types.length > i ? types[i] : String.class);
                    } catch (Exception e) {
                        throw new RenletroRuntimeException("Failed to create Parser: " + e, e);
                    }
                    // Without null synonyms, a default writer that does not parse dates is added to the list as it is.
                    if (null != nullSynonyms || tmp instanceof DateSerialiser) {
                        try {
                            // copy the shared default before changing it
                            tmp = (Serialiser)tmp.clone();
                        } catch (CloneNotSupportedException e) {
                            throw new RenletroRuntimeException(e);
                        }
                        if (null != nullSynonyms) {
                            tmp.setNullSynonyms(nullSynonyms);
                        }
                    }

                }
                // Alternative date formats apply to every date column, whichever branch built the
                // parser.
                if (tmp instanceof DateSerialiser) {
                    setFallbackParsers((DateSerialiser)tmp);
                }
                formatters.add(tmp);

            }
            // An empty result is not cached, so the parsers are rebuilt on every call until there
            // are columns.
            if (formatters.isEmpty()) {
                return Collections.emptyList();
            }
            parserCache = formatters;
        }
        // Callers get a new list, but the parser objects in it are the cached ones.
        return new ArrayList<Serialiser>(parserCache);
    }

    /**
     * reads the fallback settings from the Excel config and applies them
     * 
     * @param parser the target parser to set
     */
    private void setFallbackParsers(DateSerialiser parser) {
        String[] altFormats = getAlternativeDateFormats();
        // With no alternative formats configured, the parser's fallbacks are left untouched.
        if (0 != altFormats.length) {
            DateFormatter[] fallbacks = new DateFormatter[altFormats.length];
            for (int j = 0; j < fallbacks.length; j++) {
                fallbacks[j] = new DateFormatter(altFormats[j]);
            }
            parser.setFallbacks(fallbacks);
        }
    }

    /**
     * @return the current columns (may be overridden or undefined) 
     */
    public Table.Column[] listColumns() {
        if (null == this.columns) {
            createColumnTemplates(createHeaderTemplates(), createClassTemplates());
        }
        // The cached array itself is returned, not a copy, so changes to it change the cached
        // columns.
        return this.columns;
    }

    /**
     * <code>createHeaderTemplates</code> - resolve the column headers from the configuration, the header row of the first Excel file or the
     * data range (in that order)
     */
    private String[] createHeaderTemplates() {
        // Sources are tried in order: OPTION_HEADER, then the header row of the first file, then
        // column letters from the data range. The result stays cached in headers until clearCache.
        if (null == headers) {
            if (null != this.getProperty(OPTION_HEADER)) {
                headers = this.getArrayProperty(OPTION_HEADER);
                // inject placeholders for any missing header values
                fillInBlankHeaders(headers);
            }
            if (null == headers || 0 == headers.length) {
                headers = readHeaderFromFile();
            }
            if (null == headers || 0 == headers.length) {
                headers = inferHeadersFromDataRange();
            }
        }
        return headers;
    }

    /**
     * @return cell values of the configured header row / span of the first Excel file
     */
    private String[] readHeaderFromFile() {
        int row = getExcelHeaderRow();
        int firstCell = getFirstExcelHeaderColumn();
        int lastCell = getLastExcelHeaderColumn();
        // Both a header row above the data and a header start column are needed to read headers
        // from the file.
        if (0 <= row && 0 <= firstCell) {
            // Without a header end, the span runs to LAST_EXCEL_COLUMN and readCellsFromFile caps
            // it at the row's length.
            String[] headers = readCellsFromFile(row, firstCell, -1 == lastCell ? LAST_EXCEL_COLUMN : lastCell);
            return fillInBlankHeaders(headers);
        } else {
            return null;
        }
    }

    /**
     * read the cell values as string from the given row / span of the configured sheet of the first Excel file
     * 
     * @param rowIndex the configured (absolute) row index of the header row
     * @param firstCell the configured first column of the header range
     * @param lastCell  the configured last column of the header range
     * @return an array of cell values
     */
    private String[] readCellsFromFile(int rowIndex, int firstCell, int lastCell) {
        File excel = getSampleSourceFile();
        if (null != excel && excel.canRead()) {
            List<String> cellValues = null;
            String cell = null;
            try (FileInputStream in = new FileInputStream(excel)) {
                Workbook workbook = WorkbookFactory.create(in);
                Sheet sheet = workbook.getSheetAt(getExcelSheet());
                Row row = sheet.getRow(rowIndex);
                Cell rawCell = null;
                int max = row.getLastCellNum() - firstCell;
                // check for bounding, make sure the max is still within the set range
                if ((lastCell - firstCell + 1) < max) {
                    max = (lastCell - firstCell + 1);
                }

                cellValues = new ArrayList<String>();
                for (int i = 0; i < max; i++) {
                    // Reading is offset by firstCell. getCell returns null for cells that are not
                    // present, and these are recorded as null.
                    rawCell = row.getCell(i + firstCell);
                    cell = null != rawCell ? rawCell.toString() : null;
                    // Empty text is stored as null so that fillInBlankHeaders replaces it with a
                    // column letter.
                    if (null == cell || 0 == cell.length()) {
                        cellValues.add(null);
                    } else {
                        cellValues.add(cell);
                    }
                }
                return cellValues.toArray(new String[cellValues.size()]);
            } catch (Exception suppress) {
                // A missing row, sheet or unreadable file is reported as a warning, not thrown.
                // The null result makes createHeaderTemplates fall back to inferring headers.
                userReport.warn("Excel Read Error",
                    "Failed to read cells:" + "{row:" + rowIndex + ", start:" + firstCell + ", end:" + lastCell + "} from Excel file: "
                        + excel + " because: " + suppress.getMessage(),
                    suppress);
                return null;
            }
        }
        return null;
    }

    /**
     * helper for createHeaderTemplates() - infers the column headers from the data range if other methods fail
     */
    private String[] inferHeadersFromDataRange() {
        int start = getFirstExcelDataColumn();
        int end = getLastExcelDataColumn();
        // One letter per column of the data range: start 1 and end 3 give B, C, D.
        String[] autoHeaders = new String[end - start + 1];
        for (int i = 0; i < autoHeaders.length; i++) {
            autoHeaders[i] = ExcelConfiguration.convertToExcelColumnIdentifier(i + start);
        }
        return autoHeaders;
    }

    /**
     * replace missing values with placeholders
     * 
     * @param <i>preset</i> - the initial set, may have values present and blanks mixed In
     * @return the same array, with blank values replaced in place by column letters
     */
    private String[] fillInBlankHeaders(String[] preset) {
        if (null == preset) {
            return null;
        }
        int start = this.getFirstExcelDataColumn();
        // Blanks are replaced inside the given array, so the caller's array changes as well.
        for (int i = 0; i < preset.length; i++) {
            if (null == preset[i] || 0 == preset[i].length()) {
                // Placeholders are offset by the first data column, not the header start. With
                // data starting at C (2), a blank second header becomes 'D'.
                preset[i] = ExcelConfiguration.convertToExcelColumnIdentifier(i + start);
            }
        }
        return preset;
    }

    /**
     * <code>createClassTemplates</code> - resolves the configured column types (OPTION_TYPES class names)
     * 
     * @return the column types, empty if none are configured
     */
    private Class<?>[] createClassTemplates() {
        ArrayList<Class<?>> typeList = new ArrayList<Class<?>>();
        String[] types = this.getArrayProperty(OPTION_TYPES);
        if (null != types) {
            ClassSerialiser parser = new ClassSerialiser();
            for (int i = 0; i < types.length; i++) {
                // Class names are converted in order, so each type lines up by index with its
                // header.
                typeList.add((Class<?>)parser.fromString(types[i]));
            }
        }
        return typeList.toArray(new Class[typeList.size()]);
    }

    /**
     * <code>getColumnFormats</code> - get a list of each column's format pattern, read from the comma delimited OPTION_FORMATS value
     * 
     * @return the format patterns, or an empty array if none are configured
     */
    public String[] getColumnFormats() {
        String rawFormats = this.getProperty(OPTION_FORMATS);
        if (null == rawFormats || 0 == rawFormats.length()) {
            return new String[0];
        }
        CSVScanner reader = new CSVScanner(new StringReader(rawFormats));
        try {
            // The comma-delimited value is parsed with a single readLine call.
            return reader.readLine();
        } catch (IOException wrap) {
            throw new RenletroRuntimeException("Invalid Excel Configuration, format strings are not properly defined: " + wrap, wrap);
        }
    }

    /**
     * <code>getAlternativeDateFormats</code> - get a list of alternative formats to try when parsing Excel dates, read from the comma
     * delimited OPTION_ALT_DATE_FORMATS value
     * 
     * @return an array of formatting patterns to try (none is a valid return value)
     */
    public String[] getAlternativeDateFormats() {
        String rawFormats = this.getProperty(OPTION_ALT_DATE_FORMATS);
        if (null == rawFormats || 0 == rawFormats.length()) {
            return new String[0];
        }
        CSVScanner reader = new CSVScanner(new StringReader(rawFormats));
        try {
            return reader.readLine();
        } catch (IOException wrap) {
            throw new RenletroRuntimeException("Invalid Excel Configuration, format strings are not properly defined: " + wrap, wrap);
        }
    }

    /**
     * <code>createColumnTemplates</code> - generates a basic set of templates for storing the data.</br> If the arrays are null, or don't match
     * they are ignored and replaced with the generic </br> Name and types are auto generated and use a default StringParser
     * 
     * @param headers the column names
     * @param types the column types
     */
    private void createColumnTemplates(String[] headers, Class<?>[] types) {
        // use the rule that the column headers take precedence, and are used to set the column count
        int colCount = null != headers ? headers.length : null != types ? types.length : 0;

        // The headers fix the column count. If the types differ from it in length, all of them are
        // replaced by String: three headers and two types give three String columns.
        if (null == types || colCount != types.length) {
            types = new Class[colCount];
            for (int i = 0; i < types.length; i++) {
                types[i] = String.class;
            }
        }
        // Without headers, the columns are named by their position: "0", "1", "2" and so on.
        if (null == headers) {
            headers = new String[colCount];
            for (int i = 0; i < headers.length; i++) {
                headers[i] = String.valueOf(i);
            }
        }

        this.columns = new Table.Column[colCount];
        for (int i = 0; i < colCount; i++) {
            columns[i] = new Th(headers[i], types[i]);
        }
    }

    /**
     * <code>getTimeStampPattern</code> - return the timestamp-pattern of the set of files being used by this data set, optional setting 'null'
     * means that no timestamps are being extracted for comparisons against other files in the data-set
     * 
     * @return - the OPTION_SOURCE_TIMESTAMP pattern for pulling the time stamp out of the file names or <b>null</b>
     */
    public String getTimeStampPattern() {
        return getProperty(OPTION_SOURCE_TIMESTAMP);
    }

    /**
     * <code>setTimeStampPattern</code> - set the expected timestamp-pattern of the file names
     * 
     * @param pattern - the OPTION_SOURCE_TIMESTAMP pattern for disassembling the Excel file names
     */
    public ExcelConfiguration setTimeStampPattern(String pattern) {
        setProperty(OPTION_SOURCE_TIMESTAMP, pattern);
        return this;
    }

    /**
     * <code>resetExcelFiles</code> - clear the file/directory searches cache and then reloads the list of files this causes all of the 'find files'
     * logic to be re-executed with the current parameters
     */
    public ExcelConfiguration resetExcelFiles() {
        // Every cache is cleared, not only the file list, so the bounds, headers and parsers are
        // also recomputed.
        clearCache();
        loadExcelFiles();
        return this;
    }

    /**
     * collect the Excel files from the source directories and the individually configured sources, ordered by age and trimmed to the
     * configured limit
     */
    private void loadExcelFiles() {
        // The comparator orders files oldest first. The set keeps one of any files that compare as
        // 0. So the same file found both by a directory and by OPTION_SOURCE is kept once, and
        // same-named files with equal timestamps in different directories collapse into one.
        SortedSet<File> tmp = new TreeSet<File>(new FileCreationComparator());
        if (null != getProperty(OPTION_SOURCE_DIR)) {
            String[] sources = this.getArrayProperty(OPTION_SOURCE_DIR);
            // Each directory is scanned with the same OPTION_SOURCE_PATTERN.
            for (String dir : sources) {
                appendSourceDir(dir, tmp);
            }
        }
        if (null != getProperty(OPTION_SOURCE)) {
            String[] names = this.getArrayProperty(OPTION_SOURCE);
            for (String fileName : names) {
                File found = getFile(fileName);
                if (null != found) {
                    tmp.add(found);
                }
            }
        }
        // files is never null after this, even when nothing was found.
        this.files = applyFilers(tmp);
    }

    /**
     * trim the list to the configured file limit, dropping the oldest files first
     */
    private SortedSet<File> applyFilers(SortedSet<File> filesFound) {
        int limit = getExcelFileLimit();

        // Files are removed from the oldest end: a limit of 2 with five files drops the three
        // oldest. A limit of -1 or 0 keeps them all.
        while (0 < limit && limit < filesFound.size()) {
            filesFound.remove(filesFound.first());
        }

        return filesFound;
    }

    /**
     * helper method to find the Excel files in the directory matching the source pattern
     * 
     * @param dir - the name of the Excel directory to add the files for this Excel definition
     */
    private void appendSourceDir(String dir, Set<File> appendTo) {
        // OPTION_SOURCE_PATTERN must be set whenever OPTION_SOURCE_DIR is, because indexOf is
        // called on it directly.
        String value = getProperty(OPTION_SOURCE_PATTERN);
        int comma = value.indexOf(',');
        int bracket = value.indexOf('}');
        File[] found = null;

        if (-1 == comma) {
            found = listFilesInDir(dir, value);
        } else if (comma > bracket) {
            found = listFilesInDir(dir, getArrayProperty(OPTION_SOURCE_PATTERN));
        } else {
            found = listFilesInDir(dir, value);
        }
        if (null != found) {
            for (int i = 0; i < found.length; i++) {
                appendTo.add(found[i]);
            }
        }
    }

    /**
     * helper method for appending the directory listing
     * 
     * @param dirName - the name of the Excel directory to add the files for this Excel definition
     * @return the list of files in the directory, or null
     */
    private File[] listFilesInDir(String dirName, String... pattern) {
        ResourceFinder finder = new ResourceFinder(dirName);
        // Problems are reported to userReport and return null, so one bad directory does not stop
        // the others from being scanned.
        if (!finder.isMissing() && finder.isFile()) {
            if (!finder.getFile().canRead()) {
                userReport.error("Insuficient Permissions", "Do not have read access to specified Excel directory: " + finder.getFile());
                return null;
            } else if (!finder.getFile().isDirectory()) {
                userReport.error("Invalid Directory", "File: " + finder.getFile() + " is NOT a directory, cannot use it as a Excel location");
                return null;
            } else {
                File dir = finder.getFile();
                // listFiles returns null on an I/O error, and appendSourceDir skips that.
                return dir.listFiles(new ExcelFileFilter(pattern).setUserReport(userReport));
            }
        } else {
            userReport.error("Directory Not Found",
                "Could not find Excel directory: " + dirName + " on the classpath or in the home or working directories.");
            return null;
        }
    }

    /**
     * helper method to resolve a single Excel file, fetching it if it is not a local file
     */
    private File getFile(String fileName) {
        ResourceFinder finder = new ResourceFinder(fileName);
        if (!finder.isMissing()) {
            if (!finder.isFile()) {
                // A resource that is found but is not a local file is fetched through its URL.
                return getRemotefile(finder.getURL());
            }
            // A local file must pass the filter, which is given no patterns here.
            ExcelFileFilter filter = new ExcelFileFilter().setUserReport(userReport);
            if (filter.accept(finder.getFile())) {
                return finder.getFile();
            }
        }
        // This is reached both for missing resources and for files the filter rejects; the loader
        // skips the null.
        userReport.error("File Not Found",
            "Could not find VALID Excel file: " + fileName + " on the classpath or in the home or working directories.");
        return null;
    }

    /**
     * helper method to launch a fetch task for a downloading file from the web
     * 
     * @param fileLocation - the URL to download the file from
     * @return the file provided by the fetch task
     */
    private File getRemotefile(URL fileLocation) {

        if (null == fetchTasks) {
            fetchTasks = new HashMap<String, GetAndCacheFile>();
        }
        // Tasks are keyed by the URL's external form, so reloading reuses the same task and its
        // credentials for that URL.
        GetAndCacheFile task = fetchTasks.get(fileLocation.toExternalForm());

        if (null == task) {
            CredentialsConfiguration cred = new CredentialsConfiguration(this);
            // The download goes into the directory from SystemContext.getTmpDir, with credentials
            // built from this configuration.
            task = new GetAndCacheFile(fileLocation, SystemContext.getTmpDir());
            task.setCredentials(cred);
            fetchTasks.put(fileLocation.toExternalForm(), task);
        }

        // The task runs on every resolution of the URL, not only when it is first created.
        task.run();

        return task.getFile();
    }

    /**
     * <b>FileCreationComparator</b> - internal class used to order the Excel files by their timestamp
     */
    public class FileCreationComparator implements Comparator<File> {

        /**
         * @return the order of the files by last modified time, embedded timestamp (if configured) and then name
         */
        @Override
        public int compare(File first, File second) {

            // A null file compares as equal to anything.
            if (null == first || null == second) {
                return 0;
            } else {
                // The order is ascending, so the oldest file sorts first and applyFilers drops it
                // first.
                int result = Long.compare(first.lastModified(), second.lastModified());
                if (null != getTimeStampPattern()) {
                    // A configured pattern replaces the modified-time result entirely, even when
                    // the timestamps compare as 0.
                    result = compareTimeStamps(first, second);
                }
                // last ditch attempt, compare the file names
                if (0 == result) {
                    result = first.getName().compareToIgnoreCase(second.getName());
                }
                return result;
            }

        }

        /**
         * helper method to compare the timestamps found embedded in the file name. requires that options be set: 'setTimeStampPattern(...)' or
         * contain the 'OPTION_SOURCE_TIMESTAMP=...' value
         * 
         * @param first - the first file to compare
         * @param second - the second file to compare
         * @return the comparison of the two timestamps, or 0 if they cannot be read
         */
        private int compareTimeStamps(File first, File second) {
            int result = 0;
            try {
                // The pattern is parsed again for each comparison. A name it cannot read adds a
                // warning every time it is compared and counts as equal, so the names decide the
                // order.
                DateFormatter parser = new DateFormatter(getTimeStampPattern());
                Date firstDate = parser.parseRegEx(first.getName());
                Date secondDate = parser.parseRegEx(second.getName());

                result = firstDate.compareTo(secondDate);
            } catch (Exception warn) {
                userReport.warn("Invalid Configuration",
                    "Invalid date-time format or invalid file name, cannot extract date metadata from :" + first + " or " + second,
                    warn);
            }
            return result;
        }
    }

    /**
     * <code>notifyListeners</code> - clears the cached values when a relevant option changes
     * 
     */
    @Override
    protected void notifyListeners(String name, String oldValue, String newValue) {
        // Options that shape the files, ranges, headers or types clear the caches; names are
        // matched ignoring case. Options outside this list, such as OPTION_ALT_DATE_FORMATS,
        // leave the cached parsers and headers in place.
        if (OPTION_DATA_END.equalsIgnoreCase(name) || OPTION_DATA_RANGE.equalsIgnoreCase(name) || OPTION_DATA_START.equalsIgnoreCase(name)
            || OPTION_SOURCE.equalsIgnoreCase(name) || OPTION_SOURCE_DIR.equalsIgnoreCase(name) || OPTION_SOURCE_PATTERN.equalsIgnoreCase(name)
            || OPTION_SOURCE_LIMIT.equalsIgnoreCase(name) || OPTION_HEADER.equalsIgnoreCase(name)
            || OPTION_HEADER_RANGE.equalsIgnoreCase(name) || OPTION_HEADER_START.equalsIgnoreCase(name)
            || OPTION_NAME.equalsIgnoreCase(name) || OPTION_SHEET.equalsIgnoreCase(name) || OPTION_TYPES.equalsIgnoreCase(name)
            || OPTION_SOURCE_TIMESTAMP.equalsIgnoreCase(name) || OPTION_HEADER_END.equalsIgnoreCase(name)
            || OPTION_FORMATS.equalsIgnoreCase(name) || OPTION_NULL_SYNONYMS.equalsIgnoreCase(name)) {
            clearCache();
        }
        super.notifyListeners(name, oldValue, newValue);
    }

    /**
     * clear the caches for this object, forces a reload (and re-evaluation) of the Excel and row data
     */
    private void clearCache() {
        columns = null;
        headers = null;
        parserCache = null;
        files = null;
        // These are reset to the unresolved markers: above the limits for the last row and column,
        // and -1 for the first ones.
        lastExcelRow = LAST_EXCEL_ROW + 1;
        firstExcelRow = -1;
        lastExcelColumn = LAST_EXCEL_COLUMN + 1;
        firstExcelColumn = -1;
    }
}

package com.renletro.utils.csv;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.error.HasUserReport;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.Table;
import com.renletro.utils.http.CredentialsConfiguration;
import com.renletro.utils.http.tasks.GetAndCacheFile;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.DateSerialiser;
import com.renletro.utils.io.MapSerialiser;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.io.TypeMap;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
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

/**
 * Represents the command line options for working with and managing
 * CSV file inputs. This option set controls the loading process of
 * either the schema or CSV files.
 * 
 *
 */
public class CSVConfiguration extends Configuration implements HasUserReport
{
	/**
	 * Default short description for the CSV Options property set.
	 */
	public static final String DEFAULT_DESCRIPTION = "CSV Configuration";
	
	/** Serialisation version ID. */
	private static final long serialVersionUID = 1L;
	
	/** The CSV table name option ID. */
	public static final String OPTION_NAME = SystemContext.getOptionName("csv", "name");

	/** The CSV file name option ID. */
	public static final String OPTION_SOURCE = SystemContext.getOptionName("csv", "source");
	
	/** The CSV directory option ID. */
	public static final String OPTION_SOURCE_DIR = SystemContext.getOptionName("csv", "source", "dir");
	
	/** The CSV file pattern option ID. */
	public static final String OPTION_SOURCE_PATTERN = SystemContext.getOptionName("csv", "source", "pattern");
	
	/** The CSV maximum file limit option ID. */
	public static final String OPTION_SOURCE_LIMIT = SystemContext.getOptionName("csv", "source", "limit");
	
	/** The CSV file name timestamp pattern option ID. */
	public static final String OPTION_SOURCE_TIMESTAMP = SystemContext.getOptionName("csv", "source", "timestamp");
	
	/** The CSV file header row option ID. */
	public static final String OPTION_HEADER = SystemContext.getOptionName("csv", "headers");
	
	/** The CSV file type options ID. */
	public static final String OPTION_TYPES = SystemContext.getOptionName("csv", "types");
	
	/** The CSV file date formats option ID. */
	public static final String OPTION_FORMATS = SystemContext.getOptionName("csv", "formats");
	
	/** The CSV file alternative date formats option ID. */
	public static final String OPTION_ALT_DATE_FORMATS = SystemContext.getOptionName("csv", "formats", "alt", "dates");

	/** The CSV file primary key option ID. */
	public static final String OPTION_KEYS = SystemContext.getOptionName("csv", "keys");

	/** The CSV file join option ID. */
	public static final String OPTION_UNION = SystemContext.getOptionName("csv", "union");
	
	/** The CSV file column escape character option ID. */
	public static final String OPTION_ESCAPE = SystemContext.getOptionName("csv", "escape");

	/** The CSV file column delimiter character option ID. */
	public static final String OPTION_DELIMITER = SystemContext.getOptionName("csv", "delimiter");
	
	/** CSV ignore extra whitespace symbols option ID. */
	public static final String OPTION_IGNORE_WHITESPACE = SystemContext.getOptionName("csv", "ignore", "whitespace");
	
	/** CSV ignore record errsors option ID. */
	public static final String OPTION_IGNORE_ERRORS = SystemContext.getOptionName("csv", "ignore", "errors");

	/** CSV ignore first x rows option ID. */
	public static final String OPTION_ROW_START = SystemContext.getOptionName("csv", "start");
	
	/** CSV ignore input rows after option ID. Set to zero for all rows. */
	public static final String OPTION_ROW_END = SystemContext.getOptionName("csv", "end");
	
	/** CSV strings that will be considered null values. */
	public static final String OPTION_NULL_SYNONYMS = SystemContext.getOptionName("csv", "null.synonyms");
	
	/** The list of data constants for this CSV. */
	public static final String OPTION_VARIABLES = SystemContext.getOptionName("csv", "variables");

	/**
	 * This is an inner class so that it can read the current timestamp pattern and the outer
	 * userReport on every comparison.
	 */
	public class FileCreationComparator implements Comparator<File>
	{
		/**
	 	* Comparison of first and second. 
	 	* 
	 	* @param first The first listing. 
	 	* @param second The second listing. 
	 	*/
		public int compare(File first, File second)
		{
			// A null on either side compares as equal.
			if (first == null || second == null) return 0;
			int result = Long.compare(first.lastModified(), second.lastModified());
			// When a timestamp pattern is set, dates parsed from the file names replace the
			// modification-time result entirely; the two are never combined. If parsing fails, the
			// result is 0 and the name tie-break below decides.
			if (null != getTimeStampPattern()) result = compareTimeStamps(first,second);
			// The TreeSet in loadCSVFiles keeps only one of any two files that compare as 0. This
			// tie-break keeps distinct files with equal dates apart; only names equal ignoring
			// case still merge.
			if (result == 0) result = first.getName().compareToIgnoreCase(second.getName());
			return result;
		}
		
		/**
		 * Convert the date-times in the name and compare them.
		 * @param first
		 * @param second
		 * @return int
		 */
		private int compareTimeStamps(File first, File second)
		{
			int result = 0;
			try
			{
				DateFormatter parser = new DateFormatter(getTimeStampPattern());
				Date firstDate = parser.parseRegEx(first.getName());
				Date secondDate = parser.parseRegEx(second.getName());
				result = firstDate.compareTo(secondDate);
			}
			catch (Exception e)
			{
				// A TreeSet compares each file several times while it is built, so one badly named
				// file can raise this warning more than once.
				userReport.warn("Configuration Error",
						"Invalid date-time format or invalid file name," +
						" cannot extract date metadata from :" + first + " or " + second, e);
			}
			return result;
		}
	}//ENDCLASS
	
	/** Array of file names extracted from the  minimal CSV file property set. */
	private Set<File> files;
	
	/** The cached header row strings. */
	private String[] headerCache;

	/** The cached list of types for each column. */
	private List<Class<?>> typeCache;

	/** The cached list of columns. */
	private List<Table.Column> columnCache;

	/** The cached list of parsers for each column. */
	private List<Serialiser> parserCache;
	
	/** The list of active fetch tasks one for each known location. */
	private Map<String,GetAndCacheFile> fetchTasks;
	
    /**
     * A description of this properties set that can be read
     * by the End User. E.g. for display in documentation or
     * online help.
     */
	private CSVLoadReport userReport = new CSVLoadReport(
		DEFAULT_DESCRIPTION, "Utility for finding and validating CSV files to load");

	/**
	 * Default DIY constructor.
	 */
	public CSVConfiguration()
	{
		super();
	}
	
	/**
	 * Default properties based constructor.
	 * @param defaults Default values.
	 */
	public CSVConfiguration(Properties defaults)
	{
		super(defaults);
	}
	
	/**
	 * Default property bag based constructor.
	 * @param defaults Default values.
	 */
	public CSVConfiguration(PropertyBag defaults)
	{
		super(defaults);
	}

	/**
	 * Default property set constructor.
	 * @param defaults Default values.
	 */
	public CSVConfiguration(PropertySet defaults)
	{
		super(defaults);
	}

	/**
	 * Custom property value delimiter constructor.
	 * 
	 * @param parseMe Flat text matching properties key/value syntax. 
	 * @param propertyDelimiter The record delimiter. 
	 * @param nameValueDelimiter The key value delimiter. 
	 */
	public CSVConfiguration(String parseMe, String propertyDelimiter, String nameValueDelimiter)
	{
		super(parseMe, propertyDelimiter, nameValueDelimiter);
	}

	/**
	 * Delimiter constructor with single delimiter.
	 * 
	 * @param parseMe Flat text matching properties key/value syntax. 
	 * @param propertyDelimiter The record delimiter. 
	 */
	public CSVConfiguration(String parseMe, String propertyDelimiter)
	{
		super(parseMe, propertyDelimiter);
	}

	/**
	 * Flat string constructor.
	 * @param parseMe Flat text matching properties key/value syntax.
	 */
	public CSVConfiguration(String parseMe)
	{
		super(parseMe);
	}

	/**
	 * Construct a command line option set.
	 * @param defaults The raw command line, as strings.
	 * 
	 * @see Configuration#Configuration(String[])
	 */
	public CSVConfiguration(String[] defaults)
	{
    		super(defaults);
	}

	/*
	 * (non-Javadoc)
	 * @see com.renletro.utils.PropertyBag#getDescription()
	 */
	public String getDescription()
	{
		if (null == this.description)
			return DEFAULT_DESCRIPTION;
		else
			return this.description;
	}

	/** 
	 * Return the description prepared for End Users.
	 * @return LoadReport 
	 */
	public CSVLoadReport getUserReport() { return this.userReport;	}
	
	/**
	 * Is the loading errors being ignored or are the to halt the process?
	 * @return boolean when <strong>True</strong> ignore errors.
	 */
	public boolean isIgnoreCSVErrors()
	{
		return this.getBooleanProperty(OPTION_IGNORE_ERRORS, false);
	}
	
	/**
	 * Set this boolean flag.
	 * @param flag The new value.
	 * @return CSVConfiguration
	 * @see #isIgnoreCSVErrors()
	 */
	public CSVConfiguration setIgnoreCSVErrors(boolean flag)
	{
		this.setProperty(OPTION_IGNORE_ERRORS, flag);
		return this;
	}
	
	/**
	 * Is the loading when to start from this row index.
	 * @return int
	 */
	public int getCSVStartRow()
	{
		return this.getIntProperty(OPTION_ROW_START, 0);
	}
	
	/**
	 * Is the loading when to stop after this row index is reached.
	 * @return int
	 */
	public int getCSVEndRow()
	{
		return this.getIntProperty(OPTION_ROW_END, Integer.MAX_VALUE);
	}
	
	/**
	 * Is the loading process to replace some symbols with key value pairs
	 * with these data constants.
	 * @return Map<String, String>
	 */
	@SuppressWarnings("unchecked")
	public Map<String,String> getCSVVariables()
	{
		String variables = getProperty(OPTION_VARIABLES);
		// A null or empty option gives null, not an empty map, so callers must check for null.
		if (null == Strings.emptyToNull(variables)) return null;
		Object map = new MapSerialiser("," , ":").fromString(variables);
		if (null != map) 
			return (Map<String,String>) map;
		else
			return null;
	}
	
	/**
	 * Set this value.
	 * @param index The new value.
	 * @return CSVConfiguration
	 * @see #getCSVStartRow()
	 */
	public CSVConfiguration setCSVStartRow(int index)
	{
		// Negative start rows are stored as 0.
		if (0 >= index)
			this.setProperty(OPTION_ROW_START, 0);
		else
			this.setProperty(OPTION_ROW_START, index);
		return this;
	}

	/**
	 * Set this value.
	 * @param index The new value.
	 * @return CSVConfiguration
	 * @see #getCSVEndRow()
	 */
	public CSVConfiguration setCSVEndRow(int index)
	{
		// An end row of 0 or less means all rows and is stored as Integer.MAX_VALUE, the same
		// value the getter returns when the option is unset.
		if (0 >= index)
			this.setProperty(OPTION_ROW_END, Integer.MAX_VALUE);
		else
			this.setProperty(OPTION_ROW_END, index);
		return this;
	}

	/**
	 * Set this value.
	 * @param values The new set of string that should be accepted as null values.
	 * @return CSVConfiguration
	 * @see #listCSVNullSynonyms()
	 */
	public CSVConfiguration setCSVNullSynonyms(String...values)
	{
		this.setProperty(OPTION_NULL_SYNONYMS, values);
		return this;
	}
	
	/**
	 * Return the optional table name from the command line.
	 * @return String
	 */
	public String getCSVName()
	{
		return this.getProperty(OPTION_NAME);
	}

	/**
	 * Set the optional table name.
	 * Assumes only one CSV is being imported.
	 * @param name The new value.
	 * @return CSVConfiguration
	 * @see #getCSVName()
	 */
	public CSVConfiguration setCSVName(String name)
	{
		this.setProperty(OPTION_NAME, name);
		return this;
	}

	/**
	 * Set this file name.
	 * Will find and match files in the classpath and the working directory.
	 * For greater control of the source files try setCSVDirectory().
	 * 
	 * @param location The new value(s).
	 * @return CSVConfiguration
	 * @see #setCSVDirectory(String[])
	 */
	public CSVConfiguration setCSVSource(String...location)
	{
		this.setProperty(OPTION_SOURCE, location);
		return this;
	}
	
	/**
	 * Set this file directory, must be accessible from the classpath 
	 * and the working directory may not have access to JAR files 
	 * for example. Also note that fetching files from a directory 
	 * location on a disk and resources loaded from a URL in the 
	 * classpath both provide ways to find the directories but do 
	 * not provide a way to reliably find the files from arbitrary 
	 * processes. If the sources must come from URLs in the classpath 
	 * ensure they are add to the class path explicitly.
	 * 
	 * @param location The new value(s).
	 * @return CSVConfiguration
	 */
	public CSVConfiguration setCSVDirectory(String...location)
	{
		this.setProperty(OPTION_SOURCE_DIR, location);
		return this;
	}
	
	/**
	 * Set this file name pattern.
	 * @param pattern The new value(s).
	 * @return CSVConfiguration
	 */
	public CSVConfiguration setCSVPattern(String...pattern)
	{
		this.setProperty(OPTION_SOURCE_PATTERN, pattern);
		return this;
	}

	/**
	 * Set the CSV file time stamp pattern.
	 * @param pattern The new value.
	 * @return CSVConfiguration
	 * @see #getTimeStampPattern()
	 */
	public CSVConfiguration setCSVTimeStamp(String...pattern)
	{
		this.setProperty(OPTION_SOURCE_TIMESTAMP, pattern);
		return this;
	}

	/**
	 * Set the CSV types to the array of
	 * string representation of those types.
	 * @param type The new value, but not null.
	 * @return CSVConfiguration
	 * @see #listCSVTypes()
	 */
	public CSVConfiguration setCSVTypes(String...type)
	{
		this.setProperty(OPTION_TYPES, type);
		return this;
	}

	/**
	 * Is the settings sufficient to process a CSV file?
	 * @return boolean when <strong>True</strong> this object can be used.
	 */
	public boolean isValidCSV()
	{
		// The name check comes first, so the file search and file reads behind the later checks
		// run only when a name is set.
		return null != this.getCSVName()
		&& 0 != this.getCSVFileCount()
		&& 0 != this.listCSVHeaders().size()
		&& 0 != this.listCSVTypes().size();
	}

	/**
	 * Number of CSV file names that match the set property value.
	 * @return The number of CSV file that will be imported, 0-many.
	 */
	public int getCSVFileCount()
	{
		// Files are searched for once, then reused until the cache is cleared.
		if (null == this.files) this.loadCSVFiles();
		return null != this.files ? this.files.size():0;
	}
	
	/**
	 * Get whether the CSV has an embedded header row.
	 * @return boolean when <strong>True</strong> this CSV has an embedded header. 
	 */
	public boolean isIncludeHeaders()
	{
		return this.getBooleanProperty(OPTION_HEADER, true);
	}

	/**
	 * List set of CSV files that match all of the filters set in this object.
	 * @return List<File>
	 * @see #setCSVSource(String[])
	 * @see #setCSVDirectory(String[])
	 * @see #setCSVPattern(String[])
	 * @see #setCSVFileLimit(int)
	 */
	public List<File> listCSVFiles()
	{
		if (null == this.files) loadCSVFiles();
		if (null == this.files) return Collections.emptyList();
		// A new list is returned so callers cannot alter the cached set. Its order is oldest
		// first.
		return new ArrayList<File>(this.files);
	}
	
	/**
	 * List set of sample
	 * CSV files from the listCSVFiles method. If the number of input CSV 
	 * files is zero then zero parsers will be returned. If the set of types 
	 * is empty then only that many parsers for String objects are returned.
	 * @return List<Serialiser>
	 */
	public List<Serialiser> listCSVParsers()
	{
		// This is a copy of the cached list, but the parsers in it are shared with the cache.
		if (null != this.parserCache) return new ArrayList<Serialiser>(this.parserCache);
		List<Serialiser> formatters = new ArrayList<Serialiser>();
		List<String> names = this.listCSVHeaders();
		List<Class<?>> types = this.listCSVTypes();
		String[] rawFormats = this.getCustomFormats();
		String[] nullSynonyms = this.getArrayProperty(OPTION_NULL_SYNONYMS);
		Serialiser tmp = null;
		for (int i = 0; i < names.size(); i++)
		{
			// A non-empty format at index i applies to column i. A fresh copy is taken from
			// TypeMap so that setFormat changes only this column. Columns past the end of the type
			// list default to String.
			if (i < rawFormats.length && null != rawFormats[i] && 0 != rawFormats[i].length())
			{
				tmp = TypeMap.get().getCopy(types.size() > i?types.get(i):String.class);
				tmp.setFormat(rawFormats[i]);
				if (null != nullSynonyms) tmp.setNullSynonyms(nullSynonyms);
			}
			else
			{
				// The default writer is cloned when null synonyms must be set or when it parses dates,
				// so the change lands on this column's copy and not on the instance getDefaultWriter returned.
				tmp = ToString.getDefaultWriter(types.size() > i?types.get(i):String.class);
				if (null != nullSynonyms || tmp instanceof DateSerialiser) 
				{
					try {
						tmp = (Serialiser) tmp.clone();
					} catch (CloneNotSupportedException e) {
						throw new RenletroRuntimeException(e);
					}
					if (null != nullSynonyms) tmp.setNullSynonyms(nullSynonyms);
				}
			}
			if (tmp instanceof DateSerialiser)
			{
				this.setFallbackParsers((DateSerialiser) tmp);
			}
			formatters.add(tmp);
		}
		// An empty result is not cached, so with no headers every call rebuilds the list. A
		// non-empty result is cached, and callers get a new list that still holds the same
		// Serialiser objects.
		if (formatters.isEmpty())
			return Collections.emptyList();
		else
		{
			this.parserCache = formatters;
			return new ArrayList<Serialiser>(this.parserCache);
		}
	}

    /**
     * Inject the optional alternative ways to parse string to Dates.
     * @param parser The parser to configure.
     */
    private void setFallbackParsers(DateSerialiser parser)
    {
        String[] altFormats = this.getAlternativeDateFormats();
        // With no alternative formats, the parser's existing fallbacks are left unchanged.
        if (0 != altFormats.length)
        {
            DateFormatter[] fallbacks = new DateFormatter[altFormats.length];
            for (int j = 0; j < fallbacks.length; j++)
            {
            	fallbacks[j] = new DateFormatter(altFormats[j]);
            }
            parser.setFallbacks(fallbacks);
        }
    }
	
	/**
	 * List set of sample CSV columns from the listCSVFiles method.
	 * If the number of input CSV files is zero then no columns will be returned.
	 * If the set of types is empty then only a default set will be returned.
	 * @return List<Table.Column>
	 */
	public List<Table.Column> listCSVColumns()
	{
		if (null != this.columnCache) return new ArrayList<Table.Column>(this.columnCache);
		List<Table.Column> columns = new ArrayList<Table.Column>();
		List<String> names = this.listCSVHeaders();
		List<Class<?>> types = this.listCSVTypes();
		int[] keys = this.getCSVPrimaryKeys();
		Th nextCol = null;
		// The column count is driven by the headers, not the types. Extra types are ignored, and
		// missing types become String.
		for (int i = 0; i < names.size(); i++)
		{
			nextCol = new Th(names.get(i), types.size() > i?types.get(i):String.class);
			// A key index of -1, or one outside 0 to n-1, matches no column.
			if (null != keys && 0 != keys.length)
				for (int j=0; j < keys.length; j++)
					if (keys[j] == i) nextCol.setPrimaryKey(true);
			columns.add(nextCol);
		}
		if (columns.isEmpty())
			return Collections.emptyList();
		else
		{
			this.columnCache = columns;
			return new ArrayList<Table.Column>(this.columnCache);
		}
	}

	/**
	 * List set of column names either from the minimal property set
	 * or extracted from the set of list files.
	 * @return List<String>
	 */
	public List<String> listCSVHeaders()
	{
		// Nothing is cached when the header option is unset, so the list is empty even though
		// isIncludeHeaders defaults to true. If reading the sample file fails, nothing is cached
		// either, and the read is retried on the next call.
		if (null == this.headerCache && null != this.getProperty(OPTION_HEADER))
		{
			String[] header = this.getArrayProperty(OPTION_HEADER);
			if (null == header || 0 == header.length || "false".equalsIgnoreCase(header[0]))
			{
				// ignore header is null or off
			}
			else if (this.getBooleanProperty(OPTION_HEADER, false))
			{
				if (0 != this.getCSVFileCount())
					this.headerCache = this.readHeadersFromFile(this.getSampleSourceFile());
			}
			else
			{
				this.headerCache = header;
			}
		}
		// The returned list is a fixed-size view over the cached array, so set() on it writes into
		// the cache.
		return Arrays.asList(null != this.headerCache ? this.headerCache : new String[0]);
	}
	
	/**
	 * The sample is the first file in comparator order, which is the oldest file kept after the
	 * file limit is applied.
	 */
	private File getSampleSourceFile()
	{
		if (null == this.files || this.files.isEmpty())
			this.loadCSVFiles();
		if (null == this.files || this.files.isEmpty())
			return null;
		else
			return this.files.iterator().next();
	}

	/**
	 * List set of column types either from the minimal property set
	 * or extracted from the set of list files.
	 * @return List<Class<?>>
	 */
	public List<Class<?>> listCSVTypes()
	{
		if (null == this.typeCache)
		{
            ArrayList<Class<?>> typeList = new ArrayList<Class<?>>();
			String[] types = this.getArrayProperty(OPTION_TYPES);
			if (null != types)
			{
	            ClassSerialiser parser = new ClassSerialiser();
				for (int i = 0; i < types.length; i++) 
				{
					typeList.add((Class<?>)parser.fromString(types[i]));
				}
			}
			else
			{
				// When there are no files an empty list is returned without being cached, so a
				// later call probes again.
				if (0 == this.getCSVFileCount()) return Collections.emptyList();
				// The field count of the first row is used, whether that row is a header or data.
				// If the read fails the count is 0, and the resulting empty list stays cached
				// until clearCache runs.
				int columns = this.readColumnCountFromFile(this.getSampleSourceFile());
				for (int i = 0; i < columns; i++) typeList.add(String.class);
			}
			this.typeCache = typeList;
		}
		return new ArrayList<Class<?>>(this.typeCache);
	}

    /**
     * List those set of column null synonyms.
     * @return List<String>
     */
    public List<String> listCSVNullSynonyms()
    {
      String[] values = this.getArrayProperty(OPTION_NULL_SYNONYMS);
      if (null == values || 0 == values.length)
    	  return Collections.emptyList();
      else
    	  return Arrays.asList(values);
    }

    /**
     * Read the first row of the file as the header names.
     * @param testFile The required schema file.
     * @return String[]
     */
    private String[] readHeadersFromFile(File testFile)
    {
        FileReader reader = null;
        String[] line = null;
        try {
            // testFile must not be null. Both callers check the file count before asking for the
            // sample file.
            reader = new FileReader(testFile);
            CSVScanner scanner = new CSVScanner(reader)
            		.setDelimiter(this.getCSVDelimiter())
            		.setEscape(this.getCSVEscape())
            		.setIgnoreWhitespace(this.isIgnoreCSVWhitespace());
            line = scanner.readLine();
        } catch (FileNotFoundException e) {
        	this.userReport.error("File Not Found", "Failed find expected CSV file: " + testFile + " " + e, e);
        } catch (IOException e) {
        	this.userReport.error("File Read Error", "Failed to read first line of expected CSV file: " + testFile + " " + e, e);
        } finally {
            // Close failures are ignored so that the line already read is still returned.
            if (null != reader) try {reader.close();} catch (Exception ignore) {}
        }
        return line;
    }

    /**
     * Find and keep the header row as the String columns.
     * @param testFile The required schema file.
     * @return int
     */
    private int readColumnCountFromFile(File testFile)
    {
        FileReader reader = null;
        String[] line = null;
        try {
            reader = new FileReader(testFile);
            CSVScanner scanner = new CSVScanner(reader)
            		.setDelimiter(this.getCSVDelimiter())
            		.setEscape(this.getCSVEscape())
    				.setIgnoreWhitespace(this.isIgnoreCSVWhitespace());
            line = scanner.readLine();
        } catch (FileNotFoundException e) {
        	this.userReport.error("File Not Found", "Failed find expected CSV file: " + testFile + " " + e, e);
        } catch (IOException e) {
        	this.userReport.error("File Read Error", "Failed to read first line of expected CSV file: " + testFile + " " + e, e);
        } finally {
            if (null != reader) try {reader.close();} catch (Exception ignore) {}
        }
        return null != line ? line.length:0;
    }

	/**
	 * Is this series of files to be treated as a union of input tables.
	 * If this is not a union, it is a join.
	 * @return boolean when <strong>True</strong> add rows to the same table.
	 */
	public boolean isUnion()
	{
		return this.getBooleanProperty(OPTION_UNION, true);
	}

	/**
	 * What is the maximum allowed number of files per CSV source.
	 * @return int a positive integer count.
	 * @see #setCSVFileLimit(int)
	 */
	public int getCSVFileLimit()
	{
		// Returns -1 when no limit is set, not a positive count.
		return this.getIntProperty(OPTION_SOURCE_LIMIT, -1);
	}

	/**
	 * Return the optional set of primary key column indices.
	 * @return int[]
	 */
	public int[] getCSVPrimaryKeys()
	{
		return this.getIntArrayProperty(OPTION_KEYS, -1);
	}

	/**
	 * Set the CSV primary keys by the columns index numbers, these start at zero.
	 * @param indices The set of key indices.
	 * @return CSVConfiguration
	 * @see #getCSVPrimaryKeys()
	 */
	public CSVConfiguration setCSVPrimaryKeys(int... indices)
	{
		this.setProperty(OPTION_KEYS, indices);
		return this;
	}

	/**
	 * List the set of optional strings that provide sample and to import
	 * CSV dates and timestamps.
	 * @return String[]
	 */
	public String[] getCustomFormats()
	{
		// The whole option is read as a single CSV row by a scanner with its own settings, not the
		// configured delimiter or escape. The i-th entry is the format for column i, and an empty
		// entry leaves that column on its default parser.
		String rawFormats = this.getProperty(OPTION_FORMATS);
		if (null == rawFormats || 0 == rawFormats.length())
			return new String[0];
		CSVScanner reader = new CSVScanner(new StringReader(rawFormats));
		try {
			return reader.readLine();
		} catch (IOException wrap) {
			throw new RenletroRuntimeException("Invalid CSV Configuration, format strings are not properly defined: " + wrap, wrap);
		}
	}

	/**
	 * List the set of optional formats to interpret date values with.
	 * @return String[]
	 */
	public String[] getAlternativeDateFormats()
	{
		String rawFormats = this.getProperty(OPTION_ALT_DATE_FORMATS);
		if (null == rawFormats || 0 == rawFormats.length())
			return new String[0];
		CSVScanner reader = new CSVScanner(new StringReader(rawFormats));
		try {
			return reader.readLine();
		} catch (IOException wrap) {
			throw new RenletroRuntimeException("Invalid CSV Configuration, format strings are not properly defined: " + wrap, wrap);
		}
	}

	/**
	 * Set this maximum number of files.
	 * @param limit The new value.
	 * @return CSVConfiguration
	 * @see #getCSVFileLimit()
	 */
	public CSVConfiguration setCSVFileLimit(int limit)
	{
		// A limit of 0 or less is stored as -1, which means no limit.
		this.setProperty(OPTION_SOURCE_LIMIT, 0 >= limit ? -1 : limit);
		return this;
	}

	/**
	 * What is the pattern of date-time group contained in the file names.
	 * @return String
	 */
	public String getTimeStampPattern()
	{
		return this.getProperty(OPTION_SOURCE_TIMESTAMP);
	}

	/**
	 * Set this CSV date time format string.
	 * @param pattern The  new value.
	 * @return CSVConfiguration
	 * 
	 * @see #getTimeStampPattern()
	 */
	public CSVConfiguration setTimeStampPattern(String pattern)
	{
		this.setProperty(OPTION_SOURCE_TIMESTAMP, pattern);
		return this;
	}

	/**
	 * Should extra whitespace symbols be applied when finding and parsing the CSV?
	 * @return boolean when <strong>True</strong> ignore extra whitespace.
	 */
	public boolean isIgnoreCSVWhitespace()
	{
		return this.getBooleanProperty(OPTION_IGNORE_WHITESPACE, false);
	}
	
	/**
	 * Set this boolean flag.
	 * @param flag The new value.
	 * @return CSVConfiguration
	 * @see #isIgnoreCSVWhitespace()
	 */
	public CSVConfiguration setIgnoreCSVWhitespace(boolean flag)
	{
		this.setProperty(OPTION_IGNORE_WHITESPACE, flag);
		return this;
	}
	
	/**
	 * What is column escape character.
	 * @return char
	 */
	public char getCSVEscape()
	{
		return this.getCharProperty(OPTION_ESCAPE, '"');
	}

	/**
	 * Set this column escape literal, single character symbol.
	 * @param escape The new value.
	 * @return CSVConfiguration
	 * 
	 * @see #getCSVEscape()
	 */
	public CSVConfiguration setCSVEscape(char escape)
	{
		this.setProperty(OPTION_ESCAPE, escape);
		return this;
	}
	
	/**
	 * What is character that separates columns in the CSV inputs.
	 * @return char
	 */
	public char getCSVDelimiter()
	{
		return this.getCharProperty(OPTION_DELIMITER, ',');
	}
	
	/**
	 * Set this column delimiter, single character only.
	 * @param delimiter The new value.
	 * @return CSVConfiguration
	 * @see #getCSVDelimiter()
	 */
	public CSVConfiguration setCSVDelimiter(char delimiter)
	{
		this.setProperty(OPTION_DELIMITER, delimiter);
		return this;
	}

	/**
	 * Set the optional constant substitutions.
	 * @param variables The new map of data constants
	 * @return CSVConfiguration
	 * @see #getCSVVariables()
	 */
	public CSVConfiguration setCSVVariables(Map<String, String> variables)
	{
		this.setProperty(OPTION_VARIABLES, new MapSerialiser("," , ":").toString(variables));
		return this;
	}
	
	/**
	 * Does this CLV have header row, watch out, there is a High danger of garbage without this control.
	 * The minimum defauls setting for this is <strong>True</strong>
	 * @param flag The new values.
	 * @return CSVConfiguration
	 * @see #setHeader(String[])
	 */
	public CSVConfiguration setHeader(boolean flag)
	{
		this.setProperty(OPTION_HEADER, flag);
		return this;
	}
	
	/**
	 * Set the embedded CLV a header row by name.
	 * 
	 * @param header The new values, but never null. 
	 * @return CSVConfiguration
	 * @see #setHeader(boolean)
	 */
	public CSVConfiguration setHeader(String...header)
	{
		this.setProperty(OPTION_HEADER, header);
		return this;
	}

	/**
	 * The file list is rebuilt at once. Headers, types, columns and parsers are rebuilt lazily on
	 * their next access.
	 */
	public CSVConfiguration resetCSVFiles()
	{
		this.clearCache();
		this.loadCSVFiles();
		return this;
	}
	
	/**
	 * Find all matching CSV files, sort them by date order and apply any file limits.
	 */
	private void loadCSVFiles()
	{
        // The sorted set orders files oldest first and drops a file reached both through a
        // directory and by name. Its order comes from the comparator, not from the order in which
        // files are added.
        SortedSet<File> tmp = new TreeSet<File>(new FileCreationComparator());
	    if (this.getProperty(OPTION_SOURCE_DIR) != null)
	    {
	    	String[] sources = this.getArrayProperty(OPTION_SOURCE_DIR);
	    	for (String dir : sources) appendSourceDir(dir, tmp);
	    }
	    if (this.getProperty(OPTION_SOURCE) != null)
	    {
	    	String[] names = this.getArrayProperty(OPTION_SOURCE);
	    	for (String fileName: names)
	    	{
	    		File found = getFile(fileName);
	    		if (null != found) tmp.add(found);
	    	}
	    }
	    this.files = applyFilers(tmp);
	}

	/**
	 * Drop the oldest files until the file limit is met.
	 */
	private SortedSet<File> applyFilers(SortedSet<File> filesFound)
	{
		int limit = this.getCSVFileLimit();
		while (limit > 0 && limit < filesFound.size()) filesFound.remove(filesFound.first());
		return filesFound;
	}
	
	private void appendSourceDir(String dir, Set<File> appendTo)
	{
	    // The pattern option must be set whenever a source directory is set, because the value is
	    // dereferenced without a null check.
	    String value = this.getProperty(OPTION_SOURCE_PATTERN);
		int comma = value.indexOf(',');
		int bracket = value.indexOf('}');
		File[] found = null;
		// A comma splits the pattern option into several patterns only when it comes after the
		// first '}'. A comma with no '}' at all also splits. For "a.*\.csv,b.*\.csv" the comma is
		// at 8 and there is no '}', so two patterns are used. For "\d{2,4}\.csv" the comma (3)
		// comes before the '}' (5), so it is read as part of a quantifier and the whole value
		// stays one pattern.
		if (-1 == comma)
		{
			found = listFilesInDir(dir, value);
		}
		else
		{
			if (comma > bracket)
				found = listFilesInDir(dir, this.getArrayProperty(OPTION_SOURCE_PATTERN));
			else
				found = listFilesInDir(dir, value);
		}
		if (null != found) for (int i = 0; i < found.length; i++) appendTo.add(found[i]);
	}
	
	/**
	 * List all the matching appListCSVFiles filtering criteria.
	 * @param dirName The source directory.
	 * @param pattern The matching name patterns as property descriptions.
	 * @return File[] 
	 */
	private File[] listFilesInDir(String dirName, String...pattern)
	{
	    ResourceFinder finder = new ResourceFinder(dirName);
		// Only a location the finder resolves as a file can be listed. Each failure is reported
		// and ends with null, which appendSourceDir skips.
		if (finder.isMissing() || !finder.isFile())
		{
            this.userReport.error("Directory Not Found", "Could not find CSV directory: " + dirName + " on the classpath or in the home or working directories.");
		}
		else if (!finder.getFile().canRead())
		{
            this.userReport.error("Do not have read access to CSV location: " + finder.getFile());
		}
		else if (!finder.getFile().isDirectory())
		{
            this.userReport.error("File: " + finder.getFile() + " is NOT a directory, cannot use it as a CSV location");
		}
		else
		{
			File dir = finder.getFile();
	        return dir.listFiles(new RegexTextFileFilter(pattern).setUserReport(this.userReport));
		}
		return null;
	}

	/**
	 * Find the CSV file matching the filtering criteria.
	 * @param fileName The source file name or URL
	 * @return File 
	 */
	private File getFile(String fileName)
	{
	    ResourceFinder finder = new ResourceFinder(fileName);
		if (finder.isMissing())
		{
            //not even URL data accessible
		}
		else if (!finder.isFile())
		{
			// A location that is found but is not a local file is fetched through its URL into the
			// temporary directory, and the text file filter is not applied to it.
			return this.getRemotefile(finder.getURL());
		}
		else
		{
			TextFileFilter filter = new TextFileFilter().setUserReport(userReport);
			// A local file rejected by the filter falls through to the not-found warning, the same
			// as a missing one.
			if (filter.accept(finder.getFile())) return finder.getFile();
		}
        this.userReport.warn("File Not Found", "Could not find valid CSV file: " + fileName + " on the classpath or in the home or working directories.");
		return null;
	}
	
	private File getRemotefile(URL fileLocation)
	{
		if (null == this.fetchTasks)
			this.fetchTasks = new HashMap<String, GetAndCacheFile>();
		// One fetch task is kept per URL in external form, so credentials are built only once per
		// location. run() is still called on every load.
		GetAndCacheFile task = this.fetchTasks.get(fileLocation.toExternalForm());
		if (null == task)
		{
			CredentialsConfiguration cred = new CredentialsConfiguration(this);
			task = new GetAndCacheFile(fileLocation, SystemContext.getTmpDir());
			task.setCredentials(cred);
			this.fetchTasks.put(fileLocation.toExternalForm(), task);
		}
		task.run();
		// The file comes from the task after it has run; a null file is passed on, and
		// loadCSVFiles skips it.
		return task.getFile();
	}

	/**
	 * We intend to reload the instance variables when any core values change their content.
     * 
	 * @param name The option that has changed it value.
	 * @param oldValue The previous values.
	 * @param newValue The currently set value.
	 * 
	 * @see Configuration#notifyListeners(String, String, String)
	 */
	protected void notifyListeners(String name, String oldValue, String newValue)
	{
		// Option names match regardless of case. The caches are dropped before the super call, so
		// listeners that read lists afterwards recompute them from the new value.
		if (
			CSVConfiguration.OPTION_SOURCE.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_SOURCE_DIR.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_SOURCE_PATTERN.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_SOURCE_LIMIT.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_SOURCE_TIMESTAMP.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_FORMATS.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_ALT_DATE_FORMATS.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_HEADER.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_TYPES.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_DELIMITER.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_ESCAPE.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_IGNORE_WHITESPACE.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_NULL_SYNONYMS.equalsIgnoreCase(name)
			|| CSVConfiguration.OPTION_KEYS.equalsIgnoreCase(name)
		) this.clearCache();
		super.notifyListeners(name, oldValue, newValue);
	}
	
	/**
	 * Clear the cache of searching fir files and probing for the structure of potential files.
	 */
	private void clearCache()
	{
		// A null file set means it has not been loaded yet, and the next access searches again.
		this.files = null;
		this.headerCache = null;
		this.typeCache = null;
		this.columnCache = null;
		this.parserCache = null;
	}

}//CLASS

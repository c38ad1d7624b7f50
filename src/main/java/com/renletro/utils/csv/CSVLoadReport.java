/*
 * Collects the messages raised while loading CSV data and caps how many of each recurring
 * CSVReader message it keeps. add routes entries by name to four counters. Each kind keeps its
 * first eleven entries as given, then holds one rolling "...plus N more" entry that is replaced on
 * every further hit. Row and skipped-row totals are stored as named properties and read back as
 * ints.
 */
package com.renletro.utils.csv;

import com.renletro.error.UserReport;
import com.renletro.utils.Property;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVLoadReport extends UserReport
	{
	public static final String PROPERTY_ROW_COUNT = "Row Count";
	public static final String PROPERTY_SKIPPED_ROW_COUNT = "Skipped Row Count";
	
	private static final String REPEAT_UNEXPECTED_COLUMN = "Repeat: Unexpected Column";
	private static final String REPEAT_INCORRECT_COLUMNS = "Repeat: Incorrect Colums";
	private static final String REPEAT_LOAD_ERROR = "Repeat: CSV Load Error";
	private static final String REPEAT_IGNORE_LOAD_ERROR = "Repeat: Ignored Load Error";
	
	/**
	 * Counters start at 0 and an entry is kept verbatim while its counter is at most this value,
	 * so eleven raw entries are kept per kind before summarising begins.
	 */
	private static final int LOG_LIMIT = 10;
	
	private static final Logger logger = LogManager.getLogger(CSVLoadReport.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Per-kind totals of entries seen, used by the matching add method to choose between keeping
	 * an entry and updating the summary; nothing in this class resets them.
	 */
	private volatile int loadErrorCount = 0;
	private volatile int ignoreLoadErrorCount = 0;
	private volatile int incorrectColumnsCount = 0;
	private volatile int unexpectedColumnCount = 0;
	
	public CSVLoadReport() 
		{ super(logger, "CSV Reader", "CSV Parse Status Report, which includes details of the errors encountered and rows of data loaded"); }

	public CSVLoadReport(String name, String description) 
		{ super(logger, name, description); }
	
	public void setRowCount(int rowCount) { getProperties().add(PROPERTY_ROW_COUNT, rowCount); }
	
	/**
	 * A Number value is narrowed with intValue, any other value is parsed from its string form,
	 * and a missing property or an unparsable value yields 0.
	 */
	public int getRowCount() 
		{ 
		Property<?> rows = getProperties().get(PROPERTY_ROW_COUNT);
		if(null != rows) 
			{
			if(rows.getValue() instanceof Number)
				{ Number n = (Number) rows.getValue(); return n.intValue(); }
			
			try { return Integer.parseInt(rows.getStringValue()); } catch (Exception ignore) { }
			}
		return 0;
		}

	public void setSkippedRowCount(int skippedRowCount) { getProperties().add(PROPERTY_SKIPPED_ROW_COUNT, skippedRowCount); }
	
	/**
	 * Same lookup as getRowCount, on the skipped-row property.
	 */
	public int getSkippedRowCount() 
		{ 
		Property<?> rows = getProperties().get(PROPERTY_SKIPPED_ROW_COUNT);
		if(null != rows) 
			{
			if(rows.getValue() instanceof Number)
				{ Number n = (Number) rows.getValue(); return n.intValue(); }
			
			try { return Integer.parseInt(rows.getStringValue()); } catch (Exception ignore) { }
			}
		return 0;
		}

	/**
	 * Names are compared by reference, so only entries carrying the same String objects as
	 * CSVReader's constants are throttled; an equal but separately built name goes straight to the
	 * parent.
	 */
	@Override
	public boolean add(Entry e) 
		{
		if(e.getName() == CSVReader.CSV_LOAD_ERROR)
			return addLoadError(e);
		else if(e.getName() == CSVReader.IGNORE_LOAD_ERROR)
			return addIgnoreLoadError(e);
		else if(e.getName() == CSVReader.INCORRECT_COLUMNS)
			return addIncorrectColumns(e);
		else if(e.getName() == CSVReader.UNEXPECTED_COLUMN)
			return addUnexpectedColumn(e);
		else
			return super.add(e);
		}
	
	private boolean addUnexpectedColumn(Entry e)
		{
		if(unexpectedColumnCount <= LOG_LIMIT)
			{ unexpectedColumnCount++; return super.add(e); }
		
		// Example: the twelfth unexpected column arrives with the counter at 11, giving more = 1
		// and a first summary; the thirteenth gives more = 2, which removes that summary first,
		// since only from the second summary on is there an older one to replace.
		int more = unexpectedColumnCount - LOG_LIMIT;
		unexpectedColumnCount++;
		if(1 < more) removeRepeatLog(REPEAT_UNEXPECTED_COLUMN);
		
		return super.add(UserReport.createEntry(
				e.getCategory(), REPEAT_UNEXPECTED_COLUMN, "...plus " + more + " more CSV Rows with too many columns", e.getSource()));
		}
	
	private boolean addIncorrectColumns(Entry e)
		{
		if(incorrectColumnsCount <= LOG_LIMIT)
			{ incorrectColumnsCount++; return super.add(e); }
		
		int more = incorrectColumnsCount - LOG_LIMIT;
		incorrectColumnsCount++;
		if(1 < more) removeRepeatLog(REPEAT_INCORRECT_COLUMNS);
		
		return super.add(UserReport.createEntry(
		e.getCategory(), REPEAT_INCORRECT_COLUMNS, "...plus " + more + " more CSV Rows with incorrect number of columns", e.getSource()));
		}
	
	private boolean addLoadError(Entry e)
		{
		if(loadErrorCount <= LOG_LIMIT)
			{ loadErrorCount++; return super.add(e); }
		
		int more = loadErrorCount - LOG_LIMIT;
		loadErrorCount++;
		if(1 < more) removeRepeatLog(REPEAT_LOAD_ERROR);
		
		return super.add(UserReport.createEntry(
				e.getCategory(), 
				REPEAT_LOAD_ERROR,
				"...plus " + more + " more CSV Load Errors", 
				e.getSource()));
		}
	
	private boolean addIgnoreLoadError(Entry e)
		{
		if(ignoreLoadErrorCount <= LOG_LIMIT)
			{ ignoreLoadErrorCount++; return super.add(e); }
		
		int more = ignoreLoadErrorCount - LOG_LIMIT;
		ignoreLoadErrorCount++;
		if(1 < more) removeRepeatLog(REPEAT_IGNORE_LOAD_ERROR);
		
		return super.add(UserReport.createEntry(
				e.getCategory(), 
				REPEAT_IGNORE_LOAD_ERROR,
				"...plus " + more + " more Ignored CSV Load Errors", 
				e.getSource()));
		}
	
	/**
	 * Scans the inherited storage from the newest entry backwards and removes only the latest
	 * entry whose name is the same String object, which is the previous summary for that kind.
	 */
	private void removeRepeatLog(String name)
		{
		for(int i = storage.size() - 1; i >= 0; i--)
			{ 
			Entry e = storage.get(i);
			if(e.getName() == name)
				{ storage.remove(i); break; }
			}
		}
	}

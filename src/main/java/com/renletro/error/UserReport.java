/*
 * Records categorized messages (info, warning, error) as Entry values whose fields are all final,
 * forwards each message to a log4j Logger, and acts as a Collection of those entries backed by an
 * ArrayList. The info, warn and error overloads stamp each entry with the current time and the
 * report's current source, then log the message. The filter overloads and listInfo, listWarnings
 * and listErrors build new collections without altering this report. Entries move to and from
 * table form through Entry.toArray, toTable and the createEntry factories, which all follow the
 * column order of Entry.COLUMNS. Named properties and a description travel with the entries, and
 * JSON and XML output are handed to dedicated marshaler and writer classes.
 */
package com.renletro.error;

import com.renletro.error.xml.UserReportReader;
import com.renletro.error.xml.UserReportWriter;
import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.json.JsonUserReportMarshaler;
import com.renletro.utils.io.LongSerialiser;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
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

public class UserReport implements ToJSON, ToXML, HasProperties, Collection<UserReport.Entry>{

	/**
	 * Severity of an entry; each constant's filter calls the matching list method, so
	 * Category.WARN.filter(report) returns the same entries as report.listWarnings().
	 */
	public static enum Category{
		
		INFO(0){
			public Collection<Entry> filter(UserReport report){
				return report.listInfo();
			}
		}, 
		WARN(1){
			public Collection<Entry> filter(UserReport report){
				return report.listWarnings();
			}
		}, 
		ERROR(2){
			public Collection<Entry> filter(UserReport report){
				return report.listErrors();
			}
		};
		
		
		/**
		 * Numeric code looked up by valueOf(int); it rises with severity, from INFO 0 to ERROR 2.
		 */
		private final int value;
		
		private Category(int value){
			this.value = value;
		}
		
		public int value(){
			return value;
		}
		
		public abstract Collection<Entry> filter(UserReport report);

		/**
		 * Maps a number back to its constant, returning null rather than throwing for anything
		 * other than 0, 1 or 2.
		 */
		public static Category valueOf(int value){
			if(ERROR.value == value) return ERROR;
			if(WARN.value == value) return WARN;
			if(INFO.value == value) return INFO;
			return null;
		}
		
		/**
		 * Matches names case-insensitively and skips unknown ones, but walks the arguments from
		 * last to first, so the result comes out reversed: valuesOf("warn", "ERROR", "x") gives
		 * [ERROR, WARN]. A name given twice appears twice, and a null name throws from
		 * equalsIgnoreCase.
		 */
		public static Category[] valuesOf(String... category){
			ArrayList<Category> found = new ArrayList<Category>();
			Category[] values = Category.values();
			for(int j = category.length  - 1; 0 <= j; j--){
				for(int i = values.length -1 ; 0 <= i ; i--){
					if(category[j].equalsIgnoreCase(values[i].name())){ 
						found.add(values[i]);
						break;
					}
				}
			}
			return found.toArray(new Category[found.size()]);
		}

	}
	
	/**
	 * One report line. Its text form is built once in the constructor and drives equals and
	 * hashCode, so two entries are equal only when category, code, title, message, source and
	 * timestamp all render the same.
	 */
	public static class Entry implements Comparable<Entry>{
		
		/**
		 * Header names for the Th columns below, shared by table conversion in both directions.
		 */
		public static final String FIELD_TIME_STAMP = "Time Stamp";
		public static final String FIELD_SOURCE = "Source";
		public static final String FIELD_MESSAGE = "Message";
		public static final String FIELD_TITLE = "Title";
		public static final String FIELD_CATEGORY = "Category";
		public static final String FIELD_CODE = "Code";
		
		/**
		 * Column order for tables: toArray writes, and createEntry(Object[]) reads, positions 0 to
		 * 5 in exactly this order, so a reordering here must be matched in both.
		 */
		public static Th[] COLUMNS = new Th[]{
			new Th(FIELD_CATEGORY, String.class), 
			new Th(FIELD_TITLE, String.class),
			new Th(FIELD_MESSAGE, String.class),
			new Th(FIELD_SOURCE, String.class),
			new Th(FIELD_TIME_STAMP, DateTime.class),
			new Th(FIELD_CODE, Integer.class)};
		
		private final Category category;
		private final String title;
		private final String message;
		private final String source;
		/**
		 * Milliseconds since the epoch; the factories and logging methods take it from
		 * System.currentTimeMillis.
		 */
		private final long timestamp;
		/**
		 * Boxed so an entry can have no code; filter(int...) and CodeFilter never keep an entry
		 * whose code is null.
		 */
		private final Integer code;
		private final String stringValue;
		
		private Entry(Category cat, String title, String message, String source, long timestamp, Integer code){
			this.timestamp = timestamp;
			this.category = cat;
			this.title = title;
			this.message = message;
			this.source = source;
			this.code = code;
			this.stringValue = "User Report Entry: " +
					"{" +
					"\"category\":" + "\"" + this.category + "\"" + " ," +
					"\"code\":" + "\"" + this.code + "\"" + " ," +
					"\"title\":" + "\"" + this.title + "\"" + " ," +
					"\"message\":" + "\"" + this.message + "\"" + " ," +
					"\"source\":" + "\"" + this.source + "\"" + " ," +
					"\"timestamp\":" + "\"" + this.timestamp  + "}";
		}
		
		public Category getCategory(){
			return category;
		}
		
		/**
		 * Returns the title; there is no separate name field.
		 */
		public String getName(){
			return title;
		}
		
		public String getMessage(){
			return message;
		}
		
		public Integer getCode(){
			return code;
		}
		
		public String getSource(){
			return source;
		}
		
		public long getTimestamp(){
			return timestamp;
		}
		
		/**
		 * Compares against the other entry's toString text, so equality follows the cached
		 * stringValue rather than a field-by-field check.
		 */
		public boolean equals(Object obj){
			if(null == obj) return false;
			if(this == obj) return true;
			if(obj instanceof Entry)
				return stringValue.equals(obj.toString());
			return false;
		}
		
		/**
		 * Hashes the same cached text that equals compares, which keeps the two consistent.
		 */
		public int hashCode(){
			return stringValue.hashCode();
		}
		
		public String toString(){
			return stringValue;
		}

		/**
		 * Produces one table row in COLUMNS order, with the category as its name string and the
		 * timestamp as a DateTime, which are forms that createEntry(Object[]) accepts back.
		 */
		public Object[] toArray(){
			Object[] data = new Object[COLUMNS.length];
			data[0] = category.toString();
			data[1] = title;
			data[2] = message;
			data[3] = source;
			data[4] = new DateTime(this.timestamp);
			data[5] = this.code;
			return data;
		}

		/**
		 * Orders only by timestamp, so two different entries made in the same millisecond compare
		 * as 0 even though equals is false.
		 */
		@Override
		public int compareTo(Entry entry){
			return Long.compare(this.timestamp, entry.timestamp);
		}
	}
	
	/**
	 * Stamps the entry with the current time and leaves the code null.
	 */
	protected static Entry createEntry(Category cat, String title, String message, String source){
		return new Entry (cat, title, message, source, System.currentTimeMillis(), null); 
	}
	
	protected static Entry createEntry(Category cat, String title, String message, String source, Integer code){
		return new Entry (cat, title, message, source, System.currentTimeMillis(), code);
	}
	
	/**
	 * Rebuilds an entry from a row array. Category.valueOf here is the enum's String lookup, so
	 * data[0] must hold an exact constant name such as "WARN". Title, message and source become
	 * strings or stay null. Any Number code is narrowed to int, so a Long 404 gives 404, while a
	 * non-Number such as the string "404" gives a null code.
	 */
	public static Entry createEntry(Object[] data){
		return new Entry(
				Category.valueOf(data[0].toString()),
				null != data[1] ? data[1].toString() :null,
				null != data[2] ? data[2].toString() :null,
				null != data[3] ? data[3].toString() :null,
				readTimeStamp(data[4]),
				data[5] instanceof Number ? Integer.valueOf(((Number)data[5]).intValue()) :  null);
	}

	/**
	 * Accepts a Date, a DateTime, a Number of milliseconds, or a String that LongSerialiser
	 * parses. An unparseable String, or any other type including null, gives 0.
	 */
	private static long readTimeStamp(Object ts){
		if(ts instanceof Date)
			return ((Date)ts).getTime();
		if(ts instanceof DateTime)
			return ((DateTime)ts).getMillis();
		if(ts instanceof Number)
			return ((Number)ts).longValue();
		if(ts instanceof String)
			try{
				LongSerialiser parser = new LongSerialiser();
				return (Long)parser.fromString(ts.toString());
			}catch(Exception ignore){
				return 0L;
			}
		return 0;
	}
	
	/**
	 * Pulls each cell by its COLUMNS header into an array in COLUMNS order, then reuses
	 * createEntry(Object[]).
	 */
	public static Entry createEntry(Table.Row row){
		Object[] data = new Object[Entry.COLUMNS.length];
		for(int i = 0; i < Entry.COLUMNS.length ; i++)
			data[i] = row.getCell(Entry.COLUMNS[i]).getData();
		return createEntry(data);
	}

	/**
	 * Default logger for the two-argument constructor.
	 */
	private static final Logger logger = LogManager.getLogger(UserReport.class);
	
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_DESCRIPTION = "description";
	public static final String XML_NAME = "user-report";
	
	private static final long serialVersionUID = 1L;
	/**
	 * Named properties; the copy constructor copies them, append merges them and clear empties
	 * them.
	 */
	private final PropertySet properties;
	/**
	 * Receives every message recorded through info, warn and error; its info level also decides
	 * whether info entries are stored at all.
	 */
	private final Logger delegateLogger;
	/**
	 * Entries in the order added; being a list, it keeps duplicates.
	 */
	protected final ArrayList<Entry> storage;
	private final String name;
	private String description;
	/**
	 * Optional source stamped on new entries; while null, getSource falls back to name.
	 */
	private String source;
	
	/**
	 * Copies logger, name, description, source, properties and entries. The Entry objects
	 * themselves are shared, and their fields are final. The filter methods rely on this copy so
	 * that they never touch the original.
	 */
	public UserReport(UserReport toCopy){
		this(toCopy.delegateLogger, toCopy.name, toCopy.description);
		this.source = toCopy.source;
		this.properties.addAll(toCopy.properties);
		this.storage.addAll(toCopy.storage);
	}
	
	public UserReport(String name , String description){
		this(UserReport.logger, name, description);
	}

	/**
	 * name and logger are required, and a null for either throws RenletroRuntimeException.
	 * description may be null.
	 */
	public UserReport(Logger logger, String name  , String description ){
		this.storage = new ArrayList<UserReport.Entry>();
		if(null == name) throw new RenletroRuntimeException("Cannot create a User Report, name supplied is 'null'");
		if(null == logger) throw new RenletroRuntimeException("Cannot create a User Report without supplying a valid logger, to handle system logging of errors and warning");
		this.properties = new PropertySet();
		this.delegateLogger = logger;
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Read at each logging call and stored in that entry, so a later setSource affects only
	 * entries recorded afterwards.
	 */
	public String getSource(){
		return null == this.source ? this.name : this.source;
	}
	
	public UserReport setSource(String name){
		this.source = name;
		return this;
	}
	
	/**
	 * Adds every entry of subReport, duplicates included, after combining properties. With
	 * override, the sub-report's properties go through PropertySet.addAll; otherwise only those
	 * this report does not already contain are added. Returns this for chaining.
	 */
	public UserReport append(UserReport subReport, boolean override){
			if(override)
				this.properties.addAll(subReport.getProperties());
			else
				mergeProperties(subReport.getProperties());
			this.storage.addAll(subReport.storage);
		return this;
	}

	private void mergeProperties(PropertySet toMerge){
		for(Property<?> property : toMerge)
			if(!this.properties.contains(property))
				this.properties.add(property);
	}
	
	/**
	 * Builds an ArrayTable whose columns are Entry.COLUMNS, with one row per entry in storage
	 * order and the report name and description as table metadata.
	 */
	public Table toTable(){
		Table table = new ArrayTable(Entry.COLUMNS);
		table.setName(getName());
		table.getProperties().add(PROPERTY_DESCRIPTION, getDescription());
		for(Entry e : this)
			table.newRow().populate(e.toArray());
		return table;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public UserReport setDescription(String description){
		this.description = description;
		return this;
	}
	
	@Override
	public PropertySet getProperties(){
		return this.properties;
	}
	
	@Override
	public String toString(){
		// Counts come back as [errors, warnings, info]; for example, two errors and one info give
		// "User Report: {errors:2,warnings:0,info:1," followed by the properties text and "}".
		int[] entries = categoryBreakdown();
		StringBuilder builder  = new StringBuilder(1024);
		builder.append("User Report: {");
		builder.append("errors:").append(entries[0]).append(",");
		builder.append("warnings:").append(entries[1]).append(",");
		builder.append("info:").append(entries[2]).append(",");
		builder.append(this.properties.toString());
		builder.append("}");

		return builder.toString();
	}
	
	/**
	 * Index 0 counts ERROR, 1 WARN and 2 INFO, the reverse of Category.value(); an entry with a
	 * null category is not counted.
	 */
	private int[] categoryBreakdown(){
		int[] output = new int[3];
		for(Entry entry: this)//count the different types of entry.
			if(Category.ERROR == entry.getCategory())
				output[0]++;
			else if(Category.WARN == entry.getCategory())
				output[1]++;
			else if(Category.INFO == entry.getCategory())
				output[2]++;
		return output;
	}

	@Override
	public JsonMarshaler createMarshaller() {
		return new JsonUserReportMarshaler();
	}

	@Override
	public String toXML() {
		// Writes through a fresh UserReportWriter into a 1024-character StringBuilder and returns
		// the text.
		return createXMLWriter().write(this, new StringBuilder(1024)).toString();
	}

	@Override
	public void toXML(XMLSerializer serializerToUse) throws IOException, XMLStreamException {
		createXMLWriter().write(this, serializerToUse);
	}
	
	@Override
	public XMLWriter createXMLWriter(){
		return new UserReportWriter();
	}

	@Override
	public String xmlName() {
		return XML_NAME;
	}

	@Override
	public Class<? extends XMLReader<?>> xmlReaderClass() {
		return UserReportReader.class;
	}
	
	@Override
	public Class<? extends XMLWriter> xmlWriterClass() {
		return UserReportWriter.class;
	}
	
	/**
	 * Returns a new list of the INFO entries in storage order, or Collections.emptyList() when
	 * there are none. That empty list is immutable, so a caller that adds to the result must
	 * handle the empty case.
	 */
	public Collection<UserReport.Entry> listInfo(){
		List<Entry> info = null;
		for(Entry entry : this){
			if(Category.INFO == entry.getCategory()){
				if(null == info) info = new ArrayList<Entry>();
				info.add(entry);
			}
		}
		if(null == info) info = Collections.emptyList();
		return info;
	}

	/**
	 * Same pattern for WARN entries, including the immutable empty result.
	 */
	public Collection<UserReport.Entry> listWarnings(){
		List<Entry> warnings = null;
		for(Entry entry : this){
			if(Category.WARN == entry.getCategory()){
				if(null == warnings) warnings = new ArrayList<Entry>();
				warnings.add(entry);
			}
		}
		if(null == warnings) warnings = Collections.emptyList();
		return warnings;
	}	

	/**
	 * Same pattern for ERROR entries.
	 */
	public Collection<UserReport.Entry> listErrors(){
		List<Entry> errors = null;
		for(Entry entry : this){
			if(Category.ERROR == entry.getCategory()){
				if(null == errors) errors = new ArrayList<Entry>();
				errors.add(entry);
			}
		}
		if(null == errors) errors = Collections.emptyList();
		return errors;
	}
	
	// each filter keeps only the entries that match one of the given values
	public UserReport filter(int... code){
		UserReport copy =  new UserReport(this);
		Entry e = null;
		for(int i = copy.size()-1 ; 0 <= i ; i--){
			e = copy.storage.get(i);
			boolean keep = false;
			for(int j = 0 ; j < code.length; j++)
				if(null != e.getCode() && e.getCode().intValue() == code[j]){
					keep = true;
					break;
				}
			if(!keep)
				copy.storage.remove(i);
		}
		return copy; 
	}
	
	/**
	 * Categories are compared by identity on the enum constants; passing no categories yields an
	 * empty copy.
	 */
	public UserReport filter(Category... cat){
		UserReport copy =  new UserReport(this);
		Entry e = null;
		for(int i = copy.size()-1 ; 0 <= i ; i--){
			e = copy.storage.get(i);
			boolean keep = false;
			for(int j = 0 ; j < cat.length; j++)
				if(e.getCategory() == cat[j]){
					keep = true;
					break;
				}
			if(!keep)
				copy.storage.remove(i);
		}
		return copy; 
	}
	
	/**
	 * Sources compare case-insensitively, so "Parser" keeps entries stamped "parser". An entry
	 * with a null source never matches and is removed.
	 */
	public UserReport filter(String... source){
		UserReport copy =  new UserReport(this);
		Entry e = null;
		for(int i = copy.size()-1 ; 0 <= i ; i--){
			e = copy.storage.get(i);
			boolean keep = false;
			for(int j = 0 ; j < source.length; j++)
				if(source[j].equalsIgnoreCase(e.getSource())){
					keep = true;
					break;
				}
			if(!keep)
				copy.storage.remove(i);
		}
		return copy; 
	}

	/**
	 * An entry stays if any non-null filter allows it, so the filters combine as OR. Null filters
	 * are skipped, and an array holding only nulls empties the copy.
	 */
	public UserReport filter(UserReportFilter...filters){
		UserReport copy =  new UserReport(this);
		Entry e = null;
		for(int i = copy.size()-1 ; 0 <= i ; i--){
			e = copy.storage.get(i);
			boolean keep = false;
			for(int j = 0 ; j < filters.length; j++)
				if(null != filters[j] && filters[j].allow(e)){
					keep = true;
					break;
				}
			if(!keep)
				copy.storage.remove(i);
		}
		return copy; 
	}
	
	@Override
	public Iterator<Entry> iterator(){
		return storage.iterator();
	}

	@Override
	public boolean add(Entry e){
		return storage.add(e);
	}

	@Override
	public boolean addAll(Collection<? extends Entry> c){
		return storage.addAll(c);
	}

	@Override
	public void clear(){
		storage.clear();
		properties.clear();
	}

	/**
	 * Uses Entry.equals, so a separately built entry with the same six field values counts as
	 * present.
	 */
	@Override
	public boolean contains(Object o){
		return storage.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c){
		return storage.containsAll(c);
	}

	@Override
	public boolean isEmpty(){
		return storage.isEmpty();
	}

	@Override
	public boolean remove(Object o){
		return storage.remove(o);
	}

	@Override
	public boolean removeAll(Collection<?> c){
		return storage.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c){
		return storage.retainAll(c);
	}

	@Override
	public int size(){
		return storage.size();
	}

	@Override
	public Object[] toArray(){
		return storage.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a){
		return storage.toArray(a);
	}
	
	/**
	 * Info entries are stored only when the delegate logger has info enabled, so under a quieter
	 * level they are missing from the report as well as from the log. Only the message is logged,
	 * never the title or the code.
	 */
	public void info(String message){
		if(delegateLogger.isInfoEnabled()){
			this.add(new Entry(Category.INFO, null, message, getSource(), System.currentTimeMillis(), null));
			delegateLogger.info(message);
		}
	}
	
	public void info(int code, String message){
		if(delegateLogger.isInfoEnabled()){
			this.add(new Entry(Category.INFO, null, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
			delegateLogger.info(message);
		}
	}

	public void info(String title, String message){
		if(delegateLogger.isInfoEnabled()){
			this.add(new Entry(Category.INFO, title, message, getSource(), System.currentTimeMillis(), null));
			delegateLogger.info(message);
		}
	}
	
	public void info(int code, String title, String message){
		if(delegateLogger.isInfoEnabled()){
			this.add(new Entry(Category.INFO, title, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
			delegateLogger.info(message);
		}
	}

	/**
	 * Warnings are always stored and logged, whatever the logger level.
	 */
	public void warn(String message){
		this.add(new Entry(Category.WARN, null, message, getSource(), System.currentTimeMillis(), null));
		delegateLogger.warn(message);
	}
	
	public void warn(int code, String message){
		this.add(new Entry(Category.WARN, null, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
		delegateLogger.warn(message);
	}
	
	public void warn(String title, String message){
		this.add(new Entry(Category.WARN, title, message, getSource(), System.currentTimeMillis(), null));
		delegateLogger.warn(message);
	}
	
	public void warn(int code, String title, String message){
		this.add(new Entry(Category.WARN, title, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
		delegateLogger.warn(message);
	}
	
	/**
	 * The exception goes only to the logger; the entry keeps just the message text.
	 */
	public void warn(String message, Exception ex){
		this.add(new Entry(Category.WARN, null, message, getSource(), System.currentTimeMillis(), null));
		delegateLogger.warn(message, ex);
	}
	
	public void warn(int code, String message, Exception ex){
		this.add(new Entry(Category.WARN, null, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
		delegateLogger.warn(message, ex);
	}

	public void warn(String title, String message, Exception ex){
		this.add(new Entry(Category.WARN, title, message, getSource(), System.currentTimeMillis(), null));
		delegateLogger.warn(message, ex);
	}
	
	public void warn(int code, String title, String message, Exception ex){
		this.add(new Entry(Category.WARN, title, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
		delegateLogger.warn(message, ex);
	}

	/**
	 * The error overloads mirror warn: title and code stay in the entry, and only the message,
	 * with any exception, reaches the logger.
	 */
	public void error(String message){
		this.add(new Entry(Category.ERROR, null, message, getSource(), System.currentTimeMillis(), null));
		delegateLogger.error(message);
	}
	

	public void error(String title, String message){
		this.add(new Entry(Category.ERROR, title, message, getSource(), System.currentTimeMillis(), null));
		delegateLogger.error(message);
	}
	

	public void error(String message, Exception ex){
		this.add(new Entry(Category.ERROR, null, message, getSource(), System.currentTimeMillis(), null));
		delegateLogger.error(message, ex);
	}

	public void error(String title, String message, Exception ex){
		this.add(new Entry(Category.ERROR, title, message, getSource(), System.currentTimeMillis(), null));
		delegateLogger.error(message, ex);
	}
	
	public void error(int code, String message){
		this.add(new Entry(Category.ERROR, null, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
		delegateLogger.error(message);
	}

	public void error(int code, String title, String message){
		this.add(new Entry(Category.ERROR, title, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
		delegateLogger.error(message);
	}
	

	public void error(int code, String message, Exception ex){
		this.add(new Entry(Category.ERROR, null, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
		delegateLogger.error(message, ex);
	}

	public void error(int code, String title, String message, Exception ex){
		this.add(new Entry(Category.ERROR, title, message, getSource(), System.currentTimeMillis(), Integer.valueOf(code)));
		delegateLogger.error(message, ex);
	}
	
}

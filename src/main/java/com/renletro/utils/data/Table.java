/*
 * Declares a table model: a Table holds Rows and Columns, both iterable over Cells, and each Cell
 * holds one data value where a row and column meet. Values can be read at every level raw as
 * Object or through typed getters, and written through setData. Table and Column carry properties
 * through HasProperties, and all four types take part in XML output through ToXML under their
 * XML_NAME element names. Extractor turns one Row into a value for extract's List result, and
 * Order maps a comparison result to an ascending or descending one.
 */
package com.renletro.utils.data;

import com.renletro.utils.HasProperties;
import com.renletro.utils.Property;
import com.renletro.utils.xml.ToXML;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Iterating a Table yields its Rows.
 */
public interface Table extends Iterable<Table.Row>, HasProperties, ToXML {

	/**
	 * Maps a compare result to the one for the chosen direction, so one comparison can sort either
	 * way.
	 */
	public enum Order {
		ASC {
			@Override
			public int sort(int compared) {
				// ASC passes the value through unchanged, not clamped to -1..1.
				return compared;
			}
		},
		DESC {
			@Override
			public int sort(int compared) {
				// Branching instead of negating keeps the result in -1..1 and avoids
				// -Integer.MIN_VALUE, which stays negative; e.g. DESC.sort(7) is -1 and
				// DESC.sort(Integer.MIN_VALUE) is 1.
				if (compared > 0) {
					return -1;
				} else if (compared < 0) {
					return 1;
				} else {
					return 0;
				}
			}
		},
		;

		public abstract int sort(int compared);
	}

	/**
	 * Interface fields are implicitly public static final; HEADERS, BODY and FOOTER hold the HTML
	 * table section names, and TITLE shares its value with PROPERTY_TITLE.
	 */
	public String TITLE = "title";
	public String HEADERS = "thead";
	public String BODY = "tbody";
	public String FOOTER = "tfoot";
	public String XML_NAME = "table";

	public String PROPERTY_ID = "id";
	public String PROPERTY_TITLE = "title";
	public String PROPERTY_FOOTER = "footer";
	public String PROPERTY_TITLE_ON = "titleOn";
	public String PROPERTY_FOOTER_ON = "footerOn";
	public String PROPERTY_HEADERS_ON = "headersOn";
	public String PROPERTY_PRIMARY_KEY = "primary.key";
	public String PROPERTY_QNAME = "qname";
	public String PROPERTY_NAME = "name";

	/*
	 * 
	 * 
	 * Column manipulation
	 * 
	 * 
	 */

	public boolean isSuperSetOf(Table other);

	public List<Row> getRows();

	public List<Row> getRows(int fromIndex, int toIndex);

	public List<Column> getColumns();

	public Column getLastColumn();

	/*
	 * 
	 * 
	 * Columns of information
	 * 
	 * 
	 */

	public Iterator<Column> getColumnIterator();

	public String[] getColumnNames();

	public int getRowCount();

	public int getColumnCount();

	public int getCellCount();

	/*
	 * 
	 * 
	 * Row of information
	 * 
	 * 
	 */

	public Row getRow(int index);

	/*
	 * 
	 * 
	 * Columns
	 * 
	 * 
	 */

	public Column getColumn(int index);

	public Column getColumn(String name);

	public Column getColumn(Column column);

	public Column getColumnByKey(Object key);

	/*
	 * 
	 * 
	 * Data
	 * 
	 * 
	 */

	public Object getData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	/**
	 * The throws clauses name an unchecked exception, so callers aren't forced to catch it; the
	 * typed getters return boxed types, so they can return null where a primitive could not.
	 */
	public Integer getIntData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	public Long getLongData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	public Double getDoubleData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	public DateTime getDateTimeData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	public Date getDateData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	public Timestamp getTimestampData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	public Boolean getBooleanData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	public String getStringData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	/**
	 * Returns a Table rather than void, so further calls can be made on the result.
	 */
	public Table setData(int rowIndex, int columnIndex, Object data) throws IndexOutOfBoundsException;

	/*
	 * 
	 * 
	 * Cells
	 * 
	 * 
	 */
	public Cell getCell(int rowIndex, int columnIndex);

	public Row newRow();

	/*
	 * 
	 * 
	 * Table Methods
	 * 
	 * 
	 */
	public Column newColumn();

	public Column newColumn(Column column);

	public String getName();

	public Table setName(String name);

	public String getIdentity();

	public boolean isEmpty();

	public Column insertColumn(int index);

	public void deleteLastRow();

	public Object[] clearColumnKeys();

	/**
	 * The Extractor supplies readRow, which maps one Row to a T, and the result comes back as a
	 * List of T.
	 */
	public <T> List<T> extract(Extractor<T> extractor);

	/*
	 * 
	 * 
	 * Interface Hierarchy
	 * 
	 * 
	 */

	public interface Column extends Iterable<Cell>, HasProperties, ToXML {

		/**
		 * XML_NAME th is the HTML table header cell tag.
		 */
		public String HIGHLIGHTS = "highlights";
		public String NAME = "column";
		public String XML_NAME = "th";

		/*
		 * JAVA Classes
		 */
		public Property<String> BOOLEAN = new Property<String>("java.class", Boolean.class.getName());
		/**
		 * These constants, BOOLEAN above included, all use the one key java.class and differ only
		 * in the value, a fully qualified name from Class.getName such as java.lang.Integer; DATE
		 * refers to java.util.Date, while TIME and TIMESTAMP are java.sql types.
		 */
		public Property<String> INTEGER = new Property<String>("java.class", Integer.class.getName());
		public Property<String> LONG = new Property<String>("java.class", Long.class.getName());
		public Property<String> BIGINTEGER = new Property<String>("java.class", BigInteger.class.getName());
		public Property<String> STRING = new Property<String>("java.class", String.class.getName());
		public Property<String> DOUBLE = new Property<String>("java.class", Double.class.getName());
		public Property<String> BIGDECIMAL = new Property<String>("java.class", BigDecimal.class.getName());
		public Property<String> FLOAT = new Property<String>("java.class", Float.class.getName());
		public Property<String> TIME = new Property<String>("java.class", Time.class.getName());
		public Property<String> DATE = new Property<String>("java.class", Date.class.getName());
		public Property<String> TIMESTAMP = new Property<String>("java.class", Timestamp.class.getName());
		public Property<String> BYTE = new Property<String>("java.class", Byte.class.getName());
		public Property<String> CHARACTER = new Property<String>("java.class", Character.class.getName());

		/*
		 * Properties
		 */
		public String PROPERTY_GROUP = "group";

		/*
		 * Methods
		 */
		public Table getTable();

		public int getColumnIndex();

		public String getName();

		public String getQName();

		public String getId();

		public Column setQName(String qname);

		public Column setName(String name);

		public Class<?> getType();

		public Column setType(Class<?> type);

		public int getCellCount();

		public List<Cell> getCells();

		public List<Object> getData();

		public Object getData(int index);

		/**
		 * As with Table, the getters box their results and the declared exception is unchecked.
		 */
		public Integer getIntData(int index) throws IndexOutOfBoundsException;

		public Long getLongData(int index) throws IndexOutOfBoundsException;

		public Double getDoubleData(int index) throws IndexOutOfBoundsException;

		public DateTime getDateTimeData(int index) throws IndexOutOfBoundsException;

		public Date getDateData(int index) throws IndexOutOfBoundsException;

		public Timestamp getTimestampData(int index) throws IndexOutOfBoundsException;

		public Boolean getBooleanData(int index) throws IndexOutOfBoundsException;

		public String getStringData(int index) throws IndexOutOfBoundsException;

		public Column setData(int index, Object value);

		/**
		 * populate is overloaded for a Collection and a single Object; since a Collection is also
		 * an Object, which one runs depends on the argument's static type.
		 */
		public Column populate(Collection<?> values);

		public Column populate(Object value);

		public Cell findValue(Object value);

		public Object getKey();

		public Column setKey(Object key);

		public Column group();

		public Column ungroup();

		public boolean isGrouped();

		public boolean isPrimaryKey();

		public Column setPrimaryKey(boolean primaryKey);

		/**
		 * sum leaves the concrete numeric class open as Number, while average is fixed to Double.
		 */
		public Number sum();

		public Double average();

		/*
		 * 
		 * 
		 * Properties
		 * 
		 * 
		 */
		public String getProperty(String name);

		/**
		 * The typed overload lets the caller name the class of the property value.
		 */
		public <T> T getProperty(String name, Class<T> type);
	}

	/**
	 * Row is iterable over its Cells but, unlike Table and Column, doesn't extend HasProperties.
	 */
	public interface Row extends ToXML, Iterable<Cell> {

		public String NAME = "row";
		public String XML_NAME = "tr";

		public Table getParent();

		public Cell getLastCell();

		public int getCellCount();

		public Object getData(int index) throws IndexOutOfBoundsException;

		public Integer getIntData(int index) throws IndexOutOfBoundsException;

		public Long getLongData(int index) throws IndexOutOfBoundsException;

		public Double getDoubleData(int index) throws IndexOutOfBoundsException;

		public DateTime getDateTimeData(int index) throws IndexOutOfBoundsException;

		public Date getDateData(int index) throws IndexOutOfBoundsException;

		public Timestamp getTimestampData(int index) throws IndexOutOfBoundsException;

		public Boolean getBooleanData(int index) throws IndexOutOfBoundsException;

		public String getStringData(int index) throws IndexOutOfBoundsException;

		public Row setData(int index, Object value) throws IndexOutOfBoundsException;

		public Cell getCell(int index);

		/**
		 * A String argument typed as String picks this name lookup, while the same string typed as
		 * Object picks getCell(Object), the key lookup.
		 */
		public Cell getCell(String columnName);

		public Cell getCell(Column column);

		public Cell getCell(Object key);

		public int getRowIndex();

		public boolean isEmpty();

		/**
		 * A List argument picks the Collection overload as the most specific, while an array typed
		 * Object[] spreads into the varargs one.
		 */
		public boolean populate(Object... values);

		public boolean populate(Collection<?> values);

		public boolean populate(Iterable<?> values);

		public Object[] toArray();
	}

	/**
	 * Cell extends neither Iterable nor HasProperties; it reaches its Row and Column through
	 * getRow and getColumn.
	 */
	public interface Cell extends ToXML {

		public String NAME = "cell";
		public String XML_NAME = "td";
		public String COLUMN_LINK_ATTR = "columnId";

		public Object getData();

		public Integer getIntData();

		public Long getLongData();

		public Double getDoubleData();

		public DateTime getDateTimeData();

		public Date getDateData() throws IndexOutOfBoundsException;

		public Timestamp getTimestampData() throws IndexOutOfBoundsException;

		public Boolean getBooleanData() throws IndexOutOfBoundsException;

		public String getStringData();

		public boolean isEmpty();

		public Cell setData(Object data);

		public int getColumnIndex();

		public Column getColumn();

		public Row getRow();

	}

	/**
	 * With a single abstract method, a lambda or method reference can serve as an Extractor.
	 */
	public interface Extractor<T> {

		public T readRow(Row row);

	}

}

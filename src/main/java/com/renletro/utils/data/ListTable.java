package com.renletro.utils.data;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.csv.TableAppender;
import com.renletro.utils.data.transform.Transformer;
import com.renletro.utils.data.xml.CellWriter;
import com.renletro.utils.data.xml.ListTableReader;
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
import java.util.Arrays;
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
 * Implementation of the Table interface using lists of rows and columns.
 * <p>
 * Each Column object has properties (functioning as attributes)
 * and columns added to the Table are automatically added to the Table's
 * rows.
 * </p>
 * <p>
 * Please Note: This class is designed for small data sets. While it will
 * scale to larger sets, inserting a column involves looping over
 * every row to add the column cell to the row.
 *</p>
 */
public class ListTable implements Table {

    /** Standard Serial */
    private static final long serialVersionUID = 1L;

    /**
     * Property name for describing a Table.
     */
    public static final String PROPERTY_DESCRIPTION = "description";

    /** Log4j configured logging */
    private static final Logger logger = LogManager.getLogger(ListTable.class);

    /** Default properties added to every new Table. */
    private static final Property<String> DEFAULT_TITLE = new Property<String>("title", "");
    private static final Property<String> DEFAULT_DESCRIPTION = new Property<String>("description", "");
    private static final Property<String> DEFAULT_FOOTER = new Property<String>("footer", "");

    /**
     * Seed based sequence object used for providing ID information to every Table.
     */
    private static final OIDSequence sequence = new OIDSequence().setSeed("table").useSeedSeparator(false);

    /**
     * Contains the Metadata object for this Table.
     */
    protected PropertySet properties = new PropertySet();

    /**
     * List of all the Column objects in the Table. The
     * position in the list determines the column index
     * for cell lookup operations.
     */
    protected List<Column> columns = new ArrayList<Column>();

    /**
     * Ordered list of Row objects which contain all the cells
     * for the table. Referenced by index order.
     */
    protected List<Row> rows = new ArrayList<Row>();

    /**
     * Constructor, adding the default title, description and footer
     * properties to the new, empty Table.
     */
    public ListTable() {
        super();
        getProperties().add(DEFAULT_TITLE);
        getProperties().add(DEFAULT_DESCRIPTION);
        getProperties().add(DEFAULT_FOOTER);
    }

    /**
     * Construct a new ListTable and initialise its columns
     * using an existing, Table instance.
     *
     * @param originalTable The table object to copy Column
     * definitions (not cell data) from.
     */
    public ListTable(Table originalTable) {
        this();
        copyColumns(originalTable);
    }

    /**
     * Construct a new ListTable and initialise its columns
     * using an iterable set of Table.Column instances.
     *
     * @param initialColumns The columns to copy definitions
     * (not cell data) from.
     */
    public ListTable(Iterable<Table.Column> initialColumns) {
        this();
        copyColumns(initialColumns);
    }

    /**
     * Construct a new ListTable and initialise its columns
     * using an array of Table.Column instances.
     *
     * @param initialColumns The columns to copy definitions
     * (not cell data) from.
     */
    public ListTable(Table.Column... initialColumns) {
        this();
        copyColumns(Arrays.asList(initialColumns));
    }


    /**
     * Construct a new ListTable with the given number of blank
     * rows and columns.
     *
     * For Example:
     *
     *     new ListTable(3,3);
     *
     *  would create a table with 9 cells along
     * with 3 columns (numbered 0-2), and 3 rows (numbered 0-2)
     *
     * @param rowCount the number of rows to populate.
     * @param columnCount the number of columns to populate.
     *
     */
    public ListTable(int rowCount, int columnCount) {
        this();
        for (int i=0; i < columnCount; i++) {
            newColumn();
        }
        for (int i=0; i < rowCount; i++) {
            newRow();
        }
    }

    @Override
    public void deleteLastRow() {
        if (this.rows.size() > 0) {
            Table.Row last = this.rows.remove(this.rows.size()-1);
            if (null != last) {
                for (Column col:columns) {
                    col.cells.remove(col.cells.size()-1);
                }
            }
        }
    }

    @Override
    public Object[] clearColumnKeys() {
        Object[] output = new Object[this.getColumnCount()];
        for (int i =0; i < this.getColumnCount(); i++) {
            output[i] = columns.get(i).getKey();
            if (null != output[i]) {
                columns.get(i).setKey(null);
            }
        }
        return output;
    }

    @Override
    public String getName() {
        if (null == this.properties.get("name"))
        {
            return this.getIdentity();
        }

        return this.properties.get("name").getStringValue();
    }

    /**
     * Ensure access to the qname for the Table.
     * If no qname is given, the name is used.
     *
     * @return The qname set via setName(), or the current name, which may
     * be the simple name set.
     */
    public String getQName() {
        String value = getProperties().getValue("qname", String.class);
        if (null == value) {
            value = getName();
        }
        return value;
    }

    /**
     * Set a qname for the Table.
     * Stored as a metadata property.
     */
    public void setQName(String name) {
        this.properties.add("qname", name);
    }

    @Override
    public ListTable setName(String name) {
        String value = URIHelper.toURISegment(name);
        if (null != name && !name.equals(value)) {
            setQName(name);
        } else if (null == getProperties().get("qname")) {
            setQName(name);
        }

        this.properties.add("name", value);
        for (Column column : this.columns) {
            column.reset();
        }
        return this;
    }

    @Override
    public PropertySet getProperties() {
        return this.properties;
    }

    /**
     * Simple bean wrapper holding (at the very least),
     * an object reference.
     */
    protected class Cell implements Table.Cell
    {
        /** Standard Serial. */
        private static final long serialVersionUID = 1L;

        /**
         * Cell content, arbitrary object.
         */
        protected Object data;

        /**
         * Reference to the parent Row that owns this cell.
         */
        protected Row parentRow;

        /**
         * Reference to the parent column that this cell belongs to.
         */
        protected Column parentColumn;

        /**
         * A reference to a hidden, transient String that is
         * set during toString() calls to avoid recreating the
         * String for each read. Cleared when the data is set.
         */
        protected transient String cachedToString;


        /**
         * Create a new blank cell referencing its parent column.
         *
         * @param parentRow the parent row that owns this cell.
         * @param parentColumn the column this cell belongs too.
         */
        protected Cell(ListTable.Row parentRow, ListTable.Column parentColumn)
        {
            this.parentRow = parentRow;
            this.parentColumn = parentColumn;
            this.parentColumn.addCell(this);
        }

        /**
         * Set the cell data, erasing any cached data created during
         * toString() calls (if any).
         *
         * @param data the data to set for the cell.
         *
         * @return returns this cell object (for chaining calls).
         */
        @Override
        public Table.Cell setData(Object data)
        {
            this.data = data;
            this.cachedToString = null;
            this.parentRow.cachedToString = null;
            return this;
        }

        /**
         * Retrieve the cell data stored.
         *
         * @return the data associated with this cell.
         */
        @Override
        public Object getData()
        {
            return this.data;
        }

        @Override
        public Integer getIntData()
        {
            if (this.data instanceof Integer) {
                return (Integer)this.data;
            }
            if (this.data instanceof Number) {
                return ((Number)this.data).intValue();
            }
            if (this.data instanceof String && Strings.isNumber(this.data.toString())) {
                try {
                    return Integer.parseInt(this.data.toString());
                } catch (NumberFormatException supress) {
                    /* Ignored */
                }
            }
            return null;
        }

        @Override
        public Long getLongData()
        {
            if (this.data instanceof Long) {
                return (Long)this.data;
            }
            if (this.data instanceof Number) {
                return ((Number)this.data).longValue();
            }
            if (this.data instanceof String && Strings.isNumber(this.data.toString())) {
                try {
                    return Long.parseLong(this.data.toString());
                } catch (NumberFormatException supress) {
                    /* Ignored */
                }
            }
            return null;
        }

        @Override
        public Double getDoubleData()
        {
            if (this.data instanceof Double) {
                return (Double)this.data;
            }
            if (this.data instanceof Number) {
                return ((Number)this.data).doubleValue();
            }
            if (this.data instanceof String && Strings.isNumber(this.data.toString())) {
                try {
                    return Double.parseDouble(this.data.toString());
                } catch (NumberFormatException supress) {
                    /* Ignored */
                }
            }
            return null;
        }

        @Override
        public DateTime getDateTimeData()
        {
            if (this.data instanceof DateTime) {
                return (DateTime) this.data;
            }
            if (this.data instanceof Date) {
                return new DateTime((Date)data);
            }
            if (this.data instanceof Long) {
                Long ts = (Long)this.data;
                if (0< ts) {
                    return new DateTime(ts.longValue());
                }
            } else if (this.data instanceof String) {
                try {
                    return (DateTime) new DateTimeSerialiser().fromString(this.data.toString());
                } catch (Exception supress) {
                    /* Ignored */
                }
            }
            return null;
        }

        @Override
        public Date getDateData() throws IndexOutOfBoundsException
        {
            if (this.data instanceof Date) {
                return (Date) this.data;
            }
            if (this.data instanceof DateTime) {
                return ((DateTime)data).toDate();
            }
            if (this.data instanceof Long) {
                Long ts = (Long)this.data;
                if (0< ts) {
                    return new Date(ts);
                }
            } else if (this.data instanceof String) {
                try {
                    return (Date) new DateSerialiser().fromString(this.data.toString());
                } catch (Exception supress) {
                    /* Ignored */
                }
            }
            return null;
        }

        @Override
        public Timestamp getTimestampData() throws IndexOutOfBoundsException
        {
            if (this.data instanceof Timestamp) {
                return (Timestamp) this.data;
            }
            if (this.data instanceof DateTime) {
                return new Timestamp(((DateTime)data).getMillis());
            }
            if (this.data instanceof Date) {
                return new Timestamp(((Date)data).getTime());
            }
            if (this.data instanceof Long) {
                Long ts = (Long)this.data;
                if (0< ts) {
                    return new Timestamp(ts);
                }
            } else if (this.data instanceof String) {
                try {
                    return (Timestamp) new TimestampSerialiser().fromString(this.data.toString());
                } catch (Exception supress) {
                    /* Ignored */
                }
            }
            return null;
        }

        @Override
        public Boolean getBooleanData() throws IndexOutOfBoundsException
        {
            if (this.data instanceof Boolean) {
                return (Boolean) this.data;
            }
            if (this.data instanceof Number) {
                return (((Number)data).intValue() != 0);
            }
            if (this.data instanceof String) {
                try {
                    return Strings.readAsStrictBoolean(this.data.toString());
                } catch (Exception supress) {
                    /* Ignored */
                }
            }
            return null;
        }

        @Override
        public String getStringData()
        {
            if (this.data instanceof String) {
                return this.data.toString();
            }
            if (data != null) {
                return new ToString().toString(this.data);
            }
            return null;
        }

        @Override
        public boolean isEmpty()
        {
            return (null == data);
        }

        @Override
        public boolean equals(Object obj)
        {
            if (null == obj) {
                return false;
            } else if (this == obj) {
                return true;
            } else if (obj instanceof Table.Cell) {
                Table.Cell otherCell = (Table.Cell)obj;
                Object otherData = otherCell.getData();

                // First thing to check is that the columns match, if the columns
                // do not gotta return false!
                if (!this.getColumn().equals(otherCell.getColumn())) {
                    return false;
                }

                // Compare the cell data
                Object thisData = this.getData();
                if (thisData != null) {
                    return thisData.equals(otherData);
                }
                return (otherData == null);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            return this.getColumn().hashCode();
        }

        @Override
        public int getColumnIndex()
        {
            return (null == this.parentColumn) ? -1 : this.parentColumn.columnIndex;
        }

        @Override
        public ListTable.Column getColumn()
        {
            return this.parentColumn;
        }

        @Override
        public ListTable.Row getRow()
        {
            return this.parentRow;
        }

        // XML metadata methods...

        @Override
        public String xmlName() { return "td"; }

        @Override
        public Class<? extends XMLReader<?>> xmlReaderClass() {
            // No public XML reader required
            return null;
        }

        @Override
        public Class<? extends XMLWriter> xmlWriterClass() {
            return CellWriter.class;
        }

        // XMLSerializer methods...

        @Override
        public String toXML() {
            return createXMLWriter()
                    .write(this, new StringBuilder(64)).toString();
        }

        @Override
        public XMLWriter createXMLWriter() {
            return new CellWriter();
        }

        @Override
        public void toXML(XMLSerializer serializerToUse)
                throws IOException, XMLStreamException {
            createXMLWriter().write(this, serializerToUse);
        }

        @Override
        public String toString()
        {
            if (null == this.cachedToString) {
                this.cachedToString = Td.toString(this);
            }

            return this.cachedToString;
        }


    }
    // End Table.Cell implementation


    /**
     * A row of the table, holding one cell per column.
     */
    protected class Row implements Table.Row
    {
        /** Standard Serial */
        private static final long serialVersionUID = 1L;

        /**
         * List of cells in the row.
         */
        protected List<ListTable.Cell> cells;

        /**
         * A reference to a hidden, transient String that is
         * set during toString() calls to avoid recreating the
         * String for each read. Cleared when the row changes.
         */
        protected transient String cachedToString;


        /**
         * Create a new row with a blank cell for every column of the table.
         */
        protected Row()
        {
            this.cells = new ArrayList<ListTable.Cell>();
            this.createCells();
        }

        @Override
        public Object[] toArray()
        {
            Object[] output = new Object[this.cells.size()];
            for (int i =0; i < output.length; i++) {
                output[i] = this.cells.get(i).getData();
            }
            return output;
        }

        /**
         * Add the cells needed to the row, once they are created they are maintained
         * throughout the lifecycle of the table row.
         */
        protected void createCells()
        {
            ListTable.Column col = null;

            for (int i=0; i < columns.size(); i++) {
                col = columns.get(i);
                this.addCell(col);
            }
        }

        @Override
        public int getCellCount()
        {
            return this.cells.size();
        }

        @Override
        public Iterator<Table.Cell> iterator()
        {
            return new Iterator<Table.Cell>()
            {
                private Iterator<ListTable.Cell> delegate = cells.iterator();

                @Override
                public boolean hasNext()
                {
                    return delegate.hasNext();
                }

                @Override
                public Table.Cell next()
                {
                    return delegate.next();
                }

                @Override
                public void remove()
                {
                    throw new UnsupportedOperationException("Invalid " +
                            "operation. Changing Row cells using a cell " +
                            "Iterator would leave the Table in an invalid state!");
                }
            };
        }


        @Override
        public ListTable.Cell getCell(int index)
        {
            return this.cells.get(index);
        }

        /**
         * Retrieve the last cell in the row.
         *
         * @return The last cell in the row, or null if the row has no cells.
         */
        @Override
        public ListTable.Cell getLastCell()
        {
            if (this.cells.isEmpty()) {
                return null;
            }
            return this.cells.get(this.cells.size()-1);
        }

        @Override
        public Object getData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getData();
        }

        @Override
        public Integer getIntData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getIntData();
        }

        @Override
        public Long getLongData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getLongData();
        }

        @Override
        public Double getDoubleData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getDoubleData();
        }

        @Override
        public DateTime getDateTimeData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getDateTimeData();
        }

        @Override
        public Date getDateData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getDateData();
        }

        @Override
        public Timestamp getTimestampData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getTimestampData();
        }

        @Override
        public Boolean getBooleanData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getBooleanData();
        }

        @Override
        public String getStringData(int cellIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(cellIndex).getStringData();
        }

        @Override
        public Table.Row setData(int cellIndex, Object value) throws IndexOutOfBoundsException
        {
            this.cells.get(cellIndex).setData(value);
            return this;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (null == obj) {
                return false;
            } else if (this == obj) {
                return true;
            } else if (obj instanceof Table.Row) {
                Table.Row tmp = (Table.Row)obj;
                int cellCount = this.getCellCount();
                if (cellCount == tmp.getCellCount()) {
                    for (int i=0; i < cellCount; i++) {
                        if (!tmp.getCell(i).equals(this.getCell(i))) {
                            return false;
                        }
                    }

                    // Failed to fail...
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            int hash = this.getCellCount();
            for (int i=0; i < this.getCellCount(); i++) {
                hash = hash ^ ListTable.this.getColumn(i).hashCode();
            }
            return hash;
        }

        @Override
        public ListTable.Cell getCell(String columnName)
        {
            Table.Column col = ListTable.this.getColumn(columnName);

            if (null != col) {
                return this.getCell(col.getColumnIndex());
            }
            return null;
        }

        @Override
        public ListTable.Cell getCell(Table.Column column)
        {
            if (0<=column.getColumnIndex() && ListTable.this.columns.size() > column.getColumnIndex()) {
                Table.Column match = ListTable.this.columns.get(column.getColumnIndex());
                if (column.equals(match)) {
                    return getCell(column.getColumnIndex());
                }
            }

            // Search all columns and try to find a match...
            for (int i=0; i<ListTable.this.columns.size(); i++) {
                if (ListTable.this.columns.get(i).equals(column)) {
                    return this.getCell(i);
                }
            }

            return null;
        }

        @Override
        public ListTable.Cell getCell(Object key) {
            if (null == key) {
                return null;
            }

            for(ListTable.Cell cell:this.cells) {
                if ((null != cell.parentColumn) && (cell.parentColumn.key == key)) {
                    return cell;
                }
            }

            return null;
        }

        @Override
        public int getRowIndex()
        {
            int index = -1;
            for (Row row:ListTable.this.rows) {
                index++;
                if (this == row) { break; }
            }
            return index;
        }

        @Override
        public Table getParent()
        {
            return ListTable.this;
        }

        /**
         * Create a new blank cell in the row and attach it to the provided column.
         *
         * @param blankColumn the column to add a new cell to for this row.
         */
        protected void addCell(Column blankColumn)
        {
            this.cells.add(new Cell(this, blankColumn));
            this.cachedToString = null;
        }

        /**
         * Add a blank cell to the row at the given index.
         *
         * @param position the position for the blank cell to be added.
         *
         * @param blankColumn the parent column to attach the cell too.
         */
        protected void insertCell(int position, Column blankColumn)
        {
            if (position >= this.cells.size()) {
                this.addCell(blankColumn);
            } else {
                this.cells.add(position, new Cell(this, blankColumn));
                this.cachedToString = null;

                // Clear cached Strings...
                for (int i=position+1; i < this.cells.size(); i++) {
                    this.cells.get(i).cachedToString = null;
                }
            }
        }

        @Override
        public String xmlName() { return "tr"; }

        @Override
        public Class<? extends XMLReader<?>> xmlReaderClass() {
            // A public reader for this object does not exist
            return null;
        }

        @Override
        public Class<? extends XMLWriter> xmlWriterClass() {
            return RowWriter.class;
        }

        @Override
        public String toXML() {
            return createXMLWriter()
                    .write(this, new StringBuilder(256)).toString();
        }

        @Override
        public XMLWriter createXMLWriter() {
            return new RowWriter();
        }

        @Override
        public void toXML(XMLSerializer serializerToUse)
                throws IOException, XMLStreamException {
            this.createXMLWriter().write(this, serializerToUse);
        }

        @Override
        public String toString()
        {
            if (null == this.cachedToString) {
                StringBuilder builder = new StringBuilder(128);
                builder.append("Row(")
                        .append(this.getRowIndex()+1)
                        .append(" of ")
                        .append(ListTable.this.getRowCount())
                        .append(")[");

                for (int i=0; i < this.getCellCount(); i++) {

                    if (0 != i) {
                        builder.append("|");
                    }

                    builder.append(this.getCell(i).getData());
                }
                builder.append("]");
                this.cachedToString = builder.toString();
            }
            return this.cachedToString;
        }

        @Override
        public boolean isEmpty()
        {
            if (null != cells) {
                if (!cells.isEmpty()) {
                    for(Table.Cell cell:cells) {
                        if (null != cell.getData()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean populate(Object...data) {
            if (null != data) {
                return this.populate(Arrays.asList(data));
            }

            return false;
        }

        @Override
        public boolean populate(Collection<?> data) {
            return this.populate((Iterable<?>)data);
        }

        @Override
        public boolean populate(Iterable<?> data) {
            int index = 0;
            if (null != data) {

                Object currentObject = null;

                for (Iterator<?> iter = data.iterator(); iter.hasNext(); ) {

                    if (index >= this.cells.size()) { break; }
                    currentObject = iter.next();

                    if (currentObject instanceof Table.Cell) {
                        this.cells.get(index).setData(((Table.Cell)currentObject).getData());
                    } else if (currentObject instanceof Td) {
                        this.cells.get(index).setData(((Td)currentObject).getData());
                    } else {
                        this.cells.get(index).setData(currentObject);
                    }

                    index++;
                }

                if (ListTable.this.rows.size() == 1) {
                    for (Column column:ListTable.this.columns) {
                        column.reset();
                    }
                }
            }

            return (0 < index);
        }

    }
    // End public inner class Row


    /**
     * A column of the table, holding its cells and metadata.
     */
    protected class Column implements Table.Column
    {
        private static final long serialVersionUID = 1L;

        /**
         * A reference to a hidden, transient String that is
         * set during toString() calls to avoid recreating the
         * String for each read.
         */
        protected transient String cachedToString;

        /**
         * This is an arbitrary object that can be used to lookup
         * a column in the Table if needed. Unlike the columnIndex
         * (its number in the collection of columns), the key will
         * remain consistent if the Table insert/delete operations
         * are used to modify the column.
         */
        private volatile Object key;

        /**
         * This is the index (from 0 to N) in the collection of
         * columns. When the Table is inserting columns
         * this index is updated, so that it can be used to move
         * along the list of cells in the row object
         * very quickly.
         */
        protected int columnIndex = Integer.MIN_VALUE;

        /**
         * Collection of cell objects backing the column.
         */
        protected List<Table.Cell> cells = new ArrayList<Table.Cell>();

        /**
         * Optional name for the column. May not be set on every column.
         */
        protected String attributeName = null;

        /**
         * Optional QName for the column, allowing cross referencing to other systems
         * as needed.
         */
        protected String attributeQName = null;

        /**
         * The data type of the column. When unset it is determined from
         * the cell data or the column properties.
         */
        protected Class<?> attributeType;

        /**
         * Cache for the hashCode() method.
         */
        protected int attributeHash = 0;

        /**
         * The properties object for the column.
         */
        private PropertySet properties = new PropertySet();

        /**
         * Create a new Column object.
         *
         * @param columnIndex the position of the column in the parent table.
         */
        protected Column(int columnIndex)
        {
            this.columnIndex = columnIndex;
        }

        @Override
        public Double average()
        {
            Number sum = this.sum();

            if (null != sum) {
                if (0 != getCellCount()) {
                    return sum.doubleValue()/getCellCount();
                }
            }

            return null;
        }

        /**
         * Sum the numerical data in the column's cells, if the Type is a class that
         * can be summed.
         *
         * @return the sum of the Cell data (using Long or Double), or null
         * if the Type cannot be summed.
         */
        @Override
        public Number sum()
        {
            if (Integer.class.isAssignableFrom(getType())
                    || Long.class.isAssignableFrom(getType()))
            {
                return this.longSum();
            }
            else if (Double.class.isAssignableFrom(getType())) {
                return this.doubleSum();
            }

            return null;
        }

        /**
         * Sum of long integer values in the column's cells.
         *
         * @return the sum, skipping cells without a long value.
         */
        private long longSum() {
            long sum = 0L;
            Long next = null;
            for (Table.Cell c:cells) {
                next = c.getLongData();
                if (null == next) { continue; }
                sum += next;
            }

            return sum;
        }

        /**
         * Sum of double/float decimal values in the column's cells.
         *
         * @return the sum, skipping cells without a double value.
         */
        private double doubleSum() {
            double sum = 0.0;
            for (Table.Cell c:cells) {
                Double next = c.getDoubleData();
                if (null == next) { continue; }
                sum += next;
            }

            return sum;
        }

        /**
         * True if the primary key property is set.
         */
        @Override
        public boolean isPrimaryKey() {
            Property<?> p = this.getProperties().get("primary.key");
            if (null != p) {
                return Strings.readAsBoolean(p.getStringValue());
            }
            return false;
        }

        /**
         * Set the column as a primary key.
         */
        @Override
        public ListTable.Column setPrimaryKey(boolean flag) {
            this.getProperties().add("primary.key", flag);
            return this;
        }

        /**
         * Reset the cached values held in internal attributes,
         * prompting recalculation based on contents of the column
         * (as needed).
         */
        private void reset() {
            this.cachedToString = null;
        }

        /**
         * Attach the group property to the column. It is up to the formatter
         * to decide what to do if this property is found.
         *
         * @return The column object (for chaining).
         */
        @Override
        public Table.Column group() {
            this.getProperties().add(new Property("group", Boolean.TRUE));
            return this;
        }

        /**
         * Does the column have the group property set?
         *
         * @return True if the group property is set for this column.
         */
        @Override
        public boolean isGrouped() {
            Property<?> found = this.getProperties().get("group");
            if (null != found) {
                return Strings.readAsBoolean(found.getStringValue());
            }
            return false;
        }

        /**
         * Remove the group property from the column.
         *
         * @return The column object, for chaining.
         */
        @Override
        public Table.Column ungroup() {
            this.getProperties().remove("group");
            return this;
        }

        @Override
        public Table.Column populate(Collection<?> dataCollection) {
            Iterator<?> data = dataCollection.iterator();
            int i=0;
            boolean typeSet = false;
            Object next = null;
            while (data.hasNext()) {
                next = data.next();
                if (!typeSet && null != next) {
                    if (next instanceof Td) {
                        Td td = (Td)next;
                        this.setType(td.getType());
                    } else if (next instanceof Table.Cell){
                        Table.Cell cell = (Table.Cell)next;
                        this.setType(cell.getColumn().getType());
                    } else {
                        this.setType(next.getClass());
                    }

                    typeSet = true;
                }


                if (i >= this.cells.size()) {
                    ListTable.this.newRow();
                }

                if (next instanceof Td) {
                    Td td = (Td)next;
                    this.cells.get(i).setData(td.getData());
                } else if (next instanceof Table.Cell){
                    Table.Cell cell = (Table.Cell)next;
                    this.cells.get(i).setData(cell.getData());
                } else {
                    this.cells.get(i).setData(next);
                }
                i++;
            }

            return this;
        }

        /**
         * Populate the column's cells, starting at the first row. Arrays and
         * collections fill one cell per element; rows are added to the parent
         * table as needed.
         *
         * @param data the object/data to assign to the column.
         *
         * @return the column object for chaining.
         */
        @Override
        public Table.Column populate(Object data) {
            if (null == data) { return this; }

            if (data.getClass().isArray()) {
                int size = Array.getLength(data);
                ArrayList<Object> converted = new ArrayList<Object>(size+(size/3));
                for (int i=0; i<size; i++) {
                    converted.add(Array.get(data, i));
                }
                this.populate(converted);
            } else if (data instanceof Collection<?>) {
                this.populate((Collection<?>)data);
            } else {
                if (1 > this.cells.size()) {
                    ListTable.this.newRow();
                }

                if (data instanceof Td) {
                    Td td = (Td)data;
                    this.setType(td.getType());
                    this.cells.get(0).setData(td.getData());
                } else if (data instanceof Table.Cell){
                    Table.Cell cell = (Table.Cell)data;
                    this.setType(cell.getColumn().getType());
                    this.cells.get(0).setData(cell.getData());
                } else {
                    this.setType(data.getClass());
                    this.cells.get(0).setData(data);
                }
            }

            return this;
        }

        @Override
        public Object getData(int rowIndex)
        {
            return this.cells.get(rowIndex).getData();
        }

        @Override
        public Integer getIntData(int rowIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(rowIndex).getIntData();
        }

        @Override
        public Long getLongData(int rowIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(rowIndex).getLongData();
        }

        @Override
        public Double getDoubleData(int rowIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(rowIndex).getDoubleData();
        }

        @Override
        public DateTime getDateTimeData(int rowIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(rowIndex).getDateTimeData();
        }

        @Override
        public Date getDateData(int rowIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(rowIndex).getDateData();
        }

        @Override
        public Timestamp getTimestampData(int rowIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(rowIndex).getTimestampData();
        }

        @Override
        public Boolean getBooleanData(int rowIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(rowIndex).getBooleanData();
        }

        @Override
        public String getStringData(int rowIndex) throws IndexOutOfBoundsException
        {
            return this.cells.get(rowIndex).getStringData();
        }

        @Override
        public Table.Column setData(int rowIndex, Object data) {
            this.cells.get(rowIndex).setData(data);
            return this;
        }

        /**
         * Retrieve the non-null data held in the column's cells, in row order.
         * Cell objects are not returned, the List is populated with the
         * objects stored in the cells.
         *
         * @param transformer an optional (can be null) Transformer to apply a given
         *          transform to each element. Pass null to keep the data as stored.
         *
         * @return List of the non-null objects in the column, in row order.
         */
        public List<Object> getData(Transformer transformer)
        {
            List<Object> contents = new ArrayList<Object>(cells.size()+(cells.size()/3));
            for(Table.Cell cell:cells) {
                if (null != cell.getData()) {
                    if (null != transformer) {
                        contents.add(transformer.transform(cell.getData()));
                    } else {
                        contents.add(cell.getData());
                    }
                }
            }
            return contents;
        }

        public Object getKey() {
            return this.key;
        }

        /**
         * Set a column key. You can put anything you want in the key. No Exceptions
         * will be thrown should a duplicate occur, it is simply used
         * as a potential identifier for use in looking up column objects (compared
         * by identity). For example, if the table came from a SQL query, you could
         * put a field name (String) in the column key to enable easier lookups by column.
         *
         * @param arbitrary the key to use to identify the Column.
         *
         * @return the Column object, with the key set (for chaining).
         */
        @Override
        public ListTable.Column setKey(Object arbitrary) {
            this.key = arbitrary;
            return this;
        }

        @Override
        public List<Object> getData()
        {
            return this.getData(null);
        }

        @Override
        public int getColumnIndex()
        {
            return this.columnIndex;
        }

        @Override
        public String getName()
        {
            if (null == this.attributeName) {
                return String.valueOf(columnIndex);
            }
            return this.attributeName;
        }

        @Override
        public String getQName() {
            if (null == this.attributeQName) {
                return this.getName();
            }
            return this.attributeQName;
        }

        @Override
        public Table.Column setQName(String name) {
            this.attributeQName = name;
            if (null == this.attributeName) {
                this.attributeName = URIHelper.toURISegment(name);
                this.attributeHash = 0;
                this.reset();
            }
            return this;
        }

        @Override
        public Table.Column setName(String name)
        {
            this.attributeName = URIHelper.toURISegment(name);

            if (null != name && !name.equals(this.attributeName)) {
                this.setQName(name);
            } else if (null == this.attributeQName || 0 == this.attributeQName.length() || this.attributeQName.startsWith("autogen")) {
                this.setQName(name);
            }

            this.attributeHash = 0;
            this.reset();
            return this;
        }

        /**
         * Set the datatype of objects expected in the Column. This
         * is used as a hint to determine what class the data in
         * the column will be stored as.
         *
         * @param contentType the class type of this column.
         *
         * @return chaining return object.
         */
        @Override
        public Table.Column setType(Class<?> contentType)
        {
            this.attributeType = contentType;
            this.attributeHash = 0;
            this.cachedToString = null;
            return this;
        }

        /**
         * Return a class object indicating the data type of the column.
         *
         * The column type may be set explicitly, or is determined from the
         * first cell holding data or, for a column without cells, from the
         * java.class property. If no type can be found, Object is returned.
         *
         * @return The class type of the column.
         */
        @Override
        public Class<?> getType()
        {
            if (null == this.attributeType || Object.class == this.attributeType) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Column 'Type' has not been set. Attempting to determine from the available " +
                            "information...");
                }

                if (!this.cells.isEmpty()) {
                    this.attributeType = this.readTypeFromCellData();
                } else {
                    this.attributeType = this.readTypeFromProperties();
                }

                if (null == this.attributeType) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not determine the Column 'Type' reverting to default.");
                    }

                    this.attributeType = Object.class;
                } else {
                    this.attributeHash = 0;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Column 'Type' has been automatically set to " + this.attributeType.getName());
                }

                this.cachedToString = null;
            }

            return this.attributeType;
        }

        @Override
        public Table.Cell findValue(Object contents) {
            Table.Cell found = null;
            if (null != this.cells && !this.cells.isEmpty()) {
                for (Table.Cell cell:this.cells) {
                    if (null == contents) {
                        if (null == cell.getData()) {
                            found = cell;
                            break;
                        }
                    } else if (contents.equals(cell.getData())) {
                        found = cell;
                        break;
                    }
                }
            }

            return found;
        }

        /**
         * Read table type from the properties, defaulting to null if not available.
         *
         * @return the Column type (class type) read from the java.class property key.
         */
        private Class<?> readTypeFromProperties()
        {
            // The column has no data, so we look at the
            // metadata for the class name. Maybe
            // the reader knows this...
            Property<?> classProperty = this.getProperties().get("java.class");
            Class<?> propertyValue = null;
            if (null != classProperty) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Attempting to use the property value: java.class to determine the Column 'Type'...");
                }

                try {
                    propertyValue = (Class<?>)new ClassSerialiser().fromString(classProperty.getStringValue());
                } catch (RenletroRuntimeException e) {
                    logger.warn("Cannot find Class<?> defined in property: java.class, assuming column Type" +
                            "is 'Object'");
                }
            }

            return propertyValue;
        }

        /**
         * Read table type from first cell with data in the column, default to null if not available.
         *
         * @return the Column type read from first cell that has data. Null returned if no cells have data.
         */
        private Class<?> readTypeFromCellData() {
            if (logger.isDebugEnabled()) {
                logger.debug("Attempting to read Column 'Type' from cell data...");
            }

            Class<?> columnType = null;
            for(Table.Cell nextCell:this) {
                if (null != nextCell.getData()) {
                    columnType = nextCell.getData().getClass();
                    break;
                }
            }

            return columnType;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            } else if (null == obj) {
                return false;
            } else if (this.hashCode() != obj.hashCode()) {
                return false;
            } else {
                if (this.toString().hashCode() != obj.toString().hashCode()) {
                    return false;
                }
                Table.Column other = (Table.Column) obj;
                if (!Th.typesMatch(this, other)) {
                    return false;
                } else {
                    if (null == other.getKey()) {
                        return true;
                    }
                    return other.getKey().equals(this.getKey());
                }
            }
        }

        @Override
        public int hashCode()
        {
            if (0 == this.attributeHash || null == this.attributeType || Object.class == this.attributeType) {
                this.attributeHash = Th.hashCode(this);
            }

            return this.attributeHash;
        }

        @Override
        public Table getTable()
        {
            return ListTable.this;
        }

        // XML metadata methods...

        @Override
        public String xmlName() { return "th"; }

        @Override
        public Class<? extends XMLReader<?>> xmlReaderClass() {
            // A reader is not implemented
            return null;
        }

        @Override
        public Class<?extends XMLWriter> xmlWriterClass() {
            return ThWriter.class;
        }

        // XMLSerializer methods...

        @Override
        public String toXML()
        {
            return this.createXMLWriter()
                    .write(this, new StringBuilder(128)).toString();
        }

        @Override
        public XMLWriter createXMLWriter() {
            return new ThWriter();
        }

        @Override
        public void toXML(XMLSerializer serializerToUse)
                throws IOException, XMLStreamException {
            createXMLWriter().write(this, serializerToUse);
        }

        @Override
        public String toString()
        {
            if (null == this.cachedToString || null == this.attributeType || Object.class == this.attributeType) {
                this.cachedToString = Th.toString(this);
            }

            return this.cachedToString;
        }

        /* Generic Methods */

        private void addCell(Table.Cell cell) {
            this.cells.add(cell);
        }

        @Override
        public int getCellCount() {
            return this.cells.size();
        }

        @Override
        public List<Table.Cell> getCells() {
            return new ArrayList<Table.Cell>(this.cells);
        }

        @Override
        public Iterator<Table.Cell> iterator()
        {
            return new Iterator<Table.Cell>()
            {
                Iterator<Table.Cell> delegate = cells.iterator();

                @Override
                public boolean hasNext()
                {
                    return delegate.hasNext();
                }

                @Override
                public Table.Cell next()
                {
                    return delegate.next();
                }

                @Override
                public void remove()
                {
                    throw new UnsupportedOperationException("Invalid " +
                            "operation. Changing Columns cells using a cell " +
                            "Iterator would leave the Column in an invalid state!");
                }
            };
        }

        @Override
        public PropertySet getProperties()
        {
            return this.properties;
        }

        @Override
        public String getProperty(String name)
        {
            PropertySet set = this.properties;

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

            PropertySet set = this.properties;

            if (null != set) {
                Property<?> found = set.get(name);

                if (null != found) {
                    Object value = found.getValue();

                    if (null != value) {
                        if (type.isAssignableFrom(value.getClass())) {
                            return type.cast(value);
                        } else {
                            return Property.constructFromValue(type, found);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public String getId() {
            return URIHelper.buildURI(ListTable.this.getIdentity(), this.getName());
        }

    }
    // End Table.Column implementation


    /*
     * Start Public Table API
     */

    // Bulk operations

    @Override
    public List<Table.Row> getRows()
    {
        List<Table.Row> copy = new ArrayList<Table.Row>(this.rows.size());
        copy.addAll(this.rows);
        return copy;
    }

    @Override
    public Iterator<Table.Row> iterator()
    {
        return new Iterator<Table.Row>() {

            private Iterator<Row> delegate = rows.iterator();

            public boolean hasNext()
            {
                return delegate.hasNext();
            }

            public Table.Row next()
            {
                return delegate.next();
            }

            public void remove()
            {
                throw new UnsupportedOperationException("Invalid " +
                        "operation. Changing Table rows using a row " +
                        "Iterator would leave the Table in an invalid state!");
            }
        };
    }

    @Override
    public List<Table.Column> getColumns()
    {
        List<Table.Column> copy = new ArrayList<Table.Column>(this.columns.size());
        copy.addAll(this.columns);
        return copy;
    }

    @Override
    public Iterator<Table.Column> getColumnIterator()
    {
        return new Iterator<Table.Column>() {

            private Iterator<Column> delegate = columns.iterator();

            public boolean hasNext()
            {
                return delegate.hasNext();
            }

            public Table.Column next()
            {
                return delegate.next();
            }

            public void remove()
            {
                throw new UnsupportedOperationException("Invalid " +
                        "operation. Changing Table columns using a column " +
                        "Iterator would leave the Table in an invalid state!");
            }
        };
    }

    @Override
    public String[] getColumnNames() {
        if (null == this.columns || this.columns.isEmpty()) {
            return new String[0];
        }

        String[] colNames = new String[this.columns.size()];

        int index = 0;
        for (Column c:this.columns) {
            colNames[index++] = c.getQName();
        }
        return colNames;
    }

    @Override
    public int getRowCount()
    {
        return this.rows.size();
    }

    @Override
    public int getCellCount()
    {
        return this.getRowCount() * this.getColumnCount();
    }

    @Override
    public int getColumnCount()
    {
        return this.columns.size();
    }

    @Override
    public Table.Row getRow(int index)
    {
        return this.rows.get(index);
    }

    @Override
    public List<Table.Row> getRows(int start, int end)
    {
        ArrayList<Table.Row> sub = new ArrayList<Table.Row>();

        for (int i=start; i < end; i++) {
            sub.add(this.rows.get(i));
        }

        return sub;
    }

    @Override
    public Table.Column getColumn(int index)
    {
        return this.columns.get(index);
    }

    /**
     * Retrieve a column using a column identifier object.
     *
     * @param key the identifier object used to retrieve
     * the Column.
     *
     * @return The column associated or null.
     */
    @Override
    public Column getColumnByKey(Object key) {
        if (null != key) {
            for (Column each:columns) {
                if (key == each.getKey()) { return each; }
            }
        }

        return null;
    }

    @Override
    public Table.Column getColumn(String colName)
    {
        if (0 != colName.length()) {
            // Match either the name or the qname of each column...
            for (Column each : this.columns) {
                if (colName.equals(each.getName())) {
                    return each;
                } else if (colName.equals(each.getQName())) {
                    return each;
                }
            }
        }

        return null;
    }

    @Override
    public Table.Column getLastColumn() {
        return this.columns.get(this.columns.size()-1);
    }

    @Override
    public Table.Column getColumn(Table.Column referenceColumn)
    {
        if (null == referenceColumn) { return null; }

        if (0<=referenceColumn.getColumnIndex() && this.columns.size() > referenceColumn.getColumnIndex()) {
            Table.Column match = this.columns.get(referenceColumn.getColumnIndex());
            if (referenceColumn.equals(match)) {
                return match;
            }
        }

        // Search all columns and try to find a match...
        for (Column each : this.columns) {
            if (referenceColumn.equals(each)) {
                return each;
            }
        }

        return null;
    }

    @Override
    public Table.Cell getCell(int rowIndex, int columnIndex)
    {
        return this.rows.get(rowIndex).getCell(columnIndex);
    }

    @Override
    public Object getData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(columnIndex).getData();
    }

    @Override
    public Integer getIntData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(columnIndex).getIntData();
    }

    @Override
    public Long getLongData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(columnIndex).getLongData();
    }

    @Override
    public Double getDoubleData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(columnIndex).getDoubleData();
    }

    @Override
    public DateTime getDateTimeData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(columnIndex).getDateTimeData();
    }

    @Override
    public Date getDateData(int rowIndex, int cellIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(cellIndex).getDateData();
    }

    @Override
    public Timestamp getTimestampData(int rowIndex, int cellIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(cellIndex).getTimestampData();
    }

    @Override
    public Boolean getBooleanData(int rowIndex, int cellIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(cellIndex).getBooleanData();
    }

    @Override
    public String getStringData(int rowIndex, int columnIndex) throws IndexOutOfBoundsException
    {
        return this.rows.get(rowIndex).getCell(columnIndex).getStringData();
    }

    @Override
    public Table setData(int rowIndex, int columnIndex, Object value) throws IndexOutOfBoundsException
    {
        this.rows.get(rowIndex).getCell(columnIndex).setData(value);
        return this;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (null == obj) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (obj instanceof ListTable) {
            ListTable tmp = (ListTable)obj;
            int numCols = this.getColumnCount();
            if (numCols == tmp.getColumnCount()) {
                for (int c=0; c < numCols; c++) {
                    if (!this.getColumn(c).equals(tmp.getColumn(c))) {
                        return false;
                    }
                }

                // Columns match better check the rows...
                int numRows = this.getRowCount();
                if (numRows == tmp.getRowCount()) {
                    for (int r=0; r < numRows; r++) {
                        if (!this.getRow(r).equals(tmp.getRow(r))) {
                            return false;
                        }
                    }

                    // Now we are sure they match...
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        int hash = 37;

        for (Column col:this.columns) {
            hash = hash ^ col.hashCode();
        }

        return hash;
    }

    // Row/Column insert operations

    @Override
    public Table.Row newRow()
    {
        ListTable.Row blankRow = new ListTable.Row();
        this.rows.add(blankRow);
        return blankRow;
    }

    @Override
    public Table.Column newColumn()
    {
        ListTable.Column blankColumn = new ListTable.Column(this.columns.size());
        this.columns.add(blankColumn);

        for (int i=0; i < this.rows.size(); i++) {
            this.rows.get(i).addCell(blankColumn);
        }

        return blankColumn;
    }

    /**
     * Create a new column object, copy the column name, type, key and properties
     * information from the template column.
     *
     * @param template the column to copy the column information from.
     *
     * @return the created column.
     */
    @Override
    public Table.Column newColumn(Table.Column template) {
        Table.Column newCol = this.newColumn();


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
    public Table.Column insertColumn(int position)
    {
        if (this.columns.size() <= position) {
            return this.newColumn();
        } else if (0 > position) {
            position = 0;
        }

        ListTable.Column blankColumn = new ListTable.Column(position);
        this.columns.add(position, blankColumn);

        for (int i=0; i < this.rows.size(); i++) {
            this.rows.get(i).insertCell(position, blankColumn);
        }

        for (int i=position+1; i < this.columns.size(); i++) {
            this.columns.get(i).columnIndex = i;
            this.columns.get(i).reset();
        }

        return blankColumn;
    }

    /**
     * Append a copy of every Column of another table object to this table.
     *
     * @param initialTable The table object to copy Column definitions (not cell data) from.
     */
    public void copyColumns(Table initialTable)
    {
        Iterator<? extends Table.Column> iterator = initialTable.getColumnIterator();
        Table.Column original = null;

        while (iterator.hasNext()) {
            original = iterator.next();
            this.newColumn(original);
        }
    }

    /**
     * Append a copy of each of the given Columns to this table.
     *
     * @param initialColumns The columns to copy Column definitions (not cell data) from.
     */
    public void copyColumns(Iterable<Table.Column> initialColumns)
    {
        for (Table.Column column:initialColumns) {
            this.newColumn(column);
        }
    }

    /**
     * Metadata. This should be the xml tag name for the metadata, or a standard
     * abbr value to be used when no namespace is needed in the output.
     *
     * @return approved standard abbr or tag name (for non-standard values).
     */
    @Override
    public String xmlName() { return "table"; }

    @Override
    public Class<? extends XMLReader<?>> xmlReaderClass()
    {
        return ListTableReader.class;
    }

    @Override
    public Class<? extends XMLWriter> xmlWriterClass()
    {
        return TableWriter.class;
    }

    // XMLSerializer methods...

    @Override
    public String toXML()
    {
        return this.createXMLWriter()
                .write(this, new StringBuilder(1024)).toString();
    }

    @Override
    public XMLWriter createXMLWriter() {
        return new TableWriter();
    }

    @Override
    public void toXML(XMLSerializer serializerToUse)
            throws IOException, XMLStreamException {
        this.createXMLWriter().write(this, serializerToUse);
    }

    @Override
    public String getIdentity() {

        if (!this.getProperties().isEmpty()) {
            Property<?> idOverride = this.getProperties().get("id");
            if (null != idOverride) {
                return idOverride.getStringValue();
            }
        }

        Property<String> newId = new Property<>("id", this.generateIdentity());
        this.getProperties().add(newId);
        return newId.getStringValue();
    }

    public String generateIdentity() {
        return sequence.generate();
    }

    @Override
    public boolean isEmpty()
    {
        if (null != this.rows) {
            if (!this.rows.isEmpty()) {
                for (Row row:this.rows) {
                    if (!row.isEmpty()) { return false; }
                }
            }
        }

        return true;
    }

    /**
     * Return a short description of the table: its qname, name, id,
     * row count and columns.
     *
     * @return The description, e.g. 'Table:{qname=..., name=..., id=..., row count=..., col=[...]}'.
     */
    @Override
    public String toString() {

        StringBuilder retVal = new StringBuilder(64);

        retVal.append("Table:{");

        retVal.append("qname=").append(this.getQName())
                .append(", ").append("name=").append(this.getName())
                .append(", ").append("id=").append(this.getIdentity())
                .append(", ").append("row count=").append(this.getRowCount())
                        .append(", ").append("col=").append(this.columns)
                ;

        retVal.append("}");

        return retVal.toString();
    }

    /**
     * This is a convenience method. It totally searches and replaces any existing
     * property named "footer" with the contents of the new string. Pass a null to
     * clear the footer (also removes the property).
     *
     * @param footer
     *          The footer to use, or null to clear it.
     */
    public void setFooter(String footer) {
        if (null != footer) {
            this.getProperties().add("footer", footer);
            this.getProperties().add("footerOn", true);
        } else {
            this.getProperties().remove("footer");
            this.getProperties().add("footerOn", false);
        }
    }

    /**
     * This is a convenience method. It totally searches and replaces any existing
     * property named "title" with the contents of the new string. Pass a null to
     * clear the title (also removes the property).
     *
     * @param title
     *          The title to use, or null to clear it.
     */
    public void setTitle(String title) {
        if (null != title) {
            this.getProperties().add("title", title);
            this.getProperties().add("titleOn", true);
        } else {
            this.getProperties().remove("title");
            this.getProperties().add("titleOn", false);
        }
    }


    /**
     * Build a simple representation of the table columns, each column name followed by
     * its simple type name in brackets. Vertical bars separate the columns and square brackets
     * enclose the name data.
     *
     * @param source Table to get column information from.
     * @return column name data, e.g.  '[col1(String)|col2(Integer)]', or null if the
     * table is null or has no columns.
     */
    public static String columnsToString(Table source)
    {
        if (null == source || 0 == source.getColumnCount()) { return null; }

        StringBuilder builder = new StringBuilder(64);
        Iterator<? extends Table.Column> iter = source.getColumnIterator();
        Table.Column column = null;

        builder.append('[');
        while (iter.hasNext()) {
            column = iter.next();
            builder.append(column.getName())
                    .append('(')
                    .append(column.getType().getSimpleName())
                    .append(')')
            ;
            if (iter.hasNext()) {
                builder.append('|');
            }
        }
        builder.append(']');

        return builder.toString();
    }

    /**
     * Convenience method for reading a table from an XML string. Constructs a new
     * ListTableReader and invokes 'parse' returning a new Table object using the xml content.
     *
     * @param xml a string containing valid XML.
     *
     * @return the Table object populated from the XML.
     *
     * @throws XMLParserException if the XML is malformed, or contains unknown data.
     */
    public static ListTable parse(String xml) throws XMLParserException, IOException
    {
        Reader input = new StringReader(xml);
        ListTableReader parser = new ListTableReader();
        return parser.parse(input);
    }

    /**
     * Convenience method for reading a table from an XML InputStream. Constructs a new
     * ListTableReader and invokes 'parse' returning a new Table object using the xml content.
     *
     * @param xmlStream an InputStream containing valid XML.
     *
     * @return the Table object populated from the XML.
     *
     * @throws XMLParserException if the XML is malformed, or contains unknown data.
     */
    public static ListTable parse(InputStream xmlStream) throws XMLParserException, IOException
    {
        ListTableReader parser = new ListTableReader();
        return parser.parse(xmlStream);
    }

    /**
     * Convenience method for reading a table from an XML resource location. Constructs a new
     * ListTableReader and invokes 'parse' returning a new Table object using the xml content.
     *
     * @param xmlLocation the location of a valid XML resource.
     *
     * @return the Table object populated from the XML.
     *
     * @throws XMLParserException if the XML is malformed, or contains unknown data.
     */
    public static ListTable parse(URI xmlLocation) throws XMLParserException, IOException
    {
        ListTableReader parser = new ListTableReader();
        return parser.parse(xmlLocation);
    }

    /**
     * A table is super set of another table if all the columns in the subset object are included in the
     * super set column list. There are no constraints or additional checks on content, it is possible to
     * have a super set of 0 columns, if-and-only-if the column count of the subset is also zero.
     *
     * @param subset a table to compare this table against.
     *
     * @return True if the superset table contains all the columns from the subset table. False otherwise.
     */
    @Override
    public boolean isSuperSetOf(Table subset)
    {
        if (null == subset) {
            return false;
        } else if (this.columns.size() > 0 && subset.getColumnCount() > this.columns.size()) {
            return false;
        } else if (this.columns.size() == 0 && subset.getColumnCount() != 0) {
            return false;
        }

        for (int i=0; i < subset.getColumnCount(); i++) {
            if (null == this.getColumn(subset.getColumn(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public <T> List<T> extract(Extractor<T> rowExtractor)
    {
        if (this.isEmpty()) { return Collections.emptyList(); }

        ArrayList<T> extracted = new ArrayList<T>();

        for(Table.Row row:this) {
            extracted.add(rowExtractor.readRow(row));
        }

        return extracted;
    }

    public int loadCSV(Reader csvCharacterstream) throws IOException
    {
        TableAppender appender = new TableAppender(this);
        int count = this.rows.size();
        appender.read(csvCharacterstream);
        return this.rows.size() - count;
    }


}

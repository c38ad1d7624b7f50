package com.renletro.utils.microformats;

import com.renletro.utils.data.Table;
import com.renletro.utils.data.Table.Cell;
import com.renletro.utils.data.Table.Column;
import com.renletro.utils.data.Table.Row;
import com.renletro.utils.io.DateSerialiser;
import com.renletro.utils.io.DateTimeSerialiser;
import com.renletro.utils.io.TimestampSerialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.microformats.xml.TdWriter;
import com.renletro.utils.microformats.xml.TrReader;
import com.renletro.utils.microformats.xml.TrWriter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;

/**
 * An ordered row of cells backed by a list; a cell's position is its column offset, used by
 * get(int) and the typed getters.
 */
public class Tr
	implements Table.Row, Collection<Table.Cell>
{
	// Constant Data
	// -------------------------------------------------
	public static final String NAME = "row";
	public static final String XML_NAME = "tr";

	
	// Field Data
	// -------------------------------------------------
	/** Serialisation version. **/
	private static final long serialVersionUID = 1L;
	
	
	// Constructors
	// -------------------------------------------------
	/**
	 * Creates empty <b>Tr</b> instance.
	 */
	public Tr()
	{
	}
	

	/**
	 * Creates <b>Tr</b> instance from iterable.
	 */
	public Tr(Iterable<Cell> cells)
	{
		// Td cells are stored as the same objects; other Cell types are wrapped in a new Td. A
		// null iterable throws.
		for (Cell cell : cells)
		{
			if (cell instanceof Td)
				this.store.add( cell );
			else
				this.store.add( new Td(cell) );
		}
	}

	
	// Attribute Methods (Collection)
	// -------------------------------------------------
	
	
	/**
     * @inheritdoc
	 * @param e the e
	 * @return the success flag
	 * @see java.util.List#add(java.lang.Object)
	 */
	public boolean add(Cell e)
		{ return this.store.add(e); }


	/**
     * @inheritdoc
	 * @param c the c
	 * @return the success flag
	 * @see java.util.List#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection<? extends Cell> c)
		{ return this.store.addAll(c); }


	/**
     * @inheritdoc
	 * @param index the column offset
	 * @return the cell
	 * @see java.util.List#get(int)
	 */
	public Cell get(int index)
		{ return this.store.get(index); }

	
    /**
     * @inheritdoc
     */
	public Cell getLastCell()
	{
		// Returns null for an empty row instead of throwing.
		return (this.store.isEmpty()? null : get( this.store.size() - 1 ));
	}
	
	
	/**
	 * Returns the <b>Td</b> matching the specified <b>Column</b>,
	 * or <code>null</code> if none matched.
	 * 
	 * @param column column
	 * @return cell matching the specified column
	 */
	public Cell get(Column column)
	{
		// The column's own index is tried first and confirmed with equals before the linear search
		// runs. A non-negative index must be below the cell count, because it is not range-checked
		// before get. Th reports -1, so it always takes the search.
		if (0 <= column.getColumnIndex()
			&& null != this.get( column.getColumnIndex() ).getColumn()
			&& this.get( column.getColumnIndex() ).getColumn().equals(column))
		{
			return this.get( column.getColumnIndex() );
		}
		else
		{
			// Search the columns
			for (Cell cell : this.store)
			{
				if (null != cell.getColumn()
					&& cell.getColumn().equals(column))
				{
					return cell;
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Returns the <b>Cell</b> matching the specified <b>Column</b> name,
	 * or <code>null</code> if none matched.
	 * 
	 * @param columnName column name
	 * @return cell matching the specified column
	 */
	public Cell get(String columnName)
	{
		// Matches on the column's qName, not its name, and returns the first hit; columnName must
		// be non-null.
		for (Cell cell : this.store)
		{
			if (null != cell.getColumn()
				&& columnName.equals(cell.getColumn().getQName()) )
			{
				return cell;
			}
		}
		return null;
	}

	
	/**
     * @inheritdoc
	 * @see java.util.List#clear()
	 */
	public void clear()
	{
		this.store.clear();
	}


	/**
     * @inheritdoc
	 * @param o the o
	 * @return the return value
	 * @see java.util.List#contains(java.lang.Object)
	 */
	public boolean contains(Object o)
		{ return this.store.contains(o); }


	/**
     * @inheritdoc
	 * @param c the c
	 * @return the return value
	 * @see java.util.List#containsAll(java.util.Collection)
	 */
	public boolean containsAll(Collection<?> c)
		{ return this.store.containsAll(c); }


	/**
     * @inheritdoc
	 * @return the return value
	 * @see java.util.List#isEmpty()
	 */
	public boolean isEmpty()
	{
		// Emptiness here is about data: a row that holds cells whose cells all report empty still
		// counts as empty, even though size() is above 0.
		if (!this.store.isEmpty())
		{
			// Check for any non empty cells
			for (Cell cell : this.store)
			{
				if (!cell.isEmpty())
					// Contains data
					return false;
			}
		}
		return true;
	}

	
	/**
     * @inheritdoc
	 * @return the return value
	 * @see java.util.List#iterator()
	 */
	public Iterator<Cell> iterator()
		{ return this.store.iterator(); }


	/**
     * @inheritdoc
	 * @param o the o
	 * @return the return value
	 * @see java.util.List#remove(java.lang.Object)
	 */
	public boolean remove(Object o)
		{ return this.store.remove(o); }


	/**
     * @inheritdoc
	 * @param c the c
	 * @return the return value
	 * @see java.util.List#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection<?> c)
		{ return this.store.removeAll(c); }


	/**
     * @inheritdoc
	 * @param c the c
	 * @return the return value
	 * @see java.util.List#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection<?> c)
		{ return this.store.retainAll(c); }


	/**
     * @inheritdoc
	 * @return the return value
	 * @see java.util.List#size()
	 */
	public int size()
		{ return this.store.size(); }


	/**
     * @inheritdoc
	 * @return the return value
	 * @see java.util.List#toArray()
	 */
	public Object[] toArray()
		{ return this.store.toArray(); }


	/**
     * @inheritdoc
	 * @param a the a
	 * @return the return value
	 * @see java.util.List#toArray(java.lang.Object[])
	 */
	public <T> T[] toArray(T[] a)
		{ return this.store.toArray(a); }

	
	// XML Implementation
	// -------------------------------------------------
    /**
     * @inheritdoc
     */
    public XMLWriter createXMLWriter()
    	{ return new TrWriter(); }
	
	
    /**
     * @inheritdoc
     */
	public String toXML()
		{ return createXMLWriter().write(this, new StringBuilder(256)).toString(); }
	
	
	/**
	 * @inheritdoc
	 */
	public void toXML(XMLSerializer serializerToUse)
		throws IOException, XMLStreamException
		{ new TrWriter().write(this, serializerToUse); }

	
	/**
	 * @inheritdoc
	 */
	public String xmlName()
		{ return XML_NAME; }
	
	
	/**
	 * @inheritdoc
	 */
	public Class<? extends XMLReader<?>> xmlReaderClass()
		{ return TrReader.class; }
	
	
	/**
	 * @inheritdoc
	 */
	public Class<? extends XMLWriter> xmlWriterClass()
		{ return TrWriter.class; }
	

	// Object Methods
	// -------------------------------------------------
	/**
     * @inheritdoc
	 * @param obj the obj
	 * @return <code>true</code> for a match
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (null == obj)
			return false;
		else if (this == obj)
			return true;
		//
		if (obj instanceof Tr)
		{
			// Query inner match
			Tr cast = (Tr) obj;
			// Order is ignored. Duplicates are counted, so [a, a] does not equal [a, b].
			if (size() == cast.size())
			{
				ArrayList<Cell> rest = new ArrayList<Cell>(cast.store);
				for (Cell cell : this.store)
				{
					// Must match all
					if (!rest.remove(cell))
						return false;
				}
				return true;
			}
		}
		return false;
	}


	/**
     * @inheritdoc
	 * @return the return value
	 * @see java.lang.Object#hashCode()
	 */
    public int hashCode()
	{
		// XOR is order-independent, which suits the order-free equals. Example: 2 cells hashing 5
		// and 3 give 2 ^ 5 ^ 3 = 4. Two equal cells cancel each other out.
		int hash = getCellCount();
		for (int cell = 0; cell < getCellCount(); cell ++)
		{
			hash = hash ^ getCell(cell).hashCode();
		}
		return hash;
	}

	
	/**
	 * Renders a representation of the row containing
	 * a comma separated list of text values.
	 * 
	 * @return string value
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append( "tr:{" );
		//
		Iterator<Cell> iterator = iterator();
		while (iterator.hasNext())
		{
			sb.append( iterator.next() );
			if (iterator.hasNext())
				sb.append( ", " );
		}
		//
		sb.append( "}" );
		return sb.toString();
	}

	
	// Table.Row Methods
	// -------------------------------------------------
	
	
	public Object getData(int cellIndex)
		throws IndexOutOfBoundsException
	{
		// Throws IndexOutOfBoundsException for an index outside the row.
		return this.store.get(cellIndex).getData();
	}

	
	/**
     * @inheritdoc
     */
	public Integer getIntData(int cellIndex)
	{
		// Other numbers are narrowed with intValue, so 3.9 becomes 3 and out-of-range values wrap.
		// A string that passes isNumber but fails parseInt, such as one that overflows int, yields
		// null instead of an exception.
		Object data = this.store.get(cellIndex).getData();
		// Supported type conversions
		if (data instanceof Integer)
		{
			return (Integer) data;
		}
		else if (data instanceof Number)
		{
			return new Integer( ((Number) data).intValue() );
		}
		else if (data instanceof String
					&& Strings.isNumber(data.toString()))
		{
			try
			{
				return new Integer( Integer.parseInt( data.toString() ) );
			}
			catch (NumberFormatException supress)
			{
				return null;
			}
		}
		else
			return null;
	}
	

	/**
     * @inheritdoc
     */
	public Long getLongData(int cellIndex)
	{
		// Same rules as getIntData, but widened to long.
		Object data = this.store.get(cellIndex).getData();
		// Supported type conversions
		if (data instanceof Long)
		{
			return ((Long) data);
		}
		else if (data instanceof Number)
		{
			return new Long( ((Number) data).longValue() );
		}
		else if (data instanceof String
					&& Strings.isNumber(data.toString()))
		{
			try
			{
				return new Long( Long.parseLong( data.toString() ) );
			}
			catch (NumberFormatException supress)
			{
				return null;
			}
		}
		else
			return null;
	}
	

	/**
     * @inheritdoc
     */
	public Double getDoubleData(int cellIndex)
	{
		Object data = this.store.get(cellIndex).getData();
		// Supported type conversions
		if (data instanceof Double)
		{
			return ((Double) data);
		}
		else if (data instanceof Number)
		{
			return new Double( ((Number) data).doubleValue() );
		}
		else if (data instanceof String
					&& Strings.isNumber(data.toString()))
		{
			try
			{
				return new Double( Double.parseDouble( data.toString() ) );
			}
			catch (NumberFormatException supress)
			{
				return null;
			}
		}
		else
			return null;
	}
	

	/**
     * @inheritdoc
     */
	public DateTime getDateTimeData(int cellIndex)
	{
		// A Long is read as epoch milliseconds only when it is positive; 0 and negative values
		// yield null. A string that fails to parse yields null, and so does any other type, such
		// as Integer.
		Object data = this.store.get(cellIndex).getData();
		// Supported type conversions
		if (data instanceof DateTime)
		{
			return ((DateTime) data);
		}
		else if (data instanceof Date)
		{
			return (new DateTime( (Date) data ));
		}
		else if (data instanceof Long)
		{
			Long ts = (Long) data;
			if (0L < ts)
				return new DateTime( ts.longValue() );
		}
		else if (data instanceof String)
		{
			try
			{
				return (DateTime) new DateTimeSerialiser().fromString( data.toString() );
			}
			catch (Exception supress)
			{
				return null;
			}
		}
		return null;
	}

	
	/**
     * @inheritdoc
     */
	public Date getDateData(int cellIndex)
	{
		// Same rules as getDateTimeData. A Date, including a Timestamp, is returned as the same
		// object.
		Object data = this.store.get(cellIndex).getData();
		// Supported type conversions
		if (data instanceof Date)
		{
			return ((Date) data);
		}
		else if (data instanceof DateTime)
		{
			return ((DateTime) data).toDate();
		}
		else if (data instanceof Long)
		{
			Long ts = (Long) data;
			if (0L < ts)
				return new Date( ts.longValue() );
		}
		else if (data instanceof String)
		{
			try
			{
				return (Date) new DateSerialiser().fromString( data.toString() );
			}
			catch (Exception supress)
			{
				return null;
			}
		}
		return null;
	}
	

	/**
     * @inheritdoc
     */
	public Timestamp getTimestampData(int cellIndex)
	{
		// Timestamp is tested before Date because a Timestamp is also a Date. Longs and strings
		// follow the same rules as the other date getters.
		Object data = this.store.get(cellIndex).getData();
		// Supported type conversions
		if (data instanceof Timestamp)
		{
			return ((Timestamp) data);
		}
		else if (data instanceof DateTime)
		{
			return new Timestamp( ((DateTime) data).getMillis() );
		}
		else if (data instanceof Date)
		{
			return new Timestamp( ((Date) data).getTime() );
		}
		else if (data instanceof Long)
		{
			Long ts = (Long) data;
			if (0L < ts)
				return new Timestamp( ts.longValue() );
		}
		else if (data instanceof String)
		{
			try
			{
				return (Timestamp) new TimestampSerialiser().fromString( data.toString() );
			}
			catch (Exception supress)
			{
				return null;
			}
		}
		return null;
	}

	
	/**
     * @inheritdoc
     */
	public Boolean getBooleanData(int cellIndex)
	{
		// Numbers go through intValue first, so 0.5 reads as false. Strings must parse strictly,
		// and any failure yields null.
		Object data = this.store.get(cellIndex).getData();
		// Supported type conversions
		if (data instanceof Boolean)
		{
			return ((Boolean) data);
		}
		else if (data instanceof Number)
		{
			return (((Number) data).intValue() != 0);
		}
		else if (data instanceof String)
		{
			try
			{
				return Strings.readAsStrictBoolean(data.toString());
			}
			catch (Exception supress)
			{
				return null;
			}
			
		}
		else
			return null;
	}
	

	/**
     * @inheritdoc
     */
	public String getStringData(int cellIndex)
	{
		// Non-string values go through ToString; a null value stays null.
		Object data = this.store.get(cellIndex).getData();
		if (data instanceof String)
			return data.toString();
		else if (null != data)
			return new ToString().toString( data );
		else
			return null;
	}
	

	/**
     * @inheritdoc
	 * @param cellIndex the cell index
	 * @param value the value
     *
     * @throws IndexOutOfBoundsException if the cell index is invalid
	 */
	public Row setData(int cellIndex, Object value)
		throws IndexOutOfBoundsException
	{
		// Overwrites the data of an existing cell; it never adds a cell, so the index must already
		// exist.
		this.store.get(cellIndex).setData(value);
		return this;
	}


	/**
     * @inheritdoc
	 * @param col the col
	 * @return the cell
	 */
	public Cell getCell(Column col)
		{ return get(col); }


	/**
     * @inheritdoc
	 * @param index the index
	 * @return the cell
	 */
	public Cell getCell(int index)
		{ return get(index); }


	/**
     * @inheritdoc
	 * @param key the key
	 * @return the cell
	 */
	public Cell getCell(Object key)
	{
		// Check column key match
		for (Cell cell : this.store)
		{
			// The key must be non-null because equals is called on it. The first cell whose column
			// key matches wins.
			if (null != cell.getColumn()
				&& key.equals( cell.getColumn().getKey() ))
			{
				return cell;
			}
		}
		//
		return null;
	}


	/**
     * @inheritdoc
	 * @param name the name
	 * @return the cell
	 */
	public Cell getCell(String name)
		{ return get(name); }
	

	/**
     * @inheritdoc
	 * @return the cell count
	 */
	public int getCellCount()
		{ return this.store.size(); }
	
	
	/**
	 * @inheritdoc
	 */
	public Table getParent()
		{ return null; }

	
	/**
	 * -1 until setRowIndex places the row.
	 */
	private int index = -1;

	
	/**
     * @inheritdoc
	 * @return the row index
	 */
    public int getRowIndex()
        { return this.index; }
    
    
    /**
     * Sets the row index.
     *
     * @param index the row index
     * @return <code>this</code>
     */
    public Tr setRowIndex(int index)
    {
        this.index = index;
        return this;
    }


	/**
     * @inheritdoc
	 * @param data the data collection
	 * @return the populate flag
	 * @see com.renletro.utils.data.Table.Row#populate(java.util.Collection)
	 */
	public boolean populate(Collection<?> data)
		{ return populate((Iterable<?>) data); }


	/**
     * @inheritdoc
	 * @param data the data
	 * @return the populate flag
	 * @see com.renletro.utils.data.Table.Row#populate(java.lang.Iterable)
	 */
	public boolean populate(Iterable<?> data)
	{
		// Appends to the existing cells without clearing them and always returns true. Td objects
		// are stored as is, other Cells are copied, and any other value, null included, becomes
		// the data of a new Td.
		for (Object object : data)
		{
			if (object instanceof Td)
				this.store.add( (Td) object );
			else if (object instanceof Cell)
				this.store.add( new Td( (Cell) object ) );
			else
				this.store.add( new Td().setData(object) );
		}
		return true;
	}


	/**
     * @inheritdoc
	 * @param data the data
	 * @return the populate flag
	 * @see com.renletro.utils.data.Table.Row#populate(Object[])
	 */
	public boolean populate(Object... data)
	{
		// Same rules as populate(Iterable).
		for (Object object : data)
		{
			if (object instanceof Td)
				this.store.add( (Td) object );
			else if (object instanceof Cell)
				this.store.add( new Td( (Cell) object ) );
			else
				this.store.add( new Td().setData(object) );
		}
		return true;
	}
	
	
	/** Data storage array. */
	private ArrayList<Cell> store = new ArrayList<Cell>();
}

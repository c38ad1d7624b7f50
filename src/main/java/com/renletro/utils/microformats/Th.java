package com.renletro.utils.microformats;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.Table.Cell;
import com.renletro.utils.data.Table.Column;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.microformats.xml.ThReader;
import com.renletro.utils.microformats.xml.ThWriter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;

/**
 * The <b>Th</b> class represents a simple tabular data column, 
 * including the column name and an optional type hint.
 *
 */
public class Th
	implements Table.Column
{
	// Field Data
	// -------------------------------------------------
	/** Serialisation version. **/
	private static final long serialVersionUID = 1L;
	
	
	// Constant Data
	// -------------------------------------------------
	public static final Th UNKNOWN = new Th("unkown");
	
	
	// Static Methods
	// -------------------------------------------------
	/** Pattern to determine an SQL 'as' alias.  Looks for either "as 'alias'" or "as alias" at
	 * the tail of the string. */
	public static final Pattern SQL_ALIAS =
		Pattern.compile("(.+)\\s+as\\s+([\"']?.+[\"']?)", Pattern.CASE_INSENSITIVE);
	
	
	/**
	 * Parse the specified comma delimited list of data (business) types
	 * and return a list of created <code>Th</code> instances.
	 * The parsing includes support for SQL-esq column aliases (i.e. <code>"x as y"</code>). 
	 * 
	 * @param selection comma delimited type names
	 * @return list of <code>Th</code> instances
	 * @see #SQL_ALIAS
	 */
	public static List<Column> parse(String selection)
	{
		// Builds one Th per non-blank comma-separated field, in input order; blank fields add
		// nothing, so "a,,b" yields two columns.
		List<Column> fields = new ArrayList<Column>();
		String name = null;
		String alias = null;
		Class<?> type = Object.class;
		String[] split = Strings.split(selection, ",");
		for (String field : split)
		{
			// Skipping blank entries keeps a trailing or doubled comma from creating an empty
			// column.
			if (Strings.isNull(field))
				continue;
			//
			Matcher parse = SQL_ALIAS.matcher(field);
			// The pattern must match the whole field. Because group 1 is greedy, a field with
			// several "as" words splits at the last one: "x as y as z" gives name "x as y" and
			// alias "z".
			if (parse.matches())
			{
				name  = parse.group(1);
				// The alias becomes the column's qName and the text before "as" becomes its field
				// name.
				alias = Strings.stripQuotes(parse.group(2));
			}
			else
			{
				name  = field;
				// Without an alias the qName is null, and the field name is kept because it is set
				// first in the constructor.
				alias = null;
			}
			// Check for type hint
			int cast = name.indexOf("::");
			if (-1 != cast)
			{
				// Create type cast
				type = (Class<?>) new ClassSerialiser().fromString( name.substring(cast + 2) );
				name = name.substring(0, cast);
			}
			else
			{
				// The type is reset for each field so one field's hint never carries over to the
				// next.
				type = Object.class;
			}
			//
			fields.add( new Th(alias, name, type) );
		}
		return fields;
	}
		
	
	/**
	 * Returns a string containing various data properties of the provided column.
	 * 
	 * @param column column to render
	 * @return string (never <code>null</code>)
	 */
	public static String toString(Column column)
	{
		return "th:{name:" + column.getName() + ", type:" + ToString.getDefaultWriter(Class.class).toString( column.getType() ) + "}";
	}
	
	
	/**
	 * Checks if the supplied column types are the same or if either are
	 * <code>java.lang.Object</code>.
	 * 
	 * @param column1 column to test
	 * @param column2 column to test
	 * @return <code>true</code> if the columns type are "compatible"
	 */
	public static boolean typesMatch(Column column1, Column column2)
	{
		// Object on either side acts as a wildcard. Otherwise the test is one-way: column1's type
		// must be the same as or a supertype of column2's, so (Number, Integer) matches but
		// (Integer, Number) does not.
		if (column1.getType() == Object.class || column2.getType() == Object.class)
		{
			// Match all object columns up
			return true;
		}
		else
			return column1.getType().isAssignableFrom( column2.getType() );
	}


	/**
	 * Computes and returns the hash code of the specified column.
	 * 
	 * @param column column to be computed
	 * @return column hashcode
	 */
	public static int hashCode(Column column)
	{
		// Only the name feeds the hash; type, qName, key and properties do not. A null name counts
		// as 0.
		return 0x25
					^ (null != column.getName()? column.getName().hashCode() : 0);
	}

	
	// Constructors
	// -------------------------------------------------
	/**
	 * Creates a new <code>Th</code> instance.
	 */
	public Th()
	{
	}
	
	
	/**
	 * Creates a new <code>Th</code> instance having the
	 * specified name.
	 * 
	 * @param qName column name
	 */
	public Th(String qName)
	{
		// Default column name
		setQName(qName);
	}
	
	
	/**
	 * Creates a new <code>Th</code> instance having the
	 * specified column and field names.
	 * 
	 * @param qName column name
	 * @param name field name
	 */
	public Th(String qName, String name)
	{
		// Field name
		setName(URIHelper.toURISegment(name));
		// Default column name
		setQName(qName);
	}
	
	
	/**
	 * Creates a new <code>Th</code> instance having the
	 * specified name and type.
	 * 
	 * @param qName column name
	 * @param type class type
	 */
	public Th(String qName, Class<?> type)
	{
		this(qName);
		setType(type);
	}

	
	/**
	 * Creates a new <code>Th</code> instance having the
	 * specified name and type.
	 * 
	 * @param qName column name
	 * @param name field name
	 * @param type class type
	 */
	public Th(String qName, String name, Class<?> type)
	{
		// The name is set before the qName, so setQName leaves the given name in place instead of
		// copying the qName over it.
		this(qName, name);
		setType(type);
	}
	
	
	/**
	 * Creates a new <code>Th</code> instance copying the
	 * names, type, key and properties of the template column.
	 * 
	 * @param template column to copy
	 */
	public Th(Column template)
	{
		// The name is copied before the qName, so a template with a null name takes its qName as
		// the name.
		setName( template.getName() );
		setQName( template.getQName() );
		setType( template.getType() );
		setKey( template.getKey() );
		// Template properties are added to this column's own set, not shared as one set.
		if (!template.getProperties().isEmpty())
            properties.addAll( template.getProperties() );
	}
	
	
	// Column Methods
	// -------------------------------------------------

	/**
	 * Returns whether this <b>Th</b> is a primary key or not.
	 * 
	 * @return <code>true</code> if this column is a primary key
	 */
	public boolean isPrimaryKey()
	{
		// The flag lives in the "primary.key" property and is read back as text; a missing
		// property means false.
		Property<?> p = getProperties().get("primary.key");
		return (null!= p? Strings.readAsBoolean(p.getStringValue()) : false);
	}
	
	
	/**
	 * Sets whether this <b>Th</b> is a primary key or not.
	 * 
	 * @param flag <code>true</code> if this column is a primary key
	 * @return <code>this</code>
	 */
	public Column setPrimaryKey(boolean flag)
	{
		getProperties().add("primary.key", flag);
		return this;
	}
	
	
	/**
	 * @inheritdoc
	 */
	public Cell findValue(Object contents) { return null; }
	
	
	/**
	 * @inheritdoc
	 */
	public int getCellCount()
		{ return 0; }
	
	
	/**
	 * @inheritdoc
	 */
	public List<Cell> getCells()
		{ return Collections.emptyList(); }
    
    
    /**
     * @inheritdoc
     */
	public int getColumnIndex() { return -1; }

    
    /**
     * @inheritdoc
     */
	public List<Object> getData() { return Collections.emptyList(); }
	
	
	/**
	 * @inheritdoc
	 */
	public Object getData(int rowIndex) { return null; }
	
    
    /**
     * @inheritdoc
     */
	public Number sum() { return null; }
	
	   
    /**
     * @inheritdoc
     */
	public Double average() { return null; }
	
	
	/**
	 * @inheritdoc
	 */
	public Integer getIntData(int rowIndex)
		throws IndexOutOfBoundsException
		{ return null; }
	

	/**
	 * @inheritdoc
	 */
	public Long getLongData(int cellIndex)
		throws IndexOutOfBoundsException
		{ return null; }
	

	/**
	 * @inheritdoc
	 */
	public Double getDoubleData(int rowIndex)
		throws IndexOutOfBoundsException
		{ return null; }
	

	/**
	 * @inheritdoc
	 */
	public DateTime getDateTimeData(int rowIndex)
		throws IndexOutOfBoundsException
		{ return null; }
	
	
	/**
	 * @inheritdoc
	 */
	public Date getDateData(int rowIndex)
		throws IndexOutOfBoundsException
		{ return null; }
	

	/**
	 * @inheritdoc
	 */
	public Timestamp getTimestampData(int cellIndex)
		throws IndexOutOfBoundsException
		{ return null; }
	

	/**
	 * @inheritdoc
	 */
	public Boolean getBooleanData(int rowIndex)
		throws IndexOutOfBoundsException
		{ return null; }
	

	/**
	 * @inheritdoc
	 */
	public String getStringData(int rowIndex)
		throws IndexOutOfBoundsException
		{ return null; }
	

	/**
	 * @inheritdoc
	 */
	public Column setData(int rowIndex, Object data)
		{ return this; }

		
	/**
	 * @inheritdoc
	 */
	public Object getKey()
		{ return this.key; }
	
	
	/**
	 * @inheritdoc
	 */
	public Table getTable()
		{ return null; }
	
	
	/**
	 * @inheritdoc
	 */
	public Class<?> getType()
	{
		return attributeType;
	}

	
	/**
	 * @inheritdoc
	 */
	public Column group()
	{
		// Grouping is only the presence of a true "group" property; ungroup removes it.
		getProperties().add( new Property("group", Boolean.TRUE) );
		return this;
	}

	
	/**
	 * @inheritdoc
	 */
	public boolean isGrouped()
	{
		Property<?> property = getProperties().get( "group" );
		return (null!= property)? Strings.readAsBoolean( property.getStringValue() ) : false;
	}
	
	
	/**
	 * @inheritdoc
	 */
	public Column ungroup()
	{
		getProperties().remove( "group" );
		return this;
	}
	
	
	/**
	 * @inheritdoc
	 */
	public Column populate(Collection<?> records)
		{ return this; }


	/**
	 * @inheritdoc
	 */
	public Column populate(Object data)
		{ return this; }
    
    
	/**
     * @inheritdoc
     */
	public Column setKey(Object arbitrary)
	{
		this.key = arbitrary;
		return this;
	}


	/**
	 * @inheritdoc
	 */
    public Column setName(String name)
    {
        // Both the hash and toString derive from the name, so both caches are cleared here.
        this.attributeName = URIHelper.toURISegment(name);
        this.attributeHash = 0;
        this.cachedToString = null;
        return this;
    }

    
	/**
	 * @inheritdoc
	 */
    public Column setQName(String qname)
    {
        this.attributeQName = qname;
        // The qName seeds the name only while no name is set; later qName changes leave the name
        // as it is.
        if (null == this.attributeName)
            setName(qname);
        this.attributeHash = 0;
        this.cachedToString = null;
        return this;
    }
    
    
    /**
     * @inheritdoc
     */
	public Column setType(Class<?> type)
	{
		// The type is part of toString, so both caches are cleared.
		this.attributeType = type;
		this.attributeHash = 0;
		this.cachedToString = null;
		return this;
	}


	/**
	 * @inheritdoc
	 */
	public Iterator<Cell> iterator()
	{
		return new Iterator<Cell>()
		{
			public boolean hasNext() { return false; }
			public Cell next() { return null; }
			public void remove() {}
		};		
	}

	
	// Attribute Methods
	// -------------------------------------------------
	/**
	 * @inheritdoc
	 */
	public String getName()
	{
		return this.attributeName;
	}
	
	
	/**
	 * @inheritdoc
	 */
    public String getQName()
    {
    	return this.attributeQName;
    }
    
    
	/**
	 * @inheritdoc
	 */
	public String getId()
		{ return getName(); }

    
	/** A general purpose data store mapping property names to typed values. */
	private PropertySet properties = new PropertySet();

	
	/**
     * @inheritdoc
     */
    public PropertySet getProperties()
    {
    	return this.properties;
    }

    
    /**
     * @inheritdoc
     */
    public String getProperty(String name)
    {
        PropertySet set = this.properties;
        if (null != set)
        {
            Property property = set.get(name);
            if (null != property)
                return property.getStringValue();
        }
        return null;
    }

    
    /**
     * @inheritdoc
     */
    @SuppressWarnings("unchecked")
    public <T extends Object> T getProperty(String name, Class<T> type)
    {
        PropertySet set = this.properties;
        if (null != set)
        {
            Property property = set.get(name);
            if (null != property)
            {
                Object value = property.getValue();
                if (null != value)
                {
                	// A value that already fits is returned as is; anything else goes through
                	// Property.constructFromValue. A null value returns null without any
                	// conversion.
                	if (type.isAssignableFrom( value.getClass() ))
                		// Return the value
                		return type.cast(value);
                	else
                		// Convert the value
                		return Property.constructFromValue(type, property);
                }
            }
        }
        return null;
    }

    
	/**
	 * Transient, so the cache is rebuilt lazily after deserialisation.
	 */
	private transient String cachedToString;
	
	/**
	 * An opaque key matched by equals in Tr.getCell(Object).
	 */
	private volatile Object key;

	
	// XML Implementation
	// -------------------------------------------------
    /**
     * @inheritdoc
     */
    public XMLWriter createXMLWriter()
    	{ return new ThWriter(); }
	
	
    /**
     * @inheritdoc
     */
	public String toXML()
		{ return createXMLWriter().write(this, new StringBuilder(128)).toString(); }

	
	/**
	 * @inheritdoc
	 */
	public void toXML(XMLSerializer serializerToUse)
		throws IOException, XMLStreamException
		{ createXMLWriter().write(this, serializerToUse); }

	
	/**
	 * @inheritdoc
	 */
	public String xmlName()
		{ return "th"; }
	
	
	/**
	 * @inheritdoc
	 */
	public Class<? extends XMLReader<?>> xmlReaderClass()
		{ return ThReader.class; }
	
	
	/**
	 * @inheritdoc
	 */
	public Class<? extends XMLWriter> xmlWriterClass()
		{ return ThWriter.class; }
	
	
	// Object Methods
	// -------------------------------------------------
    /**
     * @inheritdoc
     */
    public boolean equals(Object obj)
    {
    	if (null == obj)
    		return false;
    	//
        if (obj instanceof Column)
        {
        	Column that = (Column) obj;
        	// Only the name and typesMatch are compared, never the qName. This column's name must
        	// be non-null here.
        	if (this.getName().equals(that.getName()))
        	{
        		// Check the bounding types match
        		return typesMatch(this, that) && typesMatch(that, this);
        	}
        }
        return false;
    }


    /**
     * @inheritdoc
     */
	public int hashCode()
	{
		// Zero means "not yet computed", so a column whose hash really is 0 is recomputed on every
		// call.
		if (0 == this.attributeHash)
			this.attributeHash = hashCode(this);
		return this.attributeHash;
	}


    /**
     * @inheritdoc
     */
	public String toString()
	{
		if (null == this.cachedToString)
			this.cachedToString = toString(this);
		//
		return this.cachedToString;
	}

	
    /** Name of the column, stored as a URI segment. */
    protected String attributeName = null;
    /** Fully qualified column name (excluding the table). */
    protected String attributeQName = null;
    /** Reference class type. */
    protected Class<?> attributeType = Object.class;
    /** Cached hashcode. **/
    protected int attributeHash = 0;
}

package com.renletro.utils.microformats;

import com.renletro.utils.data.Table;
import com.renletro.utils.io.DateSerialiser;
import com.renletro.utils.io.DateTimeSerialiser;
import com.renletro.utils.io.TimestampSerialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.microformats.xml.TdReader;
import com.renletro.utils.microformats.xml.TdWriter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;

/**
 * A table cell holding a column header and a value, with no row or position of its own. The typed
 * getters convert the value where they can and return null when it cannot be converted.
 */
public class Td
        implements Table.Cell {

    /**
     * {@code <code>NAME</code>} - {@value #NAME}
     */
    public static final String NAME = "cell";

    /**
     * {@code <code>XML_NAME</code>} - {@value #XML_NAME}
     */
    public static final String XML_NAME = "td";

    /**
     * {@code <code>serialVersionUID</code>} - needed for serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * toString() style reflection method (no configuration)
     *
     * @param cell
     * @return Reflection String of a table cell.
     */
    public static String toString( Table.Cell cell ) {
        StringBuilder builder = new StringBuilder(64);
        builder.append( XML_NAME ).append( ":{" );
        // A cell without a column prints Th.UNKNOWN in place of the header.
        if ( null != cell.getColumn() ) {
            builder.append( cell.getColumn().toString() );
        } else {
            builder.append( Th.UNKNOWN );
        }
        builder
            .append( ", value:" )
            .append( new ToString().toString( cell.getData() ) )
            .append( "}" );
        return builder.toString();
    }

    private Th header;
    private Object data;

    /**
     * Constructs a new table cell with no column & an empty value.
     */
    public Td() {
    }

    /**
     * Constructs a copy of the given table cell.
     *
     * @param toCopy cell whose column and value are copied.
     */
    public Td( Table.Cell toCopy) {
        // The value is shared with the source cell, not copied; the header is shared too when it
        // is a Th.
        this.setColumn( toCopy.getColumn() );
        this.data = toCopy.getData();
    }

    /**
     * Constructs a new table cell.
     *
     * @param column assigned to the cell.
     * @param value assigned to the cell.
     */
    public Td( Table.Column column, Object value ) {
        this.setColumn( column );
        this.data = value;
    }

    /**
     * Constructs a new table cell using the value's class as the column type.
     *
     * @param name of the column for this cell.
     * @param value assigned to the cell.
     */
    public Td( String name, Object value ) {
        // The column type is taken from the value's runtime class; a null value leaves the type
        // null.
        this.header = new Th( name, (null != value ? value.getClass() : null) );
        this.data = value;
    }

    /**
     * Constructs a new table cell with the given column type.
     *
     * @param name of the column for this cell.
     * @param type for the column.
     * @param value assigned to the cell.
     */
    public Td( String name, Class<?> type, Object value ) {
        this.header = new Th( name, type );
        this.data = value;
    }

   /**
    * Sets the column header of this cell, wrapping columns that are not a
    * {@code Th}.
    *
    * @param column to assign to the cell.
    * @return {@code this}<code>( Cell )</code> object, for pipelining.
    */
   public Td setColumn( Table.Column column ) {
      // A Th is kept as the header itself, so later setName or setType calls change that same
      // object; a null column leaves no header, and any other column is wrapped in a new Th.
      if ( column instanceof Th ) {
          this.header = (Th)column;
      } else if ( null == column ) {
          this.header = null;
      } else {
          this.header = new Th( column );
      }
      return this;
   }

   // --------------------------------------------------------------------------

    /**
    * @see com.renletro.utils.data.Table.Cell#getData()
     */
    @Override
    public Object getData() {
        return data;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getIntData()
     */
    @Override
    public Integer getIntData() {
        if ( data instanceof Integer ) {
            return (Integer)data;
        } else if ( data instanceof Number ) {
            // Other numbers are narrowed with intValue, which truncates fractions and wraps large
            // values: 2.9 gives 2, and a Long of 4294967297 gives 1.
            return new Integer( ((Number)data).intValue() );
        } else if ( data instanceof String ) {
            // Strings must pass a numeric check first, and a parse failure such as an out-of-range
            // value still gives null.
            if ( Strings.isNumber( data.toString() ) ) {
                try {
                    return new Integer(
                        Integer.parseInt( data.toString() ) );
                } catch ( NumberFormatException supress ) {
                }
            }
        }
        return null;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getLongData()
     */
    @Override
    public Long getLongData() {
        if ( data instanceof Long ) {
            return (Long)data;
        } else if ( data instanceof Number ) {
            // Fractions are truncated, so 2.9 gives 2.
            return new Long( ((Number)data).longValue() );
        } else if ( data instanceof String ) {
            if ( Strings.isNumber( data.toString() ) ) {
                try {
                    return new Long(
                        Long.parseLong( data.toString() ) );
                } catch ( NumberFormatException supress ) {
                }
            }
        }
        return null;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getDoubleData()
     */
    @Override
    public Double getDoubleData() {
        if ( data instanceof Double ) {
            return (Double)data;
        } else if ( data instanceof Number ) {
            return new Double( ((Number)data).doubleValue() );
        } else if ( data instanceof String ) {
            if ( Strings.isNumber( data.toString() ) ) {
                try {
                    return new Double(
                        Double.parseDouble( data.toString() ) );
                } catch ( NumberFormatException supress ) {
                }
            }
        }
        return null;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getDateTimeData()
     */
    @Override
    public DateTime getDateTimeData() {
        if ( data instanceof DateTime ) {
            return (DateTime)data;
        } else if ( data instanceof Date ) {
            return new DateTime( (Date)data );
        } else if ( data instanceof Long ) {
            final Long ts = (Long)data;
            // Only a positive Long is read as epoch milliseconds; 0, negatives and other numeric
            // types such as Integer give null. getDateData and getTimestampData follow the same
            // rule.
            if ( 0 < ts ) {
                return new DateTime( ts.longValue() );
            }
        } else if ( data instanceof String ) {
            // Any parse failure is swallowed and gives null.
            try {
                return (DateTime)new DateTimeSerialiser()
                    .fromString( data.toString() );
            } catch ( Exception supress ) {
            }
        }
        return null;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getDateData()
     */
    @Override
    public Date getDateData() throws IndexOutOfBoundsException {
        // A Timestamp is returned as it is, since it is a Date.
        if ( data instanceof Date ) {
            return (Date)data;
        } else if ( data instanceof DateTime ) {
            return ((DateTime)data).toDate();
        } else if ( data instanceof Long ) {
            final Long ts = (Long)data;
            if ( 0 < ts ) {
                return new Date( ts.longValue() );
            }
        } else if ( data instanceof String ) {
            try {
                return (Date)new DateSerialiser().fromString( data.toString() );
            } catch ( Exception supress ) {
            }
        }
        return null;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getTimestampData()
     */
    @Override
    public Timestamp getTimestampData() throws IndexOutOfBoundsException {
        // Timestamp is tested before Date because it is a subclass of Date; in the other order a
        // timestamp would be rebuilt from its milliseconds and lose its sub-millisecond nanos.
        if ( data instanceof Timestamp ) {
            return (Timestamp)data;
        } else if ( data instanceof DateTime ) {
            return new Timestamp( ((DateTime)data).getMillis() );
        } else if ( data instanceof Date ) {
            return new Timestamp( ((Date)data).getTime() );
        } else if ( data instanceof Long ) {
            final Long ts = (Long)data;
            if ( 0 < ts ) {
                return new Timestamp( ts.longValue() );
            }
        } else if ( data instanceof String ) {
            try {
                return (Timestamp)new TimestampSerialiser()
                    .fromString( data.toString() );
            } catch ( Exception supress ) {
            }
        }
        return null;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getBooleanData()
     */
    @Override
    public Boolean getBooleanData() throws IndexOutOfBoundsException {
        if ( data instanceof Boolean ) {
            return (Boolean)data;
        } else if ( data instanceof Number ) {
            // Nonzero after intValue means true, so 0.5 gives false and a Long of 4294967296 also
            // gives false.
            return ( ((Number)data).intValue() != 0 );
        } else if ( data instanceof String ) {
            try {
                // If the strict read throws, null is returned, not false.
                return Strings.readAsStrictBoolean( data.toString() );
            } catch ( Exception supress ) {
            }
        }
        return null;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getStringData()
     */
    @Override
    public String getStringData() {
        if ( data instanceof String ) {
            // Strings come back unchanged; other values go through ToString.
            return data.toString();
        } else if ( data != null ) {
            return new ToString().toString( data );
        }
        return null;
    }

    /**
     * Convenience method to Set data t a table cell.
     *
     * @param data over write the current data with.
     * @return {@code this}<code>( Cell )</code> object, for pipelining.
     */
    @Override
    public Td setData( Object data ) {
        this.data = data;
        return this;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // Only a null value counts as empty; an empty string is still data.
        return (null == data);
    }

    /**
     * Gets the column name of a table {@code <code>Th</code>} column header
     * (qualifier) object for this cell, if specified & column names applicable!
     *
     * @return the header qualifier name, or null if no header is specified.
     */
    public String getName() {
        return (null != header ? header.getName() : null );
    }
    /**
     * Convenience method to Set column name of a table cell header.
     *
     * @param columnName to assigned to the cell.
     * @return {@code this}<code>( Cell )</code> object, for pipelining.
     */
    public Td setName( String columnName ) {
        // With no header a new Th is made from the name; otherwise the existing header, which may
        // be shared with other cells, is renamed in place.
        if ( null == header ) {
            this.header = new Th( columnName );
        } else {
            header.setQName( columnName );
        }
        return this;
    }

    /**
     * Gets the column type, falling back to the class of the data when no
     * header is specified.
     */
    public Class<?> getType() {
        // A header's type wins even when it is null; the data's class is used only when there is
        // no header at all.
        return ( null != header
            ? header.getType()
            : null != data
            ? data.getClass()
            : null);
    }
    /**
     * Convenience method to Set column type of a table cell.
     *
     * @param columnType to assigned to the cell.
     * @return {@code this}<code>( Cell )</code> object, for pipelining.
     */
    public Td setType( Class<?> columnType ) {
        if ( null == header ) {
            this.header = new Th( "", columnType );
        } else {
            header.setType( columnType );
        }
        return this;
    }

    /**
     * @see com.renletro.utils.xml.ToXML#createXMLWriter()
     */
    @Override
    public XMLWriter createXMLWriter() {
        return new TdWriter();
    }

    /**
     * @see com.renletro.utils.xml.ToXML#toXML()
     */
    @Override
    public String toXML() {
        return createXMLWriter().write( this, new StringBuilder(64) ).toString();
    }

   /**
    * @see com.renletro.utils.xml.ToXML#toXML(com.renletro.utils.xml.XMLSerializer)
    */
   @Override
   public void toXML( XMLSerializer serializerToUse )
           throws IOException, XMLStreamException {
       (new TdWriter()).write( this, serializerToUse );
   }

    /**
     * @see com.renletro.utils.xml.ToXML#xmlName()
     */
    @Override
    public String xmlName() {
        return XML_NAME;
    }

    /**
     * @see com.renletro.utils.xml.ToXML#xmlReaderClass()
     */
    @Override
    public Class<? extends XMLReader<?>> xmlReaderClass() {
        return TdReader.class;
    }

    /**
     * @see com.renletro.utils.xml.ToXML#xmlWriterClass()
     */
    @Override
    public Class<? extends XMLWriter> xmlWriterClass() {
        return TdWriter.class;
    }

    // --------------------------------------------------------------------------

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if ( null == obj ) {
            return false;
        }
        if ( this == obj ) {
            return true;
        }
        // "If two objects are equal according to the equals() method, then
        // calling the hashCode method on each of the two objects must produce
        // the same integer result."
        if ( this.hashCode() != obj.hashCode() ) {
            return false;
        }
        if ( obj instanceof Td ) {
            final Td cast = (Td)obj;
            if ( (null == header) && (cast.header != null) ) {
                return false;
            }
            if ( (null != header) && (!header.equals( cast.header ) ) ) {
                return false;
            }
            if ( (null == data) && (cast.data != null) ) {
                return false;
            }
            if ( (null != data) && (!data.equals( cast.data )) ) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     *
     * @see java.lang.Object#hashCode()
     */
    @Override public int hashCode() {
        // Only the header contributes, so cells in one column share a hash whatever their values;
        // equals compares the data as well.
        return (null != header ? header.hashCode() : 0);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return Td.toString(this);
    }

    @Override
    public Table.Column getColumn() {
        return header;
    }

    // --------------------------------------------------------------------------

    /**
     * @see com.renletro.utils.data.Table.Cell#getColumnIndex()
     */
    @Override
    public int getColumnIndex() {
        // A Td is not tied to a table, so it always reports index -1 and no row.
        return -1;
    }

    /**
     * @see com.renletro.utils.data.Table.Cell#getRow()
     */
    @Override
    public Table.Row getRow() {
        return null;
    }

}

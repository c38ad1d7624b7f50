package com.renletro.utils.data.transform;

import com.renletro.utils.Environment;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.io.DateTimeSerialiser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Performs logical transformation of Strings and Dates to DateTime instants.
 * <p>
 * Strings are parsed using the internally configured format mask 
 * (as a delegated property {@link #setDateFormat(String)}) and time zone.
 * </p>
 */
public class DateTimeTransform implements Transformer 
{
	private static final long serialVersionUID = 1L;

    public static final String OPTION_FORMAT = 	"to.date";
    public static final String OPTION_ZONE	 = 	"timezone";
    public static final String NAME 		 = 	"Date formatter";
    public static final String ALGEBRA_NAME  = 	"toDate";

    private DateTimeSerialiser formater = new DateTimeSerialiser();
    private String formatOverride;
    private PropertySet properties = new PropertySet();
    /**
     * UTC unless a constructor or setTimeZone changes it. It is applied to LocalDateTime input and
     * to string parsing.
     */
    private DateTimeZone zone = DateTimeZone.UTC;
    
	public DateTimeTransform()
	{
		super();
	}
	
	/**
	 * Constructor setting the conversion time zone as a parameter, 
	 * using the default date format.
	 * 
	 * @param zone Time zone for conversion.
	 */
	public DateTimeTransform(DateTimeZone zone)
	{
		super();
		setTimeZone(zone);
	}
	
	/**
	 * Constructor setting the conversion time zone and the date format as parameters.
	 * @param format Date format used for conversion.
	 * @param zone Time zone for conversion.
	 */
	public DateTimeTransform(String format, DateTimeZone zone)
	{
		super();
		// setDateFormat reapplies this.zone to the serialiser it creates. Assigning the zone first
		// carries it into that new serialiser.
		setTimeZone(zone);
		setDateFormat(format);		
	}

	
	/**
	 * Configures the date format and time zone used by this transform from the supplied properties.
	 * @param properties Properties holding the format and/or time zone options.
	 */
    public void initialise(Iterable<Property<?>> properties) 
    {
    	Property<?> override = PropertySet.get(properties, OPTION_FORMAT);
		if (null != override)
		{
			setDateFormat(override.getStringValue());
		}
    	override = PropertySet.get(properties, OPTION_ZONE);
		if (null != override)
		{
			// The zone may arrive as a DateTimeZone object or as a name. A name is resolved
			// through Environment, with UTC as the fallback.
			if (override.getValue() instanceof DateTimeZone)
			{
				setTimeZone((DateTimeZone)override.getValue());
			}
			else
			{
				setTimeZone(Environment.get().getTimeZone(override.getStringValue(), DateTimeZone.UTC));
			}
		}
    }

    /**
     * Sets the time zone used by this transform and its formatter.
     * @param value Require timezone to use for conversion.
     */
    public void setTimeZone(DateTimeZone value)
    {
    	this.zone = value;
    	// Both the field and the current serialiser get the zone. A later setDateFormat reads the
    	// field.
    	formater.setZone(value);
    }

	/**
	 * Sets the date format used for conversion. A null value or the default 
	 * format ('yyyy-MM-dd HH:mm:ss') resets the transform to the default serialiser.
	 * 
	 * @param format format mask used to convert between Strings and DateTime values.
	 * @return reference to this object.
	 */
	public DateTimeTransform setDateFormat(String format)
	{
		// The default pattern is treated like null, so it never counts as an override and equals
		// and hashCode see one state.
		if ((null != format)
		&&  !("yyyy-MM-dd HH:mm:ss".equals(format))) 
		{
			this.formatOverride = format;
			// Override the default format for this transformation
			this.formater = new DateTimeSerialiser(format);
			this.properties.add(OPTION_FORMAT, format);
		}
		else
		{
			// Clearing the whole set is enough because the format is the only entry this class
			// ever adds.
			this.formatOverride = null;
			// If no overide is set then use the default serialiser
			this.formater = new DateTimeSerialiser();
			// Clear properties here as there should be no override set
			this.properties.clear();
		}
		// Each branch creates a new serialiser, so the zone has to be set again for it to carry
		// the configured zone.
		formater.setZone(this.zone);
		return this;
	}
	
	/** If a formatter override is set, this method returns the current datetime format used for this transform */
	public String getDateFormat()
	{
		Property<?> option = this.properties.get(OPTION_FORMAT);
		if (null == option) 
		{
			return "yyyy-MM-dd HH:mm:ss";
		}
		return option.getStringValue();
	}

	/**
	 * Transform Object types to a DateTime.
	 * <ul>
	 * <li>java.sql.Date - converted to a DateTime keeping the internal timestamp</li>
	 * <li>java.util.Date - converted to a DateTime keeping the internal timestamp</li>
	 * <li>LocalDateTime - converted to a DateTime in the configured time zone</li>
	 * <li>String - parsed using the configured format</li>
	 * <li>DateTime - unchanged (values returned in the original time zone).</li>
	 * </ul>
	 * <p>
	 * If the Object type is not one of the above a String representation is attempted.
	 * </p><p>
	 * A Collection is transformed, with each element being converted as above and stored in an
	 * matching ArrayList.
	 * </p>
	 */
	public Object transform(Object input) 
	{
		if (null == input)
		{
			return input;
		}
		// DateTime input is returned unchanged in its own zone. The checks that follow handle
		// LocalDateTime, Date, Collection and then the string form of anything else.
		if (input instanceof DateTime)
		{
			return input;
		}
		if (input instanceof LocalDateTime)
		{
			// A LocalDateTime has no zone, so the configured zone fixes which instant it becomes.
			// The same local value gives different instants under different zones.
			return ((LocalDateTime)input).toDateTime(zone);
		}
		if (input instanceof Date)
		{
			// Only the millisecond instant carries over; the configured zone plays no part.
			return new DateTime(input);
		}
		if (input instanceof java.sql.Date)
		{
			return transformSqlDate((java.sql.Date)input);
		}
		if (input instanceof Collection<?>)
		{
			return transform((Collection)input);
		}
		return transformDateString(input.toString());
	}

	/**
	 * Transforms each element of the supplied collection, answering a new list holding the results.
	 * A null or empty collection is returned as is.
	 * @param input Data to transform
	 * @return Transformed data
	 */
	public Collection<?> transform(Collection<?> input) 
	{
		 if ((null == input)
		 ||(input.isEmpty()))
		 {
			 return input;
		 }
		// Ok transform all the objects in the collection
		ArrayList<Object> transformed = new ArrayList<Object>(input.size() + input.size()/3);
		for (Object object : input)
		{
			transformed.add(transform(object));
		}
		return transformed;
	}
	
	/**
	 * Converts a java.sql.Date to a DateTime instant.
	 * <p>Carries across the internal timestamp!</p>
	 * @param sqlDate sqlDate object to convert
	 * @return Converted DateTime
	 */
	public DateTime transformSqlDate(java.sql.Date sqlDate) 
	{
		if (null == sqlDate) return null;
		// Carry across the internal timestamp
		return new DateTime(sqlDate.getTime());
	}
	

	/**
	 * Converts a String to a DateTime instant using the configured serialiser.
	 * @param formattedString String in the configured date format.
	 * @return Converted DateTime, or null for a null or empty String
	 */
	public DateTime transformDateString(String formattedString) 
	{
		if ((null == formattedString)
		   ||(0 == formattedString.length()))
		   {
			   return null;
		   }
		// Null and empty input never reach the serialiser. The cast relies on fromString yielding
		// a DateTime.
		return (DateTime)formater.fromString(formattedString);
	}
	
	/**
     * Gets the properties available for configuring the Transformer. How and what values 
     * are used is implementation dependent.
     * @return A property set (see {@link PropertySet}) or null if there are 
     * no configurable properties.
     */
    public PropertySet getProperties() 
    {
    	return properties;
    }
  	
    /**
     * If 2 Transformers share the same properties and same type of transform, they are the same.
     */
    public boolean equals(Object obj) 
    {
    	// See if they are the exact same object first
    	if (null == obj)
    	{
    		return false;
    	}
    	else
    	if (this == obj)
    	{
		    return true;
	    } 
    	else
		if (obj instanceof DateTimeTransform) 
		{
			// Only the format override is compared, and the time zone does not take part.
			// Transforms that differ only by zone are therefore equal, and hashCode likewise
			// ignores the zone.
			DateTimeTransform tmp = (DateTimeTransform)obj;
			// Check the properties.
			if (null == formatOverride)
			{
				if (null != tmp.formatOverride)
				{
					return false;
				}
				return true;
			}
				return formatOverride.equals(tmp.formatOverride);
		}		
    	return false;
   }

    public int hashCode()
    {
            if (null != formatOverride)
       	{
       		return formatOverride.hashCode();
       	}
       	// No override hashes as the default pattern string, matching setDateFormat, which stores
       	// the default as no override.
       	return "yyyy-MM-dd HH:mm:ss".hashCode();
    }

    public String toString()
    {
		return asAlgebra(null);
    }

	/**
	 * Represent the transformation as an algebraic statement.
	 * @return String holding algeraic statement 
	 */
	public String asAlgebra(String variableName) 
	{
		StringBuilder output = new StringBuilder(24);
		// With variable "t" and override dd/MM/yyyy this gives toDate(t, 'dd/MM/yyyy'). A null
		// variable prints ?.
		output.append(ALGEBRA_NAME).append("(")
			  .append(null == variableName? '?' : variableName).append(", ")
			  .append("'").append(null != formatOverride? formatOverride : "yyyy-MM-dd HH:mm:ss").append("')");
		return output.toString();
	}
}

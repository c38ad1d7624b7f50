package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.DatePart;
import com.renletro.utils.text.DateFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs logical transformation of Dates to in internal representation - a component of
 * DateTime such as Year or Month as an Integer value.
 * <p>
 * For example extract the year or month from a set of dates.
 * </p>
 */
public class DatePartTransformer implements Transformer 
{
	private static final Logger logger = LogManager.getLogger(DatePartTransformer.class);
	private static final long serialVersionUID = 1L;

    public static final String OPTION_FORMAT = 		"to.date";
    /** Specifies the DatePart field to extract */
    public static final String OPTION_PART	 = 		"to.date.part";
    public static final String NAME 		= 		"Date Part";
    public static final String ALGEBRA_NAME = 		"toDatePart";

    /**
     * Starts on the shared default date-time formatter. An override replaces it with a new
     * instance.
     */
    private DateFormatter formater = DateFormatter.DEFAULT_DATETIME;
    private String formatOverride;
    private PropertySet properties = new PropertySet();
    
	/**
	 * Null until set. While it stays null, transform answers -1 for any date input.
	 */
	private DatePart part;
    
    public void initialise(Iterable<Property<?>> properties) 
    {
		// Options missing from the supplied properties leave the current settings unchanged.
		Property<?> override = PropertySet.get(properties, OPTION_FORMAT);
		if (null != override)
		{
			setDateFormat(override.getStringValue());
		}
		Property<?> part = PropertySet.get(properties, OPTION_PART);
		if (null != part)
		{
			setDatePart(part.getStringValue());
		}
    }

	/**
	 * Regular strings that are inputs are transformed using the formatter set in this method,
	 * i.e. SimpleDateFormat pattern. 
	 * @param format Format to use to transform String input from, may be null if formatting is
	 * not required and dates will be strings in a default format (yyyy-MM-dd HH:mm:ss).
	 * @return This instance (used for chaining configuration calls).
	 */
	public DatePartTransformer setDateFormat(String format)
	{
		// The default pattern is treated like null, so it never counts as an override. equals and
		// asAlgebra see the same state either way.
		if ((null != format)
		&&  !("yyyy-MM-dd HH:mm:ss".equals(format))) 
		{
			this.formatOverride = format;
			// Override the default format for this transformation
			this.formater = new DateFormatter(format);
			this.properties.add(OPTION_FORMAT, format);
		}
		else
		{
			this.formatOverride = null;
			this.formater = DateFormatter.DEFAULT_DATETIME;
			// Only the format entry is removed, because the same set also holds the date part.
			properties.remove(OPTION_FORMAT);
		}
		return this;
	}
	
	/** If a formatter override is set, this method returns the current date format used for this transform */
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
	 * Set the specific component of a DateTime that transformed values are extracted from.
	 * @param part DatePart field in the DateTime object to set.
	 * @return This instance (used for chaining configuration calls).
	 */
	public DatePartTransformer setDatePart(DatePart part)
	{
		this.part = part;
		if (null == this.part)
		{
			properties.remove(OPTION_PART);
		}
		else
		{
			// The part is stored as its string form and read back through DatePart.fromCode in
			// getDatePart, so toString and fromCode must agree.
			properties.add(OPTION_PART, this.part.toString());
		}
		return this;
	}

	/**
	 * Set the specific component of a DateTime that transformed values are extracted from.
	 * @param part DatePart field in the DateTime object to set, supplied as its code.
	 * @return This instance (used for chaining configuration calls).
	 */
	public DatePartTransformer setDatePart(String part)
	{
		 // A code that resolves to no part clears the option, just as a null part does.
		 this.part = DatePart.fromCode(part);
		 if (null == this.part)
		 {
			 properties.remove(OPTION_PART);
		 }
		 else
		 {
			 properties.add(OPTION_PART, this.part.toString());
		 }
		 return this;
	}
	
	/**
	 * @param part DatePart field in the DateTime object to set, supplied as the corresponding character code.
	 * @return This instance (used for chaining configuration calls).
	 */
	public DatePartTransformer setDatePart(char part)
	{
		this.part = DatePart.fromCode(part);
		if (null == this.part)
		{
			properties.remove(OPTION_PART);
		}
		else
		{
			properties.add(OPTION_PART, this.part.toString());
		}
		return this;
	}
	
	/** Returns the DatePart field to be extracted from Dates. Null if not set (error). */
	public DatePart getDatePart()
	{
		Property<?> option = this.properties.get(OPTION_PART);
		if (null == option) 
		{
			return null;
		}
		return DatePart.fromCode(option.getStringValue());
	}
	
	/**
	 * Transform Object types extracting the specific DatePart component (configured in
	 * this instance) from the contents.
	 * @return -1 if value not set or extracted DatePart component
	 */
	public Object transform(Object input) 
	{
		// Default
		int value = -1;
		Date dateValue = null;
		// Checks run in this order: null, Date, Collection, and then the string form of anything
		// else.
		if (null == input)
		{
			return null;
		}
		else
		if (input instanceof Date)
		{
			dateValue = (Date)input;
		}
		else
		if (input instanceof Collection<?>)
		{
			// The raw cast routes to the collection overload, so a collection input yields a list
			// of parts. Nested collections become nested lists.
			return transform((Collection)input);
		}
		else
		{
			// Transform String representation of a Date... (use configured date transform)
			dateValue = transformDateString(input.toString());
		}
		// Ok transform to the specific time component
		if (null != part)
		{
			// With a part set, an empty or unparseable string answers null rather than -1.
			if (null == dateValue) return null;
			return part.extract(dateValue);
		}
		// Reached only when no part is set. The string input has already been parsed by then, so a
		// bad string is still logged.
		return value;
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
	 * Converts a Date in String form to a java.util object.
	 * <p>
	 * If the date in String form is not following the date format pattern set in properties
	 * then will generate an error and return null.
	 * </p>
	 * @param formattedString String in date format 'yyyy-MM-dd HH:mm:ss' or override set through properties ({@link #setDateFormat(String)})
	 * @return Converted Date object
	 */
	public Date transformDateString(String formattedString) 
	{
		// An empty string answers null without logging. Only a parse failure is logged, yet both
		// cases answer null.
		if ((null == formattedString)
		   ||(0 == formattedString.length()))
		   {
			   return null;
		   }
		try
		{
			return formater.parse(formattedString);
		}
		catch (ParseException e)
		{
			logger.error("String -> Date transform error, invalid String: " + formattedString + " not in expected format: " + formater.toPattern());
			return null;
		}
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
		if (obj instanceof DatePartTransformer) 
		{
			DatePartTransformer tmp = (DatePartTransformer)obj;
			// Check the properties.
			if (null == formatOverride)
			{
				if (null != tmp.formatOverride)
				{
					return false;
				}
			}
			if (null != formatOverride)
			{
				if (!formatOverride.equals(tmp.formatOverride))
				{
					return false;
				}
			}
			// Check the DatePart is the same
			return (null == part) ? (null == tmp.part) : part.equals(tmp.part);
		}
    	
    	return false;
   }
 
    public int hashCode()
    {
            int result = (0x25);
            // The hash uses only the part, so equal instances always hash alike. Instances that
            // differ only by format share a hash.
            result = result ^ (null == part ? 0 : part.hashCode());
            return result;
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
		// With variable "d" and no override this gives toDatePart(d, 'P', 'yyyy-MM-dd HH:mm:ss'),
		// where P is the part's string form. A null variable prints ?.
		StringBuilder output = new StringBuilder(24);
		output.append(ALGEBRA_NAME).append("(")
			  .append(null == variableName? '?' : variableName).append(", ")
			  .append("'").append(part).append("', ")
			  .append("'").append(null != formatOverride? formatOverride : "yyyy-MM-dd HH:mm:ss").append("')");
		return output.toString();
	}

}

package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.text.DateFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs logical transformation of Strings to Dates.
 * <p>
 * Strings are parsed using the internally configured format mask 
 * (as a delegated property {@link #setDateFormat(String)}).
 * </p>
 */
public class DateTransform implements Transformer 
{
	private static final long serialVersionUID = 1L;
    private final static Logger logger = LogManager.getLogger(DateTransform.class);

    public static final String OPTION_FORMAT = 	"to.date";
    public static final String NAME 		 = 	"Date formatter";
    public static final String ALGEBRA_NAME  = 	"toDate";

    /**
     * Starts on the shared default formatter. An override replaces it with a new instance.
     */
    private DateFormatter formater = DateFormatter.DEFAULT_DATETIME;
    private String formatOverride;
    private PropertySet properties = new PropertySet();
    
	/**
	 * Regular strings that are inputs are transformed using the formatter set in this method,
	 * i.e. SimpleDateFormat pattern. 
	 * @param properties Properties holding the format option.
	 */
    public void initialise(Iterable<Property<?>> properties) 
    {
    	// A missing format option leaves the current format in place.
    	Property<?> override = PropertySet.get(properties, OPTION_FORMAT);
		if (null != override)
		{
			setDateFormat(override.getStringValue());
		}
    }

	/**
	 * Regular strings that are inputs are transformed using the formatter set in this method,
	 * i.e. SimpleDateFormat pattern. 
	 * @param format Format to use to transform String input from, may be null if formatting is
	 * not required and dates will be strings in a default format (yyyy-MM-dd HH:mm:ss).
	 * @return reference to this object.
	 */
	public DateTransform setDateFormat(String format)
	{
		// The default pattern is treated like null, so it never counts as an override.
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
			// Clearing the whole set is enough because the format is the only entry this class
			// adds.
			this.formatOverride = null;
			// If no overide is set then use the default date time format
			this.formater = DateFormatter.DEFAULT_DATETIME;
			// Clear properties here as there should be no override set
			this.properties.clear();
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
	 * Transform Object types to a Date.
	 * <ul>
	 * <li>java.sql.Date - converted to a date keeping the internal timestamp</li>
	 * <li>String - is parsed as is</li>
	 * <li>java.util.Date - unchanged</li>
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
		// A Date is returned as the same instance, not a copy.
		if (input instanceof Date)
		{
			return input;
		}
		if (input instanceof java.sql.Date)
		{
			return transformSqlDate((java.sql.Date)input);
		}
		if (input instanceof Collection)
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
				// Each element goes back through transform(Object), so nested collections become
				// nested lists.
				transformed.add(transform(object));
			}
			return transformed;
	}
	
	/**
	 * Converts a java.sql.Date to a java.util object.
	 * <p>Carries across the internal timestamp!</p>
	 * @param sqlDate sqlDate object to convert
	 * @return Converted Date
	 */
	public Date transformSqlDate(java.sql.Date sqlDate) 
	{
		// The milliseconds are copied into a new java.util.Date.
		if (null == sqlDate) return null;
		// Carry across the internal timestamp
		return new Date(sqlDate.getTime());
	}
	

	/**
	 * Converts a Date in String form to a java.util object.
	 * <p>If the date in String form is not following the date format pattern set in properties
	 * then will generate an error and return null.</p>
	 * @param formattedString String in date format 'yyyy-MM-dd HH:mm:ss' or override set through properties ({@link #setDateFormat(String)})
	 * @return Converted Date object
	 */
	public Date transformDateString(String formattedString) 
	{
		// An empty string answers null without logging. A parse failure logs, then also answers
		// null.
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
			// The message names the pattern in use so a rejected string can be checked against it.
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
		if (obj instanceof DateTransform) 
		{
			DateTransform tmp = (DateTransform)obj;
			// Check the properties.
			if (null == formatOverride)
			{
				if (null != tmp.formatOverride)
				{
					return false;
				}
				return true;
			}
				// Two transforms with no override are equal. Otherwise the override strings must
				// match exactly.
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
		// With variable "d" and no override this gives toDate(d, 'yyyy-MM-dd HH:mm:ss'). A null
		// variable prints ?.
		output.append(ALGEBRA_NAME).append("(")
			  .append(null == variableName? '?' : variableName).append(", ")
			  .append("'").append(null != formatOverride? formatOverride : "yyyy-MM-dd HH:mm:ss").append("')");
		return output.toString();
	}
}

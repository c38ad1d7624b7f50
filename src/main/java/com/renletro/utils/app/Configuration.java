/*
 * Gathers a program's settings as string properties from parameter strings, brace-delimited maps,
 * properties files or text, and plain maps. All sources feed the inherited setProperty,
 * loadProperties and loadCommandLine, so a later load overwrites earlier values of the same name.
 * Callers can then list or test required names, take filtered copies by wildcard, regex or
 * constraint, write the entries back out as properties text, or get a variant whose names ignore
 * case. Filtered and case-insensitive copies carry the date format, decimal format, description
 * and environment and system lookup flags of the source.
 */
package com.renletro.utils.app;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.constraints.Or;
import com.renletro.utils.data.mime.json.JsonConfigurationMarshaler;
import com.renletro.utils.io.MapSerialiser;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.text.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Holds a program's configuration as named string properties, which can be loaded from parameter strings,
 * command line arguments, maps and properties files.
 * <br /><br />
 * It is possible to ask if all required properties have been specified, or which have not yet been defined: e.g.<br />
 * <code>
 * Configuration param = ... load the file;
 * if(!param.isValid("REQUIRED_1", "REQUIRED_2"))
 * { 
 *   System.out.println("Missing values for :- ");
 *   System.out.println(param.listMissingProperties("REQUIRED_1", "REQUIRED_2"));
 * }
 * </code>
 * @see Property
 */
public class Configuration extends Parameters implements ToJSON
{
	private static final long serialVersionUID = 1L;
	/**
	 * Returned by getDescription while no description is set.
	 */
	private static final String DEFAULT_DESCRIPTION = "Renletro Configuration File";

	public Configuration() { super(); }
	
	/**
	 * Copies only the entries of defaults, through loadProperties. Its formats, description and
	 * lookup flags are not carried over.
	 */
	public Configuration(Configuration defaults) 
	{ 
		this();
		loadProperties(defaults);
	}
	
	public Configuration(PropertySet defaults) { super(defaults); } 
	public Configuration(PropertyBag defaults) { super(defaults); } 
	public Configuration(Properties defaults) { super(defaults); }
	public Configuration(String[] defaults) { super(defaults); }
	/**
	 * Splits on ',' between properties and '=' between name and value, as in "a=1,b=2".
	 */
	public Configuration(String parseMe) 
	{ 
		this(); 
		loadParameterString(parseMe);
	}
	
	public Configuration(String parseMe, String propertyDelimiter) 
	{ 
		this(); 
		loadParameterString(parseMe, propertyDelimiter);
	}
	
	public Configuration(List<Property<?>> properties) 
	{ 
		this(); 
		loadProperties(properties);		
	}

	
	public Configuration(String parseMe, String propertyDelimiter, String nameValueDelimiter) 
	{ 
		this(); 
		loadParameterString(parseMe, propertyDelimiter, nameValueDelimiter);
	}

	@Override
	public String getDescription() 
	{ 
		if(null == description) return DEFAULT_DESCRIPTION;

		return description; 
	}
	
	/**
	 * Test to see if configuration object contains all of the specified properties.
	 * 
	 * @param prerequisites
	 * @return	List of properties that MUST be defined, but currently do not exist.
	 */
	public List<String> listMissingProperties(String ... prerequisites)
	{
		List<String> missing = new ArrayList<String>();
		if(null == prerequisites || 0 >= prerequisites.length) 
			return missing;

		for(int i = 0; i < prerequisites.length; i++)
		{
			if(null == getProperty(prerequisites[i])) missing.add(prerequisites[i]);
		}
		
		return missing;
	}

	/**
	 * Test to see if configuration object has an entry for all of the specified properties.
	 * @param prerequisites
	 */
	public boolean isValid(String ... prerequisites)
	{
		if(null == prerequisites || 0 >= prerequisites.length) 
			return true;

		for(int i = 0; i < prerequisites.length; i++)
		{
			if(null == getProperty(prerequisites[i])) return false;
		}

		return true;
	}
	
	/**
	 * Append the contents of the Configuration parameter (passed in) onto the current object - overwrites already existing.
	 * @param defaults
	 */
	public void loadProperties(Configuration defaults)
	{
		// Null or empty defaults leave this object unchanged. Otherwise, each entry overwrites any
		// property here with the same name.
		if(null == defaults) return;
		if(defaults.isEmpty()) return;
		
		for(Map.Entry<String, String> p : defaults.entrySet())
			setProperty(p.getKey(), p.getValue());
		
		return;
	}

	public Configuration loadParameterString(String parseMe)
	{
		loadParameterString(parseMe, ",", "=");

		return this;
	}
		
	public Configuration loadParameterString(String parseMe, String propertyDelimiter)
	{
		loadParameterString(parseMe, propertyDelimiter, "=");
		
		return this;
	}
		
	public Configuration loadParameterString(String parseMe, String propertyDelimiter, String nameValueDelimiter)
	{
		// A leading '?' is dropped so that query text such as "?a=1,b=2" parses like "a=1,b=2".
		// parseMe must be non-empty, because its first character is read first.
		if(parseMe.charAt(0) == '?') 
			parseMe = parseMe.substring(1);
		
		// Each piece, such as "a=1", is then split on nameValueDelimiter by loadCommandLine.
		String[] propertyArray = Strings.split(parseMe, propertyDelimiter);
		loadCommandLine(propertyArray, nameValueDelimiter);
		
		return this;
	}
	
	/**
	 * A null delimiter or keyValueDelimiter leaves the serialiser's own default for that
	 * separator. Each parsed entry is stored as a Property, and the cast assumes string keys and
	 * values.
	 */
	public Configuration loadJsonMap(String jsonMap, String delimiter, String keyValueDelimiter)
	{
		MapSerialiser parser = new MapSerialiser();
		parser.setEscape("{|}");
		if(null != keyValueDelimiter) parser.setKeyValueSeparator(keyValueDelimiter);
		if(null != delimiter) parser.setDelimiter(delimiter);
		
		@SuppressWarnings("unchecked")
		Map<String, String> properties = (Map<String, String>)parser.fromString(jsonMap);
		for(Map.Entry<String, String> entry : properties.entrySet())
			setProperty(new Property<String>(entry));
		
		return this;
	}
	
	public Configuration loadPropertiesFile(final File source) throws FileNotFoundException, IOException
	{
		Properties load = new Properties();

		// A missing file throws FileNotFoundException here, before the try block, so nothing is
		// left open. The reader uses the platform default charset.
		FileInputStream stream = new FileInputStream(source);
		InputStreamReader reader = new InputStreamReader(stream);
		
		try
		{
			load.load(reader);
		}
		finally
		{
			// Closing the reader also closes the file stream. A failure to close is swallowed, so
			// it does not replace an exception thrown by load.
			try { reader.close(); }
			catch(Exception ignore) { }
		}		
		
		loadProperties(load);
		
		return this;
	}
	
	public Configuration loadMap(Map<?, ?> source)
	{
		if(null == source || source.isEmpty()) 
			return this;
		
		Iterator<?> i = source.entrySet().iterator();
		while(i.hasNext())
		{
			Map.Entry<?,?> entry = (Map.Entry<?,?>)i.next();
			// Entries with a null value are skipped. Keys and values are stored via toString, so
			// Integer 5 mapped to Boolean true becomes "5"="true".
			if(null != entry.getValue())
			{
				String name = entry.getKey().toString();
				String value = entry.getValue().toString();
				
				setProperty(name, value);
			}
		}
		
		return this;
	}
	
	/**
	 * Unlike the File overload, source is the properties text itself, such as "a=1\nb=2", not a
	 * path.
	 */
	public Configuration loadPropertiesFile(String source) throws IOException
	{
		Properties load = new Properties();
		
		load.load(new StringReader(source));
		
		loadProperties(load);
		
		return this;
	}
	
	/**
	 * Flush the properties to an string in properties file format (i.e. key/pair seperated by line-breaks)
	 */
	public String toPropertiesFile()
	{
		// Writes the stored entries as name=value pairs, separated by Strings.NEW_LINE.
		MapSerialiser writer = new MapSerialiser();
		writer.setKeyValueSeparator("=");
		writer.setDelimiter(Strings.NEW_LINE);
		
		return writer.toString(storage);
	}
	
	@Override
	public JsonMarshaler createMarshaller() 
	{
		return new JsonConfigurationMarshaler();
	}

	
	public Configuration filter(String ... wildcardPattern)
	{
		
		IsLike[] constraints = new IsLike[wildcardPattern.length];
		for(int i = 0; i < constraints.length; i++)
			constraints[i] = new IsLike(wildcardPattern[i]);

		// Several patterns are combined with Or, so a name that matches any one of them is kept. A
		// single pattern is used directly, and no patterns give an empty copy with the same
		// settings.
		if(1 < constraints.length)
			return filter(new Or(constraints));
		else
		if(1 == constraints.length)
			return filter(constraints[0]);
		else
			return createEmptyCopy();
	}
	
	public Configuration filter(Constraint constraint)
	{
		Configuration copy = createEmptyCopy();
		
		// Only keys are tested. Matches go into a new Configuration, so this object is left
		// unchanged.
		for(Map.Entry<String, String> entry : entrySet())
			if(constraint.allow(entry.getKey()))
				copy.setProperty(entry.getKey().toString(), entry.getValue().toString());
		
		return copy;
	}
	
	
	public Configuration filter(Pattern regex)
	{
		return filter(new IsLike(regex));
	}
	
    private Configuration createEmptyCopy()
    {
    	// Copies the settings but no entries, so the filters can fill the result themselves.
    	Configuration copy = new Configuration();
    	
		copy.setDateFormat(dateFormat.toPattern());
		copy.setDecimalFormat(decimalFormat);
		copy.setDescription(description);
		copy.useEnvironmentProperties(useEnvProperties);
		copy.useSystemProperties(useSystemProperties);
		
		return copy;
    }	
    
    @Override
    public Configuration toCaseInsensitive()
    {
		// This anonymous subclass lower-cases names on every getProperty and setProperty, so
		// "Host" and "HOST" reach the same entry. It cannot come from createEmptyCopy, which
		// builds a plain Configuration, so the settings are copied again below.
		Configuration clone = new Configuration()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public String getProperty(String name) { return super.getProperty(name.toLowerCase()); }
			
			@Override 
			public PropertyBag setProperty(String name, String value) { return super.setProperty(name.toLowerCase(), value); }
		};
		
		clone.setDateFormat(dateFormat.toPattern());
		clone.setDecimalFormat(decimalFormat);
		clone.setDescription(description);
		clone.useEnvironmentProperties(useEnvProperties);
		clone.useSystemProperties(useSystemProperties);
		
		clone.storage = toCaseInsensitive(storage);
		
		return clone;
    }
}

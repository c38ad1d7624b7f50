/*
 * Holds named lookup tables that each map option keys to string values, with table names and keys
 * lower-cased so that get ignores case. Tables come from a constructor map or from Configuration
 * values in the brace-and-pipe text format, parsed by one shared MapSerialiser. Repeated loads add
 * to existing tables rather than replacing them.
 */
package com.renletro.utils.app;

import com.renletro.utils.io.MapSerialiser;
import com.renletro.utils.text.Strings;

import java.util.HashMap;
import java.util.Map;

public class LookupTables 
{
	// Separates each key from its value
	private static final char ASSIGNMENT = ':';
	// Declares what "separates" each entry
	private static final char SEPARATOR = '|';
	// The serialser that handles all input
	private static final MapSerialiser MAP_READER = MapSerialiser.createFromTemplate("{a:b|c:d}");
		 
	// Lookup tables, keyed by field name.
	private final Map<String, Map<String, String>> tables;

	public LookupTables() { tables = new HashMap<>(); }
	/**
	 * Copies defaults into new maps with table names and option keys lower-cased. A null inner map
	 * becomes an empty table.
	 */
	public LookupTables(Map<String, Map<String, String>> defaults) 
	{
		this();
		
		for(Map.Entry<String, Map<String, String>> lookup : defaults.entrySet())
		{
			Map<String, String> normalised = new HashMap<>();
			
			if(null != lookup.getValue())
				for(Map.Entry<String, String> entry : lookup.getValue().entrySet())
					normalised.put(entry.getKey().toLowerCase(), entry.getValue());
			
			tables.put(lookup.getKey().toLowerCase(), normalised);
		}
	}

	/**
	 * Converts the properties in the Configuration object into subtables (AND values).
	 * @return The Lookuptable object
	 */
	public LookupTables load(Configuration config)
	{
		for(Map.Entry<String, String> p : config.entrySet())
		{
			if(null == Strings.emptyToNull(p.getKey()))
				continue;
			
			// A value needs a '|' and a ':' past its first character, so text holding a single
			// pair, such as {a:b}, is skipped.
			if(null == Strings.emptyToNull(p.getValue()) || 0 >= p.getValue().indexOf(SEPARATOR) || 0 >= p.getValue().indexOf(ASSIGNMENT))
				continue;
			
			@SuppressWarnings("unchecked")
			Map<Object, Object> parsed = (Map<Object, Object>)MAP_READER.fromString(p.getValue());
			
			if(null != parsed && !parsed.isEmpty())
			{
				// An existing table is extended, not replaced, and a repeated key takes the newer
				// value.
				Map<String, String> table = tables.get(p.getKey().toLowerCase());
				if(null == table)
				{
					table = new HashMap<>();
					tables.put(p.getKey().toLowerCase(), table);
				}
				
				for(Map.Entry<Object, Object> o : parsed.entrySet())
				{
					// Null keys are dropped, and a null value is stored as the text "null" by
					// String.valueOf.
					if(null != o.getKey())
						table.put(o.getKey().toString().toLowerCase(), String.valueOf(o.getValue()));
				}
			}
		}

		return this;
	}
	
	public String get(String field, String option)
	{
		// Both arguments are lower-cased to match the stored keys. An unknown field or option
		// gives null.
		Map<String, String> fieldMap = tables.get(field.toLowerCase());
		if(null != fieldMap)
			return fieldMap.get(option.toLowerCase());
		
		return null;
	}
}

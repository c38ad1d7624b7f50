package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.io.MapSerialiser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Replaces an input found as a key in the lookup map with its value. Inputs with no entry are
 * returned unchanged.
 */
public class MapTransformer implements Transformer {
	private static final long serialVersionUID = 1L;

	public static final String OPTION_MAP = "map";
	public static final String NAME = "Lookup Table";
	public static final String ALGEBRA_NAME = "map";

	private Map<?,?> lookup;
	private PropertySet properties = new PropertySet();
	private MapSerialiser parser;


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialise(Iterable<Property<?>> properties) {
		// Only the "map" property is read. If it is absent, the current lookup is kept.
		Property<?>  lookupConfig = PropertySet.get(properties, OPTION_MAP);
		if (null != lookupConfig) {
			// A Map value is used directly; anything else is treated as serialised text.
			if (lookupConfig.getValue() instanceof Map) {
				setLookupMap((Map<?,?>)lookupConfig.getValue());
			} else {
				setLookupMap(fromString(lookupConfig));
			}
		}
	}

	private Map<?,?> fromString(Property<?>  config) {
		String value = config.getStringValue();
		// Null or empty text gives an empty map, so every input passes through unchanged.
		if (null == value || 0 == value.length()) return Collections.emptyMap();
		//assume to be serialised
		parser = MapSerialiser.createFromTemplate(value);
		return (Map<?, ?>)parser.fromString(config.getStringValue());
	}


	/**
	 * Set the lookup map to be used by the transformation
	 * @param map
	 */
	public MapTransformer setLookupMap(Map<?,?> map) {
		lookup = map;
		if (null == map) {
			// A null map clears every property, not only the "map" entry.
			properties.clear();
		} else {
			properties.add(OPTION_MAP, lookup);
		}
		return this;
	}


	/**
	 * Get the underlying lookup map 
	 * @return Map
	 */
	public Map<?,?> getLookupMap() {
		return lookup;
	}


	/**
	 * Get a String version of the lookup map
	 * @return String
	 */
	public String getLookupAsString() {
		if (null == parser) {
			parser = new MapSerialiser();
		}
		return parser.toString(lookup);
	}


	/**
	 * Set the look up map as the given String
	 * @param map
	 * @return this transformer
	 */
	public MapTransformer setLookupAsString(String map) {
		if (map != null) {
			parser = MapSerialiser.createFromTemplate(map);
			setLookupMap((Map<?, ?>)parser.fromString(map));
		}
		return this;
	}


	/**
	 * Tries to find the input Object transformed to the linked value in the lookup map.
	 * Includes a fallback checking the @link String#valueOf(Object) would a simple 
	 * lookup return <code>null</code>.
	 * If no mapped value is found the input object is returned. 
	 * If the input is a Collection, each inner object is individually tested.  
	 */
	@Override
	public Object transform(Object input) {
		Object mapped;
		if (null == lookup) {
			return input;
		}
		if (input instanceof Collection) {
			return transform((Collection<?>)input);
		}
		mapped = lookup.get(input);
		// This falls back to the text form, so Integer 5 with no entry still matches a key "5".
		if (null == mapped) {
			if (null != input) {
				mapped = lookup.get(input.toString());
			}
		}
		// A key mapped to null cannot be told apart from a missing key, so the input is returned.
		return (null != mapped) ? mapped : input;
	}


	@Override
	public Collection<?> transform(Collection<?> input) {
		int size;
		if (null == input || input.isEmpty()) return input;
		size = input.size();
		List<Object> transformed = new ArrayList<Object>(size + (size/3));
		for(Object object : input) {
			transformed.add(transform(object));
		}
		return transformed;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public PropertySet getProperties() {
		return properties;
	}


	@Override
	public boolean equals(Object obj) {
		MapTransformer tmp;
		if (null == obj) return false;
		if (this == obj) return true;
		if (obj instanceof MapTransformer) {
			tmp = (MapTransformer)obj;
			// Equality and hashCode use only the lookup map, not the parser or properties.
			if (null == lookup) 
				return (null == tmp.lookup) ? true : false;
			return lookup.equals(tmp.lookup);
		}
		return false;
	}


	@Override
	public int hashCode() {
		return (null != lookup) ? lookup.hashCode() : 0;
	}
	

	@Override
	public String toString() {
		return asAlgebra(null);
	}


	@Override
	public String asAlgebra(String variableName) {
		// variableName is not used; the output has the form "map: {...}".
		StringBuilder output = new StringBuilder(128);
		output.append(ALGEBRA_NAME).append(": {");
		if (null != lookup) {
			if (null == parser) { 
				parser  = new MapSerialiser();
			}
			output.append(parser.toString(lookup));
		}
		output.append("}");
		return output.toString();
	}

}

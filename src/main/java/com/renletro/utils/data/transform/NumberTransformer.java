/*
 * Turns strings, or any object's toString text, into Numbers using either the locale default
 * format or an override pattern, which is mirrored into the PropertySet under to.number. Null and
 * Number inputs pass through unchanged, and collections are converted element by element into a
 * new list. setNumberFormat is the only place that updates the override, the properties and
 * forceDecimal together, so they stay consistent; initialise just forwards the configured value to
 * it. A parse failure is logged and yields null instead of an exception. Equality, hash code and
 * the algebra text depend only on the override.
 */
package com.renletro.utils.data.transform;

import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.text.NumberFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NumberTransformer implements Transformer {
	private static final Logger logger = LogManager.getLogger(NumberTransformer.class);
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Number formatter";
	public static final String OPTION_FORMAT = "to.number";
	public static final String ALGEBRA_NAME = "toNumber";
	public static final String DEFAULT_FORMAT = "locale";

	private String formatOverride;
	private PropertySet properties = new PropertySet();
	private boolean forceDecimal = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialise(Iterable<Property<?>> properties) {
		// When the option is absent the current format is left untouched.
		Property<?> override = PropertySet.get(properties, OPTION_FORMAT);
		if (null != override) {
			setNumberFormat(override.getStringValue());
		}
	}


	/**
	 * Set the override number format; null
	 * will revert to use locale.
	 * @param format
	 * @return this transformer
	 */
	public NumberTransformer setNumberFormat(String format) {
		// The value "locale" is treated like null; clear() empties the whole PropertySet, not only
		// the format entry.
		if (null == format || DEFAULT_FORMAT.equals(format)) {
			formatOverride = null;
			properties.clear();
		} else {
			formatOverride = format;
			properties.add(OPTION_FORMAT, format);
		}
		// A dot in the pattern marks it as decimal: "#,##0.00" gives true, "#,##0" gives false,
		// and no override gives false.
		forceDecimal = null != formatOverride && -1 != formatOverride.indexOf('.');
		return this;
	}


	/**
	 * Get the local number format override if in place; null signifies
	 * locale default.
	 */
	public String getNumberFormat() {
		return formatOverride;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object transform(Object input) {
		if (null == input) return null;
		if (input instanceof Number) return input;
		if (input instanceof Collection) {
			return transform((Collection<?>)input);
		}
		// Any other object is parsed from its toString text.
		return transformNumberString(input.toString());
	}


	/**
	 * {@inheritDoc}
	 */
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
	 * Transforms an expected String object (assumed formatted correctly) to a Number.
	 * 
	 * @param formattedString input to transform
	 * @return <Number> or <code>null</code> if the String is null, empty or invalid.
	 */
	public Number transformNumberString(String formattedString) {
		if (null == formattedString || 0 == formattedString.length()) return null;
		try {
			if (null != formatOverride) {
				Number n = NumberFormatter.getInstance(formatOverride).parse(formattedString);
				// With a decimal pattern the result is always a Double, so a parsed value of 12
				// comes back as 12.0.
				if (forceDecimal) return n.doubleValue();
				return n;
			}
			return NumberFormatter.getInstance().parse(formattedString);
		} catch (ParseException e) {
			logger.error("String -> Number transform error, invalid String: "+formattedString+
					" not in expected format: "+(null != formatOverride ? formatOverride : " [locale default]"));
			// Invalid text gives null, so callers cannot tell it apart from null or empty input.
			return null;
		}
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
		NumberTransformer tmp;
		if (null == obj) return false;
		if (this == obj) return true;
		if (obj instanceof NumberTransformer) {
			tmp = (NumberTransformer)obj;
			// Two instances without an override are equal, which matches the hash code of 0.
			if (null == formatOverride) 
				return (null == tmp.formatOverride) ? true : false;
			return formatOverride.equals(tmp.formatOverride);
		}
		return false;
	}


	@Override
	public int hashCode() {
		return (null != formatOverride) ? formatOverride.hashCode() : 0;
	}


	@Override
	public String toString() {
		return asAlgebra(null);
	}


	@Override
	public String asAlgebra(String variableName) {
		StringBuilder output = new StringBuilder(16);
		// A null variable name prints as '?': with override "0.00" and name x the text is
		// "toNumber(x, '0.00')", and toString without an override gives "toNumber(?)".
		output.append(ALGEBRA_NAME).append("(").append(null == variableName ? '?' : variableName);
		if (null != formatOverride) {
			output.append(", ").append("'").append(formatOverride).append("'");
		}
		output.append(")");
		return output.toString();
	}

}

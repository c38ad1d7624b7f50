package com.renletro.utils.data.transform;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.TypeMap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Converts all data items to <code>String</code>. Uses an optional format
 * string to apply formatting if the native toString() method is not
 * adequate.
 *
 */
public class ToStringTransformer implements Transformer
{

	private static final long serialVersionUID = 1L;

	/** Standard name for the element. */
	public static final String NAME = "String formatter";

	/** Format property used to set the formatting behaviour. */
	public static final String OPTION_FORMAT = "to.string";

	/** The default format; an empty format applies no override. */
	public static final String DEFAULT_FORMAT = "";

	/** Algebraic name for the algorithm. */
	public static final String ALGEBRA_NAME = "toString";

	// These values cache formatting data and tracking details.
	private String formatOverride;
	private PropertySet properties = new PropertySet();
	/**
	 * Transient, so after deserialisation the formatter and type map are looked up again on first
	 * use.
	 */
	private transient Serialiser cached;
	private transient TypeMap formatters;

	/**
	 * Searches the property set for the properties indicating
	 * which format properties to set. The property names come from:
	 * <ul>
	 * <li>ToStringTransformer.OPTION_FORMAT</li>
	 * </ul>
	 * @param properties Properties for stream transformation might be read
	 * from a property file for example. These properties tell us which
	 * options to activate and how to configure them.
	 * @see com.renletro.utils.Property
	 */
	@Override
	public void initialise(Iterable<Property<?>> properties)
	{
		Property<?> override = PropertySet.get(properties, OPTION_FORMAT);
		if (null != override)
		{
			setStringFormat(override.getStringValue());
		};
	}

	/**
	 * Defines the format to be applied to the <code>toString()</code>
	 * method for <strong>all</strong> data that is passed through this
	 * transformer. Providing an empty string or null value removes the
	 * override.
	 * <p>Any previously cached formatter is always discarded.
	 * @param format Serialiser-compliant format string that determines how
	 * the data is presented when sent to a String.
	 */
	public ToStringTransformer setStringFormat(String format)
	{
		if (null == format || 0 == format.length())
		{
			formatOverride = null;
			// Only the format property is ever added, so clearing leaves the set empty.
			properties.clear();
		}
		else
		{
			formatOverride = format;
			properties.add(OPTION_FORMAT, format);
		};
		// Dropping the cache makes the next lookup apply the new format.
		cached = null;
		return this;
	}

	/**
	 * Returns the Serialiser format string applied to all data.
	 * @return The format to be applied or null if no override is set.
	 */
	public String getStringFormat()
	{
		return formatOverride;
	}

	private TypeMap getTypeMap()
	{
		if (null == formatters)
		{
			formatters = TypeMap.get();
		};
		return formatters;
	}

	/**
	 * If the <code>formatOverride</code> field is <code>null</code>
	 * uses the Serialiser registered for the class of the object. Otherwise
	 * uses the override string as the format of a clone of that Serialiser.
	 * The cached Serialiser is reused while the Serialiser class is unchanged.
	 */
	private Serialiser getFormatterFor(Object input)
	{
		if (null == input)
		{
			return null;
		};

		TypeMap map = getTypeMap();
		Serialiser writer = map.get(input.getClass());

		// Maybe apply an override format to the formatter
		if (null == cached || cached.getClass() != writer.getClass())
		{
			if (null != formatOverride && 0 != formatOverride.length())
			{
				try
				{
					// Cloned so that the override format is not set on the Serialiser held by the
					// TypeMap.
					cached = (Serialiser)writer.clone();
				}
				catch (CloneNotSupportedException wrap)
				{
					throw new RenletroRuntimeException(
							"Unexpected failure cloning a Serialiser: " + writer.getClass()
							+ " " + wrap, wrap);
				}
				cached.setFormat(formatOverride);
			}
			else
			{
				cached = writer;
			}
		}

		return cached;

	}

	/**
	 * Attempts to convert the data object into a String. Collections are
	 * passed to {@link #transform(Collection)}.
	 * <p><strong>Null values stay null. All other data will be converted
	 * to a String type.</strong>
	 * @param input data element to be processed. The included TypeMap
	 * mechanism will attempt to identify the appropriate formatter for the
	 * object, and applies an explicit format if one has been set (see
	 * <code>setStringFormat</code>).
	 * @return String formatted according to class or null if a null value was
	 * provided
	 */
	@Override
	public Object transform(Object input)
	{
		// Collections are checked first, so they are formatted element by element rather than as
		// one value.
		if (input instanceof Collection)
		{
			return transform((Collection<?>)input);
		};

		if (null == input)
		{
			return null;
		};

		Serialiser writer = getFormatterFor(input);
		if (null != writer)
		{
			return writer.toString(input);
		}
		else
		{
			return input.toString();
		}

	}

	/**
	 * Transforms all of the members of the input collection. This currently
	 * makes the simplistic assumption that all members of the
	 * collection require the same transformation.
	 */
	@Override
	public Collection<?> transform(Collection<?> input)
	{

		if (null == input)
		{
			return null;
		}

		// The formatter of the first non-null element is reused for all elements.
		ArrayList<String> transformed = new ArrayList<String>(input.size() / 3);
		Serialiser elementTransformer = null;
		for (Object o : input)
		{
			// Lookup stops at the first non-null element. Null elements before it become null;
			// later ones are passed to that formatter.
			if (null == elementTransformer)
			{
				elementTransformer = getFormatterFor(o);
			}
			if (null != elementTransformer)
			{
				transformed.add(elementTransformer.toString(o));
			}
			else
			{
				transformed.add(null == o ? null : o.toString());
			}
		}

		return transformed;
	}

	@Override
	public PropertySet getProperties()
	{
		return properties;
	}

	/**
	 * Indicates equality if another transformer exhibits the same behaviours.
	 * For this class that means indicate whether or not they use the same
	 * string format.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (null == obj)
		{
			return false;
		}
		if (this == obj)
		{
			return true;
		}
		if (obj instanceof ToStringTransformer)
		{
			ToStringTransformer tmp = (ToStringTransformer) obj;
			if (null == formatOverride)
			{
				// Two instances without an override are equal, matching hashCode returning 0 for
				// them.
				return (null == tmp.formatOverride) ? true : false;
			}
			return formatOverride.equals(tmp.formatOverride);
		}
		return false;
	}

	/**
	 * Standard hash code. If there is a <code>formatOverride</code> then
	 * we use the hash of that string. Otherwise return 0.
	 */
	@Override
	public int hashCode()
	{
		if (null != formatOverride)
		{
			return formatOverride.hashCode();
		}
		return 0;
	}

	@Override
	public String toString()
	{
		return asAlgebra(null);
	}

	@Override
	public String asAlgebra(String variableName)
	{
		StringBuilder output = new StringBuilder(24);
		output.append(ALGEBRA_NAME).append("(").append(
			(null == variableName) ? '?' : variableName);
		// Without an override, only the variable name, or '?', appears in the brackets.
		if (null != formatOverride)
		{
			output.append(", ").append("'").append(formatOverride).append("'");
		}
		output.append(")");
		return output.toString();
	}

}

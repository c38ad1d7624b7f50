package com.renletro.utils;

import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.text.ArrayFormatter;
import com.renletro.utils.text.CollectionFormatter;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.MapFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.PropertyReader;
import com.renletro.utils.xml.PropertyWriter;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;

/**
 * <p>
 * A Name/Value pair that may have attributes attached too it.<br/>
 * The Name must never be null - or will cause NullPointerException when constructing a Property instance.<br/>
 * <p>
 */
public class Property<V> implements ToXML, Map.Entry<String, V>, Comparable<Property<?>> {


	/**
	 * Formats a Class by its name and any other object by its runtime class name.
	 */
	static final class ClassFormatter extends Format {
		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo,
										   FieldPosition pos) {

			if (obj instanceof Class) {
				@SuppressWarnings("rawtypes")
				Class clazz = (Class) obj;
				return toAppendTo.append(clazz.getName());
			}

			return toAppendTo.append(obj.getClass().getName());

		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {

			if (null != source && 0 != source.length()) {
				// A name without spaces is looked up directly; failures return null instead of
				// throwing.
				if (-1 == source.indexOf(' ')) {
					try {
						return new ClassSerialiser().fromString(source);
					} catch (Exception ignore) {
					}
				} else if (source.startsWith("class ")) {
					return parseObject(source.substring("class ".length()), pos);
				}
			}

			return null;
		}

	}

	/**
	 * Returns null for a null value; otherwise tries a constructor that takes the value's own
	 * type, then one that takes its text.
	 */
	public static <T> T constructFromValue(Class<T> type, Property<?> value) {
		if (null == value.getValue()) {
			return null;
		}

		T result = null;

		if (Class.class == type) {
			if (value.getValue().getClass() == Class.class) {
				result = type.cast(value.getValue());
			} else {
				try {
					// A ParseException leaves the result null.
					result = type.cast(CLASS_FORMATTER.parseObject(value.getStringValue()));
				} catch (ParseException ignore) {
				}
			}
		} else {

			Object obj = null;

			// have to sniff the cons - because of array exception - select by the data type, not the cons exact
			Constructor<?> constructWith = getConstructor(type, value.getValue());

			if (null != constructWith) {
				// has a cons that takes that type
				try {
					obj = constructWith.newInstance(value.getValue());
					result = type.cast(obj);
				} catch (Exception ignore) {
					//
				}
			} else {
				// try to get a string cons
				constructWith = getConstructor(type, value.getStringValue());
				// With no String constructor the call fails inside the try and null is returned.
				try {
					obj = constructWith.newInstance(value.getStringValue());
					result = type.cast(obj);
				} catch (Exception ignore) {
					//
				}
			}
		}

		return result;

	}

	/**
	 * Picks the first public one-argument constructor whose parameter accepts the argument's
	 * runtime class; the argument must not be null.
	 */
	public static <T> Constructor<?> getConstructor(Class<T> type, Object parameter) {
		Constructor<?>[] cons = type.getConstructors();

		// find the first constructor with one parm only that takes the ;ovject passed in
		Constructor<?> constructWith = null;

		// getConstructors gives no fixed order, so with several matches the chosen one can vary.
		for (Constructor<?> constructor : cons) {
			Class<?>[] params = constructor.getParameterTypes();

			if (params.length == 1 && params[0].isAssignableFrom(parameter.getClass())) {
				constructWith = constructor;
				break;
			}
		}

		return constructWith;

	}


	private static final String ERROR_NULL_NAME = "Cannot create a Name-Value pair with null Name!";

	private static final long serialVersionUID = 1L;

	/**
	 * Caches are transient and rebuilt after deserialisation.
	 */
	protected transient byte[] cachedUTF8; // cache the output text format as utf8 for getUTF8
	protected transient String cachedFormattedValue; // cache the formatted value of the property as a string
	/**
	 * Integer.MIN_VALUE marks "not computed"; a real hash equal to it is just recomputed on each
	 * call.
	 */
	protected transient int cachedHashCode = Integer.MIN_VALUE; // cache the hashcode in case of write heavy
	protected transient String cachedToString;


	private static final ClassFormatter CLASS_FORMATTER = new ClassFormatter();

	protected String name;

	protected V value;


	protected transient XMLWriter serializer;

	protected Format formatter;

	protected Format autoFormatter;

	protected String description;

	/**
	 * Construct from any Map.Entry pair.
	 * @param entry The name / value entry of the map.
	 */
	public Property(Map.Entry<?, V> entry) {

		// Both the entry and its key must be non-null; the key's toString becomes the name.
		if (null != entry && null != entry.getKey()) {
			this.name = entry.getKey().toString();
			setValue(entry.getValue());
		} else {
			throw new NullPointerException(ERROR_NULL_NAME);
		}
	}


	/**
	 * Construct a property with an enum as the key.
	 *
	 * @param name  The key for the name of the property
	 * @param value The assigned value of the property.
	 */
	public Property(Enum<?> name, V value) {

		// Uses name() rather than toString(), so an overridden toString does not change the key.
		if (null != name && name.name().length() != 0) {
			this.name = name.name();
			setValue(value);
		} else {
			throw new NullPointerException(ERROR_NULL_NAME);
		}

	}

	/**
	 * Construct a Property with no description.
	 *
	 * @param name  The write/read accessor string for the property
	 * @param value The assigned value of the property.
	 */
	public Property(String name, V value) {
		// Only null is rejected; an empty name is accepted.
		if (null == name) {
			throw new NullPointerException(ERROR_NULL_NAME);
		}
		this.name = name;
		setValue(value);

	}

	public Property(String name, V value, Format formatter) {
		// Applied after setValue, so the explicit formatter overrides whatever setValue picked.
		this(name, value);
		setFormat(formatter);
	}

	@Override
	public String getKey() {
		return getName();
	}

	public void setFormat(Format formatter) {
		// Cached text depends on the formatter, so it is cleared before the formatter is swapped.
		reset();
		this.formatter = formatter;
	}

	public Format getFormat() {
		// An explicit formatter always wins over the one chosen from the value type.
		if (null != formatter) return formatter;
		if (null != autoFormatter) return autoFormatter;
		return null;
	}

	/**
	 * Set the value of the Property. If the value supplied is of a type not handled as plain text,
	 * then this class will attempt to define a {@link 'Format'} for the new value.
	 *
	 * @param newValue The new value for the Property.
	 * @return The value set for the Property.
	 */
	@Override
	public V setValue(V newValue) {

		// Caches are cleared before the value changes so no cached text, bytes or hash from the
		// old value survives.
		reset();

		this.value = newValue;
		this.autoFormatter = null;

		// was the value changed
		if (null != newValue) {

			// automatically set the formatter to the class type name if its a class
			if (newValue instanceof Class) {

				// The Class test comes first; arrays are detected through the runtime class, so
				// both primitive and object arrays get the CSV formatter.
				this.autoFormatter = CLASS_FORMATTER;

			} else if (newValue.getClass().isArray()) {

				// its a array - for props format as a CSV list
				this.autoFormatter = ArrayFormatter.DEFAULT;

			} else if (newValue instanceof Date) {

				this.autoFormatter = DateFormatter.DEFAULT_DATETIME;

			} else if (newValue instanceof Collection) {

				this.autoFormatter = CollectionFormatter.DEFAULT;

			} else if (newValue instanceof Map) {

				this.autoFormatter = MapFormatter.DEFAULT;
			}

		}

		return this.value;
	}

	/**
	 * Reset all cached values so that they are rebuilt on next access.
	 */
	protected void reset() {
		this.cachedUTF8 = null;
		this.cachedFormattedValue = null;
		cachedHashCode = Integer.MIN_VALUE;
		cachedToString = null;
	}

	/**
	 * Accessor for the key name of the property.
	 *
	 * @return The write/read accessor string for the property
	 */
	public String getName() {
		return this.name;
	}


	/**
	 * Set the key name of the property; it must not be null.
	 */
	public void setName(String name) {

		if (null == name) {
			throw new NullPointerException(ERROR_NULL_NAME);
		}

		reset();
		this.name = name;
	}


	/**
	 * Accessor for the value of the property.
	 *
	 * @return The assigned value of the property. Can be null.
	 */
	@Override
	public V getValue() {
		return value;
	}

	public String getStringValue() {

		// A null result is not cached, so a null value is reformatted on every call.
		if (null != cachedFormattedValue) return cachedFormattedValue;

		if (null != formatter) {
			cachedFormattedValue = formatter.format(value);
		} else if (null != autoFormatter) {
			cachedFormattedValue = autoFormatter.format(value);
		} else {
			cachedFormattedValue = (null == value) ? null : value.toString();
		}

		return cachedFormattedValue;
	}

	/**
	 * Output the string value of the property as UTF8. Cache the bytes for re - use.
	 *
	 * @return The writer stream value as UTF8
	 */
	public byte[] toUTF8() {

		if (null == cachedUTF8) {

			String tmp = getStringValue();
			// A null string value gives null bytes and is retried on the next call.
			cachedUTF8 = (tmp == null) ? null : Strings.encodeAsUTF8(tmp);

		}

		return cachedUTF8;
	}

	/**
	 * Build a String representation ofd the Property.
	 * <p>
	 * If useValueAsToStringOutput then the Property.toString
	 * will pass through the value of the property.
	 *
	 * @return The String representation of this object.
	 */
	@Override
	public String toString() {

		if (null == cachedToString) {
			// Built as name=value, e.g. "op=like"; a null value gives "op=null".
			cachedToString = getName() + "=" + getStringValue();
		}

		return cachedToString;
	}

	/**
	 * Generate a hashcode for the property.
	 * <p>
	 * Uses the name and the hashcode of the gdl_value if present to generate the hashcode.
	 * If the value is null, then the hashcode os based on the name only.
	 * Uses terse for the hash code.
	 * </p>
	 *
	 * @return The hash code for the property.
	 */
	@Override
	public int hashCode() {

		// Name hash XOR value hash, e.g. "a" (97) with value "b" (98) gives 3; a null value leaves
		// the name hash alone.
		if (cachedHashCode == Integer.MIN_VALUE) {
			cachedHashCode = getName().hashCode();
			if (null != getValue()) {
				cachedHashCode ^= getValue().hashCode();
			}

		}

		return cachedHashCode;
	}

	/**
	 * Equality test for two Properties.
	 * <p>
	 * If the name and values are equivalent the properties are equal.
	 * If both vales are null - then they are equal of both names are equal.
	 * E,g,
	 * <pre>
	 *             Property p0 = new Property("op", "like");
	 *             Property p2 = new Property("op", "like");
	 *
	 *             p,p2 would be deemed equal
	 *
	 * </pre>
	 *
	 * @param obj The other object to test against.
	 * @return true if other Property has the same name/gdl_value pair.
	 */
	@Override
	public boolean equals(Object obj) {

		if (null == obj) return false;
		if (this == obj) return true;

		if (obj instanceof Property) {
			// use the hashcode for a faster lookup
			if (this.hashCode() != obj.hashCode()) return false;

			@SuppressWarnings("unchecked")
			Property<Object> test = (Property<Object>) obj;

			if (this.name.equals(test.name)) {

				// A null value matches only another null value.
				if (null == value) {
					return null == test.value;    // match if both are null
				}

				return value.equals(test.value);
			}
		}

		return false;
	}

	public boolean equalsUseStingValue(Property<?> property) {

		if (null == property) return false;

		if (getName().equals(property.getName())) {
			// Compares formatted text, so values of different types with the same text count as
			// equal here.
			return Objects.equals(getStringValue(), property.getStringValue());
		}

		return false;

	}

	/**
	 * Get the tag name used when generating the XML for the property.
	 *
	 * @return "property".
	 */
	@Override
	public String xmlName() {
		return "property";
	}

	/**
	 * Accessor for the XML reader that will deserialize this class.
	 *
	 * @return PropertyReader class.
	 */
	@Override
	public Class<? extends XMLReader<?>> xmlReaderClass() {
		return PropertyReader.class;
	}

	/**
	 * Accessor for the XML builder that generates the XML for this class.
	 *
	 * @return PropertyWriter class;
	 */
	@Override
	public Class<? extends XMLWriter> xmlWriterClass() {
		return PropertyWriter.class;
	}

	/**
	 * Convert the Property to a typical XML representation.
	 *
	 * @return The XML as a String.
	 */
	@Override
	public String toXML() {

		// The lazily built writer is shared by this instance, so creation and use run under one
		// lock.
		synchronized (this) {
			if (null == serializer) {
				serializer = createXMLWriter();
			}
			return serializer.write(this, new StringBuilder(128)).toString();
		}
	}

	/**
	 * Generate the typical XML writer for this instance.
	 *
	 * @return A PropertyWriter instance.
	 */
	@Override
	public XMLWriter createXMLWriter() {
		return new PropertyWriter();
	}


	/**
	 * {@inheritDoc}
	 *
	 * @param serializerToUse
	 * @throws IOException
	 * @throws javax.xml.stream.XMLStreamException
	 *
	 */
	@Override
	public void toXML(XMLSerializer serializerToUse) throws IOException, XMLStreamException {

		// Uses the same lock and writer field as toXML() so both paths share one writer.
		synchronized (this) {
			if (null == this.serializer) {
				this.serializer = new PropertyWriter();
			}

			this.serializer.write(this, serializerToUse);

		}
	}


	public static final String XML_NAME = "property";

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	@Override
	public int compareTo(Property<?> o) {

		// Orders by name only: this sorts before null, and equal names with different values
		// compare as 0 even though equals is false.
		if (null == o) return -1;

		return getName().compareTo(o.getName());

	}

}

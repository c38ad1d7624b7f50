package com.renletro.utils;

import com.renletro.utils.data.ListTable;
import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.io.MapSerialiser;
import com.renletro.utils.text.DateFormatter;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * A named set of typed properties with change listeners and typed get and set accessors.
 */
public interface PropertyBag extends Iterable<Property<?>> {

	/**
	 * Template passed to MapSerialiser: braces around the map, ":=" between name and value and "|"
	 * between entries, e.g. {a:=1|b:=2}.
	 */
	public static final String MAP_FORMAT = "{a:=1|b:=2}";

	/**
	 * Fields of an interface are static, so this writer is built once when the interface loads and
	 * is shared by every implementation.
	 */
	public static final MapSerialiser DEFAULT_WRITER = MapSerialiser.createFromTemplate(MAP_FORMAT);


	/**
	 * Special char delimitor used for CSV's - Comma Separated Lists - CSV is NOT a valid
	 */
	public static final char ARRAY_DELIMITOR_CHAR = ',';

	/**
	 * Special char delimitor used for CSV's - Comma Separated Lists - CSV is NOT a valid
	 */
	public static final String ARRAY_DELIMITOR = "" + ARRAY_DELIMITOR_CHAR;

	/**
	 * The Java standard for name value pairs in a plain text file
	 */
	public static final String NAME_VALUE_DELIMETER = "=";

	/**
	 * Constant mask, property without name result
	 */
	public static final int NAME_VALUE_PAIR = 0x02;

	/**
	 * Constant mask, property set names result
	 */
	public static final int NAME_ONLY = 0x01;

	public static final String EMPTY_STRING = "";

	public static final String TABLE_TITLE = "properties";

	public static final String TABLE_COLUMN_NAME = "name";

	public static final String TABLE_COLUMN_VALUE = "value";


	/**
	 * Add a listener that will be notifed by change in propertyes held in this set.
	 *
	 * @param listener The listener to add to the notify list.
	 */
	void addListener(PropertyChangeListener listener);

	/**
	 * Remove a listener from the test.
	 *
	 * @param listener The listener to remove from notify. If it does not exist, nowt done.
	 */
	void removeListener(PropertyChangeListener listener);


	/**
	 * Get an array value that is stored as a key - value pair.
	 * <br/>Supports a standard property pair format.
	 * <pre>
	 * mypropname=value,value,value
	 * or
	 * mypropname=value,value,value,value
	 * </pre>
	 *
	 * @param name The name of the pair property to get. If it does not exist, an empty array is returned.
	 * @return The value/s of the list as a String array
	 */
	String[] getArrayProperty(String name);

	/**
	 * Convert a property to a boolean array.
	 *
	 * @param name        The name of the property
	 * @param selectFrame The boolean value to write 'true' to the frame. So if selectFrame is true, frame is true by default.
	 * @return A boolean array which is used to render various A/B state uiinformation. See above.
	 */
	boolean[] getBooleanArrayProperty(String name, boolean selectFrame);

	boolean getBooleanProperty(String name, boolean defaultValue);

	char[] getCharArrayProperty(String name);

	char getCharProperty(String name, char defaultValue);

	/**
	 * Array getters take one default element rather than a default array.
	 */
	DateTime[] getDateTimeArrayProperty(String name, DateTime defaultValue);

	/**
	 * @return the propertyDateFormatter
	 */
	DateFormatter getDateFormat();


	/**
	 * @return the decimal formatter
	 */
	DecimalFormat getDecimalFormat();

	/**
	 * Overload without a zone; the other overload interprets the stored value in the given zone.
	 */
	DateTime getDateTimeProperty(String name, DateTime defaultValue);

	LocalTime getLocalTimeProperty(String name, LocalTime defaultValue);

	/**
	 * Get a Date from a property value.
	 *
	 * @param name         The name of the property
	 * @param defaultValue The value to return if the property is null.
	 * @param zone         The time zone to interpret the date from.
	 * @return A DateTime of the property.
	 */
	DateTime getDateTimeProperty(String name, DateTime defaultValue, DateTimeZone zone);


	/**
	 * Get the  description associated with the properties.
	 *
	 * @return A description of the property bag, or null if N/A.
	 */
	String getDescription();

	double[] getDoubleArrayProperty(String name, double defaultValue);

	double getDoubleProperty(String name, double defaultValue);

	int[] getIntArrayProperty(String name, final int defaultValue);

	int getIntProperty(String name, int defaultValue);

	long[] getLongArrayProperty(String name, long defaultValue);

	long getLongProperty(String name, long defaultValue);

	/**
	 * Convert a key/name into a single string value if it exists.
	 * <br/>Supports a standard property pair format.
	 * <p>
	 * <pre>
	 * mypropname=value,value,value
	 * or
	 * mypropname=value,value,value,value
	 * </pre>
	 *
	 * @param name The name of the pair property to get.
	 * @return The value/s of the list as a String.
	 */
	String getProperty(String name);

	/**
	 * Three ways to select a subset: exact names, a regex, or a Constraint; results come back as
	 * String-valued properties.
	 */
	Set<Property<String>> getProperties(String... names);

	Set<Property<String>> getProperties(Pattern regex);

	Set<Property<String>> getProperties(Constraint filter);

	String getProperty(String name, String defaultValue);

	String[] getNames();

	String[] getValues();

	/**
	 * Overloads accept properties from a collection, another bag or a java.util.Properties.
	 */
	void loadProperties(Collection<Property<?>> properties);

	void loadProperties(PropertyBag properties);

	void loadProperties(Properties properties);


	/**
	 * Setters return the bag so calls can be chained.
	 */
	PropertyBag setDescription(String desc);

	PropertyBag setProperty(String name, char value);

	PropertyBag setProperty(String name, char[] charset);

	PropertyBag setProperty(String name, boolean check);

	PropertyBag setProperty(String name, boolean[] selected);

	PropertyBag setProperty(String name, Date date);

	PropertyBag setProperty(String name, Date[] dates);

	PropertyBag setProperty(String name, DateTime[] dates);

	PropertyBag setProperty(String name, LocalTime[] dates);

	PropertyBag setProperty(String name, double number);

	PropertyBag setProperty(String name, double[] numbers);

	PropertyBag setProperty(String name, int number);

	PropertyBag setProperty(String name, int[] numbers);

	PropertyBag setProperty(String name, long number);

	PropertyBag setProperty(String name, long[] numbers);

	PropertyBag setProperty(String key, String value);

	PropertyBag setProperty(String key, String[] values);

	/**
	 * Takes a ready-made property, keeping its own formatter and description.
	 */
	PropertyBag setProperty(Property<?> property);

	/**
	 * Remove a property with the given name from the bag.
	 *
	 * @param key The name of the mapping to remove.
	 * @return The mapping that was removed or null if it does not exist.
	 */
	Property<?> remove(String key);

	ListTable toTable();

	int size();

	boolean isEmpty();

	Property<?>[] toArray();

	void clear();


	/**
	 * Receives the name together with the old and new values in their string form.
	 */
	interface PropertyChangeListener {

		void propertyChanged(String name, String oldValue, String newValue);

	}


}

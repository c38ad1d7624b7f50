package com.renletro.utils.commandline;

import com.renletro.utils.Environment;
import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.data.ListTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.constraints.Constraint;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.data.constraints.Or;
import com.renletro.utils.text.DateFormatter;
import com.renletro.utils.text.NumberFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.io.Serializable;
import java.nio.CharBuffer;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * A simple utility that reads properties from the command line,
 * property sets or strings.
 */
public class Parameters
  implements PropertyBag, Serializable {

  private static final long serialVersionUID = 1L;

  private static Logger logger = LogManager.getLogger(Parameters.class);

  /**
   * Storing a value under this name, or the description or double-format name, also reconfigures
   * the instance through setProperty.
   */
  public static final String DATE_FORMAT_PROPERTY    = Parameters.class.getPackage().getName()+".dateFormat";
  public static final String DOUBLE_FORMAT_PROPERTY    = Parameters.class.getPackage().getName()+".doubleFormat";
  public static final String USE_ENV_PROPERTY        = "use.environment.variable";
  public static final String USE_SYSTEM_PROPERTY     = "use.system.properties";
  public static final String DESCRIPTION_PROPERTY    = Parameters.class.getPackage().getName()+".description";

  private static final String DEFAULT_DESCRIPTION   = "Acme Parameters Properties File";

  private static final int NAME_INDEX = 0;
  private static final int VALUE_INDEX = 1;
  private static final String PARAM_DASH_DASH = "--";
  private static final String PARAM_DASH      = "-";

  /**
   * Holds every explicitly set name and value. ConcurrentHashMap allows no null keys or values,
   * which is why setProperty ignores empty names and stores a null value as an empty string.
   */
  protected ConcurrentHashMap<String, String> storage;
  protected String  description;
  /**
   * Used for every date and time conversion in both directions; replaced through setDateFormat or
   * the date-format property.
   */
  protected DateFormatter dateFormat = DateFormatter.DEFAULT_DATETIME;
  /**
   * Pattern text rather than a formatter; a formatter is fetched from NumberFormatter on each use.
   * Null means Double.toString and Double.parseDouble.
   */
  protected String decimalFormat = null; 
  protected boolean useEnvProperties = false;
  protected boolean useSystemProperties = false;

  /**
   * Default constructor; empty properties instanceof.
   *
   */
  public Parameters() {
    super();
    storage = new ConcurrentHashMap<String, String>();
  }

  /**
   * Default constructor with specified properties instanceof.
   *
   * @param defaults Default Properties.
   */
  public Parameters(PropertySet defaults) {
    super();
    storage = new ConcurrentHashMap<String, String>();
    loadProperties(defaults);
  }

  /**
   * Default constructor with specified properties instanceof.
   *
   * @param defaults Default Properties.
   */
  public Parameters(PropertyBag defaults) {
    super();
    storage = new ConcurrentHashMap<String, String>();
    loadProperties(defaults);
  }
  
  /**
   * Default constructor with specified Java properties instanceof.
   *
   * @param defaults Default Properties.
   */
  public Parameters(Properties defaults) {
    super();
    storage = new ConcurrentHashMap<String, String>();
    loadProperties(defaults);
  }

  /**
   * Default constructor that loads command line arguments into the properties and
   * associated storage buckets.
   *
   * {@code [-|--]<parameter_name> [= <parameter_value>]}
   *
   * @param commandLine The set of command line parameters
   */
  public Parameters(String[] commandLine) { 
    super();
    storage = new ConcurrentHashMap<String, String>();
    loadCommandLine(commandLine);
  }

  /** 
   * Creates a new instance of the parameters class, where getting and
   * setting operations are case insensitive.
   * 
   * @return A case insensitive instance of a Parameters class.
   * 
   */
  public Parameters toCaseInsensitive() {
    // The typed getters and setters funnel through these two overrides, so they see lowercased
    // names as well.
    Parameters clone = new Parameters() {
      private static final long serialVersionUID = 1L;
      public String getProperty(String name) {
        return super.getProperty(name.toLowerCase());
      }
      public PropertyBag setProperty(
        String name, 
        String value
      ) {
        return super.setProperty(name.toLowerCase(), value);
      }
    };

    // Listeners are not carried over; the copy starts with none.
    clone.dateFormat        = this.dateFormat;
    clone.decimalFormat     = this.decimalFormat;
    clone.description       = this.description;
    clone.useEnvProperties    = this.useEnvProperties;
    clone.useSystemProperties = this.useSystemProperties;
    clone.cacheToString     = this.cacheToString;
    // Stored keys are lowercased once here so lookups with lowercased names find them. Names that
    // differ only in case collapse into one entry, and which value survives depends on map
    // iteration order.
    clone.storage           = toCaseInsensitive(storage);
    return clone;
  }
  
  protected ConcurrentHashMap<String,String> toCaseInsensitive(
  ConcurrentHashMap<String,String> data
  ) {
    // Sized at about four thirds of the entry count, e.g. 30 entries gives an initial capacity of
    // 40.
    ConcurrentHashMap<String,String> clone = new ConcurrentHashMap<String,String>(data.size()+data.size()/3);

    for (Map.Entry<String, String> entry : data.entrySet()) {
      clone.put(entry.getKey().toLowerCase(), entry.getValue());
    }

    return clone;
  }

  /**
   * Use environment variables as a fallback values.
   *
   * @param flag If flag is true, then the environment variables are
   *  checked as a fallback.
   */
  public void useEnvironmentProperties(boolean flag) {
    useEnvProperties = flag;
  }

  /**
   * @return true if environment variables are being used as a fallback.
   */
  public boolean useEnvironmentProperties() {
    return useEnvProperties;
  }

  /**
   * @return true if System Properties are being used as a fallback.
   */
  public boolean useSystemProperties() {
    return useSystemProperties;
  }

  /**
   * If set to a value of true, then lookup methods will use system properties
   * as a fall back if the property is not found in the provided set.
   *
   * @param flag If true, the system properties will be consulted if the
   *  property is not found.
   */
  public void useSystemProperties(boolean flag) {
    useSystemProperties = flag;
  }

  /**
   * Returns a list of strings split on commas.
   *
   * @param name Name of property to lookup value for.
   *
   * @return String array representing the array of values.
   */
  public String[] getArrayProperty(String name) {
    // A missing property gives null while an empty value gives an empty array; the typed array
    // getters turn both into an empty array.
    String value = getProperty(name);
    if (null == value) return null;

    if (0 == value.length()) return new String[0];
    return Strings.split(value, ",");
  }

  /**
   * Returns a list of booleans split on commas. Read of each value will be
   * done with it's default readAsBoolean method.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default values to store at each index
   *    of the parsed return array.
   *
   * @return Boolean representing the array of values.
   */
  public boolean[] getBooleanArrayProperty(
    String name,
    boolean defaultValue
  ) {
    // Each element is read on its own, so a blank or unparsable element takes defaultValue without
    // affecting the rest. A missing property yields an empty array, not null.
    String[] value = getArrayProperty(name);
    if (null != value) {
      boolean[] out = new boolean[value.length];
      for (int i = 0; i < out.length; i++) {
        out[i] = readAsBoolean(value[i], defaultValue);
      }

      return out;
    }

    return new boolean[0];
  }

  /**
   * Returns a boolean extracted from the property map.
   *
   * The value is read using Strings.readAsBoolean(*)
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default value to use if the name is not found.
   *
   * @return Boolean representing the value, or default if not found.
   *
   */
  public boolean getBooleanProperty(
    String name,
    boolean defaultValue
  ) {
    String value = getProperty(name);
    return readAsBoolean(value, defaultValue);
  }

  /**
   * Returns a char[] constructed from a comma (',') delimited list of characters.
   *
   * @param name Name of property to lookup value for.
   *
   * @return character array representing the matching delimited values.
   */
  public char[] getCharArrayProperty(String name) {
    String value = getProperty(name);
    if (null != value) {
      CharBuffer buffer = CharBuffer.allocate(value.length());
      for (int i = 0; i < value.length(); i++) {
        if (',' == value.charAt(i)) continue; // skip commas.
        buffer.append(value.charAt(i));
      }

      buffer.flip();
      char[] out = new char[buffer.limit()];
      buffer.get(out, 0, out.length);

      return out;
    }

    return null;
  }

  /**
   * Returns a character extracted from the property map. The first
   * character of the value is used to return. If no matching property
   * exists, then the supplied default is returned.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default value to use if the name is not found.
   *
   * @return character representing the value, or default if not found.
   *
   */
  public char getCharProperty(
    String name,
    char defaultValue
  ) {
    String value = getProperty(name);
    return readAsChar(value, defaultValue);
  }

  /**
   * Returns a list of DateTimes split on commas. Read of each value will be
   * done with it's default type() readAs method.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default values to store at each index
   *
   * @return DateTime array representing the array of values.
   */
  public DateTime[] getDateTimeArrayProperty(
    final String name,
    final DateTime defaultValue
  ) {
    String[] value = getArrayProperty(name);
    if (null != value) {
      DateTime[] out = new DateTime[value.length];
      for (int i = 0; i < out.length; i++) {
        // Elements are parsed in UTC with the configured date format; an element that fails to
        // parse is logged and replaced by defaultValue.
        out[i] = readAsDateTime(defaultValue, value[i], DateTimeZone.UTC);
      }
      return out;
    }
    return new DateTime[0];
  }

  /**
   * Returns the date formatter used to read and write date values.
   *
   * @return The date formatter of this instance.
   */
  public DateFormatter getDateFormat() {
    return dateFormat;
  }
  
  public DecimalFormat getDecimalFormat() {
    return (DecimalFormat)NumberFormatter.getInstance(decimalFormat);
  }

  /**
   * Returns a DateTime extracted from the property map. The configured
   * date format is used. A default time zone of UTC is assumed.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default value to use if the name is not found.
   *
   * @return DateTime representing the value, or default if not found.
   *
   */
  public DateTime getDateTimeProperty(
    final String name,
    final DateTime defaultValue
  ) {
    String value = getProperty(name);
    return readAsDateTime(defaultValue, value, DateTimeZone.UTC);
  }

  /**
   * Returns a DateTime extracted from the property map. The configured
   * date format is used with the specified time zone.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default value to use if the name is not found.
   * @param zone Time zone used to parse the value.
   *
   * @return DateTime representing the value, or default if not found.
   *
   */
  public DateTime getDateTimeProperty(
    final String name,
    final DateTime defaultValue,
    final DateTimeZone zone
  ) {
    String value = getProperty(name);
    return readAsDateTime(defaultValue, value, zone);
  }

  /**
   * Returns a LocalTime extracted from the property map. The configured
   * date format is used.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default value to use if the name is not found.
   *
   * @return LocalTime representing the value, or default if not found.
   *
   */
  public LocalTime getLocalTimeProperty(
    final String name,
    final LocalTime defaultValue
  ) {
    String value = getProperty(name);
    return readAsLocalTime(defaultValue, value);
  }

  /**
   * Returns a description of this property set if one is available;
   * a default description otherwise.
   *
   * @return String representing a description associated with this property instanceof.
   */
  public String getDescription() {
    if (null == description) return DEFAULT_DESCRIPTION;
    return description;
  }

  /**
   * Returns a list of doubles split on commas. Read of each value will be
   * done with it's default readAs method (double).
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default values to store at each index
   *
   * @return double array representing the array of values.
   */
  public double[] getDoubleArrayProperty(
    final String name,
    final double defaultValue
  ) {
    String[] value = getArrayProperty(name);
    if (null != value) {
      double[] out = new double[value.length];
      for (int i = 0; i < out.length; i++) {
        out[i] = readAsDouble(defaultValue, value[i]);
      }
      return out;
    }

    return new double[0];
  }

  /**
   * Returns a double extracted from the property map. If no matching property
   * exists, then the supplied default is returned.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default value to use if the name is not found.
   *
   * @return double representing the value, or default if not found.
   *
   */
  public double getDoubleProperty(
    String name,
    double defaultValue
  ) {
    return readAsDouble(defaultValue, getProperty(name));
  }

  /**
   * Returns a list of integers split on commas. Read of each value will be
   * done with it's default readAsInt method.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default values to store at each index
   *
   * @return integer array representing the array of values.
   */
  public int[] getIntArrayProperty(
    final String name,
    final int defaultValue
  ) {
    String[] value = getArrayProperty(name);
    if (null != value) {
      int[] out = new int[value.length];
      for (int i = 0; i < out.length; i++) {
        out[i] = readAsInt(defaultValue, value[i]);
      }
      return out;
    }
    return new int[0];
  }

  /**
   * Returns a integer extracted from the property map. If no matching property
   * exists, then the supplied default is returned.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default value to use if the name is not found.
   *
   * @return integer representing the value, or default if not found.
   *
   */
  public int getIntProperty(
    final String name,
    final int defaultValue
  ) {
    return readAsInt(defaultValue, getProperty(name));
  }

  /**
   * Returns a list of longs split on commas. Read of each value will be
   * done with it's default readAsLong method.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default values to store at each index
   *
   * @return long array representing the array of values.
   */
  public long[] getLongArrayProperty(
    final String name,
    final long defaultValue
  ) {
    String[] value = getArrayProperty(name);
    if (null != value) {
      long[] out = new long[value.length];
      for (int i = 0; i < out.length; i++) {
        out[i] = readAsLong(defaultValue, value[i]);
      }
      return out;
    }
    return new long[0];
  }

  /**
   * Returns a long extracted from the property map. If no matching property
   * exists, then the supplied default is returned.
   *
   * @param name Name of property to lookup value for.
   * @param defaultValue The default value to use if the name is not found.
   *
   * @return long representing the value, or default if not found.
   *
   */
  public long getLongProperty(
    final String name,
    final long defaultValue
  ) {
    return readAsLong(defaultValue, getProperty(name));
  }

  /**
   * Returns AN ARRAY of names associated with this PropertyMap.
   *
   * @return String[] containing all property names available in this instance. 
   */
  public String[] getNames() {
    String[] names = new String[storage.size()];
    storage.keySet().toArray(names);

    if (0 < names.length) {
      // Names come back in natural String order, so callers and getValues see a stable order
      // whatever the map's iteration order.
      Arrays.sort(names, 0,names.length, new Comparator<String>() {
        /**
         * @see Comparator#compare(Object o1, Object o2)
         */
        public int compare(String o1, String o2) {
          return o1.compareTo(o2);
        }
      });
    }

    return names;
  }

  public Property<?>[] toArray() {
    Property<?>[]  output = new Property[size()];
    int i = 0;
    for (Property<?> p : this) output[i++] = p;
    return output;
  }

  public Map<String, String> toMap() {
    HashMap<String, String> clone = new HashMap<String, String>();
    // Copies raw stored values without expansion; later changes to this instance do not reach the
    // copy.
    clone.putAll(storage);
    return clone;
  }

  public Properties toProperties() {
    Properties clone = new Properties();
    for (Map.Entry<String, String> entry : storage.entrySet()) {
      clone.setProperty(entry.getKey(), entry.getValue());
    }
    return clone;
  }

  /**
   * Returns the value associated with the 'name' of the property. If no such property
   * exists, null is returned.
   *
   * @param name Name of property to lookup value for.
   *
   * @return String representing the matching value.
   */
  public String getProperty(String name) {
    String tmp = storage.get(name);
    
    // A stored empty string counts as missing here, so it falls through to the environment and
    // then to system properties when those fallbacks are on. System properties are checked last,
    // so with both fallbacks enabled their result, when present, is the one returned. With neither fallback on, a
    // stored empty string is returned as is.
    if (null == tmp || 0 == tmp.length()) {
      if (useEnvProperties) {
        tmp = Environment.get().getEnvironmentProperty(name);
      }

      if (useSystemProperties) {
        final String env = tmp;
        if (null != name) {
          // A name written as a JVM define, e.g. "-Dlog.dir", is looked up as the system property
          // "log.dir".
          if (name.startsWith("-D")) {
            tmp = System.getProperty(name.substring(2));
          }
          else {
            tmp = System.getProperty(name);
          }
        }
        // An empty system property is reported as missing, the same rule getSystemPropertiesLike
        // applies.
        if (null != tmp && 0 == tmp.length()) {
          tmp = null;
        }
        if (null == tmp) tmp = env;
      }
    }

    // Every value found, from whichever source, passes through expand, so ${...} references inside
    // environment or system values are resolved too.
    return expand(tmp);
  }

  // Expands ${NAME} references with property values, e.g. ${DATA_CAPTURE_ROOT}/${PRODUCT_NAME}/app.log
  public String expand(String input) {
    // References resolve through getProperty, so a referenced value is itself expanded and may
    // come from the environment or system properties. A reference that resolves to null adds
    // nothing to the output, except HOSTNAME, which falls back to the local host name.
    if (null == input) return null;
    if (-1 == input.indexOf("${")) return input;

    char   next = 0;
    // Starts at one and a half times the input length; the append helpers grow it when a value
    // does not fit.
    CharBuffer buffer = CharBuffer.allocate(input.length() + input.length()/2);
    int  start = 0;
    int  stop = 0;
    String value = null;

    for (int i = 0; i < input.length(); i++) {
      next = input.charAt(i);

      // The last character cannot start a reference, and handling it here keeps the charAt(i+1)
      // below in range.
      if (i + 1 == input.length()) {
        buffer = append(buffer, next);
      }
      else {
        if ('$' == next && '{' == input.charAt(i+1)) {
          start = i + 1;

          // Leaves i on the closing brace so the outer loop's increment steps past it.
          for (; i < input.length() && '}' != input.charAt(i); i++) ;
          stop = i;

          // start points at '{', so the name lies between start+1 and stop; e.g. in "${A}/x" start
          // is 1, stop is 3 and the name is "A", giving "root/x" when A is "root".
          if (stop < input.length() && stop > start+1) {
            value = getProperty(input.substring(start + 1, stop));

            if (null != value) {
              buffer = append(buffer, value);
            }
            else {
              if ("HOSTNAME".equals(input.substring(start + 1, stop))) {
                buffer = append(buffer, URIHelper.getHostName());
              }
            }
          }
          else {
            buffer = append(buffer, input.substring(start - 1, stop));
          }
        }
        else {
          buffer = append(buffer, next);
        }
      }
    }

    buffer.flip();
    return buffer.toString();
  }

  private CharBuffer append(CharBuffer buffer, String next) {
    if (null == next) return buffer;
    // CharBuffer.append throws once capacity runs out, so room for the whole string is made before
    // appending.
    if (next.length() > (buffer.capacity() - buffer.position())) {
      buffer = Strings.expandBuffer(buffer, next.length());
    }
    buffer.append(next);
    return buffer;
  }

  private CharBuffer append(CharBuffer buffer, char next) {
    // A zero char is never written; when the buffer is full it grows by a third of its capacity.
    if (0 == next) return buffer;
    if (0 >= (buffer.capacity() - buffer.position())) {
      buffer = Strings.expandBuffer(buffer, buffer.capacity()/3);
    }
    buffer.append(next);
    return buffer;
  }

  /**
   * Returns a list of properties that match the specified set of wildcard
   * matches.
   *
   *
   * @return Property<String>[] representing the property/name value pairs that
   *  match the wildcard, or empty Set if none.
   */
  public Set<Property<String>> getProperties(String... wildcardPatterns) {
    IsLike[] constraints = new IsLike[wildcardPatterns.length];
    for (int i = 0; i < constraints.length; i++) {
      constraints[i] = new IsLike(wildcardPatterns[i]);
    }

    // A single pattern is used directly; several are combined with Or so a name matching any of
    // them is included.
    if (1 < constraints.length) {
      return getProperties(new Or(constraints));
    }

    return getProperties(constraints[0]);
  }

  /**
   * Returns a list of properties that match the specified set of wildcard
   * matches and constraints.
   *
   * @param constraint Name constraint.
   *
   * @return Property<String>[] representing the property/name value pairs that
   *  match the wildcard, or empty Set if none.
   */
  public Set<Property<String>> getProperties(Constraint constraint) {
    Set<Property<String>> tmp = new HashSet<Property<String>>();

    // Environment and system matches are added before stored ones, and only stored values are
    // passed through expand.
    if (useEnvProperties) {
      getEnvironmentLike(constraint, tmp);
    }
    if (useSystemProperties) {
      getSystemPropertiesLike(constraint, tmp);
    }

    for (String key : storage.keySet()) {
      if (constraint.allow(key)) {
        tmp.add(new Property<String>(key, expand(storage.get(key))));
      }
    }

    return tmp;
  }

  /**
   * Returns a list of properties that match the specified set of regular expression
   * matches.
   *
   * @return Property<String>[] representing the property/name value pairs that
   *  match the wildcard, or empty Set if none.
   */
  public Set<Property<String>> getProperties(Pattern regex) {
    return getProperties(new IsLike(regex));
  }

  private void getEnvironmentLike(
    Constraint constraint,
    Set<Property<String>> matching
  ) {
    Map<String, String> env = System.getenv();

    for (Map.Entry<String, String> entry : env.entrySet()) {
      if (constraint.allow(entry.getKey())) {
        matching.add(new Property<String>(entry.getKey(), env.get(entry.getKey())));
      }
    }
  }

  private void getSystemPropertiesLike(
    Constraint constraint,
    Set<Property<String>> matching
  ) {
    final Properties system = System.getProperties();
    final Set<?> names = system.keySet();

    for (Object key : names) {
      if (constraint.allow(key)) {
        String value = system.getProperty(key.toString());
        // An empty system property is reported with a null value, matching how getProperty treats
        // empty values.
        if (null != value && 0 == value.length()) {
          matching.add(new Property<String>(key.toString(), null));
        }
        else {
          matching.add(new Property<String>(key.toString(), system.getProperty(key.toString())));
        }
      }
    }
  }

  /**
   * Returns the value associated with the 'name' of the property. If no such property
   * exists, the defaultValue is returned.
   *
   * @param name Name of property to lookup value for.
   *
   * @return String representing the matching value, if one exists, default otherwise.
   */
  public String getProperty(String name, String defaultValue) {
    return Strings.coalesce(getProperty(name), defaultValue);
  }

  /**
   * Returns the first property value found with matching name. If no such property
   * exists, null is returned.
   *
   * @param alternatives Names of properties to lookup, in order.
   *
   * @return String representing the matching value.
   */
  public String find(String... alternatives) {
    String found = null;

    for (String name : alternatives) {
      found = getProperty(name);
      if (null != found) break;
    }

    return found;
  }

  /**
   * Returns the integer value of the first property found with matching name. If no such
   * property exists, defaultValue is returned.
   *
   * @param alternatives Names of properties to lookup, in order.
   *
   * @return integer representing the matching value.
   */
  public int findInt(int defaultValue, String... alternatives) {
    String found = null;

    // The search stops at the first name that has a value; if that value does not parse,
    // defaultValue is returned and later names are not tried.
    for (String name : alternatives) {
      found = getProperty(name);
      if (null != found) return readAsInt(defaultValue, found);
    }

    return defaultValue;
  }

  /**
   * Returns the long value of the first property found with matching name. If no such
   * property exists, defaultValue is returned.
   *
   * @param alternatives Names of properties to lookup, in order.
   *
   * @return long representing the matching value.
   */
  public long findLong(long defaultValue, String... alternatives) {
    String found = null;

    // As in findInt, only the first name with a value is parsed.
    for (String name : alternatives) {
      found = getProperty(name);
      if (null != found) return readAsLong(defaultValue, found);
    }

    return defaultValue;
  }

  /**
   * Returns AN ARRAY of values. One for each name returned by getNames().
   *
   * @return String[] containing all property values available in this instance.
   */
  public String[] getValues() {
    String[] names  = getNames();
    String[] values = new String[names.length];

    for (int i = 0; i < names.length; i++) {
      // Values are read raw from storage: no ${...} expansion and no environment or system
      // fallback, unlike getProperty.
      values[i] = storage.get(names[i]);
    }

    return values;
  }

  /**
   * If this Property instanceof equals another Property instanceof. That is if it has the same number of entries
   * and all of the values match return true;
   *
   * @param obj Other Parameters instanceof for comparison.
   *
   * @return boolean which is true if this is equal to obj and false otherwise.
   */
  public boolean equals(Object obj) {
    if (null == obj) return false;
    if (this == obj) return true;

    if (obj instanceof PropertyBag) {
      final PropertyBag tmp = (PropertyBag) obj;

      // Values are compared through getProperty on both sides, so ${...} expansion and any enabled
      // fallbacks take part in the comparison.
      if (tmp.size() == this.size()) {
        for (String each : storage.keySet()) {
          if (!Objects.equals(getProperty(each), tmp.getProperty(each))) {
            return false;
          }
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Combined hash created from all properties in the properties instanceof. The hash is an exclusive or of
   * each key and value hashcodes.
   *
   * @return The hashCode for this object.
   */
  public int hashCode() {
    int hash = 37;
    // XOR makes the hash independent of iteration order. A key and value with the same text cancel
    // out, e.g. an entry "a"="a" adds nothing.
    for (Map.Entry<String, String> entry : storage.entrySet()) {
      if (null != entry.getKey()) {
        hash ^= entry.getKey().hashCode();
      }
      if (null != entry.getValue()) {
        hash ^= entry.getValue().hashCode();
      }
    }
    return hash;
  }

  /**
   * Loads the property instanceof with name-value pairs from the specified string if
   * they are valid property strings:  Example format: {name=value; name2= value2; ... nameN=valueN;}
   *
   * @param propertyMap String representation of property name value pairs,
   *  delimited by semi colons or spaces.
   */
  public void loadFromString(String propertyMap) {
    if (null == propertyMap) return;

    // Anything before the first '{' is ignored, so a label in front of the map text is dropped;
    // input without a '{' loads nothing.
    int start = propertyMap.indexOf('{');
    if (-1 == start) return;

    String stringValue = propertyMap;
    if (0 < start) {
      stringValue = propertyMap.substring(start);
    }

    final Map<?, ?> map = (Map) PropertyBag.DEFAULT_WRITER.fromString(stringValue);

    if (null != map && !map.isEmpty()) {
      for (Map.Entry<?, ?> e : map.entrySet()) {
        // Entries with a null key or value are skipped and only traced.
        if (e.getKey() != null && e.getValue() != null) {
          setProperty(e.getKey().toString(), e.getValue().toString());
          if (logger.isTraceEnabled()) {
            logger.trace(
              "loaded property from map string: name:" + e.getKey().toString() +
              ", value:" + e.getValue().toString()
            );
          }
        }
        else {
          if (logger.isTraceEnabled()) {
            logger.trace(
              "failed to load property from map string entry:" + e
            );
          }
        }
      }
    }
    else {
      if (logger.isTraceEnabled()) {
        logger.trace("failed to load properties from map string: " + propertyMap);
      }
    }
  }

  /**
   * Loads the parameters into property values.
   *
   * @param commandLine Command line arguments to parse.
   * @param delimiter The delimiter to use to split of the name,
   *  value pairs.
   *
   */
  public void loadCommandLine(String[] commandLine, String delimiter) {
    if (null == commandLine) return;

    for (String param : commandLine) {
      parseNameValue(param, delimiter);
    }
  }

  /**
   * Loads the set of parameters (commandLine) into the name, value
   * pairs of this Property instanceof. The name,value pairs can
   * be specified as:
   *
   * pair ::= [--|-]<name>[=<value>]
   *
   * A '=' is used to separate name from value.
   *
   * @param commandLine Command line arguments to parse.
   */
  public void loadCommandLine(String[] commandLine) {
    if (null == commandLine) return;

    for (String param : commandLine) {
      parseNameValue(param);
    }
  }

  /**
   * Loads the set of property values from the provided Parameters instance
   * into this instance.
   *
   * @param defaults Property Map to load.
   */
  public void loadProperties(Parameters defaults) {
    if (null == defaults) return;
    if (defaults.isEmpty()) return;

    // Copies raw stored values, so ${...} references are copied unexpanded and later resolve
    // against this instance.
    for (Map.Entry<String, String> p : defaults.entrySet()) {
      setProperty(p.getKey(), p.getValue());
    }
  }

  /**
   * Loads the set of property values from the provided PropertyBag
   * into this instance.
   *
   * @param defaults Property Map to load.
   */
  public void loadProperties(PropertyBag defaults) {
    if (null == defaults) return;
    if (defaults.isEmpty()) return;

    for (Property<?> p : defaults) {
      setProperty(p.getName(), p.getStringValue());
    }
  }

  /**
   * Loads the set of property values from the provided Property (name,value) pairs.
   *
   * @param defaults Property array to load.
   */
  public void loadProperties(Collection<Property<?>> defaults) {
    if (null == defaults) return;
    if (defaults.isEmpty()) return;

    for (Property<?> p : defaults) {
      setProperty(p.getName(), p.getStringValue());
    }
  }

  /**
   * @return true if the Property set contains no [name,values] pairs; false otherwise.
   */
  public boolean isEmpty() {
    return storage.isEmpty();
  }

  /**
   * @see Iterable#iterator()
   */
  @SuppressWarnings("synthetic-access")
  public java.util.Iterator<Property<?>> iterator() {
    return new PropertyIterator();
  }

  /**
   * Returns a collection of name, value pairs of properties in this map. Name and 
   * Values are string.
   * 
   * @return The storage map that contains the properties as name value pairs.
   */
  public Set<Map.Entry<String, String>> entrySet() {
    return storage.entrySet();
  }

  /**
   * Loads the set of property values from the provided Properties map
   * into this instance.
   *
   * @param defaults Properties to load.
   */
  public void loadProperties(Properties defaults) {
    logger.trace("Entering loadProperties(Properties defaults) ...");

    if (null == defaults) return;
    if (defaults.isEmpty()) return;

    // Properties is a Hashtable whose methods lock the instance, so holding its lock keeps other
    // writers out while the entries are iterated.
    synchronized (defaults) {
      for (Map.Entry<?, ?> property : defaults.entrySet()) {
        
        logger.trace(
          "setting {} = {}",
          property.getKey().toString(),
          property.getValue().toString()
        );
        
        setProperty(property.getKey().toString(), property.getValue().toString());
      }
    }

    logger.trace("Leaving loadProperties(Properties defaults) ...");
  }

  /**
   * Sets a parameter instance so all date parsing is done with the
   * parameterized format.
   *
   * @param dateFormatString The date format to use when reading dates
   *  from the Parameters instance.
   */
  public void setDateFormat(String dateFormatString) {
    // A null or empty pattern leaves the current formatter in place, so storing an empty
    // date-format property keeps the old format.
    if (null == dateFormatString || 0 >= dateFormatString.length()) return;
    dateFormat = new DateFormatter(dateFormatString);
  }

  /**
   * Sets a parameter instance so all Double parsing is done with the
   * parameterized format.
   *
   * @param numberFormatString The decimal format to use when reading and
   *  writing doubles in the Parameters instance.
   */
  public void setDecimalFormat(String numberFormatString) {
    // A null or empty pattern keeps the current decimal format.
    if (null == numberFormatString || 0 >= numberFormatString.length()) return;
    decimalFormat = numberFormatString;
  }

  /**
   * Sets the descrition of the Property set instance.
   *
   * @param description Description to use to self describe this property set.
   */
  public PropertyBag setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * Adds the specified Entry to the Property instanceof if it has a non empty
   * property name.
   *
   * @param newEntry
   */
  public PropertyBag setProperty(Property<?> newEntry) {
    if (null == newEntry || null == newEntry.getName() || 0 == newEntry.getName().length()) {
      return this;
    }
    setProperty(newEntry.getName(), newEntry.getStringValue());
    return this;
  }

  /**
   * Adds the parameter to the property storage. The parameter is actually stored as a delimed
   * string.
   *
   * @param name Name of property to set value for.
   * @param value Character value to store in specified property.
   */
  public PropertyBag setProperty(
    String name,
    char value
  ) {
    char[] converted = new char[1];
    converted[0] = value;
    setProperty(name, new String(converted));
    return this;
  }

  /**
   * Adds the parameter to the property storage. The parameter is actually stored as a delimed
   * string.
   *
   * @param name Name of property to set value for.
   * @param value Character value to store in specified property.
   */
  public PropertyBag setProperty(
    String name,
    char[] value
  ) {
    // Room for n characters and n-1 commas, e.g. {'a','b','c'} gives 5 chars, "a,b,c"; an empty
    // array gives an empty string.
    char[] converted = new char[(0 == value.length ? 0 : value.length * 2 - 1)];
    int    j = 0;

    for (int i = 0; i < value.length; i++) {
      if (0 < i) converted[j++] = ',';
      converted[j++] = value[i];
    }

    setProperty(name, new String(converted));
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Boolean value to store in specified property.
   */
  public PropertyBag setProperty(
    String name,
    boolean value
  ) {
    setProperty(name, Boolean.toString(value));
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Boolean array value to store in specified property.
   */
  public PropertyBag setProperty(
    String name,
    boolean[] value
  ) {
    if (null == name || 0 == name.length()) return this;

    // Each element is followed by a comma and the last one is trimmed, e.g. {true,false} becomes
    // "true,false". Four chars per element is only a starting capacity.
    StringBuilder concatinated = new StringBuilder(value.length*4);
    for (boolean entry : value) {
      concatinated.append(Boolean.toString(entry));
      concatinated.append(",");
    }
    if (0 < concatinated.length()) {
      concatinated.deleteCharAt(concatinated.length()-1);
    }

    setProperty(name, concatinated.toString());
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Date instance to store in specified property.
   *
   * @see DateFormatter
   * @see DateTime
   */
  @SuppressWarnings("deprecation")
  public PropertyBag setProperty(
    String name,
    Date value
  ) {
    if (null != value) {
      setProperty(name, dateFormat.format(value));
    }
    return this;
  }

  /** 
   * Sets property value to provided DateTime value. 
   * 
   * @param name Name of property to set value for.
   * @param value DateTime instance to store in specified property.
   * 
   * @see DateTime
   */
  public PropertyBag setProperty(
    String name,
    DateTime value
  ) {
    if (null != value) {
      setProperty(name, dateFormat.format(value));
    }
    return this;
  }

  /** 
   * Sets property value to provided LocalTime value. 
   * 
   * @param name Name of property to set value for.
   * @param value LocalTime instance to store in specified property.
   * 
   * @see LocalTime
   */
  public PropertyBag setProperty(
    String name,
    LocalTime value
  ) {
    if (null != value) {
      setProperty(name, dateFormat.format(value));
    }
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Date array to store in specified property.
   *
   * @see DateFormatter
   * @see DateTime
   */
  @SuppressWarnings("deprecation")
  public PropertyBag setProperty(
    String name,
    Date[] value
  ) {
    if (null == name || 0 == name.length()) return this;

    // Nineteen chars per element is a starting estimate; the builder grows if formatted dates are
    // longer.
    StringBuilder concatinated = new StringBuilder(value.length * 19);
    for (Date entry : value) {
      concatinated.append(dateFormat.format(entry));
      concatinated.append(",");
    }
    if (0 < concatinated.length()) {
      concatinated.deleteCharAt(concatinated.length() - 1);
    }

    setProperty(name, concatinated.toString());
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value DateTime array to store in specified property.
   *
   * @see DateFormatter
   * @see DateTime
   */
  public PropertyBag setProperty(
    final String name,
    final DateTime[] value
  ) {
    if (null == name || 0 == name.length()) return this;

    final StringBuilder concatinated = new StringBuilder(value.length * 19);
    for (final DateTime entry : value) {
      concatinated.append(dateFormat.format(entry));
      concatinated.append(",");
    }
    if (0 < concatinated.length()) {
      concatinated.deleteCharAt(concatinated.length() - 1);
    }

    setProperty(name, concatinated.toString());
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value LocalTime array to store in specified property.
   *
   * @see DateFormatter
   * @see LocalTime
   */
  public PropertyBag setProperty(
    String name,
    LocalTime[] value
  ) {
    if (null == name || 0 == name.length()) return this;

    StringBuilder concatinated = new StringBuilder(value.length * 19);
    for (LocalTime entry : value) {
      concatinated.append(dateFormat.format(entry));
      concatinated.append(",");
    }
    if (0 < concatinated.length()) {
      concatinated.deleteCharAt(concatinated.length() - 1);
    }

    setProperty(name, concatinated.toString());
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Double value to store in specified property.
   */
  @Override
  public PropertyBag setProperty(
    String name,
    double value
  ) {
    // With a decimal format set, output follows that pattern and readAsDouble parses with the same
    // one; otherwise Double.toString is used.
    if (null != decimalFormat) {
      setProperty(name, NumberFormatter.getInstance(decimalFormat).format(value));
    }
    else {
      setProperty(name, Double.toString(value));
    }
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Double array to store in specified property.
   */
  @Override
  public PropertyBag setProperty(
    String name,
    double[] value
  ) {
    if (null == name || 0 == name.length()) return this;

    StringBuilder concatinated = new StringBuilder(value.length * 16);
    for (double entry : value) {
      if (null != decimalFormat) {
        concatinated.append(NumberFormatter.getInstance(decimalFormat).format(entry));
      }
      else {
        concatinated.append(Double.toString(entry));
      }
      concatinated.append(",");
    }
    if (0 < concatinated.length()) {
      concatinated.deleteCharAt(concatinated.length() - 1);
    }

    setProperty(name, concatinated.toString());
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Integer value to store in specified property.
   */
  public PropertyBag setProperty(
    String name,
    int value
  ) {
    setProperty(name, Integer.toString(value));
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Integer array to store in specified property.
   */
  @Override
  public PropertyBag setProperty(
    String name,
    int[] value
  ) {
    if (null == name || 0 == name.length()) return this;

    StringBuilder concatinated = new StringBuilder(value.length * 8);
    for (int entry : value) {
      concatinated.append(Integer.toString(entry));
      concatinated.append(",");
    }
    if (0 < concatinated.length()) {
      concatinated.deleteCharAt(concatinated.length() - 1);
    }

    setProperty(name, concatinated.toString());
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Long value to store in specified property.
   */
  public PropertyBag setProperty(
    String name,
    long value
  ) {
    setProperty(name, Long.toString(value));
    return this;
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value Long array to store in specified property.
   */
  @Override
  public PropertyBag setProperty(
    String name,
    long[] value
  ) {
    if (null == name || 0 == name.length()) return this;

    StringBuilder concatinated = new StringBuilder(value.length * 16);
    for (long entry : value) {
      concatinated.append(Long.toString(entry));
      concatinated.append(",");
    }
    if (0 < concatinated.length()) {
      concatinated.deleteCharAt(concatinated.length() - 1);
    }

    setProperty(name, concatinated.toString());
    return this;
  }

  /**
   * Sets the parameter name to the value provided. If the parameter is a date format
   * descriptor, apply the date format.
   *
   * @param name Name of property to set value for.
   * @param value String value to store in specified property.
   *
   * @see DateFormatter
   * @see DateTime
   */
  public PropertyBag setProperty(
    String name,
    String value
  ) {
    String old = null;

    // The dash prefix is removed before anything else, so "--port", "-port" and "port" all name
    // the same entry. Only one prefix is removed: "---x" becomes "-x".
    name = stripDashes(name);

    if (null == name || 0 == name.length()) {
      return this;
    }

    // ConcurrentHashMap rejects null values, so a missing value is stored as an empty string,
    // which getProperty treats like a missing entry when fallbacks are enabled.
    if (null == value) {
      value = "";
    }
    
    // Quotes are stripped only from single values; a comma-separated list is stored verbatim so
    // each element keeps its own quoting.
    if (-1 == value.indexOf(",")) {
      value = Strings.stripQuotes(value);
    }
    
    // Both branches return the previous value, which listeners receive as the old value.
    if (storage.containsKey(name)) {
      old  = storage.replace(name, value);
    }
    else {
      old = storage.put(name, value);
    }

    // Names under this class's package also reconfigure the instance, e.g. storing
    // "com.renletro.utils.commandline.dateFormat" replaces the date formatter. The value is stored
    // first, so it stays visible as an ordinary property too.
    if (name.startsWith(Parameters.class.getPackage().getName())) {
      setInternalProperties(name, value);
    }

    // Runs for every change, with or without listeners, because it also clears the cached toString
    // text.
    notifyListeners(name, old, value);
    return this;
  }
  
  private transient String cacheToString;
  
  protected void notifyListeners(String name, String oldValue, String newValue) {
    // The cached toString text is dropped on every call, before the early return below.
    cacheToString = null;
    
    // Listeners hear only real changes; setting the same value again, or removing a name that was
    // absent, fires nothing.
    if (null == listeners || (null == newValue ? null == oldValue : newValue.equals(oldValue))) return;

    // Same lock as addListener and removeListener, so the list cannot change during delivery.
    // Listeners run on the caller's thread while this lock is held.
    synchronized (this) {
      if (null == listeners) return;
      for (PropertyBag.PropertyChangeListener listener : listeners) {
        listener.propertyChanged(name, oldValue, newValue);
      }
    }
  }
  
  /**
   * Registers a listener for property change events. A listener is
   * registered at most once.
   *
   * @param listener PropertyBag listener for property name value change events.
   * @throws NullPointerException if the listener is null.
   * @see PropertyBag.PropertyChangeListener
   */
  @SuppressWarnings("hiding")
  public void addListener(PropertyBag.PropertyChangeListener listener) {
    if (null == listener) {
      throw new NullPointerException(
        "Attempted to register null listener for Property Change Events"
      );
    }
    synchronized (this) {
      if (null == listeners) {
        listeners = new java.util.ArrayList<PropertyBag.PropertyChangeListener>();
      }
      // Duplicates are found by identity, not equals, so two equal but distinct listeners are both
      // registered.
      for (PropertyBag.PropertyChangeListener exists : listeners) {
        if (exists == listener) {
          logger.warn(
            "Cannot register for property change events more than once: " +
            listener.getClass().getName() + "::" + listener
          );
          return;
        }
      }
      listeners.add(listener);
    }
  }
  
  @SuppressWarnings("hiding")
  public void removeListener(PropertyBag.PropertyChangeListener listener) {
    synchronized (this) {
      if (null != listeners) {
        listeners.remove(listener);
        // Dropping the empty list lets notifyListeners return early on its null check.
        if (listeners.isEmpty()) listeners = null;
      }
    }
  }
  
  /**
   * Listeners and the toString cache are transient; after deserialization there are no listeners
   * and the text is rebuilt on first use.
   */
  private transient java.util.List<PropertyBag.PropertyChangeListener> listeners;


  /**
   * The prefix check in setProperty is case sensitive, but the match against each setting name
   * here ignores case.
   */
  private void setInternalProperties(String name, String value) {
    if (name.equalsIgnoreCase(DATE_FORMAT_PROPERTY)) {
      setDateFormat(value);
    }
    else if (name.equalsIgnoreCase(DESCRIPTION_PROPERTY)) {
      setDescription(value);
    }
    else if (name.equalsIgnoreCase(DOUBLE_FORMAT_PROPERTY)) {
      setDecimalFormat(value);
    }
  }

  /**
   * Sets the parameter name to the value provided.
   *
   * @param name Name of property to set value for.
   * @param value String array to store in specified property.
   */
  public PropertyBag setProperty(
    String name,
    String[] value
  ) {
    if (null == name || 0 == name.length()) return this;

    // Elements are joined unchanged, so an element that itself contains a comma comes back as
    // several elements from getArrayProperty.
    StringBuilder concatinated = new StringBuilder(value.length * 16);
    for (String entry : value) {
      concatinated.append(entry);
      concatinated.append(",");
    }

    if (0 < concatinated.length()) {
      concatinated.deleteCharAt(concatinated.length() - 1);
    }

    setProperty(name, concatinated.toString());
    return this;
  }

  private void parseNameValue(String param, String delimiter) {
    if (null == param || 0 == param.length()) return;
    param = Strings.decodeUnicode(param);

    final String[] nameAndValue = Strings.splitPair(param, delimiter);
    if (2 == nameAndValue.length) {
      setProperty(nameAndValue[NAME_INDEX], nameAndValue[VALUE_INDEX]);
    }
    else if (1 == nameAndValue.length) {
      setProperty(nameAndValue[NAME_INDEX], "");
    }
  }

  private void parseNameValue(String param) {
    parseNameValue(param, "=");
  }

  private char readAsChar(
    final String value,
    final char defaultValue
  ) {
    // Only the first character is used, so "yes" reads as 'y'.
    if (null == value || 0 == value.length()) return defaultValue;
    return value.charAt(0);
  }

  private boolean readAsBoolean(
    final String value,
    final boolean defaultValue
  ) {
    // Blank means default; any other text is decided by Strings.readAsBoolean alone, since
    // defaultValue is not passed on.
    if (null == value || 0 == value.length()) return defaultValue;
    return Strings.readAsBoolean(value);
  }

  private DateTime readAsDateTime(
    final DateTime defaultValue,
    final String value,
    final DateTimeZone zone
  ) {
    if (null == value || 0L == value.length()) return defaultValue;
    DateTime date;

    // A malformed date never reaches the caller as an exception; it is logged with the expected
    // pattern and defaultValue is returned.
    try {
      date = dateFormat.parseAsDateTime(value, zone);
    }
    catch (Exception log) {
      logger.warn(
        "String value: " + value + " is not in expected Date format: " +
        dateFormat.toPattern() + ", " + log, log
      );
      date = defaultValue;
    }

    return date;
  }
  
  private LocalTime readAsLocalTime(
    final LocalTime defaultValue,
    final String value
  ) {
    if (null == value || 0L == value.length()) return defaultValue;
    LocalTime time;

    try {
      time = dateFormat.parseAsLocalTime(value);
    }
    catch (Exception log) {
      logger.warn(
        "String value: " + value + " is not in expected Time format, " + log, log
      );
      time = defaultValue;
    }

    return time;
  }

  private double readAsDouble(
    double defaultValue,
    String value
  ) {
    if (null == value || 0.0 == value.length()) return defaultValue;

    try {
      // With a decimal format set, values are parsed with the same pattern the double setters
      // write with, so stored doubles read back.
      if (null != decimalFormat) {
        return NumberFormatter.getInstance(decimalFormat).parse(value).doubleValue();
      }
      else {
        return Double.parseDouble(value);
      }
    }
    catch (Exception ignore) {
    }

    return defaultValue;
  }

  private int readAsInt(
    int defaultValue,
    String value
  ) {
    // Parse failures, including values outside int range such as "3000000000", return defaultValue
    // without logging.
    if (null == value || 0 == value.length()) return defaultValue;
    int tmp = defaultValue;

    try {
      tmp = Integer.parseInt(value);
    }
    catch (Exception ignore) {
    }

    return tmp;
  }

  private long readAsLong(
    long defaultValue,
    String value
  ) {
    // Parse failures, including values outside long range, fall back to defaultValue without
    // logging.
    if (null == value || 0L == value.length()) return defaultValue;
    long tmp = defaultValue;

    try {
      tmp = Long.parseLong(value);
    }
    catch (Exception ignore) {
    }

    return tmp;
  }

  protected String stripDashes(String entry) {
    if (null == entry) return null;

    if (entry.startsWith(PARAM_DASH_DASH)) {
      return entry.substring(PARAM_DASH_DASH.length());
    }
    else if (entry.startsWith(PARAM_DASH)) {
      return entry.substring(PARAM_DASH.length());
    }
    else {
      return entry;
    }
  }

  /**
   * Removes the named parameter from the property list.
   *
   * @param name Name of property to remove from property list.
   */
  public Property<?> remove(String name) {
    Property<String> removed = null;
    final String value = storage.remove(name);
    
    if (null != value) {
      removed = new Property<String>(name, value);
    }
    
    // Listeners receive null as the new value; removing an absent name notifies nobody.
    notifyListeners(name, value, null);
    return removed;
  }

  /**
   * Removes all properties from list.
   *
   */
  public void clear() {
    storage.clear();
    cacheToString = null;
  }

  /**
   * @return Number of properties in this Property instanceof.
   */
  public int size() {
    return storage.size();
  }

  /**
   * Sort of dumps the Property list as a table object. The table will have
   * the following columns; name and value.
   *
   * @return A Table instanceof containing one row for each actual name,value pair
   *  in the Properties instanceof.
   */
  public ListTable toTable() {
    ListTable copy = new ListTable(0, 2);
    copy.setTitle("properties");
    copy.setName("properties");

    copy.getColumn(0).setName("name");
    copy.getColumn(0).setType(String.class);

    copy.getColumn(1).setName("value");
    copy.getColumn(1).setType(String.class);

    if (!storage.isEmpty()) {
      for (String name : storage.keySet()) {
        // Rows follow map iteration order, not name order, and entries with an empty name are
        // skipped.
        if (null == name || 0 == name.length()) continue;

        Table.Row nextRow = copy.newRow();
        nextRow.getCell(0).setData(name);
        nextRow.getCell(1).setData(storage.get(name));
      }
    }

    return copy;
  }

  /**
   * @return A description of this Property instanceof.
   */
  public String toString() {
    // Built once and reused until the next set or remove clears it through notifyListeners.
    if (null == cacheToString) {
      cacheToString =
        getClass().getSimpleName().toLowerCase() + ":" + 
        PropertyBag.DEFAULT_WRITER.toString(storage)
      ;
    }
    return cacheToString;
  }

  /**
   * Iterates a sorted snapshot of the names taken at creation; values are read from storage at
   * each next(), so later changes to a value are seen.
   */
  private class PropertyIterator
    implements Iterator<Property<?>> {
    String current = null;
    String[] keys = null;
    int index = 0;

    private PropertyIterator() {
      keys = storage.keySet().toArray(new String[storage.size()]);

      if (0 < keys.length) {
        Arrays.sort(
          keys, 0, keys.length,
          new Comparator<String>() {
          public int compare(String o1, String o2) {
            return o1.compareTo(o2);
          }
        }
        );
      }
    }

    /**
     * @see Iterator#hasNext()
     */
    public boolean hasNext() {
      return index < keys.length;
    }

    /**
     * @see Iterator#next()
     */
    public Property<?> next() {
      if (index >= keys.length) {
        throw new IndexOutOfBoundsException(
          "index: " + index + " is not in range: 0->" +
          keys.length
        );
      }

      current = keys[index];

      final Property<String> next = new Property<String>(current, storage.get(current));

      index++;
      return next;
    }

    /**
     * @see Iterator#remove()
     */
    public void remove() {
      // Removes the name last returned by next() straight from storage, without going through
      // remove(String).
      storage.remove(current);
      cacheToString = null;
    }
  }
}

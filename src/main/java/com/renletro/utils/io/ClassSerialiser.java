/*
 * Converts between Class objects and their names, as a Serialiser subtype: writing emits the
 * class's JVM name, and reading maps the text back to a Class. On read, names without a dot are
 * first looked up in a table of short aliases, then resolved with Class.forName. The static block
 * fixes the default open and close escapes from configuration when the class loads, and the
 * default constructor applies them.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.TimeInterval;
import com.renletro.utils.net.Subnet;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class ClassSerialiser extends Serialiser {

    private static final long serialVersionUID = 1L;

    /**
     * Aliases map primitive-style names to wrapper classes, so reading "int" yields Integer.class,
     * not int.class; names absent here, such as "BigDecimal" in lower case, are not recognised as
     * aliases.
     */
    public static final Map<String, Class<?>> ABBREV = new HashMap<String, Class<?>>() {

        private static final long serialVersionUID = 1L;
        {
            put("String", String.class);
            put("string", String.class);
            put("Integer", Integer.class);
            put("integer", Integer.class);
            put("int", Integer.class);
            put("Int", Integer.class);
            put("Short", Short.class);
            put("short", Short.class);
            put("Double", Double.class);
            put("double", Double.class);
            put("Float", Float.class);
            put("float", Float.class);
            put("Long", Long.class);
            put("long", Long.class);
            put("Date", Date.class);
            put("DateTime", DateTime.class);
            put("LocalDateTime", LocalDateTime.class);
            put("Time", Time.class);
            put("time", Time.class);
            put("Timestamp", Timestamp.class);
            put("timestamp", Timestamp.class);
            put("Byte", Byte.class);
            put("byte", Byte.class);
            put("Char", Character.class);
            put("char", Character.class);
            put("Boolean", Boolean.class);
            put("boolean", Boolean.class);
            put("BigInteger", BigInteger.class);
            put("BigInt", BigInteger.class);
            put("BigDecimal", BigDecimal.class);
            put("Subnet", Subnet.class);
            put("subnet", Subnet.class);
            put("Interval", TimeInterval.class);
            put("interval", TimeInterval.class);
        }
    };

    private static String OPEN = null;
    private static String CLOSE = null;

    static {
        // Runs once at class load, so SystemContext must already hold a configuration for
        // Serialiser; the returned pair is (open, close).
        Configuration config = SystemContext.get().getConfiguration(Serialiser.class);
        String[] chars = readEscapeCharacters(config.getProperty(CLASS_ESCAPE), config.getProperty(CLASS_ESCAPE_OPEN),
                config.getProperty(CLASS_ESCAPE_CLOSE));
        OPEN = chars[0];
        CLOSE = chars[1];
    }

    /**
     * Default constructor
     */
    public ClassSerialiser() {
        this.setEscape(OPEN, CLOSE);
    }

    /**
     * Constructor
     *
     * @param escape The escape to use when serializing a single object
     */
    public ClassSerialiser(final String escape) {
        super(escape);
    }

    /**
     * Constructor
     * 
     * @param open  The prefix to use when serializing a single object
     * @param close The suffix to use when serializing a single object
     */
    public ClassSerialiser(final String open, final String close) {
        super(open, close);
    }

     @Override
    protected boolean isSerializable(final Object data) {
        return (data instanceof Class);
    }

    @Override
    protected String format(final Object value) {
        // getName gives the binary form for arrays, e.g. "[Ljava.lang.String;", which contains a
        // dot and so goes straight to Class.forName on read.
        return ((Class<?>) value).getName();
    }

    @Override
    protected Object read(String serialized) {
        // Only dot-free names can be aliases; fully qualified names skip the table.
        if (-1 == serialized.indexOf('.')) {
            Class<?> found = null;
            if (serialized.endsWith("[]")) {
                serialized = serialized.substring(0, serialized.length() - 2);
                found = ABBREV.get(serialized);
                if (null != found) {
                    // found abbreviation, use the full class name of the element to build the array
                    serialized = found.toString().substring(6) + "[]";
                    found = null;
                }
            }
            else {
                found = ABBREV.get(serialized);
            }
            if (null != found) {
                return found;
            }
        }

        // user wants us to try to resolve the class
        try {
            if (serialized.endsWith("[]")) {
                // build array class
                final Class<?> clazz = Class.forName(serialized.substring(0, serialized.length() - 2));
                // A one-element array is created only to obtain its runtime class, e.g.
                // Integer[].class from Integer.class; only a single trailing "[]" is handled here.
                final Object array = Array.newInstance(clazz, 1);
                return array.getClass();
            }
            else {
                return Class.forName(serialized);
            }
        }
        catch (final ClassNotFoundException escalate) {
            // Lookup failures surface as an unchecked exception that names the text that failed.
            throw new RenletroRuntimeException("Could not create class: " + serialized, escalate);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A fresh instance picks up the configured escapes first, then the source's open, close,
        // format and nullSynonyms overwrite them.
        final ClassSerialiser copy = new ClassSerialiser();
        copy.close = this.close;
        copy.format = this.format;
        copy.open = this.open;
        copy.nullSynonyms = this.nullSynonyms;
        return copy;
    }
}

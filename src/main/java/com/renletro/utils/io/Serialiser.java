/*
 * Converts values to escaped strings and back, as the base for the typed serialisers. On the way
 * out, format() turns a value into text and the write overloads wrap it in the instance's open and
 * close escapes. On the way in, fromString trims those escapes with findStart and findEnd and
 * hands the rest to read(), which subclasses override to build typed values. The default escapes
 * are read from the Serialiser configuration once, when the class is initialised, and each
 * instance may replace them with setEscape. The format, the character substitutions and the null
 * synonyms are per-instance state read by format(), read() and isNull().
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Environment;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.Table;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.AutoXMLReader;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for all string serialisers.
 *
 * Provides basic functionality for writing and reading data to and from strings, ensuring consistency in any 
 * default formatting (decimal separators, date formats and escape characters).
 */
public class Serialiser implements Writer, Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Matches a bare locale code: two lowercase letters, optionally followed by an underscore and
     * two uppercase letters. So "en" and "en_GB" match, while "en-GB" and "EN" do not; setFormat
     * uses it to decide whether a format is also a locale.
     */
    private static final Pattern LOCALE_CODE = 
    Pattern.compile(
        "\\A" + 
        "[a-z]{2}" + 
        "(_[A-Z]{2})?" + 
        "\\Z");

    /**
     * Text that format() produces for a null value; fromString reads it back as null only if it is
     * also listed in nullSynonyms, because isNull checks just that array.
     */
    protected static final String NULL_STRING = "null";
    /**
     * Splits a combined escape option into its open and close parts, so "[|]" gives open "[" and
     * close "]".
     */
    private static final char ESCAPE_SEPARATOR = '|';

    static private final Logger logger = LogManager.getLogger(Serialiser.class);

    /**
     *  Symbol identifying the start escape for all Strings
     */
    public static final String STRING_ESCAPE
        = SystemContext.getOptionName(Serialiser.class, "string", "escape");
    
    /**
     *  Symbol identifying the start escape for Strings
     */
    public static final String STRING_ESCAPE_OPEN
        = SystemContext.getOptionName(Serialiser.class, "string", "open");
    
    /**
     *  Symbol identifying the closing escape for Strings
     */
    public static final String STRING_ESCAPE_CLOSE
        = SystemContext.getOptionName(Serialiser.class, "string", "close");
    
    /**
     *  Symbol identifying the start escape for all Characters
     */
    public static final String CHAR_ESCAPE
        = SystemContext.getOptionName(Serialiser.class, "char", "escape");
    
    /**
     *  Symbol identifying the start escape for Characters
     */
    public static final String CHAR_ESCAPE_OPEN
        = SystemContext.getOptionName(Serialiser.class, "char", "open");
    
    /**
     *  Symbol identifying the closing escape for Characters
     */
    public static final String CHAR_ESCAPE_CLOSE
        = SystemContext.getOptionName(Serialiser.class, "char", "close");
    
    /**
     *  Symbol identifying the start escape for all Classes or Objects
     */
    public static final String CLASS_ESCAPE
        = SystemContext.getOptionName(Serialiser.class, "class", "escape");
    
    /**
     *  Symbol identifying the start escape for Classes or Objects
     */
    public static final String CLASS_ESCAPE_OPEN
        = SystemContext.getOptionName(Serialiser.class, "class", "open");
    
    /**
     *  Symbol identifying the closing escape for Classes or Objects
     */
    public static final String CLASS_ESCAPE_CLOSE
        = SystemContext.getOptionName(Serialiser.class, "class", "close");

    /**
     * Like the other getOptionName constants, this is the name of an option, used as the key to
     * Configuration.getProperty as the static block does with the escape names, not a configured
     * value.
     */
    public static final String BOOLEAN_TRUE
        = SystemContext.getOptionName(Serialiser.class, "boolean", "true");

    public static final String BOOLEAN_FALSE
        = SystemContext.getOptionName(Serialiser.class, "boolean", "false");

    /**
     *  Symbol identifying the opening escape for all Booleans
     */
    public static final String BOOLEAN_ESCAPE
        = SystemContext.getOptionName(Serialiser.class, "boolean", "escape");
    
    /**
     *  Symbol identifying the opening escape for Booleans
     */
    public static final String BOOLEAN_ESCAPE_OPEN
        = SystemContext.getOptionName(Serialiser.class, "boolean", "open");
    
    /**
     *  Symbol identifying the closing escape for Booleans
     */
    public static final String BOOLEAN_ESCAPE_CLOSE
        = SystemContext.getOptionName(Serialiser.class, "boolean", "close");

    public static final String DATE_FORMAT
        = SystemContext.getOptionName(Serialiser.class, "date");

    public static final String DATETIME_FORMAT
        = SystemContext.getOptionName(Serialiser.class, "datetime");

    /**
     *  Symbol identifying the opening escape for all Dates
     */
    public static final String DATE_ESCAPE
        = SystemContext.getOptionName(Serialiser.class, "date", "escape");
    
    /**
     *  Symbol identifying the opening escape for Dates
     */
    public static final String DATE_ESCAPE_OPEN
        = SystemContext.getOptionName(Serialiser.class, "date", "open");
    
    /**
     *  Symbol identifying the closing escape for Dates
     */
    public static final String DATE_ESCAPE_CLOSE
        = SystemContext.getOptionName(Serialiser.class, "date", "close");

    public static final String TIME_FORMAT
        = SystemContext.getOptionName(Serialiser.class, "time");

    public static final String TIMESTAMP_FORMAT
        = SystemContext.getOptionName(Serialiser.class, "timestamp");

    public static final String DECIMAL_FORMAT
        = SystemContext.getOptionName(Serialiser.class, "decimal");

    public static final String INTEGER_FORMAT
        = SystemContext.getOptionName(Serialiser.class, "integer");

    /**
     *  Symbol identifying the opening escape for all Numbers
     */
    public static final String NUMBER_ESCAPE
        = SystemContext.getOptionName(Serialiser.class, "number", "escape");
    
    /**
     *  Symbol identifying the opening escape for Number
     */
    public static final String NUMBER_ESCAPE_OPEN
        = SystemContext.getOptionName(Serialiser.class, "number", "open");
    
    /**
     *  Symbol identifying the closing escape for Number
     */
    public static final String NUMBER_ESCAPE_CLOSE
        = SystemContext.getOptionName(Serialiser.class, "number", "close");

    public static final String ARRAY_SEPARATOR
        = SystemContext.getOptionName(Serialiser.class, "array", "separator");

    public static final String ENCLOSE_ARRAYS
        = SystemContext.getOptionName(Serialiser.class, "array", "enclose");

    /**
     *  Symbol identifying the opening escape for Arrays
     */
    public static final String OPEN_ARRAYS
        = SystemContext.getOptionName(Serialiser.class, "array", "open");
    
    /**
     *  Symbol identifying the closing escape for Arrays
     */
    public static final String CLOSE_ARRAYS
        = SystemContext.getOptionName(Serialiser.class, "array", "close");

    public static final String COLLECTION_SEPARATOR
        = SystemContext.getOptionName(Serialiser.class, "collection", "separator");

    public static final String PAIR_SEPARATOR
        = SystemContext.getOptionName(Serialiser.class, "pair", "separator");

    public static final String ENCLOSE_COLLECTIONS
        = SystemContext.getOptionName(Serialiser.class, "collection", "enclose");

    /**
     *  Symbol identifying the opening escape for Collections
     */
    public static final String OPEN_COLLECTIONS
        = SystemContext.getOptionName(Serialiser.class, "collection", "open");
    
    /**
     *  Symbol identifying the closing escape for Collections
     */
    public static final String CLOSE_COLLECTIONS
        = SystemContext.getOptionName(Serialiser.class, "collection", "close");

    /**
     *  Global format for {@code DecimalFormatSymbols} for this JVM
     */
    public static DecimalFormatSymbols LOCAL_DECIMAL_FORMATS
        = DecimalFormatSymbols.getInstance();

    /**
     * Default escapes, set once in the static block and copied into each instance by the
     * no-argument constructor; a null here leaves new instances with no escape on that side.
     */
    private static String OPEN = null;
    private static String CLOSE = null;
    
    static
    {
        // Runs once at class initialisation, so later configuration changes do not reach OPEN and
        // CLOSE. The combined STRING_ESCAPE option is passed first and wins over the separate open
        // and close options whenever it is non-empty.
        Configuration config
            = SystemContext.get().getConfiguration(Serialiser.class);

        String[] chars = readEscapeCharacters(
            config.getProperty(STRING_ESCAPE),
            config.getProperty(STRING_ESCAPE_OPEN),
            config.getProperty(STRING_ESCAPE_CLOSE));

        OPEN  = chars[0];
        CLOSE = chars[1];
    }


    /**
     * Resolves escapes into {open, close}. A non-empty combined escape is split at its first '|'
     * when that separator lies past index 0; otherwise it is used for both sides, so "'" gives
     * {"'", "'"} and "|x" is used whole. The separate open and close are used only when the
     * combined escape is null or empty: an empty close becomes null, and without an open both
     * entries stay null, so a close given alone is dropped.
     */
    public static String[] readEscapeCharacters
        (String escape, String open, String close)
    {
        String[] out = new String[2];

        if (null != escape && !escape.isEmpty())
        {
            if (0 < escape.indexOf(ESCAPE_SEPARATOR))
            {
                out[0] = escape.substring(0, escape.indexOf(ESCAPE_SEPARATOR));
                // Takes everything after the first separator, so "<|>|" yields the close ">|" and
                // "[|" yields an empty close rather than null.
                out[1]
                    = escape.substring(
                        escape.indexOf(ESCAPE_SEPARATOR) + 1, escape.length());
            }
            else
            {
                out[0] = escape;
                out[1] = escape;
            }
        }
        else // escape specified as separate open and close Strings
        {
            if (null != open && !open.isEmpty())
            {
                out[0] = open;
                out[1] = null != close && !close.isEmpty() ? close : null;
            }
        }

        return out;
    }

    /**
     *  Whether to auto-flush each time the {@code Serialiser} is used to write a value
     */
    protected boolean autoFlush = true;

    /**
     * Pattern passed to Strings.substitution in format(); when it is a locale code, setFormat also
     * fills locale. The base constructors leave it null. open and close below are null when there
     * is no escape on that side.
     */
    protected String format;
    protected Locale locale;
    protected String open;
    protected String close;
    /**
     * Substitute these values, table format character -> replacement if used
    */
    protected Map<Character,String> substitutions;

    /**
     *  Synonyms that will be used to represent <code>null</code> in serialisation/deserialisation
     */
    protected String[] nullSynonyms;

    public Serialiser()
    {
        setEscape(OPEN, CLOSE);
    }

    /**
     * The argument may hold both escapes as "open|close"; see readEscapeCharacters.
     */
    public Serialiser(String escape)
    {
        setEscape(escape);
    }

    public Serialiser(String open, String close)
    {
        setEscape(open, close);
    }

    /**
     * Registers a per-character replacement and returns this for chaining. The map is created on
     * first use, and a later call for the same character replaces the earlier entry. Substitutions
     * take effect only while no format is set, because format() checks the format first.
     */
    public Serialiser substitute(char character, String with)
    {
        if (null == substitutions)
        {
            substitutions = new HashMap<Character,String>();
        }
        
        substitutions.put(character, with);
        
        return this;
    }

    @Override
    public boolean isAutoFlush()
    {
        return this.autoFlush;
    }

    @Override
    public void setAutoFlush(boolean flag)
    {
        this.autoFlush = flag;
    }

    /**
     * Goes through the OutputStream overload as UTF-8; an IOException is logged and not rethrown.
     */
    @Override
    public void write(Object data)
    {
        try
        {
            write(data, System.out);
        }
        catch (IOException ignore)
        {
            logger.error("Error writing to System.out", ignore);
        }
    }

    /**
     * Unlike the stream overloads this does not check isSerializable, so a null value is appended
     * as "null" between the escapes.
     */
    @Override
    public StringBuilder write(Object data, StringBuilder out)
    {        
        if (null != open) out.append(open);
        
        out.append(format(data));
        
        if (null != close) out.append(close);
        
        return out;
    }


    @Override
    public void write(Object data, OutputStream out) throws IOException
    {
        write(data, out, "UTF-8");
    }

    /**
     * Writes nothing when isSerializable rejects the value, so a null value, or in a subclass a
     * value of the wrong type, produces no bytes.
     */
    @Override
    public void write
        (Object data, OutputStream out, String encoding) 
        throws IOException
    {
        if (isSerializable(data))
        {
            // Neither the writer nor out is closed here, and the caller keeps ownership of the
            // stream. This local buffer is always flushed before it is discarded.
            OutputStreamWriter output
                = new OutputStreamWriter(new BufferedOutputStream(out), encoding);

            // The Writer overload flushes only when autoFlush is set, so the next line is what
            // pushes the buffered bytes into out when autoFlush is false.
            write(data, output);
            output.flush();
        }
    }

    /**
     * Flushes the caller's writer only when autoFlush is true and never closes it.
     */
    public void write(Object data, java.io.Writer output) throws IOException
    {
        if (null != open) output.write(open);
        
        output.write(format(data));
        
        if (null != close) output.write(close);

        if (autoFlush) output.flush();
    }

    public String getFormat()
    {
        return format;
    }

    /**
     * A locale code such as "fr_FR" also sets locale through Environment; a null or non-matching
     * format leaves any earlier locale unchanged.
     */
    public void setFormat(String format)
    {
        this.format = format;

        if (null != format && LOCALE_CODE.matcher(format).matches())
        {
            locale = Environment.get().getLocale(format);
        }
    }

    /**
     * Picks one rendering per value, in this order: null becomes NULL_STRING; otherwise a
     * non-empty format goes through Strings.substitution; otherwise any substitutions are applied
     * per character; otherwise toString() is used. Subclasses fall back to this for values they do
     * not handle.
     */
    protected String format(Object value)
    {
        if (null == value)
        {
            return NULL_STRING;
        }
        else if (null != this.format && 0 != this.format.length())
        {
            return Strings.substitution(this.format, value.toString());
        }
        else if (null != this.substitutions && !this.substitutions.isEmpty())
        {
            return substitue(value.toString());
        }
        else
        {
            return value.toString();
        }
    }

    /**
     * Replaces each character that has an entry, so with ',' mapped to ";" the text "1,2" becomes
     * "1;2". The buffer starts at one and a half times the input length to leave room for
     * replacements longer than one character.
     */
    protected String substitue(String input)
    {
        StringBuilder buffer = new StringBuilder(input.length() + input.length() / 2);

        for (int i = 0; i < input.length(); i++)
        {
            String replace = this.substitutions.get(input.charAt(i));

            if (null != replace)
            {
                buffer.append(replace);
            }
            else
            {
                buffer.append(input.charAt(i));
            }
        }

        return buffer.toString();
    }

    /**
     * Text that isNull accepts gives null; otherwise the escapes are trimmed and the rest is
     * passed to read(). With open "[" and close "]", the input "[abc]" gives start 1 and end 4, so
     * read() receives "abc". An input with only one escape, such as "[abc", still has that one
     * removed.
     */
    public Object fromString(String serialized)
    {
        if (!isNull(serialized))
        {
            int start = findStart(serialized);
            int end = findEnd(serialized);

            if ((0 == start) && (end >= serialized.length()))
            {
            }
            else if (0 < end && end > start)
            {
                return read(serialized.substring(start, end));
            }

            // Also reached when end does not lie past start: for "[]", start and end are both 1,
            // so the text is read untrimmed.
            return read(serialized);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns an exclusive end index after dropping trailing characters that
     * Strings.isPrintableSpace accepts and then the close escape. Only the last character of close
     * is compared, but the full length of close is removed. With no close, the whole length is
     * returned.
     */
    private int findEnd(String serialized)
    {
        int end = serialized.length();

        if (null != close && 0 != close.length())
        {
            while(0 < end && Strings.isPrintableSpace(serialized.charAt(end - 1)))
            {
                end--;
            }
            if(0 < end && serialized.charAt(end - 1) == close.charAt(close.length() - 1))
            {
                end -= close.length();
            }
        }

        return end;
    }

    /**
     * Mirrors findEnd for the open escape. Leading characters accepted by Strings.isPrintableSpace
     * are skipped, though the last character never is, and then open is skipped when its first
     * character matches. With no open, the result is 0.
     */
    private int findStart(String serialized)
    {
        int start = 0;
        int end = serialized.length() - 1;
        
        if (null != open && 0 != open.length())
        {
            while(start < end && Strings.isPrintableSpace(serialized.charAt(start)))
            {
                start++;
            }
            
            if(start <= end && serialized.charAt(start) == open.charAt(0))
            {
                start += open.length();
            }
        }

        return start;
    }

    /**
     * Text that passes isXML is parsed into an object; anything else is returned as the same
     * String. Typed subclasses replace this.
     */
    protected Object read(String serialized)
    {
        if (isXML(serialized))
        {
            return readXML(serialized);
        }
        else
        {
            return serialized;
        }
    }

    /**
     * A failure becomes a RenletroRuntimeException whose message quotes at most the first 100
     * characters of the input.
     */
    private Object readXML(String serialized)
    {
        AutoXMLReader reader = new AutoXMLReader();

        try
        {
            return reader.parse(new StringReader(serialized));
        }
        catch (Exception escalate)
        {
            int length = serialized.length();
            if(length > 100)
            {
                length = 100;
            }

            throw new RenletroRuntimeException(
                    "Failed to parse XML: " + serialized.substring(0, length) + "...", escalate);
        }
    }

    /**
     * Cheap check made before parsing: the first '<' and the first '>' must each lie at index 0 to
     * 10, and "xml.parser" must occur past index 1 within the first 1000 characters. Null or empty
     * input is never treated as XML.
     */
    private boolean isXML(String serialized)
    {
        if (null != serialized && 0 != serialized.length())
        {
            int index = serialized.indexOf('<');
            boolean isXML = false;

            if(0 <= index && (10 >= index))
            {
                index = serialized.indexOf('>');

                if(0 <= index && (10 >= index))
                {
                    if (serialized.length() < 1000)
                    {
                        isXML = (1 < serialized.indexOf("xml.parser"));
                    }
                    else
                    {
                        isXML = (1 < serialized.substring(0, 1000).indexOf("xml.parser"));
                    }
                }
            }
            return isXML;
        }

        return false;
    }

    /**
     * Returns null rather than text when isSerializable rejects data, which callers can tell apart
     * from the literal "null" that the StringBuilder write would produce.
     */
    public String toString(Object data)
    {
        if (isSerializable(data))
        {
            return write(data, new StringBuilder(32)).toString();
        }
        else
        {
            return null;
        }
    }

    protected boolean isSerializable(Object data)
    {
        return (null != data);
    }

    /**
     * Passes no combined escape, so open and close are used as given, but a null or empty open
     * clears both escapes even when close is set.
     */
    public Serialiser setEscape(String open, String close)
    {
        String[] chars
            = readEscapeCharacters(null, open, close);

        this.open  = chars[0];
        this.close = chars[1];
        
        return this;        
    }

    /**
     * Parses the combined form: "[|]" sets "[" and "]", while a null or empty escape clears both.
     */
    public Serialiser setEscape(String escape)
    {
        String[] chars
            = readEscapeCharacters(escape, null, null);

        this.open  = chars[0];
        this.close = chars[1];
        
        return this;
    }
    
    /**
     * Inner writer that needs an enclosing Serialiser and writes through that instance's write
     * methods, so its escapes and format apply rather than this object's own. ToXML values are
     * rendered by their own XMLWriter without pretty printing; every other value is written as its
     * toString().
     */
    public class ObjectWriter extends Serialiser
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void write(Object data, java.io.Writer output) throws IOException
        {
            if(data instanceof Table.Column)
            {
                Serialiser.this.write(data.toString(), output);
            }
            else if(data instanceof Table)
            {
                Serialiser.this.write(data.toString(), output);
            }
            else if(data instanceof Table.Row)
            {
                Serialiser.this.write(data.toString(), output);
            }
            else if(data instanceof Table.Cell)
            {
                Serialiser.this.write(data.toString(), output);
            }
            else if(data instanceof ToXML)
            {
                // The XMLWriter comes from the value itself, and its output is then written by the
                // enclosing serialiser like any other value.
                ToXML xmlSource = (ToXML)data;
                XMLWriter writer = xmlSource.createXMLWriter();
                writer.setPrettyPrint(false);
                Serialiser.this.write(
                        writer.write(data, new StringBuilder(512)),
                        output);

            }
            else
            {
                Serialiser.this.write(data.toString(), output);
            }
        }

        @Override
        public StringBuilder write(Object data, StringBuilder out)
        {
            if(data instanceof Table.Column)
            {
                Serialiser.this.write(data.toString(), out);
            }
            else if(data instanceof Table)
            {
                Serialiser.this.write(data.toString(), out);
            }
            else if(data instanceof Table.Row)
            {
                Serialiser.this.write(data.toString(), out);
            }
            else if(data instanceof Table.Cell)
            {
                Serialiser.this.write(data.toString(), out);
            }
            else if(data instanceof ToXML)
            {
                ToXML xmlSource = (ToXML)data;
                XMLWriter writer = xmlSource.createXMLWriter();
                writer.setPrettyPrint(false);
                Serialiser.this.write(
                        writer.write(data, new StringBuilder(512)),
                        out);

            }
            else
            {
                Serialiser.this.write(data.toString(), out);
            }

            return out;
        }
    }

    /**
     * Always returns a plain Serialiser, whatever the runtime class of this. Escapes, format and
     * nullSynonyms are copied, and the synonyms array is shared rather than duplicated;
     * substitutions, locale and autoFlush keep the new instance's defaults.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Serialiser copy = new Serialiser();

        copy.close = this.close;
        copy.format = this.format;
        copy.open = this.open;
        copy.nullSynonyms = this.nullSynonyms;

        return copy;
    }

    /**
     *  Synonyms that will be used to represent <code>null</code> in serialisation/deserialisation
     *
     *  @return Array of <code>Strings</code> representing <code>null</code>
     */
    public String[] getNullSynonyms() {
        return nullSynonyms;
    }

    /**
     *  Set the values that will be considered to denote a null entry, see also {@code isNull(value)}.
     *
     *  @param nullSynonyms Array of {@code String} or {@code null}
    */
    public void setNullSynonyms(String[] nullSynonyms) {
        this.nullSynonyms = nullSynonyms;
    }

    /**
     *  Whether <code>value</code> represents / is to be considered a <code>null</code> entry
     *
     *  @param value         {@link String}
     *
     *  @return true if value represents / is to be considered a <code>null</code> entry, false otherwise
     */
    protected boolean isNull(String value)
    {
        if(null == value)
        {
            return true;
        }

        // A value must equal a synonym exactly, since equals is case-sensitive. With {"NULL",
        // "N/A"}, the text "null" is not a null entry, and a null element in the array matches
        // nothing.
        if(null != nullSynonyms)
        {
            for(String synonym: nullSynonyms)
            {
                if(value.equals(synonym))
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug(
                            "String value: " + value + " will be read as a synonym for 'null'");
                    }

                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Returns the String representation of this object.
     * By default, it includes the class name and this.format
     *
     * @return The string representation of this Object
     */
    @Override
    public String toString()
    {
        return (this.getClass().getSimpleName() + ":{" + this.format + "}");
    }

}

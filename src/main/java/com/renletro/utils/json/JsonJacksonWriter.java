package com.renletro.utils.json;

import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.text.Strings;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

public class JsonJacksonWriter
	implements JsonWriter {

	/**
	 * One factory is shared, and each writer gets its own generator from it.
	 */
	private static JsonFactory jsonFactory =
		new JsonFactory();

	private JsonGenerator generator;

    /**
     * Create a json writer that sends output to the specified writer.
     *
     * @param writer target writer
     * @param isPretty whether to use the default pretty printer
     */
    public JsonJacksonWriter(Writer writer, boolean isPretty)
        throws IOException {
   		generator =
   			jsonFactory.createGenerator(writer);
   		if(isPretty) {
   		    generator.useDefaultPrettyPrinter();
   		}
    }

    /**
     * With no isPretty argument the writer is pretty printed; pass false for compact output.
     */
    public JsonJacksonWriter(Writer writer)
        throws IOException {
        this(writer, true);
    }

	/**
	 * Create a json writer that sends output as UTF-8 to the specified
	 * outputStream object.
	 *
	 * @param os target stream
	 * @param isPretty whether to use the default pretty printer
	 */
	public JsonJacksonWriter(OutputStream os, boolean isPretty)
		throws IOException {
		// Output to a stream is always UTF-8, whatever the platform default.
		generator =
			jsonFactory.createGenerator(os, JsonEncoding.UTF8);
		if(isPretty) {
		    generator.useDefaultPrettyPrinter();
		}
	}

	public JsonJacksonWriter(OutputStream os)
		throws IOException {
		this(os, true);
	}

    /**
     * Close the writer.
     */
	public void close()
        throws IOException {
		generator.close();
	}

    /**
     * Flush the writer.
     */
	public void flush()
        throws IOException {
		generator.flush();
	}

    /**
     * Write a boolean value to the stream, e.g. true / false
     *
     * @param state boolean
     */
	public void writeBoolean(boolean state)
		throws IOException, JsonGenerationException {
		generator.writeBoolean(state);
	}

    /**
     * Write the end of array character, e.g. ]
     */
	public void writeEndArray()
		throws IOException, JsonGenerationException {
		generator.writeEndArray();
	}

    /**
     * Write the end of object character, e.g. }
     */
	public void writeEndObject()
    	throws IOException, JsonGenerationException {
		generator.writeEndObject();
	}

    /**
     * Write a field name, e.g. { "fieldname" : value }
     *
     * @param fieldName name of field
     */
	public void writeFieldName(String fieldName)
    	throws IOException, JsonGenerationException {
		generator.writeFieldName(fieldName);
	}

    /**
     * Write a null entry, e.g. null
     */
	public void writeNull()
    	throws IOException, JsonGenerationException {
		generator.writeNull();
	}

    /**
     * Write a number entry, as an encoded string.
     *
     * @param encoded encoded number as string
     */
	public void writeNumber(String encoded)
    	throws IOException, JsonGenerationException {
		generator.writeNumber(encoded);
	}

    /**
     * Write a number entry, as a decimal value.
     *
     * @param dec number as decimal
     */
	public void writeNumber(BigDecimal dec)
    	throws IOException, JsonGenerationException {
		generator.writeNumber(dec);
	}

    /**
     * Write a number entry, as a double value.
     *
     * @param d number as double
     */
	public void writeNumber(double d)
    	throws IOException, JsonGenerationException {
		generator.writeNumber(d);
	}

    /**
     * Write a number entry, as a float value.
     *
     * @param f number as float
     */
	public void writeNumber(float f)
    	throws IOException, JsonGenerationException {
		generator.writeNumber(f);
	}

    /**
     * Write a number entry, as an integer value.
     *
     * @param i number as integer
     */
	public void writeNumber(int i)
    	throws IOException, JsonGenerationException {
		generator.writeNumber(i);
	}

    /**
     * Write a number entry, as a long value.
     *
     * @param l number as long
     */
	public void writeNumber(long l)
    	throws IOException, JsonGenerationException {
		generator.writeNumber(l);
	}

    /**
     * Write the start of an array statement, e.g. [
     */
	public void writeStartArray()
    	throws IOException, JsonGenerationException {
		generator.writeStartArray();
	}

    /**
     * Write the start of an object, e.g. {
     */
	public void writeStartObject()
    	throws IOException, JsonGenerationException {
		generator.writeStartObject();
	}

    /**
     * Write a string (where that string is in the character array provided).
     *
     * @param text character array
     * @param offset offset to start of string in array
     * @param len length of string in character array
     */
	public void writeString(char[] text, int offset, int len)
    	throws IOException, JsonGenerationException {
	    // A null array becomes a JSON null value rather than an error. When the array is present,
	    // offset and len must lie within it.
	    if (null == text) {
	        generator.writeNull();
	    }
	    else {
	        generator.writeString(text, offset, len);
	    }
	}

    /**
     * Write a string value as part of a field, e.g. { "fieldname" : "value" }
     *
     * @param text line of text
     */
	public void writeString(String text)
    	throws IOException, JsonGenerationException {
	    if (null == text) {
	        generator.writeNull();
	    }
	    else {
	        generator.writeString(text);
	    }
	}

    /**
     * Write a raw string value, note that this is pasted straight into the
     * stream without any escaping.
     *
     * @param text line of text
     */
	public void writeRaw(String text)
    	throws IOException, JsonGenerationException {
	    // A null here writes a JSON null token, not an empty raw insert.
	    if (null == text) {
	        generator.writeNull();
	    }
	    else {
	        generator.writeRaw(text);
	    }
	}

	/**
	 * The field, including its name, is written only when Strings.emptyToNull gives a non-null
	 * result for the value. Otherwise nothing is written at all.
	 */
	public void writeField(String name, String value)
	    throws IOException {
	    if (null != Strings.emptyToNull(value)) {
		    generator.writeStringField(name, value);
	    }
	}

	public void writeField(String name, Integer value)
	    throws IOException {
	    if (null != value)
		    generator.writeNumberField(name, value);
	}

	public void writeField(String name, Double value)
		throws IOException {
		if (null != value)
			generator.writeNumberField(name, value);
	}

	public void writeField(String name, Long value)
		throws IOException {
		if (null != value)
			generator.writeNumberField(name, value);
	}

	public void writeField(String name, Boolean value)
		throws IOException {
		if (null != value)
			generator.writeBooleanField(name, value);
	}

	/**
	 * Written as a number, the milliseconds from getTime(). For example, one second after the
	 * epoch is written as 1000, not as a date string.
	 */
	public void writeField(String name, Timestamp value)
		throws IOException {
		if (null != value)
			generator.writeNumberField(name, value.getTime());
	}

	/**
	 * Uses name(), not toString(), so an overridden toString() never changes the output, and
	 * valueOf on the same enum reads it back.
	 */
	public void writeField(String name, Enum<?> value)
		throws IOException {
		if (null != value)
			generator.writeStringField(name, value.name());
	}

	/**
	 * serialiser must be non-null whenever value is. Its result is always written as a JSON
	 * string, even if it looks like a number.
	 */
	public void writeField(String name, Object value, Serialiser serialiser)
	    throws IOException {
	    if (null != value) {
	        generator.writeStringField(name, serialiser.toString(value));
        }
	}

	/**
	 * Writes the map as a nested object of string fields. A null or empty map writes nothing.
	 * Entries with null values are skipped. The rest go through the String overload after
	 * toString(), so its filter also applies. Keys must be non-null. If every value is null, an
	 * empty {} is still written, because the name and braces come first.
	 */
	public void writeField(String name, Map<?, ?> value)
	    throws IOException {
	    if (null == value || value.isEmpty()) {
	        return;
	    }

	    generator.writeFieldName(name);
	    generator.writeStartObject();

	    for(Map.Entry<?, ?> entry : value.entrySet()) {
	        if (null == entry.getValue()) {
	            continue;
	        }
	        writeField(entry.getKey().toString(), entry.getValue().toString());
	    }

	    generator.writeEndObject();
	}

    /**
     * Same layout and skipping rules as the Map overload, read through the Parameters entries.
     */
    public void writeField(String name, Parameters value)
        throws IOException {
        if (null == value || value.isEmpty()) {
            return;
        }

        generator.writeFieldName(name);
        generator.writeStartObject();

        for(Map.Entry<?, ?> entry : value.entrySet()) {
            if (null == entry.getValue()) {
                continue;
            }
            writeField(entry.getKey().toString(), entry.getValue().toString());
        }

        generator.writeEndObject();
    }

	/**
	 * The fallback overloads always write the field: the value if present, else the fallback, else
	 * an explicit null. An empty value here falls back, but the fallback itself is not filtered,
	 * so an empty fallback is written as "".
	 */
	public void writeField(String name, String value, String fallback)
	    throws IOException {
	    if (null != Strings.emptyToNull(value)) {
            generator.writeStringField(name, value);
	    }
	    else if (null == fallback) {
	        generator.writeNullField(name);
	    }
	    else {
            generator.writeStringField(name, fallback);
	    }
	}

    public void writeField(String name, Integer value, Integer fallback)
        throws IOException {
        if (null != value) {
            generator.writeNumberField(name, value);
        }
        else if (null == fallback) {
            generator.writeNullField(name);
        }
        else {
            generator.writeNumberField(name, fallback);
        }
    }

    public void writeField(String name, Double value, Double fallback)
        throws IOException {
        if (null != value) {
            generator.writeNumberField(name, value);
        }
        else if (null == fallback) {
            generator.writeNullField(name);
        }
        else {
            generator.writeNumberField(name, fallback);
        }
    }

    public void writeField(String name, Long value, Long fallback)
        throws IOException {
        if (null != value) {
            generator.writeNumberField(name, value);
        }
        else if (null == fallback) {
            generator.writeNullField(name);
        }
        else {
            generator.writeNumberField(name, fallback);
        }
    }

    public void writeField(String name, Boolean value, Boolean fallback)
        throws IOException {
        if (null != value) {
            generator.writeBooleanField(name, value);
        }
        else if (null == fallback) {
            generator.writeNullField(name);
        }
        else {
            generator.writeBooleanField(name, fallback);
        }
    }

    /**
     * Both value and fallback are written as epoch milliseconds, like the single-value Timestamp
     * overload.
     */
    public void writeField(String name, Timestamp value, Timestamp fallback)
        throws IOException {
        if (null != value) {
            generator.writeNumberField(name, value.getTime());
        }
        else if (null == fallback) {
            generator.writeNullField(name);
        }
        else {
            generator.writeNumberField(name, fallback.getTime());
        }
    }

    /**
     * Both value and fallback are written by name(), matching the single-value Enum overload.
     */
    public void writeField(String name, Enum<?> value, Enum<?> fallback)
        throws IOException {
        if (null != value) {
            generator.writeStringField(name, value.name());
        }
        else if (null == fallback) {
            generator.writeNullField(name);
        }
        else {
            generator.writeStringField(name, fallback.name());
        }
    }
}

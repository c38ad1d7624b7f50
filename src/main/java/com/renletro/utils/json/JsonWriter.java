package com.renletro.utils.json;

import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.io.Serialiser;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

/**
 * A streaming writer, so calls must nest: every start needs its end, and inside an object each
 * value needs a field name first. JsonJacksonWriter leaves it to Jackson to reject a wrong order.
 */
public interface JsonWriter {

    /**
     * Close the writer.
     */
    public void close()
        throws IOException;

    /**
     * Flush the writer.
     */
    public void flush()
        throws IOException;

    /**
     * Write a boolean value to the stream, e.g. true / false
     *
     * @param state boolean
     */
    public void writeBoolean(boolean state)
        throws IOException;

    /**
     * Write the end of array character, e.g. ]
     */
    public void writeEndArray()
        throws IOException;

    /**
     * Write the end of object character, e.g. }
     */
    public void writeEndObject()
        throws IOException;

    /**
     * Write a field name, e.g. { "fieldname" : value }
     *
     * @param fieldName name of field
     */
    public void writeFieldName(String fieldName)
        throws IOException;

    /**
     * Write a null entry, e.g. null
     */
    public void writeNull()
        throws IOException;

    /**
     * Write a number entry, as an encoded string.
     *
     * @param encoded encoded number as string
     */
    public void writeNumber(String encoded)
        throws IOException;

    /**
     * Write a number entry, as a decimal value.
     *
     * @param dec number as decimal
     */
    public void writeNumber(BigDecimal dec)
        throws IOException;

    /**
     * Write a number entry, as a double value.
     *
     * @param d number as double
     */
    public void writeNumber(double d)
        throws IOException;

    /**
     * Write a number entry, as a float value.
     *
     * @param f number as float
     */
    public void writeNumber(float f)
        throws IOException;

    /**
     * Write a number entry, as an integer value.
     *
     * @param i number as integer
     */
    public void writeNumber(int i)
        throws IOException;

    /**
     * Write a number entry, as a long value.
     *
     * @param l number as long
     */
    public void writeNumber(long l)
        throws IOException;

    /**
     * Write the start of an array statement, e.g. [
     */
    public void writeStartArray()
        throws IOException;

    /**
     * Write the start of an object, e.g. {
     */
    public void writeStartObject()
        throws IOException;

    /**
     * Write a string (where that string is in the character array provided).
     *
     * @param text character array
     * @param offset offset to start of string in array
     * @param len length of string in character array
     */
    public void writeString(char[] text, int offset, int len)
        throws IOException;

    /**
     * Write a string value as part of a field, e.g. { "fieldname" : "value" }
     *
     * @param text line of text
     */
    public void writeString(String text)
        throws IOException;

    /**
     * Write a raw string value, note that this is pasted straight into the
     * stream without any escaping.
     *
     * @param text line of text
     */
    public void writeRaw(String text)
        throws IOException;

    /**
     * In JsonJacksonWriter the single-value overloads omit the whole field when the value is null.
     * The String form also omits it when Strings.emptyToNull gives null.
     */
    public void writeField(String name, String value)
        throws IOException;

    public void writeField(String name, Integer value)
        throws IOException;

    public void writeField(String name, Double value)
        throws IOException;

    public void writeField(String name, Long value)
        throws IOException;

    public void writeField(String name, Boolean value)
        throws IOException;

    /**
     * JsonJacksonWriter writes Timestamps as epoch milliseconds.
     */
    public void writeField(String name, Timestamp value)
        throws IOException;

    /**
     * JsonJacksonWriter writes enums by name().
     */
    public void writeField(String name, Enum<?> value)
        throws IOException;

    /**
     * JsonJacksonWriter writes the serialiser's result as a string field.
     */
    public void writeField(String name, Object value, Serialiser serialiser)
        throws IOException;

    /**
     * JsonJacksonWriter writes a nested object of string values, skipping null values and omitting
     * null or empty maps.
     */
    public void writeField(String name, Map<?, ?> value)
        throws IOException;

    public void writeField(String name, Parameters value)
        throws IOException;

    /**
     * In JsonJacksonWriter the fallback forms always write the field: the value, else the
     * fallback, else null.
     */
    public void writeField(String name, String value, String fallback)
        throws IOException;

    public void writeField(String name, Integer value, Integer fallback)
        throws IOException;

    public void writeField(String name, Double value, Double fallback)
        throws IOException;

    public void writeField(String name, Long value, Long fallback)
        throws IOException;

    public void writeField(String name, Boolean value, Boolean fallback)
        throws IOException;

    public void writeField(String name, Timestamp value, Timestamp fallback)
        throws IOException;

    public void writeField(String name, Enum<?> value, Enum<?> fallback)
        throws IOException;
}

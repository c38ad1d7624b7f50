package com.renletro.utils.json;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Interface class for JSON parsers.
 * 
 */
public interface JsonReader {
    
    /**
     * One constant for each Jackson token kind that JsonJacksonReader maps. isValue() is false for
     * structure tokens, field names and NOT_AVAILABLE, and true for every VALUE_ constant.
     */
    public enum JsonToken {
        START_OBJECT {
            @Override
            public boolean isValue() {
                return false;
            }
        },
        END_OBJECT {
            @Override
            public boolean isValue() {
                return false;
            }
        },
        START_ARRAY {
            @Override
            public boolean isValue() {
                return false;
            }
        },
        END_ARRAY {
            @Override
            public boolean isValue() {
                return false;
            }
        },
        FIELD_NAME {
            @Override
            public boolean isValue() {
                return false;
            }
        },
        /**
         * In Jackson this marks input that is not yet available from a non-blocking parser. It is
         * treated as not a value.
         */
        NOT_AVAILABLE {
            @Override
            public boolean isValue() {
                return false;
            }
        },
        VALUE_STRING,
        VALUE_NUMBER_INT,
        VALUE_NUMBER_FLOAT,
        VALUE_TRUE,
        VALUE_FALSE,
        /**
         * VALUE_NULL still counts as a value, so isValue() being true does not mean there is
         * non-null data.
         */
        VALUE_NULL,
        /**
         * Also a value token, though its content is not text or a number.
         */
        VALUE_EMBEDDED_OBJECT;
        
        /**
         * This is the default for constants without their own body, so a new constant counts as a
         * value unless it overrides this.
         */
        public boolean isValue() {
            return true;
        }
    }

    /**
     * Get the name of the current field. Will only be applicable if the
     * current {@link JsonToken} is a FIELD_NAME.
     * 
     * @return name of the current field
     * @throws IOException if there was an error reading/parsing the stream
     */
    public String getCurrentName()
        throws IOException;
    
    /**
     * Get the current token.
     * 
     * @return the current JsonToken
     */
    public JsonToken getCurrentToken();
    
    /**
     * Get the current value as a decimal.
     * 
     * @return decimal BigDecimal value
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public BigDecimal getDecimalValue()
        throws IOException;
    
    /**
     * Get the current value as a big int value.
     * 
     * @return big int value
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public BigInteger getBigIntValue()
        throws IOException;

    /**
     * Get the current value as a double.
     * 
     * @return double value
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public double getDoubleValue()
        throws IOException;

    /**
     * Get the current value as an int.
     * 
     * @return int value
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public int getIntValue()
        throws IOException;

    /**
     * Get the current value as a long.
     * 
     * @return long value
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public long getLongValue()
        throws IOException;

    /**
     * Get the current value as a boolean.
     * 
     * @return boolean value
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public boolean getBooleanValue()
        throws IOException;

    /**
     * Get the current value as a number.
     * 
     * @return number value
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public Number getNumberValue()
        throws IOException;

    /**
     * Get the current value as a string.
     * 
     * @return string value, <b>note</b> could be null! 
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public String getText()
        throws IOException;

    /**
     * Get the current value as text characters.
     * 
     * @return character array value, <b>note</b> could be null! 
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public char[] getTextCharacters()
        throws IOException;

    /**
     * Move to the next token in the stream.
     * 
     * @return the {@link JsonToken} that is now the current token, may be null
     * if there is no data left to read.
     *  
     * @throws IOException if there was an error reading/parsing the stream
     */
    public JsonToken nextToken()
        throws IOException;

    /**
     * Closes the stream.
     * 
     * @throws IOException if there was an error closing the stream
     */
    public void close()
        throws IOException;
    
    /**
     * Get the (Jackson specific) location within the input stream.
     * 
     * @return location in the input stream formatted for debug purposes
     */
    public String getCurrentLocation();
    
    /**
     * Skip the children of the current token, where this is either an array
     * or an object.
     * 
     * @return the current token once the children have been skipped.
     * 
     * @throws IOException if there was an error reading/parsing the stream
     */
    public JsonToken skipToken()
        throws IOException;
}

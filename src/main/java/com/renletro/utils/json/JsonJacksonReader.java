/*
 * Adapts a Jackson streaming parser to the JsonReader interface, so callers step through JSON
 * tokens without touching Jackson's own token type. Each instance owns one parser, built over a
 * byte stream or a character reader by a single factory shared by every instance. nextToken
 * advances that parser, and the value getters read whichever token is current, so callers position
 * it with nextToken first. Jackson tokens are translated name for name into the interface's enum,
 * and getCurrentLocation formats the parser's positions for debug messages.
 */
package com.renletro.utils.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * JsonReader implementation that wraps a jackson {@link JsonParser}.
 * 
 */
public class JsonJacksonReader 
    implements JsonReader {

    /**
     * One factory is shared by every instance; each constructor only asks it for a new parser.
     */
    private static JsonFactory jsonFactory =
        new JsonFactory();
    
    private JsonParser parser;
    
    public JsonJacksonReader(InputStream is)
        throws IOException {
        parser =
            jsonFactory.createParser(is);
    }

    public JsonJacksonReader(Reader reader)
        throws IOException {
        parser =
            jsonFactory.createParser(reader);
    }
    
    public String getCurrentName()
        throws IOException {
        return parser.getCurrentName();
    }
    
    /**
     * Maps each Jackson token to the enum constant of the same name. A null token stays null, and
     * any Jackson constant without a case also becomes null, which callers cannot tell apart from
     * end of input.
     */
    private JsonToken getTokenFromJackson(com.fasterxml.jackson.core.JsonToken token) {
        if (null == token) {
            return null;
        }
        switch(token) {
            case END_ARRAY:
                return JsonToken.END_ARRAY;
            case FIELD_NAME:
                return JsonToken.FIELD_NAME;
            case END_OBJECT:
                return JsonToken.END_OBJECT;
            case START_ARRAY:
                return JsonToken.START_ARRAY;
            case START_OBJECT:
                return JsonToken.START_OBJECT;
            case VALUE_FALSE:
                return JsonToken.VALUE_FALSE;
            case VALUE_NULL:
                return JsonToken.VALUE_NULL;
            case VALUE_NUMBER_FLOAT:
                return JsonToken.VALUE_NUMBER_FLOAT;
            case VALUE_NUMBER_INT:
                return JsonToken.VALUE_NUMBER_INT;
            case VALUE_STRING:
                return JsonToken.VALUE_STRING;
            case VALUE_TRUE:
                return JsonToken.VALUE_TRUE;
            case VALUE_EMBEDDED_OBJECT:
                return JsonToken.VALUE_EMBEDDED_OBJECT;
            case NOT_AVAILABLE:
                return JsonToken.NOT_AVAILABLE;
            default:
                return null;
        }
    }
    
    public JsonToken getCurrentToken() {
        return getTokenFromJackson(parser.getCurrentToken());
    }
    
    public BigDecimal getDecimalValue()
        throws IOException {
        return parser.getDecimalValue();
    }

    public BigInteger getBigIntValue()
        throws IOException {
        return parser.getBigIntegerValue();
    }

    public double getDoubleValue()
        throws IOException {
        return parser.getDoubleValue();
    }

    public int getIntValue()
        throws IOException {
        return parser.getIntValue();
    }

    public boolean getBooleanValue()
        throws IOException {
        return parser.getBooleanValue();
    }

    public long getLongValue()
        throws IOException {
        return parser.getLongValue();
    }

    public Number getNumberValue()
        throws IOException {
        return parser.getNumberValue();
    }

    public String getText()
        throws IOException {
        return parser.getText();
    }

    public char[] getTextCharacters()
        throws IOException {
        return parser.getTextCharacters();
    }
    
    /**
     * Jackson returns null once the input is exhausted, and that null is passed straight back to
     * the caller.
     */
    public JsonToken nextToken()
        throws IOException {
        com.fasterxml.jackson.core.JsonToken token = parser.nextToken();
        
        if (null != token) {
            return getTokenFromJackson(token);
        }
        return null;
    }

    public String getCurrentLocation() {
        JsonLocation location = parser.getCurrentLocation();
        String fieldName = null;
        
        try {
            fieldName = getCurrentName();
        }
        catch(IOException supress) {
        }
        
        StringBuilder builder = new StringBuilder();
        
        builder.
            append("'").
            append(fieldName).
            append("' @ [line:").
            append(location.getLineNr()).
            append(",col:").
            append(location.getColumnNr()).append("], ").
            append(getCurrentToken()).
            append(" @ [");
        
        // The first position is where the parser has read up to. This second one is where the
        // current token starts.
        location = parser.getTokenLocation();
        
        builder.
            append(location.getLineNr()).
            append(",col:").
            append(location.getColumnNr()).append("]");
        
        return builder.toString();
    }
    
    public void close()
        throws IOException {
        parser.close();
    }

    /**
     * On START_OBJECT or START_ARRAY, skipChildren moves to the matching END_OBJECT or END_ARRAY,
     * which is then returned. On any other token it does nothing, and the token is returned
     * unchanged.
     */
    public JsonToken skipToken()
        throws IOException {
        this.parser.skipChildren();
        return getCurrentToken();
    }
}

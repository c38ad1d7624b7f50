package com.renletro.utils.json;

import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;

import java.io.IOException;

/**
 * Interface definition for JSON marshalling classes.
 *
 */
public interface JsonMarshaler 
    extends Marshaler {

    /**
     * Option keys are plain strings. Changing this text changes the key that every user of the
     * option must match.
     */
    public static final String OPT_PRETTY_PRINT = "json.pretty.print";
    /**
     * Same rule as above: code looks up this option by the exact string.
     */
    public static final String JSON_PARSER = "json.parser";

    /**
     * Serialise an object to a JSON stream.
     *
     * @param object object to write
     * @param writer stream to serialise object to
     */
    public void marshal(Object object, JsonWriter writer)
    	throws IOException, MarshalerException;

    /**
     * Unmarshal a JSON stream to an object.
     *
     * @param reader stream to unmarshal object from
     * @return unmarshalled object
     */
    public Object unmarshal(JsonReader reader)
	    throws IOException, MarshalerException;
    
    /**
     * Marshal the object using a pretty print.
     * 
     * @return a JsonMarshaler instance
     */
    public JsonMarshaler prettyPrint();
    
    /**
     * Marshal the object without using a pretty print.
     *  
     * @return a JsonMarshaler instance
     */
    public JsonMarshaler flatPrint();

}

/*
 * Reads a JSON object into a Configuration, flattening nested objects into dotted keys and arrays
 * into string arrays, and writes command-line Parameters as a flat JSON object of string values
 * filtered by the inherited black list. Any other object is passed to the parent property
 * marshaler in both directions of marshal. unmarshal expects the reader on the opening brace; each
 * loop step reads a field name, then moves to its value and consumes it fully before the next
 * step.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.data.constraints.BlackList;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provide Marshaling and Unmarshaling capabilities for JSON formatted requests and outputs.
 * @see Configuration
 *
 */
public class JsonConfigurationMarshaler extends SimpleJsonPropertyMarshaler {
    public JsonConfigurationMarshaler() {
    }

    public JsonConfigurationMarshaler(BlackList blackList) {
        super(blackList);
    }

    @Override
    public Object unmarshal(JsonReader reader) throws IOException, MarshalerException {
        Configuration properties = new Configuration();
        
        String name = null;
        // The loop ends at the object's own END_OBJECT, because nested objects and arrays are read
        // to their closing tokens by flatten and readArrayValue.
        while (reader.nextToken() != JsonReader.JsonToken.END_OBJECT) {
            name = reader.getCurrentName();
            reader.nextToken();
            if (reader.getCurrentToken() == JsonReader.JsonToken.START_ARRAY) {                
                String []list = readArrayValue(reader);
                
                // An empty array is stored as a null value, not an empty array: "a": [] gives
                // a=null, while "a": ["x","y"] gives a={"x","y"}.
                if (0 < list.length) {
                    properties.setProperty(name, list);
                } else {
                    properties.setProperty(name, (String)null);
                }
                
            } else if (reader.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
                flatten(name, properties, reader);
            } else {
                // Any scalar is stored as its text, so numbers and booleans end up as strings.
                properties.setProperty(name, reader.getText());
            }
        }
        
        return properties;
    }
    
    /** 
     * Flatten compound object into simple values embedding the parent name into the keys. 
     * For example the compound object:
     * <pre>
     * { "outer": {"inner" : "value"}}
     * </pre>
     * is added to the {@link Configuration} object as {"outer.inner" : "value"}.
     */
    private void flatten (String objectName, Configuration properties, JsonReader reader) throws IOException, MarshalerException {
        // Each level prefixes its keys with the parent path, so {"a":{"b":{"c":1}}} recurses twice
        // and stores "a.b.c" = "1".
        String name = null;
        while (reader.nextToken() != JsonReader.JsonToken.END_OBJECT) {
            name = objectName + "." + reader.getCurrentName();
            
            reader.nextToken();
            if (reader.getCurrentToken() == JsonReader.JsonToken.START_ARRAY) {                
                String []list = readArrayValue(reader);
                
                if (0 < list.length) {
                    properties.setProperty(name, list);
                } else {
                    properties.setProperty(name, (String)null);
                }
                
            } else if (reader.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
                flatten(name, properties, reader);
            } else {
                properties.setProperty(name, reader.getText());
            }
        }
    }

    /** Unmarshal into an array of attributes */
    private String[] readArrayValue(JsonReader reader) throws IOException, MarshalerException {
        // Collects the text of each token up to END_ARRAY, in the order the elements appear.
        List<String> values = new ArrayList<>();
                
        while (reader.nextToken() != JsonReader.JsonToken.END_ARRAY) {
            values.add(reader.getText());
        }
        
        return values.toArray(new String[values.size()]);
    }
    
    /**
     * Marshal objects into json format. Supports Parameters (Command Line Parameters) as input objects.
     */
    @Override
    public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException {
        if (object instanceof Parameters) {
            marshal((Parameters)object, writer);
        } else {
            super.marshal(object, writer);
        }
    }
    
    /**
     * Writes one field per allowed parameter name, in the order getNames returns them; names the
     * black list rejects are left out entirely, and null values are written as JSON null.
     */
    private void marshal(Parameters params, JsonWriter writer) throws IOException, MarshalerException {
        writer.writeStartObject();
        
        String [] names = params.getNames();
        
        for (String name : names) {
            
            if (blackList.allow(name)) {
                writer.writeFieldName(name);
                String value = params.getProperty(name);
                
                if (null != value) {
                    writer.writeString(value);
                } else {
                    writer.writeNull();
                }
            }
        }
        
        writer.writeEndObject();
    }
}

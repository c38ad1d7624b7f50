/*
 * Writes a named Property as a one-key JSON object and reads it back. The property name becomes
 * the key and its value is formatted as a string, with a type key added so the reader can convert
 * the text back. unmarshal reads the name and text first, then the optional type key, and only
 * converts the value when both are present.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.Property;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.ClassSerialiser;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;
import com.renletro.utils.io.ToString;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;

import java.io.IOException;

public class JsonPropertyMarshaler 
extends DefaultJsonMarshaler {

  /**
   * Key holding the value's class; it must follow the name and value for unmarshal to see it.
   */
  private static final String TYPE_FIELD = "type";

  @Override
  public MIME getOutputMIME() { return MIME.APPLICATION_JSON; }
  
  ToString formatter = new ToString();
	@Override
	public void marshal(Object o,JsonWriter out) throws IOException,MarshalerException {
		if ( o instanceof Property)
			marshal((Property< ? >) o,out);
		else
			super.marshal(o,out);
	}

	
	/**
	 * For a null value the type key is skipped, so unmarshal leaves whatever string it reads
	 * unconverted.
	 */
	void marshal(final Property< ? > property, JsonWriter out) throws IOException, MarshalerException {
		out.writeStartObject();
		out.writeFieldName(property.getName());
		out.writeString(formatter.toString(property.getValue( )));
		if ( null != property.getValue( )) {
		 out.writeFieldName(TYPE_FIELD);
		 out.writeString(formatter.toString(property.getValue( ).getClass( )));
		}
		out.writeEndObject();
	}

	/**
	 * Expects the field name first, optionally after START_OBJECT, and throws otherwise. For
	 * example, {"count":"3","type":<Integer class>} gives name "count" and text "3", which
	 * formatter.fromString then converts to the Integer type. The type key is only recognised
	 * directly after the value.
	 */
	@Override
	public Object unmarshal(final JsonReader in) throws IOException, MarshalerException {
	  if (in.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) 
      in.nextToken();
    if (in.getCurrentToken() != JsonReader.JsonToken.FIELD_NAME) 
      throw new ParsingException("Expected Property Field Name at", in.getCurrentLocation());
    
    Class< ? > type = null;
    final String name = in.getCurrentName();
    Object value = null;
    
	  if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
	    value = in.getText( );
	  if (in.nextToken() == JsonReader.JsonToken.FIELD_NAME) { 
	    if (TYPE_FIELD.equals(in.getCurrentName() )){
	      if (in.nextToken() == JsonReader.JsonToken.VALUE_STRING)
	        type = (Class< ? >)(new ClassSerialiser()).fromString(in.getText( ));
	    }
	  } 
     
	  if ( null != type && null != value)
	    value = formatter.fromString(value.toString(), type);
	  
	  // Advances once when the object is not yet closed, so the reader usually ends on END_OBJECT.
	  if (in.getCurrentToken( ) != JsonReader.JsonToken.END_OBJECT)
	    in.nextToken( ); 
		return new Property< Object>(name, value);
	}

  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }
}

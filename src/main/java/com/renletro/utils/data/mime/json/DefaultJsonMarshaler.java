/*
 * Base class for JSON marshalers. The final stream and reader entry points wrap the caller's
 * stream in a Jackson-backed writer or reader and delegate to the JsonWriter and JsonReader
 * overloads, which in this class always throw. Pretty printing defaults to a configuration value
 * read once at class load and can be switched per instance. An optional MIME flavour chooses the
 * content type used to look up nested marshalers, and helpers write type hints and flatten objects
 * into dotted string maps.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.MarshalerFactory;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;
import com.renletro.utils.json.JsonJacksonReader;
import com.renletro.utils.json.JsonJacksonWriter;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class DefaultJsonMarshaler implements JsonMarshaler {

  // FIELDS

  private static boolean DEFAULT_PRETTY_PRINT = true;

  static {
    // Read once when the class loads; true is the fallback when json.pretty.print is not
    // configured.
    DEFAULT_PRETTY_PRINT = SystemContext.get().getConfiguration().getBooleanProperty("json.pretty.print", DEFAULT_PRETTY_PRINT);
  }

  /**
   * Each instance starts from the class-wide default, and prettyPrint or flatPrint changes it for
   * that instance only, returning this for chaining.
   */
  protected boolean isPretty = DEFAULT_PRETTY_PRINT;
  /**
   * Null means plain application/json is used when getTransformer resolves nested marshalers.
   */
  protected MIME flavour;

  /*
   *  Configuration Operations
   */

  public JsonMarshaler prettyPrint () {
    this.isPretty = true;
    return this;
  }

  public JsonMarshaler flatPrint () {
    this.isPretty = false;
    return this;
  }

  
  /*
   *  Marshaling Operations
   */

  @Override
  public final void marshal(Object o, OutputStream os) throws IOException {
    JsonWriter jsonWriter = new JsonJacksonWriter(os, this.isPretty);

    this.marshal(o, jsonWriter);

    jsonWriter.flush();
  }
  
  @Override
  public final void marshal(Object o, java.io.Writer w) throws IOException {
    JsonWriter jsonWriter = new JsonJacksonWriter(w, this.isPretty);

    this.marshal(o, jsonWriter);
    
    jsonWriter.flush();
  }


  /*
   *  UnMarshaling Operations
   */

  @Override
  public final Object unmarshal(InputStream is) throws MarshalerException, IOException {
    JsonReader jsonParser = new JsonJacksonReader(is);

    // One token is read first so that the subclass starts on the first real token; input with no
    // tokens returns null instead of reaching the subclass.
    if (null != jsonParser.nextToken()) {
      // advance to first 'real' token
      return this.unmarshal(jsonParser);
    } else {
      return null;
    }
  }

  @Override
  public final Object unmarshal(Reader r) throws MarshalerException, IOException {
    JsonReader jsonParser = new JsonJacksonReader(r);

    if (null != jsonParser.nextToken()) {
      return this.unmarshal(jsonParser);
    } else {
      return null;
    }
  }

  @Override
  public void marshal(Object o, OutputStream os, String outputEncoding) throws IOException, MarshalerException {
    // A null or empty encoding falls back to UTF-8, and any other name is handed to
    // OutputStreamWriter, which rejects an unknown charset with UnsupportedEncodingException.
    if (null == Strings.emptyToNull(outputEncoding)) {
      this.marshal(o, new OutputStreamWriter(os, "UTF-8"));
    } else {
      this.marshal(o, new OutputStreamWriter(os, outputEncoding));
    }
  }

  @Override
  public Object unmarshal(InputStream is, String outputEncoding) throws IOException, MarshalerException {
    // Same fallback as marshal: the encoding decodes the input bytes and defaults to UTF-8.
    if (null == Strings.emptyToNull(outputEncoding)) {
      return this.unmarshal(new InputStreamReader(is, "UTF-8"));
    } else {
      return this.unmarshal(new InputStreamReader(is, outputEncoding));
    }
  }

  @Override
  public void marshal(Object o, JsonWriter jsonWriter) throws IOException, MarshalerException {

    // Rejects every call with ParsingException, naming the concrete class and, for a non-null
    // value, the value's class.
    if (null == o) {
      throw new ParsingException("Marshalling is not supported by " + this.getClass() + " for null objects");
    } else {
      throw new ParsingException(this.getClass() + " does not support marshaling of: " + o.getClass());
    }

  }

  @Override
  public Object unmarshal(JsonReader jsonParser) throws IOException, MarshalerException {

    throw new ParsingException(this.getClass() + " does not support unmarshaling");
  }

  /*
   *  Transformer Type Format
   */

  protected final void writeTransformerType(JsonWriter w, Class<?> clazz) throws IOException {
    w.writeFieldName("type");
    w.writeString(clazz.getName());
  }


  /**
   *  Write the marshaler type for this target to the "json.parser" field
   */
  @SuppressWarnings("unchecked")
  protected void writeJsonMarshalerType(JsonWriter w, Object target) throws IOException {
    // Resolution order: null writes nothing, and a Class or a ToJSON uses its own overload.
    // Otherwise a marshaler registered for the runtime class wins, then the first element of a
    // non-empty array or iterable, and anything else writes nothing. For example, an ArrayList
    // whose first element is a String, with no marshaler registered for ArrayList, writes the
    // String class name as json.parser.
    if (null == target) {
      return;
    } else if (target instanceof Class<?>) {
      // overridden writing
      writeJsonMarshalerType(w, (Class<?>)target);
    } else if (target instanceof ToJSON) {
      // overridden writing
      writeJsonMarshalerType(w, (ToJSON)target);
    } else {
      JsonMarshaler m = getTransformer(target.getClass());

      if (null != m) {
        // return the format we transform to
        writeJsonMarshalerType(w, m.getClass());
      } else if (target.getClass().isArray()) {
        // Only index 0 is inspected, so a leading null writes nothing even when later elements are
        // non-null.
        if (0 != Array.getLength(target)) {
          // use first item
          Object item = Array.get(target, 0);

          if (null != item) {
            writeJsonMarshalerType(w, item.getClass());
          }

        }

      } else if (target instanceof Iterable<?>) {
        Iterator<?> itr = ((Iterable<?>)target).iterator();
        Object element = itr.hasNext() ? itr.next() : null;

        if (null != element) {
          writeJsonMarshalerType(w, element.getClass());
        }
      }

      // fall through to writing nothing
    }

  }

  protected void writeJsonMarshalerType(JsonWriter w, ToJSON target) throws IOException {
    // Writes the class of the marshaler the object creates for itself, not the object's own class.
    writeJsonMarshalerType(w, target.createMarshaller().getClass());
  }

  protected void writeJsonMarshalerType(JsonWriter w, Class<?> marshalerClass) throws IOException {
    w.writeFieldName("json.parser");
    w.writeString(marshalerClass.getName());
  }

  protected final void readTransformerType(JsonReader r) throws IOException {
    // advance one token
    r.nextToken();
  }

  protected final JsonMarshaler getTransformer(Class<?> clazz) {
    // The factory is keyed by the flavour's content type, or by application/json when no flavour
    // is set, and the result is cast to JsonMarshaler.
    return (JsonMarshaler)MarshalerFactory.getDefault().getMarshaler(
        (null != this.flavour) ? this.flavour.toContentType() : MIME.APPLICATION_JSON.toContentType(), clazz);
  }

  /*
   *  Conversional Operations
   */

  @Override
  public boolean isUnmarshalingSupported() {
    return false;
  }

  @Override
  public MIME getOutputMIME() {
    return MIME.APPLICATION_JSON;
  }

  @Override
  public void setMIME(MIME mime) {
    this.flavour = mime;
  }

  @Override
  public void setContentType(String contentType) {
    setMIME(MIME.fromString(contentType));
  }

  @Override
  public String getContentType() {
    return Headers.createMarshalerContentType(this);
  }


  /*
   *  Parsing Utilities
   */

  protected Map<String,String> readAsMap(JsonReader parser) throws IOException, MarshalerException {
    // Flattens one JSON object into string values, starting with the parser on its START_OBJECT.
    // Nested objects become dotted keys and arrays become comma-joined text, so
    // {"a":{"b":1},"c":[1,2]} gives a.b=1 and c=1,2. A duplicate key keeps its last value.
    HashMap<String,String> properties = new HashMap<String,String>();
    String name = null;
    
    while ((parser.nextToken() != JsonReader.JsonToken.END_OBJECT)) {
      name = parser.getCurrentName();
      parser.nextToken();
      
      if (parser.getCurrentToken() == JsonReader.JsonToken.START_ARRAY){
        properties.put(name, readArrayValue(parser));
      }
      else if (parser.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
        mergeObject(name, properties, parser);
      }
      else {
        properties.put(name, parser.getText());
      }
    }
    
    return properties;
  }
  
  private void mergeObject(String objectName, HashMap<String,String> properties, JsonReader parser) throws IOException, MarshalerException {
    // Prefixes each key with the dotted path built so far and recurses for deeper objects, so
    // {"x":{"y":{"z":true}}} yields x.y.z=true.
    String name = null;
    
    while ((parser.nextToken() != JsonReader.JsonToken.END_OBJECT)) {
      name = objectName + "." + parser.getCurrentName();
      parser.nextToken();
      
      if (parser.getCurrentToken() == JsonReader.JsonToken.START_ARRAY){
        properties.put(name, readArrayValue(parser));
      }
      else if (parser.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
        mergeObject(name, properties, parser);
      }
      else {
        properties.put(name, parser.getText());
      }
    }
  }

  private String readArrayValue(JsonReader parser) throws IOException, MarshalerException {
    // Joins the text of each element with commas, so ["a",1,true] gives a,1,true and an empty
    // array gives an empty string.
    StringBuilder builder = new StringBuilder();

    while (parser.nextToken() != JsonReader.JsonToken.END_ARRAY) {
      if (builder.length() > 0) {
        builder.append(",");
      }
      builder.append(parser.getText());
    }

    return builder.toString();
  }

}

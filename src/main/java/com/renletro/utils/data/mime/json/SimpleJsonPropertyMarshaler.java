/*
 * Maps Property objects to JSON objects keyed by property name and reads such objects back. A
 * single property becomes a one-key object, and an Iterable or array of properties becomes one
 * object with a key per property. Null, numbers and booleans keep their JSON type, a value named
 * "highlights" goes through JsonHighlightMarshaler, arrays recurse, and anything else becomes a
 * string through ToString. The black list filters names only while writing. unmarshal returns a
 * single Property or a List of them.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.Property;
import com.renletro.utils.css.Highlight;
import com.renletro.utils.data.ArrayIterator;
import com.renletro.utils.data.IterableArray;
import com.renletro.utils.data.constraints.BlackList;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;
import com.renletro.utils.io.ToString;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleJsonPropertyMarshaler extends DefaultJsonMarshaler {

  /**
   * Field used for highlight definition.
   */
  public static final String HIGHLIGHTS = "highlights";

  /**
   * Plain formatting
   */
  private ToString formatter = new ToString();

  /**
   * Checked for each property name before writing; a rejected name is left out together with its
   * value. Reading does not consult it.
   */
  protected final BlackList blackList;

  /**
   * Defaults to BlackList.BLACKLIST_NONE.
   */
  public SimpleJsonPropertyMarshaler() {
    blackList = BlackList.BLACKLIST_NONE;
  }

  public SimpleJsonPropertyMarshaler(BlackList blackList) {
    this.blackList = blackList;
  }

  @Override
  public MIME getOutputMIME() {
    return MIME.APPLICATION_JSON;
  }

  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }

  /**
   * Property is tested before Iterable, and any Iterable or array is cast as if it held
   * properties.
   */
  @Override
  public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException {
    if (object instanceof Property<?>) {
      marshal((Property<?>) object, writer);
    } else if (object instanceof Iterable<?>) {
      marshal((Iterable<Property<?>>) object, writer);
    } else if (object.getClass().isArray()) {
      marshal((Iterable<Property<?>>) new IterableArray(object), writer);
    } else {
      super.marshal(object, writer);
    }

  }

  /**
   * Every property goes into the same object, so an Iterable produces one object, not an array.
   */
  private void marshal(Iterable<Property<?>> properties, JsonWriter writer) throws IOException, MarshalerException {
    writer.writeStartObject();

    for (final Property<?> property : properties) {
      writeProperty(property, writer);
    }

    writer.writeEndObject();
  }

  private void marshal(Property<?> property, JsonWriter writer) throws IOException, MarshalerException {
    writer.writeStartObject();

    writeProperty(property, writer);

    writer.writeEndObject();

  }

  /**
   * The checks run in order, so a null, number or boolean value named "highlights" is written as
   * such; only other values reach writeHighlights. An Object[] {1, null, true} is written as [1,
   * null, true].
   */
  private void writeProperty(Property<?> property, JsonWriter writer) throws IOException {
    if (blackList.allow(property.getName())) {
      writer.writeFieldName(property.getName());

      final Object value = property.getValue();
      if (null == value) {
        writer.writeNull();
      } else if (value instanceof Number) {
        writeNumber((Number) value, writer);
      } else if (value instanceof Boolean) {
        writer.writeBoolean((Boolean) value);
      } else if (HIGHLIGHTS.equals(property.getName())) {
        writeHighlights(value, writer);
      } else if (value.getClass().isArray()) {
        writeArray(new ArrayIterator<Object>(value), writer);
      } else {
        writer.writeString(formatter.toString(value));
      }
    }
  }

  /**
   * Always writes an array. A single Highlight becomes one element, and anything that is not a
   * Highlight is skipped.
   */
  @SuppressWarnings({"unchecked"})
  private void writeHighlights(Object highlights, JsonWriter w) throws IOException {
    w.writeStartArray();

    final JsonHighlightMarshaler delegate = new JsonHighlightMarshaler();

    if (highlights instanceof Highlight) {
      delegate.marshal((Highlight) highlights, w);
    } else if (highlights.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(highlights); i++) {
        final Object o = Array.get(highlights, i);
        if (o instanceof Highlight) {
          delegate.marshal((Highlight) o, w);
        }
      }
    } else if (highlights instanceof Collection) {
      final Collection<?> col = (Collection<?>) highlights;

      for (final Object o : col) {
        if (o instanceof Highlight) {
          delegate.marshal((Highlight) o, w);
        }
      }
    }

    w.writeEndArray();
  }

  /**
   * Elements follow the same rules as property values, but without the highlight case; nested
   * arrays recurse.
   */
  private void writeArray(ArrayIterator<Object> arrayIterator, JsonWriter writer) throws IOException {
    writer.writeStartArray();

    Object next = null;
    while (arrayIterator.hasNext()) {
      next = arrayIterator.next();

      if (null == next) {
        writer.writeNull();
      } else if (next instanceof Number) {
        writeNumber((Number) next, writer);
      } else if (next instanceof Boolean) {
        writer.writeBoolean((Boolean) next);
      } else if (next.getClass().isArray()) {
        writeArray(new ArrayIterator<Object>(next), writer);
      } else {
        writer.writeString(formatter.toString(next));
      }
    }

    writer.writeEndArray();
  }

  /**
   * Integer, Long, Short and Byte are written as integers, Double and Float as doubles, and
   * BigInteger through BigDecimal. A Float is widened first, so 0.1f becomes the double
   * 0.10000000149011612. Any other Number type falls back to doubleValue.
   */
  private void writeNumber(Number value, JsonWriter writer) throws IOException {
    if (value instanceof Integer) {
      writer.writeNumber(value.intValue());
    } else if (value instanceof Long) {
      writer.writeNumber(value.longValue());
    } else if (value instanceof Double) {
      writer.writeNumber(value.doubleValue());
    } else if (value instanceof BigDecimal) {
      writer.writeNumber((BigDecimal) value);
    } else if (value instanceof BigInteger) {
      writer.writeNumber(new BigDecimal((BigInteger) value));
    } else if (value instanceof Float) {
      writer.writeNumber(value.doubleValue());
    } else if (value instanceof Short) {
      writer.writeNumber(value.intValue());
    } else if (value instanceof Byte) {
      writer.writeNumber(value.intValue());
    } else {
      writer.writeNumber(value.doubleValue());
    }
  }

  /**
   * The reader must be on the opening brace, and names are trimmed. Values are typed by JSON
   * token, not by their written type: an integer comes back as the smallest of Integer, Long or
   * BigInteger that holds it and any float as a double, so Short or Float values come back as
   * other types.
   */
  @SuppressWarnings({"unchecked"})
  @Override
  public Object unmarshal(JsonReader reader) throws IOException, MarshalerException {
    final List<Property<?>> properties = new ArrayList<Property<?>>();

    String name = null;
    while (reader.nextToken() != JsonReader.JsonToken.END_OBJECT) {
      // Trimming makes " a " and "a" the same property name.
      name = reader.getCurrentName().trim();
      JsonReader.JsonToken token = reader.nextToken();

      if (token == JsonReader.JsonToken.VALUE_NULL) {
        properties.add(new Property(name, null));
      } else if (token == JsonReader.JsonToken.VALUE_NUMBER_FLOAT) {
        properties.add(new Property(name, reader.getDoubleValue()));
      } else if (token == JsonReader.JsonToken.VALUE_NUMBER_INT) {
        properties.add(new Property(name, reader.getNumberValue()));
      } else if (token == JsonReader.JsonToken.VALUE_FALSE) {
        properties.add(new Property(name, false));
      } else if (token == JsonReader.JsonToken.VALUE_TRUE) {
        properties.add(new Property(name, true));
      } else if (HIGHLIGHTS.equals(name)) {
        Property<?> highlights = parseHighlights(reader);
        if (null != highlights) {
          properties.add(highlights);
        }
      } else {
        // Keeps only the reader's text for the current token. For an array or object that is the
        // opening token, and skipChildren then consumes the contents so the loop resumes at the
        // next field.
        properties.add(new Property(name, reader.getText()));
        if (token == JsonReader.JsonToken.START_ARRAY || token == JsonReader.JsonToken.START_OBJECT) {
          skipChildren(reader);
        }
      }
    }

    // A single property is returned on its own. Zero or several come back as the List, so {}
    // yields an empty list.
    return 1 == properties.size() ? (Serializable) properties.get(0) : properties;
  }

  /**
   * Entered on the opening bracket and left on the closing one, where the loop in unmarshal
   * continues. Returns null when no highlight was read.
   */
  @SuppressWarnings({"unchecked"})
  protected Property<?> parseHighlights(JsonReader r) throws IOException, MarshalerException {
    final List<Highlight> parsed = new ArrayList<Highlight>();

    final JsonHighlightMarshaler delegate = new JsonHighlightMarshaler();
    while (r.nextToken() != JsonReader.JsonToken.END_ARRAY) {
      if (r.getCurrentToken() != JsonReader.JsonToken.START_OBJECT) {
        throw new ParsingException("Format of the highlights field must contain an array of Highlight objects.",
            r.getCurrentLocation());
      } else {
        parsed.add((Highlight) delegate.unmarshal(r));
      }
    }

    if (!parsed.isEmpty()) {
      return new Property(HIGHLIGHTS, parsed.toArray(new Highlight[parsed.size()]));
    }
    return null;
  }

  /**
   * Called just after an opening token, so depth starts at 1. Each nested opening adds one and
   * each closing subtracts one. For [1,[2]] depth goes 1, 2, 1, 0, and the reader stays on the
   * final closing bracket. A null token, meaning no more input, ends the loop early.
   */
  private void skipChildren(JsonReader r) throws IOException {
    int depth = 1;
    while (depth > 0) {
      final JsonReader.JsonToken t = r.nextToken();
      if (t == null) {
        return;
      } else if (t == JsonReader.JsonToken.START_ARRAY || t == JsonReader.JsonToken.START_OBJECT) {
        depth++;
      } else if (t == JsonReader.JsonToken.END_ARRAY || t == JsonReader.JsonToken.END_OBJECT) {
        depth--;
      }
    }
  }


}

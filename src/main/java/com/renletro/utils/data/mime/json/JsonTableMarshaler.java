/*
 * Converts Table instances to and from one JSON object holding a transformer type, table
 * properties, column definitions and a data array of rows. Writing emits properties, then the
 * columns (name, type class name, optional alias, highlights, primary key and other column
 * properties), then every row, with each cell turned into a string by the default ToString
 * serialiser for its column type. Reading fills a new ArrayTable by sending each top-level field
 * name to a parse helper. Each helper leaves the reader on the closing token of its value, so the
 * next token is the next field name. Cells take their types from the columns already read, so
 * "columns" has to come before "data" in the input.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.Property;
import com.renletro.utils.css.Highlight;
import com.renletro.utils.data.ArrayTable;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.Table.Cell;
import com.renletro.utils.data.Table.Column;
import com.renletro.utils.data.Table.Row;
import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;
import com.renletro.utils.io.Serialiser;
import com.renletro.utils.io.ToString;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>Marshals {@link Table table} into JSON format. For example:</p>
 *
 * <pre>{
 *   "properties" : [ {
 *     "ClientCode" : 984196
 *   }, {
 *     "Responsible" : "Support Team"
 *   }, {
 *     "System" : 948921730,
 *     "highlights" : [ {
 *       "matcher" : {
 *         "type" : "greaterthanequal",
 *         "matching" : "1"
 *       },
 *       "style" : {
 *         "color" : "#FFF",
 *         "background-color" : "#090"
 *       }
 *     } ]
 *   } ],
 *   "columns" : [ {
 *     "name" : "Code",
 *     "type" : "java.lang.Integer",
 *     "properties" : [ {
 *       "Format" : "9999999"
 *     } ]
 *   }, {
 *     "name" : "Name",
 *     "type" : "java.lang.String",
 *     "properties" : [ {
 *       "Format" : "XXX-999"
 *     } ]
 *   }, {
 *     "name" : "Date",
 *     "type" : "java.lang.Date",
 *     "alias" : "created",
 *     "properties" : [ {
 *       "Format" : "yyy-MM-dd"
 *     } ]
 *   } ],
 *   "data" : [ [ "1", "Alpha", "1980-08-23" ], [ "2", "Beta", "2001-12-11" ] ]
 * } </pre>
 *
 * <p>This implementation doesn't validate the object type of the {@link Column#getType() columns} nor the
 * {@link Property#getValue() property} values, while marshaling the data into JSON. The user
 * must be aware that any table cell is contained in the JSON structure with a string. For example:
 * (assuming a date object is being presented)</p>
 * <pre>"data" : [ [ "1", "Alpha", "1980-08-23" ], [ "2", "Beta", "2001-12-11" ] ]</pre>
 *
 * <p>however when unmarshalling data into {@link Table} instance, this implementation tries to
 * parse the values into appropriate object containers based on the type of the column.</p>
 *
 */
public class JsonTableMarshaler extends DefaultJsonMarshaler {

  /**
   * Field names shared by the writer and the parser, so changing one changes the format in both
   * directions.
   */
  private static final String PROPERTIES_FIELD_NAME = "properties";
  private static final String COLUMNS_FIELD_NAME = "columns";
  private static final String COLUMNS_NAME_FIELD_NAME = "name";
  private static final String COLUMNS_QNAME_FIELD_NAME = "alias";
  /**
   * Also the name of the column property that writeColumnProperties lifts out into its own JSON
   * field instead of the nested properties array.
   */
  private static final String COLUMNS_PRIMARY_KEY_FIELD_NAME = "primary.key";
  private static final String COLUMNS_TYPE_FIELD_NAME = "type";
  private static final String HIGHLIGHT_FIELD_NAME = "highlights";
  private static final String DATA_FIELD_NAME = "data";

  /**
   * One object per table, in iteration order; each nested call flushes the writer after its table.
   */
  public void marshal(Collection<Table> tables, JsonWriter w) throws IOException {
    w.writeStartArray();

    for (final Table table : tables) {
      marshal(table, w);
    }

    w.writeEndArray();
  }

  /**
   * Fields come out in a fixed order: type, properties (left out when empty), columns, data. That
   * puts columns ahead of data, which the parser needs.
   */
  public void marshal(Table table, JsonWriter w) throws IOException {
    w.writeStartObject();

    writeTransformerType(w, Table.class);
    writeProperties(table.getProperties(), w);
    writeColumns(table, w);
    writeData(table, w);

    w.writeEndObject();
    w.flush();
  }

  /**
   * A collection is routed by its first element only. If that element is a Table, every element is
   * cast to Table, so a later non-Table element fails with ClassCastException. An empty collection
   * writes nothing, not even an empty array.
   */
  @Override
  public void marshal(Object object, JsonWriter writer) throws IOException, MarshalerException {
    if (object instanceof Table) {
      marshal((Table) object, writer);
    } else if (object instanceof Collection) {
      final Collection<?> col = (Collection<?>) object;
      if (!col.isEmpty()) {
        if (col.iterator().next() instanceof Table) {
          marshal((Collection<Table>) object, writer);
        } else {
          super.marshal(object, writer);
        }
      }
    } else {
      super.marshal(object, writer);
    }
  }

  /**
   * The reader must already sit on the opening brace, or an empty table is returned. The loop
   * stops at the first token that is not a field name, normally the closing brace.
   */
  @Override
  public Table unmarshal(JsonReader r) throws IOException {
    final Table table = new ArrayTable();

    if (r.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
      while (r.nextToken() == JsonReader.JsonToken.FIELD_NAME) {
        parseFields(table, r);
      }
    }

    return table;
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
   * The type is written as the class's binary name, which parseColumn loads back with
   * Class.forName. The alias is added when the name is null or differs from the qualified name:
   * name "Date" with qualified name "created" adds "alias": "created".
   */
  private void writeColumns(Table table, JsonWriter w) throws IOException {
    w.writeFieldName(COLUMNS_FIELD_NAME);
    w.writeStartArray();

    for (final Column column : table.getColumns()) {
      w.writeStartObject();

      w.writeFieldName(COLUMNS_NAME_FIELD_NAME);
      w.writeString(column.getName());
      w.writeFieldName(COLUMNS_TYPE_FIELD_NAME);
      w.writeString(column.getType().getName());

      if (null == column.getName() || !column.getName().equals(column.getQName())) {
        w.writeFieldName(COLUMNS_QNAME_FIELD_NAME);
        w.writeString(column.getQName());
      }

      // A column without properties gets no "properties", "highlights" or "primary.key" field.
      if (!column.getProperties().isEmpty()) {
        writeColumnProperties(w, column);
      }

      w.writeEndObject();
    }

    w.writeEndArray();
  }

  /**
   * A "highlights" property and a "primary.key" property become fields of the column object
   * itself. The rest are collected into the nested properties array, which is left out when only
   * those two kinds are present.
   */
  @SuppressWarnings({"unchecked"})
  private void writeColumnProperties(JsonWriter w, Column column) throws IOException {
    final List<Property<?>> tags = new ArrayList<Property<?>>();

    for (final Property<?> p : column.getProperties()) {
      if (HIGHLIGHT_FIELD_NAME.equals(p.getName())) {
        writeHighlights(p.getValue(), w);
      } else if (COLUMNS_PRIMARY_KEY_FIELD_NAME.equals(p.getName())) {
        w.writeFieldName(COLUMNS_PRIMARY_KEY_FIELD_NAME);
        w.writeString(p.getStringValue());
      } else {
        tags.add(p);
      }
    }

    if (!tags.isEmpty()) {
      writeProperties(tags, w);
    }
  }

  /**
   * Always writes an array. A single Highlight becomes a one-element array and arrays and
   * collections are walked in order. Non-Highlight elements are skipped, and a value of any other
   * type gives an empty array.
   */
  private void writeHighlights(Object highlights, JsonWriter w) throws IOException {
    w.writeFieldName(HIGHLIGHT_FIELD_NAME);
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
   * Writes no field at all for an empty collection; otherwise one array element per property, each
   * produced by a JsonPropertyMarshaler.
   */
  private void writeProperties(Collection<Property<?>> properties, JsonWriter w) throws IOException {
    if (!properties.isEmpty()) {
      final JsonPropertyMarshaler delegate = new JsonPropertyMarshaler();
      w.writeFieldName(PROPERTIES_FIELD_NAME);
      w.writeStartArray();

      for (final Property<?> property : properties) {
        delegate.marshal(property, w);
      }

      w.writeEndArray();
    }
  }

  /**
   * Every cell is written as a JSON string, whatever its Java type, using the default ToString
   * serialiser for its column type, and a null cell as JSON null. parseData accepts only string or
   * null cells and converts them back the same way.
   */
  private void writeData(Table table, JsonWriter w) throws IOException {
    w.writeFieldName(DATA_FIELD_NAME);
    w.writeStartArray();

    for (final Row row : table) {
      w.writeStartArray();
      for (final Cell cell : row) {
        // Looked up per cell from its column's type, so each column keeps its own string form.
        final com.renletro.utils.io.Serialiser writer = ToString.getDefaultWriter(cell.getColumn().getType());
        final StringBuilder builder = new StringBuilder(24);
        writer.write(cell.getData(), builder);
        // The serialiser still runs for a null cell, but its output is dropped and JSON null is
        // written.
        w.writeString(null == cell.getData() ? null : builder.toString());
      }
      w.writeEndArray();
    }

    w.writeEndArray();
  }

  /**
   * Entered with the reader on the opening bracket. Each element must be an object. The parsed
   * highlights are stored as one Highlight[] property named "highlights", the shape
   * writeColumnProperties writes back out. An empty array adds nothing.
   */
  private void parseHighlights(Column column, JsonReader r) throws IOException, MarshalerException {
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

    // Steps past the closing bracket, so parseColumn next sees a field name or the column's
    // closing brace.
    if (r.getCurrentToken() == JsonReader.JsonToken.END_ARRAY) {
      r.nextToken();
    }

    if (!parsed.isEmpty()) {
      column.getProperties().add(HIGHLIGHT_FIELD_NAME, parsed.toArray(new Highlight[parsed.size()]));
    }
  }

  /**
   * Adds every parsed property to the column and leaves the reader on the closing bracket, which
   * the trailing check in parseColumn steps past.
   */
  @SuppressWarnings({"unchecked"})
  private void parseColumnProperties(Column column, JsonReader r) throws IOException, MarshalerException {
    final JsonPropertyMarshaler delegate = new JsonPropertyMarshaler();
    while (r.nextToken() != JsonReader.JsonToken.END_ARRAY) {
      if (r.getCurrentToken() != JsonReader.JsonToken.START_OBJECT) {
        throw new ParsingException("Format of the properties field must contain an array of Property objects.",
            r.getCurrentLocation());
      } else {
        final Property<?> p = (Property<?>) delegate.unmarshal(r);
        column.getProperties().add(p);
      }
    }
  }

  /**
   * Same loop as for column properties, but it fills the table's own properties and stops on the
   * closing bracket, from where unmarshal moves on.
   */
  @SuppressWarnings({"unchecked"})
  private void parseProperties(Table table, JsonReader r) throws IOException, MarshalerException {
    final JsonPropertyMarshaler delegate = new JsonPropertyMarshaler();
    while (r.nextToken() != JsonReader.JsonToken.END_ARRAY) {
      if (r.getCurrentToken() != JsonReader.JsonToken.START_OBJECT) {
        throw new ParsingException("Format of the properties field must contain an array of Property objects.",
            r.getCurrentLocation());
      } else {
        final Property<?> p = (Property<?>) delegate.unmarshal(r);
        table.getProperties().add(p);
      }
    }
  }

  /**
   * Each row is a nested array. A row is created before its cells are read and is filled by
   * position, so the i-th JSON value goes to the i-th column.
   */
  @SuppressWarnings({"unchecked"})
  private void parseData(Table table, JsonReader r) throws IOException, MarshalerException {
    while (r.nextToken() != JsonReader.JsonToken.END_ARRAY) {
      if (r.getCurrentToken() != JsonReader.JsonToken.START_ARRAY) {
        throw new ParsingException("Incorrect format of data field, expecting an Array of Rows.", r.getCurrentLocation());
      } else {
        final Row row = table.newRow();

        int i = 0;
        while (r.nextToken() != JsonReader.JsonToken.END_ARRAY) {
          if ((r.getCurrentToken() != JsonReader.JsonToken.VALUE_STRING) && (r.getCurrentToken() != JsonReader.JsonToken.VALUE_NULL)) {
            throw new ParsingException("Table cell must be string.", r.getCurrentLocation());
          } else {
            final Serialiser writer = ToString.getDefaultWriter(row.getCell(i).getColumn().getType());
            // For an Integer column, "1" is parsed by fromString on that type's default
            // serialiser. JSON null sets the cell to null without calling the serialiser.
            row.getCell(i).setData(r.getCurrentToken() == JsonReader.JsonToken.VALUE_NULL ? null : writer.fromString(r.getText()));
            i++;
          }
        }
      }
    }
  }

  /**
   * Entered on the column's first field name; loops until the closing brace. Scalar branches stop
   * on their string value and the properties branch stops on the closing bracket, and the check at
   * the end advances both. parseHighlights has already advanced itself.
   */
  private void parseColumn(Column column, JsonReader r) throws IOException, MarshalerException {
    while (r.getCurrentToken() != JsonReader.JsonToken.END_OBJECT) {
      if (r.getCurrentName() == COLUMNS_TYPE_FIELD_NAME) {
        r.nextToken();
        try {
          // Loads the class through this class's loader without running its static initialiser. An
          // unknown name becomes a ParsingException.
          final Class<?> clazz = Class.forName(r.getText(), false, JsonTableMarshaler.class.getClassLoader());
          column.setType(clazz);
        } catch (ClassNotFoundException e) {
          throw new ParsingException("Wrong class name [" + r.getText() + "] for column.", r.getCurrentLocation());
        }

      } else if (r.getCurrentName() == COLUMNS_NAME_FIELD_NAME) {
        r.nextToken();
        column.setName(r.getText());

      } else if (r.getCurrentName() == COLUMNS_QNAME_FIELD_NAME) {
        r.nextToken();
        column.setQName(r.getText());

      } else if (r.getCurrentName() == COLUMNS_PRIMARY_KEY_FIELD_NAME) {
        r.nextToken();
        // Written as a string and read back as a boolean through Strings.readAsBoolean.
        column.setPrimaryKey(Strings.readAsBoolean(r.getText()));

      } else if (r.getCurrentName() == HIGHLIGHT_FIELD_NAME) {
        if (r.nextToken() != JsonReader.JsonToken.START_ARRAY) {
          throw new ParsingException("Incorrect format of highlights field, expecting an Array.", r.getCurrentLocation());
        } else {
          parseHighlights(column, r);
        }
      } else if (r.getCurrentName() == PROPERTIES_FIELD_NAME) {
        if (r.nextToken() != JsonReader.JsonToken.START_ARRAY) {
          throw new ParsingException("Incorrect format of properties field, expecting an Array.", r.getCurrentLocation());
        } else {
          parseColumnProperties(column, r);
        }
      } else {
        throw new ParsingException("Not correct format of the columns field. Found: " + r.getCurrentName() + " at", r.getCurrentLocation());
      }

      // move past a consumed string value or a closed array
      if (r.getCurrentToken() == JsonReader.JsonToken.VALUE_STRING
          || r.getCurrentToken() == JsonReader.JsonToken.END_ARRAY) {
        r.nextToken();
      }
    }
  }

  /**
   * Each element must be an object whose first token is a field name, so an empty column object {}
   * is rejected. The column is created on the table before its fields are read. The loop ends on
   * the first token that is not an object start, normally the closing bracket.
   */
  private void parseColumns(Table table, JsonReader r) throws IOException, MarshalerException {
    while (r.nextToken() == JsonReader.JsonToken.START_OBJECT) {
      r.nextToken();
      if (r.getCurrentToken() != JsonReader.JsonToken.FIELD_NAME) {
        throw new ParsingException("Incorrect format of columns field, expecting an array.", r.getCurrentLocation());
      } else {
        parseColumn(table.newColumn(), r);
      }
    }
  }

  /**
   * "type" holds the value written by writeTransformerType and is consumed by readTransformerType.
   * Any other unknown top-level field fails the whole parse.
   */
  private void parseFields(Table table, JsonReader r) throws IOException, MarshalerException {
    if (r.getCurrentName().equals(PROPERTIES_FIELD_NAME)) {
      if (r.nextToken() != JsonReader.JsonToken.START_ARRAY) {
        throw new ParsingException("Incorrect format of the properties field, expecting an Array at ", r.getCurrentLocation());
      }
      parseProperties(table, r);
    } else if (r.getCurrentName().equals(DATA_FIELD_NAME)) {
      if (r.nextToken() != JsonReader.JsonToken.START_ARRAY) {
        throw new ParsingException("Not correct format of the data field in tabular, must be array.", r.getCurrentLocation());
      }
      parseData(table, r);
    } else if (r.getCurrentName().equals(COLUMNS_FIELD_NAME)) {
      if (r.nextToken() != JsonReader.JsonToken.START_ARRAY) {
        throw new ParsingException("Not correct format of the columns field in tabular, must be array.", r.getCurrentLocation());
      }
      parseColumns(table, r);
    } else if (r.getCurrentName().equals("type")) {
      readTransformerType(r);
    } else {
      throw new ParsingException("Table json representation has wrong format.", r.getCurrentLocation());
    }
  }
}
